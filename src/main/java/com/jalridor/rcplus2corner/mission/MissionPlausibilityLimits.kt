/*
 * Default thresholds for mission plausibility checks, covering altitude, speed, waypoint jumps and
 * total route distance in meters or meters per second, plus bounding box span and coordinate
 * tolerance in degrees.
 */
package com.jalridor.rcplus2corner.mission

/**
 * Each warning default sits below its hard limit, for example a 1000 m waypoint jump warns while
 * 10000 m is the error bound.
 */
data class MissionPlausibilityLimits(
    val minAltitudeMeters: Double = 0.0,
    val lowAltitudeWarningMeters: Double = 5.0,
    val highAltitudeWarningMeters: Double = 120.0,
    val maxAltitudeMeters: Double = 500.0,
    val minPositiveSpeedMetersPerSecond: Double = 0.1,
    val highSpeedWarningMetersPerSecond: Double = 15.0,
    val maxSpeedMetersPerSecond: Double = 35.0,
    val waypointJumpWarningMeters: Double = 1000.0,
    val waypointJumpErrorMeters: Double = 10000.0,
    val totalDistanceWarningMeters: Double = 100000.0,
    val totalDistanceErrorMeters: Double = 300000.0,
    val maxBoundingBoxDegrees: Double = 1.0,
    val identicalCoordinateToleranceDegrees: Double = 0.0000001
)
