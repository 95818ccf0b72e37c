/*
 * Holds one waypoint's coordinates plus altitude, speed, gimbal pitch, camera action and heading
 * settings.
 */
package com.jalridor.rcplus2corner.ui

internal data class FreeAreaWaypoint(
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double = 25.0,
    val speedMetersPerSecond: Double = 3.0,
    val gimbalPitchDegrees: Double = -90.0,
    val cameraAction: String = "Foto",
    val heading: String = "Automatisch",
)
