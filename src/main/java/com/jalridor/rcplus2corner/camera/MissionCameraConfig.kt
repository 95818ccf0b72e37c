/*
 * Describes the camera settings for a mission and builds default settings from a mode.
 */
package com.jalridor.rcplus2corner.camera

data class MissionCameraConfig(
    val cameraMode: CameraMode,
    val gimbalPitchDegrees: Double,
    val captureIntervalMeters: Double?,
    val captureIntervalSeconds: Double?,
    val captureRgb: Boolean,
    val captureThermal: Boolean
)

/**
 * Defaults set the gimbal pitch to -90 and leave both capture intervals null. SPLIT and
 * MSX_OR_FUSION enable both RGB and thermal capture, while RGB or THERMAL enables only its own
 * capture.
 */
fun defaultMissionCameraConfig(mode: CameraMode = CameraMode.RGB): MissionCameraConfig = MissionCameraConfig(
    cameraMode = mode,
    gimbalPitchDegrees = -90.0,
    captureIntervalMeters = null,
    captureIntervalSeconds = null,
    captureRgb = mode == CameraMode.RGB || mode == CameraMode.SPLIT || mode == CameraMode.MSX_OR_FUSION,
    captureThermal = mode == CameraMode.THERMAL || mode == CameraMode.SPLIT || mode == CameraMode.MSX_OR_FUSION
)
