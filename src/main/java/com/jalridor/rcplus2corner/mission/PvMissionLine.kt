/*
 * Immutable mission segment made of an index plus its start and end waypoints.
 */
package com.jalridor.rcplus2corner.mission

data class PvMissionLine(
    val index: Int,
    val start: PvMissionWaypoint,
    val end: PvMissionWaypoint,
)
