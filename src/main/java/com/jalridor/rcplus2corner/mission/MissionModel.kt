/*
 * Plain value pairing a project id with mission name, type and string status.
 */
package com.jalridor.rcplus2corner.mission

data class MissionModel(
    val projectId: String,
    val missionName: String,
    val missionType: MissionType,
    val status: String,
)
