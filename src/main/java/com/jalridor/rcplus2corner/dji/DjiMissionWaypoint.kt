/*
 * Holds one mission waypoint's position, relative altitude, speed and the segment type that
 * follows it.
 */
package com.jalridor.rcplus2corner.dji

data class DjiMissionWaypoint(
    val sequence: Int,
    val lineIndex: Int,
    val latitude: Double,
    val longitude: Double,
    val relativeAltitudeM: Double,
    val speedMetersPerSecond: Double,
    val segmentAfter: DjiMissionWaypointSegment
)
