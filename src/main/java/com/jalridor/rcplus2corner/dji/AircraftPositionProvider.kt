/*
 * Reads one aircraft telemetry sample from the DJI key-value API each time it is asked, with no
 * caching. currentPosition checks the connection manager first, then reads the 3D location,
 * satellite count, compass heading and RTK absolute altitude directly, and stamps the sample with
 * the given time.
 */
package com.jalridor.rcplus2corner.dji

import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RtkMobileStationKey
import dji.v5.manager.KeyManager

class AircraftPositionProvider(
    private val connectionManager: DjiConnectionManager
) {
    /**
     * Null while the SDK is not registered, the aircraft is not connected or no location is known.
     */
    fun currentPosition(nowMillis: Long = System.currentTimeMillis()): AircraftPosition? {
        if (!connectionManager.isSdkRegistered() || !connectionManager.isConnected()) return null
        val keyManager = KeyManager.getInstance()
        val location = keyManager.getValue(KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D)) ?: return null
        // Horizontal accuracy and gimbal yaw are always null here, and altitudeM is not passed, so
        // it defaults to the barometric location altitude.
        return AircraftPosition(
            lat = location.latitude,
            lng = location.longitude,
            baroAltitudeM = location.altitude,
            horizontalAccuracyM = null,
            satellites = keyManager.getValue(KeyTools.createKey(FlightControllerKey.KeyGPSSatelliteCount)),
            headingDegrees = keyManager.getValue(KeyTools.createKey(FlightControllerKey.KeyCompassHeading)),
            gimbalYawRelativeToAircraftDegrees = null,
            timestampMillis = nowMillis,
            rtkAltitudeM = keyManager.getValue(KeyTools.createKey(RtkMobileStationKey.KeyRTKAbsoluteAltitude))
        )
    }
}
