/*
 * Describes a chosen KMZ mission file for display and diagnostics: its name, type, size,
 * validation result, when it was selected, and which archive entries were found.
 */
package com.jalridor.rcplus2corner.mission

/**
 * UI-/Diagnosemodell für eine ausgewählte KMZ-Datei.
 *
 * Diese Klasse enthält keine DJI-Typen.
 */
data class PreplannedMissionFile(
    val uri: String,
    val displayName: String,
    val mimeType: String?,
    val sizeBytes: Long?,
    val validationStatus: MissionFileValidationStatus,
    val validationMessage: String?,
    val selectedAt: Long,
    val containsTemplateKml: Boolean = false,
    val containsWaylinesWpml: Boolean = false,
    val containsWpmzFolder: Boolean = false,
    val archiveEntryCount: Int? = null
) {
    /**
     * A file can start a mission only if its status is VALID and both the template KML and
     * waylines WPML flags are set; the WPMZ folder flag and the entry count are not checked.
     */
    val isValidForMissionStart: Boolean
        get() = validationStatus == MissionFileValidationStatus.VALID &&
            containsTemplateKml &&
            containsWaylinesWpml

    companion object {
        /**
         * Builds the placeholder with an empty uri, a selection time of zero and NOT_SELECTED
         * status, so isValidForMissionStart is always false for it.
         */
        fun notSelected(): PreplannedMissionFile = PreplannedMissionFile(
            uri = "",
            displayName = "-",
            mimeType = null,
            sizeBytes = null,
            validationStatus = MissionFileValidationStatus.NOT_SELECTED,
            validationMessage = "Keine KMZ-Missionsdatei ausgewählt",
            selectedAt = 0L
        )
    }
}
