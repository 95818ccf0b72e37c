/*
 * Holds the operator's manual preflight checkboxes, each false until ticked.
 */
package com.jalridor.rcplus2corner.mission

data class PreflightChecklistState(
    val airspaceChecked: Boolean = false,
    val takeoffAreaClear: Boolean = false,
    val obstaclesChecked: Boolean = false,
    val batteriesChecked: Boolean = false,
    val cameraClean: Boolean = false,
    val sdCardAvailable: Boolean = false,
    val homePointConfirmed: Boolean = false,
    val gnssConfirmed: Boolean = false,
    val compassChecked: Boolean = false,
    val rtkChecked: Boolean = false
) {
    /**
     * All nine general boxes must be true, and rtkChecked counts only when rtkRequired is true; so
     * nine ticks suffice without RTK and all ten are needed with it.
     */
    fun isManualCheckComplete(rtkRequired: Boolean): Boolean =
        airspaceChecked &&
            takeoffAreaClear &&
            obstaclesChecked &&
            batteriesChecked &&
            cameraClean &&
            sdCardAvailable &&
            homePointConfirmed &&
            gnssConfirmed &&
            compassChecked &&
            (!rtkRequired || rtkChecked)
}
