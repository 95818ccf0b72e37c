package com.jalridor.rcplus2corner.camera

/**
 * Either capture interval may be null; the default config sets neither.
 */
data class MissionCameraConfig(
    val cameraMode: CameraMode,
    val gimbalPitchDegrees: Double,
    val captureIntervalMeters: Double?,
    val captureIntervalSeconds: Double?,
    val captureRgb: Boolean,
    val captureThermal: Boolean
)
