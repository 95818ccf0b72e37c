/*
 * Groups optional facts about a preplanned mission into one immutable value: text, counts,
 * altitude and speed ranges, a coordinate bounding box, estimates, parse flags and warnings.
 */
package com.jalridor.rcplus2corner.mission

/**
 * Every property has a default, so a bare constructor gives all nulls, both flags false and no
 * warnings.
 */
data class PreplannedMissionMetadata(
    val missionName: String? = null,
    val author: String? = null,
    val description: String? = null,
    val waypointCount: Int? = null,
    val waylineCount: Int? = null,
    val minAltitudeMeters: Double? = null,
    val maxAltitudeMeters: Double? = null,
    val defaultAltitudeMeters: Double? = null,
    val minSpeedMetersPerSecond: Double? = null,
    val maxSpeedMetersPerSecond: Double? = null,
    val defaultSpeedMetersPerSecond: Double? = null,
    val coordinateCount: Int? = null,
    val minLatitude: Double? = null,
    val maxLatitude: Double? = null,
    val minLongitude: Double? = null,
    val maxLongitude: Double? = null,
    val estimatedDistanceMeters: Double? = null,
    val estimatedFlightTimeSeconds: Double? = null,
    val payloadSummary: String? = null,
    val sourceTemplateKmlParsed: Boolean = false,
    val sourceWaylinesWpmlParsed: Boolean = false,
    val warnings: List<String> = emptyList(),
)
