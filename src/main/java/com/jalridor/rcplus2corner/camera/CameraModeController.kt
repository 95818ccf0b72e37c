/*
 * Tracks the selected camera mode against the capability most recently read from the checker.
 * toggleThermal only consults the cached capability, so it should run after refresh. Before the
 * first refresh, only RGB counts as supported.
 */
package com.jalridor.rcplus2corner.camera

class CameraModeController(
    private val capabilityChecker: ThermalCapabilityChecker = ThermalCapabilityChecker()
) {
    private var lastValidMode: CameraMode = CameraMode.RGB
    private var lastCapability: CameraModeCapability = CameraModeCapability(
        supportedModes = setOf(CameraMode.RGB),
        activeMode = CameraMode.RGB,
        message = "Kamera noch nicht geprueft."
    )

    fun refresh(isSdkRegistered: Boolean, isAircraftConnected: Boolean): CameraModeCapability {
        val capability = capabilityChecker.readCapability(isSdkRegistered, isAircraftConnected)
        lastCapability = capability
        // Keeps the user's choice across refreshes, unless the new capability drops it; in that
        // case it falls back to the checker's active mode.
        if (!capability.supports(lastValidMode)) lastValidMode = capability.activeMode
        return capability.copy(activeMode = lastValidMode)
    }

    fun toggleThermal(): CameraModeCapability {
        val next = when (lastValidMode) {
            CameraMode.RGB -> CameraMode.THERMAL
            CameraMode.THERMAL, CameraMode.SPLIT, CameraMode.MSX_OR_FUSION -> CameraMode.RGB
        }
        // An unsupported target leaves the mode unchanged: toggling from RGB without thermal
        // support still returns RGB.
        if (!lastCapability.supports(next)) return lastCapability.copy(activeMode = lastValidMode)
        lastValidMode = next
        return lastCapability.copy(activeMode = lastValidMode)
    }

    fun currentMode(): CameraMode = lastValidMode
}
