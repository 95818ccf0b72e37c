/*
 * Holds one wayline: its waypoints, optional name and distance, and any warnings.
 */
package com.jalridor.rcplus2corner.mission

data class MissionWayline(
    val id: String,
    val index: Int,
    val name: String?,
    val waypoints: List<MissionWaypoint>,
    val distanceMeters: Double?,
    val warnings: List<String> = emptyList(),
)
