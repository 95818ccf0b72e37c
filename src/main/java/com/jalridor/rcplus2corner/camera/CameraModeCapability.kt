/*
 * Holds the set of available camera modes, the mode to show and a status message for the user.
 */
package com.jalridor.rcplus2corner.camera

data class CameraModeCapability(
    val supportedModes: Set<CameraMode>,
    val activeMode: CameraMode,
    val message: String
) {
    fun supports(mode: CameraMode): Boolean = mode in supportedModes
}
