/*
 * Holds a waypoint's latitude and longitude; altitude, speed, heading and source identifier may be
 * null.
 */
package com.jalridor.rcplus2corner.mission

data class MissionWaypoint(
    val index: Int,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double?,
    val speedMetersPerSecond: Double?,
    val headingDegrees: Double?,
    val sourceIdentifier: String?,
)
