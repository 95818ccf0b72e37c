/*
 * Holds one geometry read outcome: status, geometry if read, message and warnings, empty by
 * default.
 */
package com.jalridor.rcplus2corner.mission

data class MissionGeometryParseResult(
    val status: MissionGeometryParseStatus,
    val geometry: PreplannedMissionGeometry?,
    val message: String?,
    val warnings: List<String> = emptyList(),
) {
    /**
     * Both factories give null geometry, a German message and no warnings, for states before any
     * result exists.
     */
    companion object {
        fun notParsed() = MissionGeometryParseResult(
            status = MissionGeometryParseStatus.NOT_PARSED,
            geometry = null,
            message = "Missionsgeometrie wurde noch nicht gelesen.",
        )

        fun parsing() = MissionGeometryParseResult(
            status = MissionGeometryParseStatus.PARSING,
            geometry = null,
            message = "Missionsgeometrie wird gelesen.",
        )
    }
}
