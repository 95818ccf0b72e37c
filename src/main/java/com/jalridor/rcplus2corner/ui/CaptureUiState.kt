/*
 * Holds one immutable snapshot of what the corner-capture screen shows. It covers the aircraft
 * link and SDK registration, RTK health, live position and speeds, and corners captured under
 * string keys. It also carries the polygon and mission plan results, height measured against a
 * module-edge reference, and the flags that enable capture, saving and mission calculation. As a
 * data class it gets structural equality and copy, so one field is changed by copying the rest
 * unchanged.
 */
package com.jalridor.rcplus2corner.ui

import com.jalridor.rcplus2corner.data.CornerPoint
import com.jalridor.rcplus2corner.dji.AircraftPosition
import com.jalridor.rcplus2corner.dji.RtkStatus
import com.jalridor.rcplus2corner.mission.OnSitePolygonResult
import com.jalridor.rcplus2corner.mission.OnSiteWorkflowState
import com.jalridor.rcplus2corner.mission.PvMissionPlan
import com.jalridor.rcplus2corner.mission.PvMissionProfile

/**
 * Only moduleEdgeReferenceMessage has a default, null, so every other field must be passed when an
 * instance is built. Absence can be expressed only through the nullable fields, such as position,
 * localMission, the speeds and the module-edge reference values, so code reading them must handle
 * null.
 */
data class CaptureUiState(
    val connected: Boolean,
    val djiSdkRegistered: Boolean,
    val technicalMode: String,
    val mappingAvailable: Boolean,
    val rtkStatus: RtkStatus,
    val position: AircraftPosition?,
    val stableSeconds: Long,
    val activeCorner: String,
    val capturedCorners: Map<String, CornerPoint>,
    val polygonResult: OnSitePolygonResult,
    val polygonConfirmed: Boolean,
    val localMission: PvMissionPlan?,
    val missionPlanningError: String?,
    val captureQuality: CornerCaptureQuality,
    val canCapture: Boolean,
    val canSave: Boolean,
    val canCalculateMission: Boolean,
    val canAutoCapture: Boolean,
    val cornerCaptureStatuses: Map<String, CornerCaptureStatus>,
    val missionState: MissionState,
    val workflowState: OnSiteWorkflowState,
    val statusMessage: String,
    val distanceFromLastCornerMeters: Double?,
    val horizontalSpeedMetersPerSecond: Double?,
    val verticalSpeedMetersPerSecond: Double?,
    val stableDurationMillis: Long,
    val missionProfile: PvMissionProfile,
    val livePositionText: String,
    val moduleEdgeReferenceAltitude: Double?,
    val moduleEdgeReferenceSource: HeightSource?,
    val moduleEdgeReferenceTimestamp: Long?,
    val currentSourceAltitude: Double?,
    val heightAboveModuleEdge: Double?,
    val activeHeightSource: HeightSource,
    val fallbackEnabled: Boolean,
    val heightInTargetToleranceMillis: Long,
    val moduleEdgeReferenceState: ModuleEdgeReferenceState,
    val lastCapturedCornerWasManualOverride: Boolean,
    val rtkConnected: Boolean,
    val rtkHealthy: Boolean,
    val rtkHeightDataValid: Boolean,
    val rtkFixStableMillis: Long,
    val canTakeOverRtk: Boolean,
    val rtkTakeoverMessage: String?,
    val cornerDiagnostics: List<CornerCaptureDiagnostic>,
    val moduleEdgeReferenceMessage: String? = null,
)
