/*
 * Carries one mission's data; the uploader reads only kmzFile, which must exist and be non-empty
 * before it is pushed.
 */
package com.jalridor.rcplus2corner.dji

import java.io.File

data class DjiMissionModel(
    val missionName: String,
    val format: String,
    val apiTarget: String,
    val kmzFile: File,
    val waypointCount: Int,
    val flightLineCount: Int,
    val altitudeM: Double,
    val speedMetersPerSecond: Double,
    val gimbalPitchDegrees: Double,
    val waypoints: List<DjiMissionWaypoint>
)
