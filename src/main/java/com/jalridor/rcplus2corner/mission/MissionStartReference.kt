/*
 * Latitude and longitude pair used as a mission's start reference point.
 */
package com.jalridor.rcplus2corner.mission

data class MissionStartReference(
    val lat: Double,
    val lng: Double
)
