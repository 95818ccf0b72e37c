/*
 * Pairs a job identifier with its site name.
 */
package com.jalridor.rcplus2corner.backend

data class BackendJob(
    val jobId: String,
    val siteName: String
)
