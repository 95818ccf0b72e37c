package com.jalridor.rcplus2corner.mission

/** Irradiance ranges with their display label. */
enum class IrradianceRange(val label: String) {
    /**
     * Adjacent labels share endpoints: 600 ends one range and starts the next.
     */
    W400_600("400–600 W/m²"),
    W600_800("600–800 W/m²"),
    W800_1000("800–1000 W/m²"),
    W1000_1200("1000–1200 W/m²"),
}
