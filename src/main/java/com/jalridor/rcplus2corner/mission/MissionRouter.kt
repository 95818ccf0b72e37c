/*
 * Maps a mission's type to the surface of the same name; the when is exhaustive, so a new
 * MissionType constant needs a branch here.
 */
package com.jalridor.rcplus2corner.mission

object MissionRouter {
    fun route(mission: MissionModel): MissionSurface = when (mission.missionType) {
        MissionType.ON_SITE_RECTANGLE -> MissionSurface.ON_SITE_RECTANGLE
        MissionType.PREPLANNED_KMZ -> MissionSurface.PREPLANNED_KMZ
        MissionType.HYBRID -> MissionSurface.HYBRID
    }
}
