package com.jalridor.rcplus2corner.map

import com.jalridor.rcplus2corner.camera.CameraMode
import com.jalridor.rcplus2corner.mission.OnSitePolygonResult
import com.jalridor.rcplus2corner.mission.PvMissionPlan

/** Current display state of the integrated mission map preview. */
data class MissionMapState(
    val polygon: OnSitePolygonResult?,
    val missionPlan: PvMissionPlan?,
    val activeCorner: String?,
    /** The drone's current position, if known. */
    val dronePosition: GeoPoint?,
    val cameraMode: CameraMode,
    /** Chosen map view (KARTE / SATELLIT / HYBRID / LIVE VIEW). */
    val mapMode: MapMode,
)
