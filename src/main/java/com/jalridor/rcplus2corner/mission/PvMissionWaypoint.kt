/*
 * Holds one ordered waypoint in both geographic and local planar coordinates.
 */
package com.jalridor.rcplus2corner.mission

data class PvMissionWaypoint(
    val sequence: Int,
    val lat: Double,
    val lng: Double,
    val localX: Double,
    val localY: Double
)
