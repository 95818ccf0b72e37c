package dji.v5.core;

public final class R {
    private R() {}

    public static final class drawable {

        public static int indoorpointing_canpass = 0x7f040009;
        public static int lut = 0x7f04000a;
        public static int lut_dlog_m = 0x7f04000b;

        private drawable() {}
    }

    public static final class id {

        public static int bt_close = 0x7f050028;
        public static int webview = 0x7f05004c;

        private id() {}
    }

    public static final class layout {

        public static int dji_dialog_login = 0x7f070001;

        private layout() {}
    }

    public static final class raw {

        public static int hms2sdkcode = 0x7f090000;

        public static int iframe_1280x720_p4 = 0x7f090001;

        public static int iframe_1440x1088_wm620 = 0x7f090002;

        public static int iframe_1632x1080_wm620 = 0x7f090003;

        public static int iframe_1920x1024_wm620 = 0x7f090004;

        public static int iframe_1920x1088_wm620 = 0x7f090005;

        public static int iframe_1920x800_wm620 = 0x7f090006;

        public static int iframe_p4p_1344x720 = 0x7f090007;

        public static int iframe_p4p_720_16x9 = 0x7f090008;

        public static int iframe_p4p_720_3x2 = 0x7f090009;

        public static int iframe_p4p_720_4x3 = 0x7f09000a;

        public static int out_mock = 0x7f09000b;

        public static int overexposure = 0x7f09000c;

        private raw() {}
    }

    public static final class xml {

        public static int accessory_filter = 0x7f0d0000;

        private xml() {}
    }
}
