@file:JvmName("CameraModeKt")

package com.jalridor.rcplus2corner.camera

/**
 * Text label per mode; SPLIT names both sensors.
 */
fun CameraMode.toMissionLabel(): String = when (this) {
    CameraMode.RGB -> "RGB"
    CameraMode.THERMAL -> "Thermal"
    CameraMode.SPLIT -> "Thermal + RGB"
    CameraMode.MSX_OR_FUSION -> "MSX/Fusion"
}
