/*
 * Groups a job's identity, site, creation time, device label and corner fixes.
 */
package com.jalridor.rcplus2corner.data

data class Job(
    val jobId: String,
    val siteName: String,
    val createdAt: String,
    val device: String = "DJI RC Plus 2",
    val corners: List<CornerPoint>
)
