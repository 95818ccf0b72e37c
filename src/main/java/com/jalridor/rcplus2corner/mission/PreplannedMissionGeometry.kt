/*
 * Summarises mission geometry: the waylines, their totals, an optional bounding box and warnings,
 * with start and end points derived from the waylines.
 */
package com.jalridor.rcplus2corner.mission

/**
 * Zusammenfassung der Missionsgeometrie.
 */
data class PreplannedMissionGeometry(
    val waylines: List<MissionWayline> = emptyList(),
    val totalWaypointCount: Int = 0,
    val totalDistanceMeters: Double? = null,
    val minLatitude: Double? = null,
    val maxLatitude: Double? = null,
    val minLongitude: Double? = null,
    val maxLongitude: Double? = null,
    val warnings: List<String> = emptyList()
) {
    /**
     * Skips any leading waylines that have no waypoints, and is null if every wayline is empty.
     */
    val startPoint: MissionWaypoint?
        get() = waylines.firstOrNull { it.waypoints.isNotEmpty() }?.waypoints?.firstOrNull()

    /**
     * Works like startPoint from the other end: the last waypoint of the last non-empty wayline.
     */
    val endPoint: MissionWaypoint?
        get() = waylines.lastOrNull { it.waypoints.isNotEmpty() }?.waypoints?.lastOrNull()
}
