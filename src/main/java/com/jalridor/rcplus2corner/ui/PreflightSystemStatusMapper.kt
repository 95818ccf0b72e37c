/*
 * Translates the capture screen's UI state into the PreflightSystemStatus used for preflight
 * checks. Connection, GNSS and RTK each come from a when chain that is checked top to bottom, so
 * the first matching condition wins. Battery and home point are always reported as unavailable.
 */
package com.jalridor.rcplus2corner.ui

import com.jalridor.rcplus2corner.dji.RtkStatus
import com.jalridor.rcplus2corner.mission.PreflightSystemStatus

object PreflightSystemStatusMapper {
    fun fromCaptureState(state: CaptureUiState?): PreflightSystemStatus {
        // With no state yet, the method returns PreflightSystemStatus's defaults instead of
        // deriving anything.
        if (state == null) {
            return PreflightSystemStatus()
        }
        return PreflightSystemStatus(
            aircraftConnected = when {
                // An unregistered SDK takes precedence, so even a connected flag reports not
                // connected.
                !state.djiSdkRegistered ->
                    PreflightSystemStatus.notConnected("DJI SDK nicht registriert")
                state.connected ->
                    PreflightSystemStatus.ok("Verbunden")
                else -> PreflightSystemStatus.notConnected("Nicht verbunden")
            },

            // Für diese Felder liefert der CaptureUiState keine Daten.
            aircraftBatteryStatus = PreflightSystemStatus.unavailable("Nicht verfügbar"),
            gnssStatus = when {
                !state.connected -> PreflightSystemStatus.notConnected("Nicht verbunden")
                state.position == null -> PreflightSystemStatus.unavailable("Keine Position")
                // A missing satellite count is still ok as long as a position exists.
                state.position.satellites == null ->
                    PreflightSystemStatus.ok("Position verfügbar, Satelliten nicht verfügbar")
                // Eight or more satellites counts as ok: for example, 8 gives ok and 7 gives a
                // warning.
                state.position.satellites >= 8 ->
                    PreflightSystemStatus.ok("${state.position.satellites} Satelliten")
                else -> PreflightSystemStatus.warning("${state.position.satellites} Satelliten")
            },
            homePointStatus = PreflightSystemStatus.unavailable("Nicht verfügbar"),
            rtkStatus = when {
                !state.connected -> PreflightSystemStatus.notConnected("Nicht verbunden")
                state.rtkStatus == RtkStatus.FIX -> PreflightSystemStatus.ok("FIX")
                state.rtkStatus == RtkStatus.FLOAT -> PreflightSystemStatus.warning("FLOAT")
                state.rtkStatus == RtkStatus.NONE -> PreflightSystemStatus.error("Kein FIX")
                else -> PreflightSystemStatus.unavailable("Nicht verfügbar")
            }
        )
    }
}
