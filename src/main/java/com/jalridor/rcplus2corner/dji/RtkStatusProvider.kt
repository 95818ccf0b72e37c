/*
 * Reads RTK mobile-station telemetry from the DJI SDK's KeyManager and reduces it to an
 * RtkTelemetryStatus. currentTelemetry does all the reading: it first checks SDK registration and
 * connection, then reads five keys once each. It derives a height-validity flag and maps the
 * positioning solution to RtkStatus. currentStatus only takes that status. The two
 * isHighQualityFix overloads judge either a bare status or a whole snapshot, and the snapshot
 * check is stricter.
 */
package com.jalridor.rcplus2corner.dji

import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RtkMobileStationKey
import dji.sdk.keyvalue.value.rtkmobilestation.RTKLocation
import dji.sdk.keyvalue.value.rtkmobilestation.RTKPositioningSolution
import dji.v5.manager.KeyManager

class RtkStatusProvider(
    private val connectionManager: DjiConnectionManager
) {
    fun currentStatus(): RtkStatus = currentTelemetry().status

    fun currentTelemetry(): RtkTelemetryStatus {
        // Without registration or connection, no key is read, and the result is UNKNOWN with every
        // flag false and no deviation.
        if (!connectionManager.isSdkRegistered() || !connectionManager.isConnected()) {
            return RtkTelemetryStatus(
                status = RtkStatus.UNKNOWN,
                connected = false,
                healthy = false,
                heightDataValid = false,
                heightStandardDeviationM = null
            )
        }

        val keyManager = KeyManager.getInstance()
        val location: RTKLocation? = keyManager.getValue(
            KeyTools.createKey(RtkMobileStationKey.KeyRTKLocation)
        )
        val rtkAbsoluteAltitude: Double? = keyManager.getValue(
            KeyTools.createKey(RtkMobileStationKey.KeyRTKAbsoluteAltitude)
        )
        val connected: Boolean? = keyManager.getValue(
            KeyTools.createKey(RtkMobileStationKey.KeyIsRTKConnected)
        )
        val healthy: Boolean? = keyManager.getValue(
            KeyTools.createKey(RtkMobileStationKey.KeyIsRTKWorking)
        )
        val heightStdDev: Double? = keyManager.getValue(
            KeyTools.createKey(RtkMobileStationKey.KeyHeightStandardDeviation)
        )
        // Height counts as valid if any one of three sources returned a value; for example, a
        // standard deviation of 0.02 alone still yields true.
        val heightDataValid = rtkAbsoluteAltitude != null ||
            location?.mobileStationLocation?.altitude != null ||
            heightStdDev != null

        // A missing location, or a solution not listed here, falls through to UNKNOWN.
        val status = when (location?.positioningSolution) {
            RTKPositioningSolution.FIXED_POINT -> RtkStatus.FIX
            RTKPositioningSolution.FLOAT -> RtkStatus.FLOAT
            RTKPositioningSolution.SINGLE_POINT -> RtkStatus.SINGLE
            RTKPositioningSolution.NONE -> RtkStatus.NONE
            else -> RtkStatus.UNKNOWN
        }
        // Connected and healthy are true only when the key returned true; a null value counts as
        // false.
        return RtkTelemetryStatus(
            status = status,
            connected = connected == true,
            healthy = healthy == true,
            heightDataValid = heightDataValid,
            heightStandardDeviationM = heightStdDev
        )
    }

    /**
     * This checks only the solution type and ignores the connection, health and height flags.
     */
    fun isHighQualityFix(status: RtkStatus): Boolean = status == RtkStatus.FIX

    /**
     * A FIX still returns false if it is disconnected, unhealthy or lacks valid height data.
     */
    fun isHighQualityFix(status: RtkTelemetryStatus): Boolean {
        return status.connected &&
            status.healthy &&
            status.status == RtkStatus.FIX &&
            status.heightDataValid
    }
}
