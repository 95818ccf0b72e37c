/*
 * Collects the result of each automatic preflight check for aircraft, remote controller,
 * positioning, flight mode, batteries, mission upload, home point and RTK. It turns them into
 * labelled display rows and a single yes/no for whether the automatic checks pass. The companion
 * factories build each check from a state, a message and, for some, a blocking flag.
 */
package com.jalridor.rcplus2corner.mission

/**
 * Every check starts as unavailable except mission upload, which starts as not implemented; both
 * battery checks are created with blocksMissionStart = false.
 */
data class PreflightSystemStatus(
    val aircraftConnected: AutomaticPreflightCheck = unavailable(),
    val remoteControllerConnected: AutomaticPreflightCheck = unavailable(),
    val gnssStatus: AutomaticPreflightCheck = unavailable(),
    val flightModeStatus: AutomaticPreflightCheck = unavailable(),
    val aircraftBatteryStatus: AutomaticPreflightCheck = unavailable(blocksMissionStart = false),
    val remoteControllerBatteryStatus: AutomaticPreflightCheck = unavailable(blocksMissionStart = false),
    val missionUploadStatus: AutomaticPreflightCheck = notImplemented(),
    val homePointStatus: AutomaticPreflightCheck = unavailable(),
    val rtkStatus: AutomaticPreflightCheck = unavailable(),
) {
    /**
     * Rows come out in a fixed order with German labels, and all nine checks are listed whatever
     * their state.
     */
    fun displayItems(): List<AutomaticPreflightItem> = listOf(
        AutomaticPreflightItem("Drohne verbunden", aircraftConnected),
        AutomaticPreflightItem("Fernsteuerung verbunden", remoteControllerConnected),
        AutomaticPreflightItem("GNSS-Status", gnssStatus),
        AutomaticPreflightItem("Flugmodus bereit", flightModeStatus),
        AutomaticPreflightItem("Akku Drohne", aircraftBatteryStatus),
        AutomaticPreflightItem("Akku RC Plus", remoteControllerBatteryStatus),
        AutomaticPreflightItem("Mission zur Drohne übertragen", missionUploadStatus),
        AutomaticPreflightItem("Homepoint gesetzt", homePointStatus),
        AutomaticPreflightItem("RTK-Status", rtkStatus),
    )

    /**
     * Only five checks count, plus RTK when rtkRequired is true; batteries and mission upload are
     * ignored, and blocksMissionStart is not read. A WARNING fails the result, since only OK
     * passes; with rtkRequired false, an RTK ERROR still gives true.
     */
    fun automaticChecksComplete(rtkRequired: Boolean): Boolean = listOf(
        aircraftConnected,
        remoteControllerConnected,
        gnssStatus,
        flightModeStatus,
        homePointStatus,
    ).plus(if (rtkRequired) listOf(rtkStatus) else emptyList())
        .all { it.state == PreflightSystemCheckState.OK }

    companion object {
        /**
         * ok, warning, error and notConnected pass no blocking flag, so they get
         * AutomaticPreflightCheck's own default.
         */
        fun ok(message: String) = AutomaticPreflightCheck(PreflightSystemCheckState.OK, message)
        fun warning(message: String) = AutomaticPreflightCheck(PreflightSystemCheckState.WARNING, message)
        fun error(message: String) = AutomaticPreflightCheck(PreflightSystemCheckState.ERROR, message)
        fun unavailable(
            message: String = "Nicht verfügbar",
            blocksMissionStart: Boolean = true,
        ) = AutomaticPreflightCheck(PreflightSystemCheckState.UNAVAILABLE, message, blocksMissionStart)
        fun notConnected(message: String = "Nicht verbunden") =
            AutomaticPreflightCheck(PreflightSystemCheckState.NOT_CONNECTED, message)
        fun notImplemented(
            message: String = "Noch nicht implementiert",
            blocksMissionStart: Boolean = false,
        ) = AutomaticPreflightCheck(
            PreflightSystemCheckState.NOT_IMPLEMENTED,
            message,
            blocksMissionStart,
        )
    }
}
