/*
 * Groups backend calls for job loading, corner upload and flight-status handoff; its deprecated
 * loadProjects builds a new MockProjectService on each call and returns that service's filtered
 * list for the session.
 */
package com.jalridor.rcplus2corner.backend

import com.jalridor.rcplus2corner.auth.AuthSession
import com.jalridor.rcplus2corner.data.CornerPoint

class BackendClient {
    fun loadJob(jobIdOrCode: String): BackendJob? {
        return null
    }

    fun sendCorners(jobId: String, corners: List<CornerPoint>): Boolean {
        return false
    }

    fun sendFlightStatus(jobId: String, status: String): Boolean {
        return false
    }

    fun sendCaptureCompleted(jobId: String): Boolean {
        return false
    }

    @Deprecated("Use ProjectService for project tiles. BackendClient remains for job/status handoff calls.")
    fun loadProjects(session: AuthSession): List<ProjectAssignment> {
        return MockProjectService().loadReleasedProjects(session)
    }
}
