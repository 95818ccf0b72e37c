/*
 * Lists the camera view modes and maps each one to the text label used for missions.
 */
package com.jalridor.rcplus2corner.camera

enum class CameraMode { RGB, THERMAL, SPLIT, MSX_OR_FUSION }

fun CameraMode.toMissionLabel(): String = when (this) {
    CameraMode.RGB -> "RGB"
    CameraMode.THERMAL -> "Thermal"
    CameraMode.SPLIT -> "Thermal + RGB"
    CameraMode.MSX_OR_FUSION -> "MSX/Fusion"
}
