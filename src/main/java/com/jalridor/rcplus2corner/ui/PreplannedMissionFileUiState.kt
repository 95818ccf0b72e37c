/*
 * Bundles the selected KMZ file with the results of three follow-up stages: metadata parsing,
 * geometry parsing and the plausibility check. Every field has a default for the not-selected,
 * not-parsed or not-checked case, so calling the constructor with no arguments gives the cleared
 * screen state. The view model builds a fresh copy for each stage instead of changing one in
 * place. The getters only read through to the nested results.
 */
package com.jalridor.rcplus2corner.ui

import com.jalridor.rcplus2corner.mission.MissionFileValidationStatus
import com.jalridor.rcplus2corner.mission.MissionGeometryParseResult
import com.jalridor.rcplus2corner.mission.MissionGeometryParseStatus
import com.jalridor.rcplus2corner.mission.MissionMetadataParseResult
import com.jalridor.rcplus2corner.mission.MissionMetadataParseStatus
import com.jalridor.rcplus2corner.mission.MissionPlausibilityResult
import com.jalridor.rcplus2corner.mission.MissionPlausibilityStatus
import com.jalridor.rcplus2corner.mission.PreplannedMissionFile
import com.jalridor.rcplus2corner.mission.PreplannedMissionGeometry
import com.jalridor.rcplus2corner.mission.PreplannedMissionMetadata

/**
 * UI-State der ausgewählten vorgeplanten KMZ-Mission.
 */
data class PreplannedMissionFileUiState(
    val file: PreplannedMissionFile = PreplannedMissionFile.notSelected(),
    val metadataParseResult: MissionMetadataParseResult = MissionMetadataParseResult.notParsed(),
    val geometryParseResult: MissionGeometryParseResult = MissionGeometryParseResult.notParsed(),
    val plausibilityResult: MissionPlausibilityResult = MissionPlausibilityResult.notChecked()
) {
    /**
     * The four in-progress flags are recomputed from the nested status values on each read, so
     * they match the results this copy holds.
     */
    val isValidating: Boolean
        get() = file.validationStatus == MissionFileValidationStatus.VALIDATING

    val isMetadataParsing: Boolean
        get() = metadataParseResult.status == MissionMetadataParseStatus.PARSING

    val isGeometryParsing: Boolean
        get() = geometryParseResult.status == MissionGeometryParseStatus.PARSING

    val isPlausibilityChecking: Boolean
        get() = plausibilityResult.status == MissionPlausibilityStatus.CHECKING

    /**
     * These are flat pass-throughs, so the screen can read status, payload, message and warnings
     * without reaching into the nested result objects.
     */
    val metadataParseStatus: MissionMetadataParseStatus
        get() = metadataParseResult.status

    val parsedMetadata: PreplannedMissionMetadata?
        get() = metadataParseResult.metadata

    val geometryParseStatus: MissionGeometryParseStatus
        get() = geometryParseResult.status

    val missionGeometry: PreplannedMissionGeometry?
        get() = geometryParseResult.geometry

    val metadataMessage: String?
        get() = metadataParseResult.message

    val metadataWarnings: List<String>
        get() = metadataParseResult.warnings

    val geometryMessage: String?
        get() = geometryParseResult.message

    val geometryWarnings: List<String>
        get() = geometryParseResult.warnings
}
