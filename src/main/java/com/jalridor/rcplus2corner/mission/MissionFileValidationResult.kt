/*
 * Pairs a validation status and message with the updated mission file record.
 */
package com.jalridor.rcplus2corner.mission

data class MissionFileValidationResult(
    val status: MissionFileValidationStatus,
    val message: String,
    val file: PreplannedMissionFile,
)
