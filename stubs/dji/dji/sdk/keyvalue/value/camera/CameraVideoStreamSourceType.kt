// Stand-in for the DJI SDK's camera stream sources.
package dji.sdk.keyvalue.value.camera

enum class CameraVideoStreamSourceType { WIDE_CAMERA, RGB_CAMERA, INFRARED_CAMERA }
