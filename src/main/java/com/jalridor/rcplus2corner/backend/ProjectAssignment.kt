/*
 * Holds one project assignment; status is a plain string compared with ProjectStatus values, and
 * the optional fields default to empty strings or a standard mission type.
 */
package com.jalridor.rcplus2corner.backend

data class ProjectAssignment(
    val projectId: String,
    val orderCode: String,
    val projectName: String,
    val siteName: String,
    val customerName: String,
    val location: String,
    val date: String = "",
    val missionType: String = "Solar PV Standard",
    val status: String,
    val assignmentId: String = "",
    val rcplusDeviceId: String = "",
    val pilotUserId: String = "",
    val kmzHashSha256: String = ""
)
