/*
 * Reads camera video stream sources through the DJI key manager to decide which thermal views can
 * be offered. readCapability checks registration and connection, then probes camera slots in a
 * fixed order. An infrared source adds THERMAL and SPLIT, and MSX_OR_FUSION is never added.
 */
package com.jalridor.rcplus2corner.camera

import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.manager.KeyManager

class ThermalCapabilityChecker {
    fun readCapability(isSdkRegistered: Boolean, isAircraftConnected: Boolean): CameraModeCapability {
        // If the SDK is not registered or no aircraft is connected, no key is read and only RGB is
        // reported.
        if (!isSdkRegistered || !isAircraftConnected) {
            return CameraModeCapability(setOf(CameraMode.RGB), CameraMode.RGB, "Kamera nicht verbunden.")
        }

        val thermalSources = readSupportedSources()
        val modes = mutableSetOf(CameraMode.RGB)
        // Only the infrared source counts; activeMode here is always RGB.
        if (CameraVideoStreamSourceType.INFRARED_CAMERA in thermalSources) {
            modes += CameraMode.THERMAL
            modes += CameraMode.SPLIT
        }
        return CameraModeCapability(
            supportedModes = modes,
            activeMode = CameraMode.RGB,
            message = if (CameraMode.THERMAL in modes) "Thermal verfuegbar." else "Thermalansicht fuer diese Kamera nicht verfuegbar."
        )
    }

    // Returns the stream sources of the first camera slot that reports a non-empty range.
    private fun readSupportedSources(): Set<CameraVideoStreamSourceType> {
        for (cameraIndex in CAMERA_PRIORITY) {
            // Any exception, or a null value from getValue, yields null, so that slot is skipped
            // just like an empty one.
            val sources = runCatching {
                val rangeKey = KeyTools.createKey(CameraKey.KeyCameraVideoStreamSourceRange, cameraIndex)
                KeyManager.getInstance().getValue(rangeKey)?.toSet()
            }.getOrNull()
            if (!sources.isNullOrEmpty()) return sources
        }
        return emptySet()
    }

    private companion object {
        /**
         * For example, if LEFT_OR_MAIN reports nothing and PORT_1 reports sources, PORT_1's set is
         * used.
         */
        val CAMERA_PRIORITY = listOf(
            ComponentIndexType.LEFT_OR_MAIN,
            ComponentIndexType.PORT_1,
            ComponentIndexType.RIGHT,
            ComponentIndexType.UP,
            ComponentIndexType.PORT_2,
            ComponentIndexType.PORT_3
        )
    }
}
