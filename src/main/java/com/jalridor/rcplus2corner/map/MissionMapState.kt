package com.jalridor.rcplus2corner.map

import com.jalridor.rcplus2corner.camera.CameraMode
import com.jalridor.rcplus2corner.mission.OnSitePolygonResult
import com.jalridor.rcplus2corner.mission.PvMissionPlan

/** Aktuel visualiseringstilstand til den integrerede missionskortpreview. */
data class MissionMapState(
    val polygon: OnSitePolygonResult?,
    val missionPlan: PvMissionPlan?,
    val activeCorner: String?,
    /** Dronens aktuelle placering, hvis kendt. */
    val dronePosition: GeoPoint?,
    val cameraMode: CameraMode,
    /** Valgt kortvisning (KARTE / SATELLIT / HYBRID / LIVE VIEW). */
    val mapMode: MapMode,
)
