/*
 * Supplies a fixed, in-memory list of project assignments for any session. Each call builds three
 * sample assignments, puts a name taken from the session email into the first one, then keeps only
 * statuses in ProjectStatus.visibleInRcPlus, so the "draft" entry drops out and two remain.
 */
package com.jalridor.rcplus2corner.backend

import com.jalridor.rcplus2corner.auth.AuthSession

class MockProjectService : ProjectService {
    override fun loadReleasedProjects(session: AuthSession): List<ProjectAssignment> {
        // The text before the first '@' with its first character uppercased, so a local part
        // "pilot" gives "Pilot"; an email without '@' is used whole.
        val displayName = session.userEmail.substringBefore("@").replaceFirstChar { it.uppercase() }
        // Only assignments whose status is visible in RC Plus are returned.
        return listOf(
            ProjectAssignment(
                projectId = "project-mock-001",
                orderCode = "DE24-RC-001",
                projectName = "Musterfeld Nord",
                siteName = "PV-Anlage Musterfeld",
                customerName = displayName,
                location = "Teststandort",
                status = ProjectStatus.READY_FOR_RCPLUS
            ),
            ProjectAssignment(
                projectId = "project-mock-002",
                orderCode = "DE24-RC-002",
                projectName = "Solarpark Nord",
                siteName = "Solarpark Nord Anlage 1",
                customerName = "Demo Kunde",
                location = "Außenbereich",
                status = ProjectStatus.READY_FOR_FLIGHT
            ),
            ProjectAssignment(
                projectId = "project-mock-hidden",
                orderCode = "DE24-RC-HIDDEN",
                projectName = "Nicht freigegeben",
                siteName = "Interner Entwurf",
                customerName = "Demo Kunde",
                location = "Portal",
                status = "draft"
            )
        ).filter { it.status in ProjectStatus.visibleInRcPlus }
    }
}
