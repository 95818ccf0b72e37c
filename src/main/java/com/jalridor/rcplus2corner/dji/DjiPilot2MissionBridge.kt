/*
 * Returns a bridge result for a job's area route, based on whether the job has enough corners.
 */
package com.jalridor.rcplus2corner.dji

import com.jalridor.rcplus2corner.data.Job

class DjiPilot2MissionBridge {
    /**
     * A job with fewer than four corners gets its own reason; any other job gets the general one.
     */
    fun prepareAreaRouteBasis(job: Job): MissionBridgeResult = when {
        job.corners.size < 4 -> MissionBridgeResult.NotAvailable("Vier RTK-Eckpunkte sind erforderlich.")
        else -> MissionBridgeResult.NotAvailable("DJI Pilot 2 Uebergabe ist vorbereitet, aber noch nicht technisch angebunden.")
    }
}
