/*
 * Lists the on-site screens and dialogs, from project selection through preflight, parameters,
 * corner capture, preview, upload and execution.
 */
package com.jalridor.rcplus2corner.ui

private enum class OnSiteScreen {
    PROJECT_SELECTED,
    PREFLIGHT_SCREEN,
    PARAMETER_DIALOG,
    CORNER_CAPTURE_FULLSCREEN,
    MISSION_PREVIEW_FULLSCREEN,
    MISSION_UPLOAD_DIALOG,
    MISSION_EXECUTION_FULLSCREEN,
    FREE_AREA_WAYPOINT_FULLSCREEN
}
