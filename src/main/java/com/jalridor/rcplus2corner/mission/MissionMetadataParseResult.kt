/*
 * Holds one metadata read outcome: status, metadata if read, message and warnings, empty by
 * default.
 */
package com.jalridor.rcplus2corner.mission

data class MissionMetadataParseResult(
    val status: MissionMetadataParseStatus,
    val metadata: PreplannedMissionMetadata?,
    val message: String?,
    val warnings: List<String> = emptyList(),
) {
    /**
     * Both factories give null metadata, a German message and no warnings, for states before any
     * result exists.
     */
    companion object {
        fun notParsed() = MissionMetadataParseResult(
            status = MissionMetadataParseStatus.NOT_PARSED,
            metadata = null,
            message = "Missionsmetadaten wurden noch nicht gelesen.",
        )

        fun parsing() = MissionMetadataParseResult(
            status = MissionMetadataParseStatus.PARSING,
            metadata = null,
            message = "Missionsmetadaten werden gelesen.",
        )
    }
}
