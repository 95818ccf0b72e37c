/*
 * Holds a computed mission plan over a polygon, with derived readiness and start and end
 * waypoints.
 */
package com.jalridor.rcplus2corner.mission

import com.jalridor.rcplus2corner.data.CornerPoint

data class PvMissionPlan(
    val profile: PvMissionProfile,
    val polygonCorners: List<CornerPoint>,
    val areaSquareMeters: Double,
    val flightLines: List<PvMissionLine>,
    val waypoints: List<PvMissionWaypoint>,
    val totalDistanceMeters: Double,
    val estimatedFlightSeconds: Double,
    val estimatedImageCount: Int,
) {
    /**
     * Ready only with at least one flight line and two waypoints, so a plan with lines but a
     * single waypoint is not ready.
     */
    val isReady: Boolean
        get() = flightLines.isNotEmpty() && waypoints.size >= 2

    val startPoint: PvMissionWaypoint?
        get() = waypoints.firstOrNull()

    val endPoint: PvMissionWaypoint?
        get() = waypoints.lastOrNull()
}
