/*
 * Holds survey flight settings and derives flight-line and trigger spacing from the assumed ground
 * footprint and overlaps, unless overrides are set. The camera config is built from those
 * spacings, so it follows any override or overlap change.
 */
package com.jalridor.rcplus2corner.mission

import com.jalridor.rcplus2corner.camera.CameraMode
import com.jalridor.rcplus2corner.camera.MissionCameraConfig
import kotlin.math.max

data class PvMissionProfile(
    val altitudeM: Double = 25.0,
    val speedMetersPerSecond: Double = 3.0,
    val gimbalPitchDegrees: Double = -90.0,
    val frontOverlap: Double = 0.80,
    val sideOverlap: Double = 0.70,
    val edgeOffsetM: Double = 2.0,
    val assumedGroundWidthM: Double = 12.0,
    val assumedGroundLengthM: Double = 10.0,
    val lineSpacingOverrideM: Double? = null,
    val triggerSpacingOverrideM: Double? = null,
    val captureMode: String = "Intervall",
    val cameraMode: String = "Thermal + RGB",
    val startPointMode: String = "Automatisch"
) {
    /**
     * With the defaults, a 12 m width and 0.70 side overlap give 3.6 m; any computed value below
     * 2.5 m is raised to 2.5.
     */
    val lineSpacingM: Double
        get() = lineSpacingOverrideM
            ?: max(2.5, assumedGroundWidthM * (1.0 - sideOverlap))

    /**
     * With the defaults, a 10 m length and 0.80 front overlap give 2.0 m, exactly the floor.
     */
    val triggerSpacingM: Double
        get() = triggerSpacingOverrideM
            ?: max(2.0, assumedGroundLengthM * (1.0 - frontOverlap))

    val cameraConfig: MissionCameraConfig
        get() {
            // Matching ignores case and outer spaces, and any unrecognized text falls back to RGB.
            val mode = when (cameraMode.trim().lowercase()) {
                "thermisch",
                "thermal" -> CameraMode.THERMAL
                "rgb + thermal",
                "thermal + rgb",
                "split" -> CameraMode.SPLIT
                "msx/fusion",
                "msx",
                "fusion" -> CameraMode.MSX_OR_FUSION
                else -> CameraMode.RGB
            }
            return MissionCameraConfig(
                cameraMode = mode,
                gimbalPitchDegrees = gimbalPitchDegrees,
                captureIntervalMeters = triggerSpacingM,
                captureIntervalSeconds = (triggerSpacingM / speedMetersPerSecond.coerceAtLeast(0.1)),
                captureRgb = mode == CameraMode.RGB || mode == CameraMode.SPLIT || mode == CameraMode.MSX_OR_FUSION,
                captureThermal = mode == CameraMode.THERMAL || mode == CameraMode.SPLIT || mode == CameraMode.MSX_OR_FUSION,
            )
        }
}
