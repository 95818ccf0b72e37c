/*
 * Drives an on-site capture workflow: the operator flies the drone to each roof corner in the
 * order given by OnSiteGeometryRules, captures a module-edge height reference, stores each corner
 * once all gates pass, then plans a PV mission from the polygon. Every public action changes
 * private fields and then calls refresh, which reads DJI connection, position and RTK telemetry,
 * advances the timer fields, derives every gate and builds a new CaptureUiState kept in
 * latestState. The capture methods read that stored snapshot, not fresh telemetry, so refresh must
 * run regularly for their gates to be current. Heights above the module edge only exist while the
 * stored reference was taken with the same height source that is active now.
 */
package com.jalridor.rcplus2corner.ui

import android.util.Log
import com.jalridor.rcplus2corner.data.CornerPoint
import com.jalridor.rcplus2corner.data.Job
import com.jalridor.rcplus2corner.dji.AircraftPosition
import com.jalridor.rcplus2corner.dji.AircraftPositionProvider
import com.jalridor.rcplus2corner.dji.DjiConnectionManager
import com.jalridor.rcplus2corner.dji.RtkStatus
import com.jalridor.rcplus2corner.dji.RtkStatusProvider
import com.jalridor.rcplus2corner.dji.RtkTelemetryStatus
import com.jalridor.rcplus2corner.mission.MissionStartReference
import com.jalridor.rcplus2corner.mission.OnSiteGeometryRules
import com.jalridor.rcplus2corner.mission.OnSitePolygonResult
import com.jalridor.rcplus2corner.mission.OnSitePolygonStatus
import com.jalridor.rcplus2corner.mission.OnSitePolygonValidator
import com.jalridor.rcplus2corner.mission.OnSiteWorkflowState
import com.jalridor.rcplus2corner.mission.PvMissionPlan
import com.jalridor.rcplus2corner.mission.PvMissionPlanner
import com.jalridor.rcplus2corner.mission.PvMissionProfile
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Keeps all state in plain fields with no locking, so every call is expected to come from one
 * thread; each public method returns the CaptureUiState that its final refresh builds.
 */
class CornerCaptureViewModel(
    private val connectionManager: DjiConnectionManager,
    private val positionProvider: AircraftPositionProvider,
    private val rtkStatusProvider: RtkStatusProvider
) {
    /**
     * Fixes the order in which corners become active, are deleted and are exported; buildJob,
     * deleteLastCorner and distanceFromLastCornerMeters use this order rather than the order of
     * insertion.
     */
    private val cornerOrder = OnSiteGeometryRules.CORNER_ORDER
    private val polygonValidator = OnSitePolygonValidator()
    private val pvMissionPlanner = PvMissionPlanner()
    /**
     * Keyed by corner name, so storing a corner that is already present replaces it; the insertion
     * order is what logPolygonDebug prints as `corners=`.
     */
    private val capturedCorners = linkedMapOf<String, CornerPoint>()

    /**
     * Starts as FALLBACK; only takeOverRtk switches it to RTK, while setFallbackEnabled(true) and
     * resetJob switch it back.
     */
    private var activeHeightSourceSetting: HeightSource = HeightSource.FALLBACK
    private var fallbackEnabled: Boolean = true
    /**
     * Reference altitude in the units of its source; heights above the module edge are measured
     * from it only while moduleEdgeReferenceSource matches the active source.
     */
    private var moduleEdgeReferenceAltitude: Double? = null
    private var moduleEdgeReferenceSource: HeightSource? = null
    private var moduleEdgeReferenceTimestamp: Long? = null
    /**
     * Start of the current run in which the height stays inside tolerance; null while outside, and
     * cleared whenever the reference or source changes so the dwell time starts again.
     */
    private var heightInToleranceSinceMillis: Long? = null
    /**
     * Start of the current run of high-quality RTK fixes; takeOverRtk needs this run to last
     * REQUIRED_RTK_FIX_STABLE_MS.
     */
    private var rtkFixSinceMillis: Long? = null
    private var rtkTakeoverMessage: String? = null
    /**
     * Start of the current motion-stable period; updateStability restarts it, and the capture gate
     * needs REQUIRED_STABLE_DURATION_MS since this moment.
     */
    private var stableSinceMillis: Long? = null
    /**
     * Previous position sample, used for the speed estimates; setting it to null makes the next
     * refresh restart the stability timer.
     */
    private var lastPosition: AircraftPosition? = null

    /**
     * Within this class it is only ever set to null, MISSION_ERROR or MISSION_READY_LOCAL, by
     * calculateMission; deriveWorkflowState checks it before any live telemetry.
     */
    private var missionStateOverride: MissionState? = null
    /**
     * True only after a successful plan; while true, canCalculateMission is false until a corner,
     * the profile or the reference changes.
     */
    private var polygonConfirmed = false
    private var localMission: PvMissionPlan? = null
    private var missionPlanningError: String? = null
    private var missionProfile: PvMissionProfile = PvMissionProfile()
    /**
     * Snapshot from the last refresh; captureActiveCorner, captureActiveCornerManually,
     * cornerStatus and calculateMission read their gates and position from here.
     */
    private var latestState: CaptureUiState = emptyState()

    /**
     * Same behaviour as setFallbackEnabled, under a second name.
     */
    fun setRtkRequirementOverride(enabled: Boolean): CaptureUiState {
        return setFallbackEnabled(enabled)
    }

    /**
     * Turning the fallback on also forces the height source back to FALLBACK, so a reference taken
     * with RTK turns into a SOURCE_MISMATCH until it is taken again. Turning it off while FALLBACK
     * is active makes evaluateCaptureQuality block every capture until RTK is taken over.
     */
    fun setFallbackEnabled(enabled: Boolean): CaptureUiState {
        fallbackEnabled = enabled
        if (enabled) activeHeightSourceSetting = HeightSource.FALLBACK
        heightInToleranceSinceMillis = null
        return refresh()
    }

    /**
     * Switches the height source to RTK only when the fresh refresh reports canTakeOverRtk:
     * FALLBACK active, a high-quality fix held for at least 3 000 ms and an RTK altitude present.
     * On refusal only a message is set and a second refresh returns it.
     */
    fun takeOverRtk(nowMillis: Long = System.currentTimeMillis()): CaptureUiState {
        val current = refresh(nowMillis)
        if (!current.canTakeOverRtk) {
            rtkTakeoverMessage = "RTK kann noch nicht uebernommen werden."
            return refresh(nowMillis)
        }
        val rtkAltitude = current.position?.rtkAltitudeM
        if (rtkAltitude == null) {
            rtkTakeoverMessage = "RTK-Hoehe nicht verfuegbar."
            return refresh(nowMillis)
        }
        // Re-base a fallback module edge reference onto the RTK altitude, keeping the current relative height
        val fallbackHeight = current.heightAboveModuleEdge.takeIf {
            current.moduleEdgeReferenceAltitude != null && current.moduleEdgeReferenceSource == HeightSource.FALLBACK
        }
        // With a fallback reference, the new RTK reference is the RTK altitude minus the current
        // height above the edge, so the height above the edge does not jump. Example: an RTK
        // altitude of 312.4 m and 7.5 m above the edge give a reference of 304.9 m. A fallback
        // reference without a current height (fallback switched off) cannot be re-based and is
        // dropped; in every other case the stored altitude is kept as it is and only relabelled
        // below.
        moduleEdgeReferenceAltitude = fallbackHeight?.let { rtkAltitude - it }
            ?: moduleEdgeReferenceAltitude.takeIf { current.moduleEdgeReferenceSource != HeightSource.FALLBACK }
        // Source and timestamp follow whether an altitude survived: a dropped reference leaves all
        // three fields null, so a new reference has to be captured before corners can be taken.
        moduleEdgeReferenceSource = if (moduleEdgeReferenceAltitude != null) HeightSource.RTK else null
        moduleEdgeReferenceTimestamp = if (moduleEdgeReferenceAltitude != null) nowMillis else null
        activeHeightSourceSetting = HeightSource.RTK
        fallbackEnabled = false
        heightInToleranceSinceMillis = null
        // Every stored corner is removed, together with the plan, the confirmation and the
        // stability timer, and the count goes into the message; with no corners only the message
        // changes.
        val deletedFallbackCorners = capturedCorners.size
        if (deletedFallbackCorners > 0) {
            capturedCorners.clear()
            missionStateOverride = null
            polygonConfirmed = false
            localMission = null
            missionPlanningError = null
            stableSinceMillis = null
            lastPosition = null
            rtkTakeoverMessage = "RTK uebernommen. Fallback ausgeschaltet. $deletedFallbackCorners Fallback-Punkt(e) muessen erneut erfasst werden."
        } else {
            rtkTakeoverMessage = "RTK uebernommen. Fallback ausgeschaltet."
        }
        return refresh(nowMillis)
    }

    /**
     * Stores the live altitude of the active source as the zero point for every later height above
     * the module edge. It needs a connection, a position and an altitude from the current source.
     * Any corners, plan or confirmation are discarded, because their stored heights were measured
     * against the previous reference.
     */
    fun captureModuleEdgeReference(nowMillis: Long = System.currentTimeMillis()): CaptureUiState {
        val current = refresh(nowMillis)
        // Comes from HeightSourcePolicy through refresh; it is null when the active source gives
        // no altitude in the current state.
        val source = current.currentSourceAltitude
        if (!current.connected || current.position == null || source == null) {
            moduleEdgeReferenceMessage = "Modulkante konnte nicht gespeichert werden: keine gueltige Hoehen-Telemetrie."
            return refresh(nowMillis)
        }
        moduleEdgeReferenceAltitude = source
        // The refreshed state reports activeHeightSourceSetting here, so reference and active
        // source match right after this call and no SOURCE_MISMATCH follows.
        moduleEdgeReferenceSource = current.activeHeightSource
        moduleEdgeReferenceTimestamp = nowMillis
        heightInToleranceSinceMillis = null
        if (capturedCorners.isNotEmpty() || localMission != null || polygonConfirmed) {
            capturedCorners.clear()
            polygonConfirmed = false
            localMission = null
            missionPlanningError = null
            missionStateOverride = null
            stableSinceMillis = null
            lastPosition = null
        }
        moduleEdgeReferenceMessage = "MODULKANTE ALS REFERENZ UEBERNOMMEN"
        return refresh(nowMillis)
    }

    /**
     * refresh calls refreshTechnicalState itself as well, so this path refreshes the connection
     * manager twice in a row.
     */
    fun refreshDjiState(): CaptureUiState {
        connectionManager.refreshTechnicalState()
        return refresh()
    }

    /**
     * Central derivation, run by every action. The order matters: the timer fields are advanced
     * before the evaluations that read them, and both speed estimates read lastPosition before
     * updateStability overwrites it with the current sample. Passing nowMillis keeps all timers of
     * one call on the same clock value.
     */
    fun refresh(nowMillis: Long = System.currentTimeMillis()): CaptureUiState {
        connectionManager.refreshTechnicalState()

        val connected = connectionManager.isConnected()
        val sdkRegistered = connectionManager.isSdkRegistered()
        val currentPosition = positionProvider.currentPosition(nowMillis)
        val rtkTelemetry = rtkStatusProvider.currentTelemetry()
        val rtkStatus = rtkTelemetry.status
        // Milliseconds the current high-quality fix has lasted; 0 whenever the latest telemetry is
        // not a high-quality fix.
        val rtkFixStableMillis = updateRtkFixStability(rtkTelemetry, nowMillis)
        val activeHeightSource = activeHeightSourceSetting
        val currentSourceAltitude = sourceAltitude(currentPosition, activeHeightSource, fallbackEnabled)
        val heightAboveModuleEdge = computeHeightAboveModuleEdge(currentPosition, activeHeightSource)
        // The dwell time must be updated before evaluate, which receives it to decide whether the
        // height counts as green.
        val heightInTargetToleranceMillis = updateHeightTargetStability(heightAboveModuleEdge, nowMillis)
        val heightEvaluation = ModuleEdgeHeightEvaluator.evaluate(heightAboveModuleEdge, heightInTargetToleranceMillis)
        // Uses lastPosition, the sample from the previous refresh; a null speed counts as
        // acceptable in the checks below.
        val horizontalSpeedMetersPerSecond = CornerCaptureMovementEvaluator.horizontalSpeedMetersPerSecond(lastPosition, currentPosition)
        val verticalSpeedMetersPerSecond = CornerCaptureMovementEvaluator.verticalSpeedMetersPerSecond(lastPosition, currentPosition, activeHeightSource, fallbackEnabled)
        // stableSeconds is whole seconds for display, while stableDurationMillis is the
        // millisecond value the gate uses; for example, stable for 1 200 ms gives 1 and 1200.
        val stableSeconds = updateStability(currentPosition, horizontalSpeedMetersPerSecond, verticalSpeedMetersPerSecond, nowMillis)
        val stableDurationMillis = stableDurationSince(nowMillis)
        val captureQuality = evaluateCaptureQuality(heightAboveModuleEdge, activeHeightSource, currentSourceAltitude, heightInTargetToleranceMillis)
        // True once every corner in cornerOrder has been stored; this disables canCapture and
        // enables canSave.
        val missionReady = capturedCorners.size == cornerOrder.size
        val polygonResult = polygonValidator.validate(capturedCorners)
        val canCalculateMission = polygonResult.isValid && !polygonConfirmed
        // nextActiveCorner returns null once nothing is left to capture, and "D" is used as the
        // active corner in that case.
        val activeCorner = OnSiteGeometryRules.nextActiveCorner(capturedCorners.keys) ?: "D"
        val distanceFromLastCornerMeters = distanceFromLastCornerMeters(currentPosition)
        // The first corner has no distance rule; every later one must be at least 2.0 m from the
        // last captured corner in cornerOrder, so 1.8 m blocks the capture.
        val cornerDistanceOk = capturedCorners.isEmpty() ||
            (distanceFromLastCornerMeters != null && distanceFromLastCornerMeters >= MIN_DISTANCE_BETWEEN_CORNERS_M)
        val positionValid = sdkRegistered && connected && currentPosition != null
        val highQualityRtkFix = rtkStatusProvider.isHighQualityFix(rtkTelemetry)
        // With RTK active this needs a high-quality fix; with FALLBACK active it depends only on
        // the fallback switch and ignores RTK entirely.
        val rtkValid = if (activeHeightSource == HeightSource.RTK) highQualityRtkFix else fallbackEnabled
        // For example, a fix held for 3 000 ms with an RTK altitude present, while still on
        // FALLBACK, allows takeOverRtk.
        val canTakeOverRtk = activeHeightSource == HeightSource.FALLBACK &&
            rtkFixStableMillis >= REQUIRED_RTK_FIX_STABLE_MS &&
            currentPosition?.rtkAltitudeM != null
        // A missing estimate passes; 1.2 m/s against the 1.0 m/s limit blocks.
        val horizontalSpeedOk = horizontalSpeedMetersPerSecond == null ||
            horizontalSpeedMetersPerSecond <= MAX_HORIZONTAL_CAPTURE_SPEED_MPS
        // abs makes descent count the same as climb: −0.8 m/s against the 0.7 m/s limit blocks.
        val verticalSpeedOk = verticalSpeedMetersPerSecond == null ||
            abs(verticalSpeedMetersPerSecond) <= MAX_VERTICAL_CAPTURE_SPEED_MPS
        val heightValid = heightEvaluation.green
        val heightInTargetRange = heightEvaluation.inTolerance
        val referenceState = referenceStateFor(connected, currentPosition, currentSourceAltitude, activeHeightSource, heightAboveModuleEdge, heightValid, missionReady)
        // All gates must pass at the same time, including at least 700 ms of uninterrupted motion
        // stability.
        val canSaveCapture = positionValid &&
            rtkValid &&
            cornerDistanceOk &&
            horizontalSpeedOk &&
            verticalSpeedOk &&
            heightValid &&
            stableDurationMillis >= REQUIRED_STABLE_DURATION_MS
        val cornerDiagnostics = buildCornerDiagnostics(
            activeCorner = activeCorner,
            connected = connected,
            positionValid = positionValid,
            rtkValid = rtkValid,
            highQualityRtkFix = highQualityRtkFix,
            activeHeightSource = activeHeightSource,
            heightAboveModuleEdge = heightAboveModuleEdge,
            heightInTargetRange = heightInTargetRange,
            heightInTargetToleranceMillis = heightInTargetToleranceMillis,
            heightValid = heightValid,
            distanceFromLastCornerMeters = distanceFromLastCornerMeters,
            cornerDistanceOk = cornerDistanceOk,
            horizontalSpeedMetersPerSecond = horizontalSpeedMetersPerSecond,
            horizontalSpeedOk = horizontalSpeedOk,
            verticalSpeedMetersPerSecond = verticalSpeedMetersPerSecond,
            verticalSpeedOk = verticalSpeedOk,
            stableDurationMillis = stableDurationMillis,
            fallbackEnabled = fallbackEnabled,
            canSaveCornerPoint = canSaveCapture
        )
        val cornerCaptureStatuses = buildCornerCaptureStatuses(
            activeCorner = activeCorner,
            canSaveCapture = canSaveCapture,
            positionValid = positionValid,
            rtkValid = rtkValid,
            cornerDistanceOk = cornerDistanceOk,
            horizontalSpeedOk = horizontalSpeedOk,
            verticalSpeedOk = verticalSpeedOk,
            stableDurationMillis = stableDurationMillis,
            heightValid = heightValid,
            heightInTargetRange = heightInTargetRange
        )
        // Only writes to the log when the gate signature differs from the last one logged.
        logCaptureGate(activeCorner = activeCorner, diagnostics = cornerDiagnostics, canSaveCapture = canSaveCapture)
        val workflowState = deriveWorkflowState(
            djiSdkRegistered = sdkRegistered,
            connected = connected,
            currentPositionAvailable = positionValid,
            rtkValid = rtkValid,
            polygonResult = polygonResult,
            activeCorner = activeCorner,
            canSaveCapture = canSaveCapture
        )
        // Converts the workflow state into the older MissionState values that statusMessage and
        // the UI state still carry.
        val derivedMissionState = legacyMissionState(workflowState)
        // capturedCorners.toMap() copies the map, so later captures do not change an earlier
        // snapshot. canCapture and canAutoCapture are the same value, mappingAvailable also needs
        // all corners, and statusMessage receives the high-quality fix flag as its rtkValid. The
        // manual-override flag is shown only while at least one corner exists.
        latestState = CaptureUiState(
            connected = connected,
            djiSdkRegistered = sdkRegistered,
            technicalMode = if (sdkRegistered && connected) "DJI Live" else "Nicht startbereit",
            mappingAvailable = sdkRegistered && connected && currentPosition != null && missionReady,
            rtkStatus = rtkStatus,
            position = currentPosition,
            stableSeconds = stableSeconds,
            activeCorner = activeCorner,
            capturedCorners = capturedCorners.toMap(),
            polygonResult = polygonResult,
            polygonConfirmed = polygonConfirmed,
            localMission = localMission,
            missionPlanningError = missionPlanningError,
            captureQuality = captureQuality,
            canCapture = canSaveCapture && !missionReady,
            canSave = missionReady,
            canCalculateMission = canCalculateMission,
            canAutoCapture = canSaveCapture && !missionReady,
            cornerCaptureStatuses = cornerCaptureStatuses,
            missionState = derivedMissionState,
            workflowState = workflowState,
            statusMessage = statusMessage(
                connected = connected,
                currentPosition = currentPosition,
                rtkStatus = rtkStatus,
                rtkValid = highQualityRtkFix,
                stableSeconds = stableSeconds,
                missionReady = missionReady,
                missionState = derivedMissionState,
                activeCorner = activeCorner,
                captureQuality = captureQuality,
                distanceFromLastCornerMeters = distanceFromLastCornerMeters,
                cornerDistanceOk = cornerDistanceOk,
                horizontalSpeedMetersPerSecond = horizontalSpeedMetersPerSecond,
                verticalSpeedMetersPerSecond = verticalSpeedMetersPerSecond,
                stableDurationMillis = stableDurationMillis
            ),
            distanceFromLastCornerMeters = distanceFromLastCornerMeters,
            horizontalSpeedMetersPerSecond = horizontalSpeedMetersPerSecond,
            verticalSpeedMetersPerSecond = verticalSpeedMetersPerSecond,
            stableDurationMillis = stableDurationMillis,
            missionProfile = missionProfile,
            livePositionText = livePositionText(currentPosition),
            moduleEdgeReferenceAltitude = moduleEdgeReferenceAltitude,
            moduleEdgeReferenceSource = moduleEdgeReferenceSource,
            moduleEdgeReferenceTimestamp = moduleEdgeReferenceTimestamp,
            currentSourceAltitude = currentSourceAltitude,
            heightAboveModuleEdge = heightAboveModuleEdge,
            activeHeightSource = activeHeightSource,
            fallbackEnabled = fallbackEnabled,
            heightInTargetToleranceMillis = heightInTargetToleranceMillis,
            moduleEdgeReferenceState = referenceState,
            lastCapturedCornerWasManualOverride = lastCapturedCornerWasManualOverride && capturedCorners.isNotEmpty(),
            rtkConnected = rtkTelemetry.connected,
            rtkHealthy = rtkTelemetry.healthy,
            rtkHeightDataValid = rtkTelemetry.heightDataValid,
            rtkFixStableMillis = rtkFixStableMillis,
            canTakeOverRtk = canTakeOverRtk,
            rtkTakeoverMessage = rtkTakeoverMessage,
            moduleEdgeReferenceMessage = moduleEdgeReferenceMessage,
            cornerDiagnostics = cornerDiagnostics
        )
        // Logs on every refresh, without the change check that logCaptureGate applies.
        logPolygonDebug(currentPosition, polygonResult)
        return latestState
    }

    /**
     * Checks the gates of the last snapshot instead of calling refresh first, and returns that
     * snapshot unchanged when it has no position, no height or canCapture is false. The stored
     * height is the snapshot's height above the module edge.
     */
    fun captureActiveCorner(): CaptureUiState {
        val state = latestState
        val position = state.position ?: return state
        val heightAboveModuleEdge = state.heightAboveModuleEdge ?: return state
        if (!state.canCapture) return state

        // The false flag marks an automatic capture; it is also stored in
        // lastCapturedCornerWasManualOverride.
        storeCornerCopy(state, position, heightAboveModuleEdge, false)
        // Restarts stability and drops any plan, so the next corner has to settle again before it
        // can be taken.
        resetAfterCornerCapture()
        return refresh()
    }

    /**
     * Manual capture skips the corner-distance, stable-duration and height-dwell gates but still
     * needs a reference, SDK and connection, a valid source and speeds within limits. It is
     * refused once all corners are stored. In RTK mode the check here uses the snapshot's
     * connected, healthy, FIX and height-valid fields instead of isHighQualityFix.
     */
    fun captureActiveCornerManually(): CaptureUiState {
        val state = latestState
        val position = state.position ?: return state
        if (state.moduleEdgeReferenceAltitude == null) return state
        val heightAboveModuleEdge = state.heightAboveModuleEdge ?: return state
        if (state.canSave) return state

        val connected = state.djiSdkRegistered && state.connected
        val rtkValid = if (state.activeHeightSource == HeightSource.RTK) {
            state.rtkConnected &&
                state.rtkHealthy &&
                state.rtkStatus == RtkStatus.FIX &&
                state.rtkHeightDataValid
        } else {
            state.fallbackEnabled
        }
        // REQUIRED_HEIGHT_TOLERANCE_MS is passed instead of the live dwell time from
        // updateHeightTargetStability.
        val heightValid = ModuleEdgeHeightEvaluator.evaluate(state.heightAboveModuleEdge, REQUIRED_HEIGHT_TOLERANCE_MS).green
        val horizontalSpeedOk = state.horizontalSpeedMetersPerSecond == null ||
            state.horizontalSpeedMetersPerSecond <= MAX_HORIZONTAL_CAPTURE_SPEED_MPS
        val verticalSpeedOk = state.verticalSpeedMetersPerSecond == null ||
            abs(state.verticalSpeedMetersPerSecond) <= MAX_VERTICAL_CAPTURE_SPEED_MPS
        // On any failed check the snapshot is returned and nothing is stored or reset.
        if (!connected || !rtkValid || !heightValid || !horizontalSpeedOk || !verticalSpeedOk) return state

        storeCornerCopy(state, position, heightAboveModuleEdge, true)
        resetAfterCornerCapture()
        return refresh()
    }

    /**
     * Builds a new CornerPoint with copied values, so later position samples cannot change a
     * stored corner. Both altitude fields hold the height above the module edge, not an absolute
     * altitude. The rtkStatus field becomes a tag string such as "FIX; RTK" or "FIX; RTK;
     * C2-MANUELL", and the timestamp comes from the position sample, not the wall clock.
     */
    private fun storeCornerCopy(
        state: CaptureUiState,
        position: AircraftPosition,
        heightAboveModuleEdge: Double,
        manualCaptureOverrideUsed: Boolean
    ) {
        val corner = CornerPoint(
            corner = state.activeCorner,
            lat = position.lat,
            lng = position.lng,
            relativeAltitudeM = heightAboveModuleEdge,
            altitudeM = heightAboveModuleEdge,
            rtkStatus = listOfNotNull(
                state.rtkStatus.name,
                state.activeHeightSource.name,
                if (manualCaptureOverrideUsed) "C2-MANUELL" else null
            ).joinToString("; "),
            horizontalAccuracyM = position.horizontalAccuracyM,
            verticalAccuracyM = null,
            satellites = position.satellites,
            timestampMillis = position.timestampMillis,
            timestamp = isoTimestamp(position.timestampMillis)
        )
        // Normally a new key, since the active corner is the first one not yet captured; an
        // existing entry for the same name would be replaced.
        capturedCorners[state.activeCorner] = corner
        lastCapturedCornerWasManualOverride = manualCaptureOverrideUsed
        // Used only for the log line; "COMPLETE" means no corner is left.
        val nextCorner = cornerOrder.firstOrNull { it !in capturedCorners.keys } ?: "COMPLETE"
        Log.d(
            TAG_POLYGON_DEBUG,
            "CAPTURE ${state.activeCorner}: new CornerPoint copied from AircraftPosition " +
                "manualOverride=$manualCaptureOverrideUsed " +
                "cornerObj=${System.identityHashCode(corner)} " +
                "positionObj=${System.identityHashCode(position)} " +
                "corner=${coordinateText(corner.lat, corner.lng)} " +
                "drone=${coordinateText(position.lat, position.lng)} " +
                "relativeAltitudeM=${formatDebugDouble(corner.relativeAltitudeM)} " +
                "heightSource=${state.activeHeightSource.name} " +
                "rtkStatus=${state.rtkStatus.name} " +
                "horizontalAccuracyM=${formatDebugDouble(corner.horizontalAccuracyM)} " +
                "verticalAccuracyM=${formatDebugDouble(corner.verticalAccuracyM)} " +
                "satellites=${corner.satellites ?: "-"} " +
                "timestampMillis=${corner.timestampMillis} " +
                "nextActiveCorner=$nextCorner"
        )
    }

    /**
     * Any change to the polygon makes the plan out of date, and clearing lastPosition makes the
     * next refresh restart the stability timer.
     */
    private fun resetAfterCornerCapture() {
        missionStateOverride = null
        polygonConfirmed = false
        localMission = null
        missionPlanningError = null
        stableSinceMillis = null
        lastPosition = null
    }

    /**
     * Removes the last captured corner by cornerOrder, not by insertion time; with nothing
     * captured it returns the old snapshot without calling refresh.
     */
    fun deleteLastCorner(): CaptureUiState {
        val lastCorner = cornerOrder.lastOrNull { it in capturedCorners.keys } ?: return latestState
        capturedCorners.remove(lastCorner)
        missionStateOverride = null
        polygonConfirmed = false
        localMission = null
        missionPlanningError = null
        stableSinceMillis = null
        lastPosition = null
        return refresh()
    }

    /**
     * Returns to the starting configuration: FALLBACK on, no reference and no timers.
     * missionProfile, moduleEdgeReferenceMessage, the log signature and the manual-override flag
     * are kept; the flag stays hidden because refresh masks it while no corners exist.
     */
    fun resetJob(): CaptureUiState {
        capturedCorners.clear()
        stableSinceMillis = null
        lastPosition = null
        activeHeightSourceSetting = HeightSource.FALLBACK
        fallbackEnabled = true
        moduleEdgeReferenceAltitude = null
        moduleEdgeReferenceSource = null
        moduleEdgeReferenceTimestamp = null
        heightInToleranceSinceMillis = null
        rtkFixSinceMillis = null
        rtkTakeoverMessage = null
        missionStateOverride = null
        polygonConfirmed = false
        localMission = null
        missionPlanningError = null
        // refresh replaces this right away; emptyState already carries the kept missionProfile.
        latestState = emptyState()
        return refresh()
    }

    /**
     * Validates the polygon again from capturedCorners instead of trusting the snapshot. A
     * complete but invalid polygon reports its joined errors, or the default text if they are
     * blank; an incomplete one always reports the default text.
     */
    fun calculateMission(): CaptureUiState {
        val polygonResult = polygonValidator.validate(capturedCorners)
        if (!polygonResult.isValid) {
            polygonConfirmed = false
            localMission = null
            missionPlanningError = if (polygonResult.isComplete) {
                polygonResult.errors.joinToString("; ").ifBlank { "Polygon ungueltig." }
            } else {
                "Polygon ungueltig."
            }
            missionStateOverride = MissionState.MISSION_ERROR
            return refresh()
        }

        // Uses the position from the last refresh as the start reference; without one, null goes
        // to the planner.
        val startReference = latestState.position?.let {
            MissionStartReference(lat = it.lat, lng = it.lng)
        }
        val result = pvMissionPlanner.plan(polygonResult, startReference, missionProfile)
        // A successful plan sets polygonConfirmed, which turns canCalculateMission off; a failed
        // plan stores the planner's error and sets the error override.
        polygonConfirmed = result.isSuccess
        localMission = result.plan
        missionPlanningError = result.error
        missionStateOverride = if (result.isSuccess) MissionState.MISSION_READY_LOCAL else MissionState.MISSION_ERROR
        return refresh()
    }

    /**
     * Any existing plan belongs to the old profile, so it is dropped together with the
     * confirmation and the override.
     */
    fun updateMissionProfile(profile: PvMissionProfile): CaptureUiState {
        missionProfile = profile
        polygonConfirmed = false
        localMission = null
        missionPlanningError = null
        missionStateOverride = null
        return refresh()
    }

    /**
     * Captured always comes first; a corner counts as ACTIVE only when the last snapshot had a
     * position, otherwise it shows OPEN.
     */
    fun cornerStatus(corner: String): CornerUiStatus {
        return when {
            capturedCorners.containsKey(corner) -> CornerUiStatus.CAPTURED
            latestState.position != null && corner == latestState.activeCorner -> CornerUiStatus.ACTIVE
            else -> CornerUiStatus.OPEN
        }
    }

    /**
     * The job ID is trimmed and every character other than letters, digits, underscore, dot and
     * dash becomes "-", so " Feld 3/A " turns into "Feld-3-A"; an empty result falls back to a
     * generated ID. Corners appear in cornerOrder and missing ones are skipped.
     */
    fun buildJob(jobIdInput: String, siteNameInput: String, nowMillis: Long = System.currentTimeMillis()): Job {
        val capturedAt = isoTimestamp(nowMillis)
        val jobId = cleanJobId(jobIdInput).ifBlank { generatedJobId(nowMillis) }
        val siteName = siteNameInput.ifBlank { "Unbenannte PV-Anlage" }
        val cornerList = cornerOrder.mapNotNull { capturedCorners[it] }
        return Job(
            jobId = jobId,
            siteName = siteName,
            createdAt = capturedAt,
            corners = cornerList
        )
    }

    private fun sourceAltitude(position: AircraftPosition?, source: HeightSource, fallbackEnabled: Boolean): Double? {
        return HeightSourcePolicy.altitudeFromSource(position, source, fallbackEnabled)
    }

    /**
     * The checks are ordered and the first match wins: telemetry, then a missing reference, source
     * mismatch, missing height, completion and green height. Otherwise a height below
     * CAPTURE_ALTITUDE_MIN, such as 6.4 m, gives CLIMBING_TO_TARGET, and anything else gives
     * REFERENCE_CAPTURED.
     */
    private fun referenceStateFor(
        connected: Boolean,
        position: AircraftPosition?,
        currentSourceAltitude: Double?,
        activeHeightSource: HeightSource,
        heightAboveModuleEdge: Double?,
        heightValid: Boolean,
        missionReady: Boolean
    ): ModuleEdgeReferenceState {
        if (!connected || position == null || currentSourceAltitude == null) {
            return ModuleEdgeReferenceState.WAITING_FOR_TELEMETRY
        }
        if (moduleEdgeReferenceAltitude == null) {
            return ModuleEdgeReferenceState.READY_TO_CAPTURE_REFERENCE
        }
        if (moduleEdgeReferenceSource != activeHeightSource) {
            return ModuleEdgeReferenceState.SOURCE_MISMATCH
        }
        if (heightAboveModuleEdge == null) {
            return ModuleEdgeReferenceState.TELEMETRY_ERROR
        }
        if (missionReady) {
            return ModuleEdgeReferenceState.CORNER_CONFIRMED
        }
        if (heightValid) {
            return ModuleEdgeReferenceState.READY_TO_CONFIRM_CORNER
        }
        return if (heightAboveModuleEdge < CAPTURE_ALTITUDE_MIN) {
            ModuleEdgeReferenceState.CLIMBING_TO_TARGET
        } else {
            ModuleEdgeReferenceState.REFERENCE_CAPTURED
        }
    }

    /**
     * Passes whether the reference and the live altitude come from the same source, so the
     * evaluator can tell a valid difference from a mismatched one.
     */
    private fun computeHeightAboveModuleEdge(position: AircraftPosition?, source: HeightSource): Double? {
        return ModuleEdgeHeightEvaluator.heightAboveModuleEdge(
            currentAltitudeFromActiveSourceM = sourceAltitude(position, source, fallbackEnabled),
            moduleEdgeReferenceAltitudeM = moduleEdgeReferenceAltitude,
            sameHeightSource = HeightSourcePolicy.sameSource(moduleEdgeReferenceSource, source)
        )
    }

    /**
     * Calls evaluate with a dwell of 0 only to read inTolerance. It then measures how long
     * tolerance has held: first inside at 10 000 ms and now 10 600 ms returns 600. coerceAtLeast
     * keeps a clock stepping backwards from giving a negative value.
     */
    private fun updateHeightTargetStability(heightAboveModuleEdge: Double?, nowMillis: Long): Long {
        val inTolerance = ModuleEdgeHeightEvaluator.evaluate(heightAboveModuleEdge, 0L).inTolerance
        if (!inTolerance) {
            heightInToleranceSinceMillis = null
            return 0L
        }
        if (heightInToleranceSinceMillis == null) heightInToleranceSinceMillis = nowMillis
        return (nowMillis - (heightInToleranceSinceMillis ?: nowMillis)).coerceAtLeast(0L)
    }

    /**
     * Same streak logic as the height timer: the first high-quality sample starts the timer and
     * any other sample clears it.
     */
    private fun updateRtkFixStability(rtkTelemetry: RtkTelemetryStatus, nowMillis: Long): Long {
        if (!rtkStatusProvider.isHighQualityFix(rtkTelemetry)) {
            rtkFixSinceMillis = null
            return 0L
        }
        if (rtkFixSinceMillis == null) rtkFixSinceMillis = nowMillis
        return (nowMillis - (rtkFixSinceMillis ?: nowMillis)).coerceAtLeast(0L)
    }

    /**
     * Without a position, both the stability timer and the previous sample are cleared. The timer
     * restarts on the first sample after a reset and on every sample outside the motion limits, so
     * a steady drone sampled at 0 ms and 700 ms reaches the 700 ms gate.
     */
    private fun updateStability(
        position: AircraftPosition?,
        horizontalSpeedMetersPerSecond: Double?,
        verticalSpeedMetersPerSecond: Double?,
        nowMillis: Long
    ): Long {
        if (position == null) {
            lastPosition = null
            stableSinceMillis = null
            return 0L
        }

        val stable = CornerCaptureStabilityEvaluator.isWithinMotionLimits(
            horizontalSpeedMetersPerSecond = horizontalSpeedMetersPerSecond,
            verticalSpeedMetersPerSecond = verticalSpeedMetersPerSecond
        )

        if (lastPosition == null || !stable) {
            stableSinceMillis = nowMillis
        }
        lastPosition = position
        // Integer division truncates toward whole seconds: 1 999 ms gives 1.
        return ((nowMillis - (stableSinceMillis ?: nowMillis)) / 1000L).coerceAtLeast(0L)
    }

    /**
     * The signature joins each label, result and detail plus the overall result. Details include
     * formatted speeds and distances, so a change in the second decimal already produces a new log
     * line.
     */
    private fun logCaptureGate(
        activeCorner: String,
        diagnostics: List<CornerCaptureDiagnostic>,
        canSaveCapture: Boolean
    ) {
        val signature = diagnostics.joinToString("|") {
            "${it.label}=${it.ok}:${it.detail.orEmpty()}"
        } + "|ready=$canSaveCapture"
        if (signature == lastCaptureDiagnosticSignature) return

        lastCaptureDiagnosticSignature = signature
        Log.i(
            TAG_CAPTURE_QA,
            "corner=$activeCorner ready=$canSaveCapture " +
                diagnostics.joinToString("; ") { diagnostic ->
                    "${diagnostic.label}=${if (diagnostic.ok) "OK" else "BLOCKED"}" +
                        diagnostic.detail?.let { "($it)" }.orEmpty()
                }
        )
    }

    // Haversine great-circle distance
    private fun distanceMeters(previous: AircraftPosition, next: AircraftPosition): Double {
        // Mean Earth radius in metres; a shift of 0.00001° of latitude comes out at about 1.11 m.
        val earthRadiusMeters = 6_371_000.0
        val dLat = Math.toRadians(next.lat - previous.lat)
        val dLon = Math.toRadians(next.lng - previous.lng)
        val previousLatRad = Math.toRadians(previous.lat)
        val nextLatRad = Math.toRadians(next.lat)

        // a is the squared half-chord between the two points and c the central angle in radians
        // that atan2 gives from it.
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(previousLatRad) * cos(nextLatRad) * sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusMeters * c
    }

    /**
     * Wraps the last captured corner in an AircraftPosition only to reuse distanceMeters; heading,
     * gimbal and timestamp are copied from the live sample and play no part in the distance. It
     * returns null without a live position or without any captured corner.
     */
    private fun distanceFromLastCornerMeters(position: AircraftPosition?): Double? {
        if (position == null) return null
        val lastCorner = cornerOrder.lastOrNull { it in capturedCorners.keys }
            ?.let { capturedCorners[it] }
            ?: return null

        val lastPosition = AircraftPosition(
            lat = lastCorner.lat,
            lng = lastCorner.lng,
            baroAltitudeM = lastCorner.altitudeM,
            horizontalAccuracyM = lastCorner.horizontalAccuracyM,
            satellites = lastCorner.satellites,
            headingDegrees = position.headingDegrees,
            gimbalYawRelativeToAircraftDegrees = position.gimbalYawRelativeToAircraftDegrees,
            timestampMillis = position.timestampMillis
        )

        return distanceMeters(lastPosition, position)
    }

    /**
     * Milliseconds since the stability timer started, or 0 when no timer is running.
     */
    private fun stableDurationSince(nowMillis: Long): Long =
        (nowMillis - (stableSinceMillis ?: nowMillis)).coerceAtLeast(0L)

    /**
     * Each corner gets the first matching case. Captured and waiting corners are settled first;
     * for the active corner, a height inside tolerance that is not yet green shows STABILIZING
     * before ALTITUDE_INVALID, and a corner that is too close shows ERROR.
     */
    private fun buildCornerCaptureStatuses(
        activeCorner: String,
        canSaveCapture: Boolean,
        positionValid: Boolean,
        rtkValid: Boolean,
        cornerDistanceOk: Boolean,
        horizontalSpeedOk: Boolean,
        verticalSpeedOk: Boolean,
        stableDurationMillis: Long,
        heightValid: Boolean,
        heightInTargetRange: Boolean
    ): Map<String, CornerCaptureStatus> =
        cornerOrder.associateWith { corner ->
            when {
                capturedCorners.containsKey(corner) -> CornerCaptureStatus.CAPTURED
                corner != activeCorner -> CornerCaptureStatus.WAITING
                !positionValid -> CornerCaptureStatus.GPS_INVALID
                !rtkValid -> CornerCaptureStatus.RTK_INVALID
                !heightValid && heightInTargetRange -> CornerCaptureStatus.STABILIZING
                !heightValid -> CornerCaptureStatus.ALTITUDE_INVALID
                !cornerDistanceOk -> CornerCaptureStatus.ERROR
                !horizontalSpeedOk || !verticalSpeedOk -> CornerCaptureStatus.MOVING
                stableDurationMillis < REQUIRED_STABLE_DURATION_MS -> CornerCaptureStatus.STABILIZING
                canSaveCapture -> CornerCaptureStatus.READY
                else -> CornerCaptureStatus.ERROR
            }
        }

    /**
     * Locale.US keeps a decimal point regardless of the device locale; seven decimals is the
     * display precision.
     */
    private fun livePositionText(position: AircraftPosition?): String {
        return position?.let {
            "Liveposition: %.7f, %.7f".format(Locale.US, it.lat, it.lng)
        } ?: "Liveposition: nicht verfuegbar"
    }

    /**
     * The identity hashes show in the log whether point A and the live drone position are separate
     * objects, which storeCornerCopy ensures by building a new CornerPoint.
     */
    private fun logPolygonDebug(position: AircraftPosition?, polygonResult: OnSitePolygonResult) {
        val pointA = capturedCorners["A"]
        val droneText = position?.let { coordinateText(it.lat, it.lng) } ?: "nicht verfuegbar"
        val aText = pointA?.let { coordinateText(it.lat, it.lng) } ?: "nicht gesetzt"
        val pointAObjectId = pointA?.let { System.identityHashCode(it).toString() } ?: "-"
        val droneObjectId = position?.let { System.identityHashCode(it).toString() } ?: "-"
        Log.d(
            TAG_POLYGON_DEBUG,
            "GPS_UPDATE: A=$aText " +
                "A_obj=$pointAObjectId " +
                "Drohne=$droneText " +
                "Drohne_obj=$droneObjectId " +
                "corners=${capturedCorners.keys.joinToString("")} " +
                "overlayCorners=${polygonResult.orderedCorners.joinToString("") { it.corner }} " +
                "mission=${localMission != null}"
        )
    }

    private fun coordinateText(lat: Double, lng: Double): String =
        "%.8f, %.8f".format(Locale.US, lat, lng)

    private fun formatDebugDouble(value: Double?): String =
        value?.let { "%.3f".format(Locale.US, it) } ?: "-"

    /**
     * An active override decides first, then connection, source validity and polygon state, and
     * finally the active corner. A MISSION_READY_LOCAL override counts only while a plan exists,
     * and a corner name outside A to D gives ERROR.
     */
    private fun deriveWorkflowState(
        djiSdkRegistered: Boolean,
        connected: Boolean,
        currentPositionAvailable: Boolean,
        rtkValid: Boolean,
        polygonResult: OnSitePolygonResult,
        activeCorner: String,
        canSaveCapture: Boolean
    ): OnSiteWorkflowState {
        return when {
            missionStateOverride == MissionState.MISSION_ERROR -> OnSiteWorkflowState.ERROR
            missionStateOverride == MissionState.MISSION_UPLOADING -> OnSiteWorkflowState.UPLOADING_MISSION
            missionStateOverride == MissionState.MISSION_RUNNING -> OnSiteWorkflowState.MISSION_RUNNING
            missionStateOverride == MissionState.MISSION_UPLOADED || missionStateOverride == MissionState.READY_TO_START -> OnSiteWorkflowState.MISSION_READY
            missionStateOverride == MissionState.MISSION_READY_LOCAL && localMission != null -> OnSiteWorkflowState.MISSION_PREVIEW
            !djiSdkRegistered || !connected || !currentPositionAvailable -> OnSiteWorkflowState.WAITING_FOR_DRONE
            !rtkValid -> OnSiteWorkflowState.WAITING_FOR_RTK
            polygonResult.isComplete && !polygonResult.isValid -> OnSiteWorkflowState.POLYGON_INVALID
            polygonResult.isValid && localMission == null -> OnSiteWorkflowState.POLYGON_READY
            localMission != null -> OnSiteWorkflowState.MISSION_PREVIEW
            canSaveCapture && capturedCorners.isEmpty() -> OnSiteWorkflowState.READY_FOR_CAPTURE
            activeCorner == "A" -> OnSiteWorkflowState.CAPTURING_A
            activeCorner == "B" -> OnSiteWorkflowState.CAPTURING_B
            activeCorner == "C" -> OnSiteWorkflowState.CAPTURING_C
            activeCorner == "D" -> OnSiteWorkflowState.CAPTURING_D
            else -> OnSiteWorkflowState.ERROR
        }
    }

    /**
     * Capture states, WAITING_FOR_RTK and READY_FOR_CAPTURE fall into the else branch and map to
     * CORNERS_IN_PROGRESS; POLYGON_INVALID and ERROR both map to MISSION_ERROR.
     */
    private fun legacyMissionState(workflowState: OnSiteWorkflowState): MissionState {
        return when (workflowState) {
            OnSiteWorkflowState.WAITING_FOR_DRONE -> MissionState.DRONE_NOT_CONNECTED
            OnSiteWorkflowState.VALIDATING_POLYGON,
            OnSiteWorkflowState.POLYGON_READY -> MissionState.CORNERS_COMPLETE
            OnSiteWorkflowState.CALCULATING_MISSION -> MissionState.MISSION_CALCULATING
            OnSiteWorkflowState.MISSION_PREVIEW -> MissionState.MISSION_READY_LOCAL
            OnSiteWorkflowState.UPLOADING_MISSION -> MissionState.MISSION_UPLOADING
            OnSiteWorkflowState.MISSION_READY -> MissionState.READY_TO_START
            OnSiteWorkflowState.MISSION_RUNNING,
            OnSiteWorkflowState.MISSION_PAUSED -> MissionState.MISSION_RUNNING
            OnSiteWorkflowState.MISSION_COMPLETED -> MissionState.MISSION_UPLOADED
            OnSiteWorkflowState.ERROR,
            OnSiteWorkflowState.POLYGON_INVALID -> MissionState.MISSION_ERROR
            else -> MissionState.CORNERS_IN_PROGRESS
        }
    }

    /**
     * The message is the first matching case in priority order: SDK, local plan, planning error,
     * connection, position, RTK loss, blocking quality, completion, speed, warning, stability and
     * distance. rtkValid here is the high-quality fix flag, not the source-dependent gate.
     */
    private fun statusMessage(
        connected: Boolean,
        currentPosition: AircraftPosition?,
        rtkStatus: RtkStatus,
        rtkValid: Boolean,
        stableSeconds: Long,
        missionReady: Boolean,
        missionState: MissionState,
        activeCorner: String,
        captureQuality: CornerCaptureQuality,
        distanceFromLastCornerMeters: Double?,
        cornerDistanceOk: Boolean,
        horizontalSpeedMetersPerSecond: Double?,
        verticalSpeedMetersPerSecond: Double?,
        stableDurationMillis: Long
    ): String {
        // Asks the connection manager directly instead of using a value from refresh, so lastError
        // supplies the reason when it has one.
        if (!connectionManager.isSdkRegistered()) {
            return "Nicht startbereit: ${connectionManager.lastError() ?: "DJI SDK nicht registriert."}"
        }
        if (missionState == MissionState.MISSION_READY_LOCAL) {
            return "Mission lokal berechnet. Kein DJI-Upload."
        }
        if (missionState == MissionState.MISSION_ERROR && missionPlanningError != null) {
            return missionPlanningError ?: "Missionsberechnung fehlgeschlagen."
        }
        if (!connected) {
            return "Nicht startbereit: Drohne nicht verbunden"
        }
        if (currentPosition == null) {
            return "Warte auf Position."
        }
        // Uses the stored setting; in FALLBACK mode a missing fix never produces this message.
        if (activeHeightSourceSetting == HeightSource.RTK && !rtkValid) {
            return "RTK FIX VERLOREN. Punkterfassung angehalten. Auf RTK FIX warten oder Fallback manuell aktivieren."
        }
        // A blocking quality message wins over "corners complete", so a source mismatch still
        // shows after the last corner.
        if (captureQuality.status == CornerCaptureQualityStatus.BLOCKED) {
            return captureQuality.message
        }
        if (missionReady) {
            return "Eckpunkte vollstaendig"
        }
        if (horizontalSpeedMetersPerSecond != null && horizontalSpeedMetersPerSecond > MAX_HORIZONTAL_CAPTURE_SPEED_MPS) {
            return "Drohne bewegt sich horizontal zu schnell: ${formatMetersPerSecond(horizontalSpeedMetersPerSecond)}. " +
                "Maximal erlaubt: ${formatMetersPerSecond(MAX_HORIZONTAL_CAPTURE_SPEED_MPS)}."
        }
        if (verticalSpeedMetersPerSecond != null && abs(verticalSpeedMetersPerSecond) > MAX_VERTICAL_CAPTURE_SPEED_MPS) {
            return "Drohne bewegt sich vertikal zu schnell: ${formatMetersPerSecond(abs(verticalSpeedMetersPerSecond))}. " +
                "Maximal erlaubt: ${formatMetersPerSecond(MAX_VERTICAL_CAPTURE_SPEED_MPS)}."
        }
        if (captureQuality.status == CornerCaptureQualityStatus.WARNING) {
            return captureQuality.message
        }
        // For example 400 ms becomes "0,4 / 0,7 s" with the German decimal comma.
        if (stableDurationMillis < REQUIRED_STABLE_DURATION_MS) {
            val current = (stableDurationMillis.toDouble() / 1000.0).coerceAtLeast(0.0)
            val required = REQUIRED_STABLE_DURATION_MS.toDouble() / 1000.0
            return "Position stabil halten: ${formatSeconds(current)} / ${formatSeconds(required)} s."
        }
        if (!cornerDistanceOk) {
            // Formatted with the German locale, so 1.5 m reads "1,50 m"; a null distance is shown
            // as "0.00 m" with a point.
            val distanceText = distanceFromLastCornerMeters?.let { String.format(Locale.GERMANY, "%.2f m", it) } ?: "0.00 m"
            val minDistanceText = String.format(Locale.GERMANY, "%.1f m", MIN_DISTANCE_BETWEEN_CORNERS_M)
            return "Punkt zu nah am vorherigen Eckpunkt: $distanceText. Mindestabstand: $minDistanceText."
        }
        return "Ecke $activeCorner anfliegen. GNSS/RTK: ${rtkStatus.name}. ${captureQuality.message}"
    }

    private fun formatMetersPerSecond(value: Double): String =
        String.format(Locale.GERMANY, "%.2f m/s", value)

    private fun formatSeconds(value: Double): String =
        String.format(Locale.GERMANY, "%.1f", value)

    /**
     * Always returns eleven entries in a fixed order, one per gate plus the overall result; their
     * labels, results and details also form the signature that logCaptureGate compares.
     */
    private fun buildCornerDiagnostics(
        activeCorner: String,
        connected: Boolean,
        positionValid: Boolean,
        rtkValid: Boolean,
        highQualityRtkFix: Boolean,
        activeHeightSource: HeightSource,
        heightAboveModuleEdge: Double?,
        heightInTargetRange: Boolean,
        heightInTargetToleranceMillis: Long,
        heightValid: Boolean,
        distanceFromLastCornerMeters: Double?,
        cornerDistanceOk: Boolean,
        horizontalSpeedMetersPerSecond: Double?,
        horizontalSpeedOk: Boolean,
        verticalSpeedMetersPerSecond: Double?,
        verticalSpeedOk: Boolean,
        stableDurationMillis: Long,
        fallbackEnabled: Boolean,
        canSaveCornerPoint: Boolean
    ): List<CornerCaptureDiagnostic> {
        val previousCorner = cornerOrder.lastOrNull { it in capturedCorners.keys }
        val diagnostics = mutableListOf<CornerCaptureDiagnostic>()

        diagnostics += CornerCaptureDiagnostic(
            label = "DJI verbunden",
            ok = connected
        )
        diagnostics += CornerCaptureDiagnostic(
            label = "Position gueltig",
            ok = positionValid
        )
        // The label depends on the source: in RTK mode the detail states the fix quality, in
        // FALLBACK mode it reports the switch and whether a fix would be available.
        diagnostics += if (activeHeightSource == HeightSource.RTK) {
            CornerCaptureDiagnostic(
                label = "RTK FIX",
                ok = rtkValid,
                detail = rtkStatusDetail(
                    rtkValid = highQualityRtkFix
                )
            )
        } else {
            CornerCaptureDiagnostic(
                label = "GPS/Fallback",
                ok = rtkValid,
                detail = if (!fallbackEnabled) {
                    "Fallback deaktiviert"
                } else if (highQualityRtkFix) {
                    "Fallback aktiv, RTK FIX verfuegbar"
                } else {
                    "Fallback aktiv"
                }
            )
        }
        // The same condition evaluateCaptureQuality uses: a reference exists and was taken with
        // the active source.
        val referenceReady = moduleEdgeReferenceAltitude != null &&
            moduleEdgeReferenceSource == activeHeightSource
        diagnostics += CornerCaptureDiagnostic(
            label = "Modulkante",
            ok = referenceReady,
            detail = when {
                moduleEdgeReferenceAltitude == null -> "Referenz fehlt"
                moduleEdgeReferenceSource != activeHeightSource -> "Hoehenquelle geaendert"
                else -> "Referenz ${formatMeters(moduleEdgeReferenceAltitude)} (${moduleEdgeReferenceSource?.name ?: "-"})"
            }
        )
        // Passes on inTolerance alone; the target-range text is added to the detail only while the
        // height lies outside it.
        diagnostics += CornerCaptureDiagnostic(
            label = "Hoehe ueber Modulkante",
            ok = heightInTargetRange,
            detail = "${formatMeters(heightAboveModuleEdge)} | Zielbereich: 7,0-8,0 m".takeIf {
                !heightInTargetRange
            } ?: formatMeters(heightAboveModuleEdge)
        )
        // Passes on the green result, which also takes the dwell time into account, and the detail
        // shows the dwell against 500 ms.
        diagnostics += CornerCaptureDiagnostic(
            label = "Hoehe stabil",
            ok = heightValid,
            detail = "${stableMillisText(heightInTargetToleranceMillis)} / ${stableMillisText(REQUIRED_HEIGHT_TOLERANCE_MS)}"
        )
        diagnostics += CornerCaptureDiagnostic(
            label = "Drohne horizontal ruhig",
            ok = horizontalSpeedOk,
            detail = "${horizontalSpeedMetersPerSecond?.let { formatMetersPerSecond(it) } ?: "nicht verfuegbar"} | max ${formatMetersPerSecond(MAX_HORIZONTAL_CAPTURE_SPEED_MPS)}"
        )
        diagnostics += CornerCaptureDiagnostic(
            label = "Drohne vertikal ruhig",
            ok = verticalSpeedOk,
            detail = "${verticalSpeedMetersPerSecond?.let { formatMetersPerSecond(abs(it)) } ?: "nicht verfuegbar"} | max ${formatMetersPerSecond(MAX_VERTICAL_CAPTURE_SPEED_MPS)}"
        )
        diagnostics += CornerCaptureDiagnostic(
            label = previousCorner?.let { "Abstand zu Punkt $it" } ?: "Abstand",
            ok = cornerDistanceOk,
            detail = if (previousCorner == null) {
                "erster Punkt"
            } else {
                "${formatMeters(distanceFromLastCornerMeters)} | min ${formatMeters(MIN_DISTANCE_BETWEEN_CORNERS_M)}"
            }
        )
        // Repeats the stable-duration part of canSaveCapture so the log shows which gate is
        // holding the capture back.
        diagnostics += CornerCaptureDiagnostic(
            label = "Position stabil",
            ok = stableDurationMillis >= REQUIRED_STABLE_DURATION_MS,
            detail = "${stableMillisText(stableDurationMillis)} / ${stableMillisText(REQUIRED_STABLE_DURATION_MS)}"
        )
        diagnostics += CornerCaptureDiagnostic(
            label = "Eckpunkt $activeCorner bereit",
            ok = canSaveCornerPoint,
            detail = if (canSaveCornerPoint) "kann gespeichert werden" else "noch nicht bereit"
        )

        return diagnostics
    }

    /**
     * Maps the high-quality fix flag to its display text.
     */
    private fun rtkStatusDetail(rtkValid: Boolean): String {
        return if (rtkValid) {
            "FIX stabil"
        } else {
            "kein gueltiger FIX"
        }
    }

    /**
     * One decimal with a German comma, for example 7.46 gives "7,5 m"; null gives "nicht
     * verfuegbar".
     */
    private fun formatMeters(value: Double?): String {
        return value?.let { String.format(Locale.GERMANY, "%.1f m", it) } ?: "nicht verfuegbar"
    }

    /**
     * Negative values are clamped to 0, then shown in seconds with one decimal: 1 200 gives "1,2
     * s".
     */
    private fun stableMillisText(value: Long): String =
        String.format(Locale.GERMANY, "%.1f s", value.coerceAtLeast(0L) / 1_000.0)

    /**
     * Blocking checks run first, in order: fallback switched off while active, missing reference,
     * source mismatch, missing height. After that the height band decides; below
     * CAPTURE_ALTITUDE_MIN, for example 6.5 m, the message says to climb, otherwise to descend.
     * OUTSIDE blocks and NEAR_TARGET only warns.
     */
    private fun evaluateCaptureQuality(
        heightAboveModuleEdge: Double?,
        activeHeightSource: HeightSource,
        currentSourceAltitude: Double?,
        heightInTargetToleranceMillis: Long
    ): CornerCaptureQuality {
        if (activeHeightSource == HeightSource.FALLBACK && !fallbackEnabled) {
            return CornerCaptureQuality(
                status = CornerCaptureQualityStatus.BLOCKED,
                message = "GPS/Fallback deaktiviert. RTK uebernehmen oder Fallback wieder aktivieren."
            )
        }
        if (moduleEdgeReferenceAltitude == null) {
            return CornerCaptureQuality(
                status = CornerCaptureQualityStatus.BLOCKED,
                message = "Bitte zuerst Modulkante als Hoehenreferenz uebernehmen."
            )
        }
        if (moduleEdgeReferenceSource != activeHeightSource) {
            return CornerCaptureQuality(
                status = CornerCaptureQualityStatus.BLOCKED,
                message = "Hoehenquelle geaendert. Modulkante bitte erneut als Referenz uebernehmen."
            )
        }
        if (currentSourceAltitude == null || heightAboveModuleEdge == null) {
            return CornerCaptureQuality(
                status = CornerCaptureQualityStatus.BLOCKED,
                message = "Hoehe ueber Modulkante nicht verfuegbar."
            )
        }

        val evaluation = ModuleEdgeHeightEvaluator.evaluate(heightAboveModuleEdge, heightInTargetToleranceMillis)
        return when (evaluation.band) {
            ModuleEdgeHeightBand.INVALID -> {
                CornerCaptureQuality(
                    status = CornerCaptureQualityStatus.BLOCKED,
                    message = "Hoehe ueber Modulkante nicht verfuegbar."
                )
            }
            ModuleEdgeHeightBand.OUTSIDE -> {
                if (heightAboveModuleEdge < CAPTURE_ALTITUDE_MIN) {
                    CornerCaptureQuality(status = CornerCaptureQualityStatus.BLOCKED, message = "Hoehe erhoehen - Zielbereich 7-8 m ueber Modulkante.")
                } else {
                    CornerCaptureQuality(status = CornerCaptureQualityStatus.BLOCKED, message = "Hoehe reduzieren - Zielbereich 7-8 m ueber Modulkante.")
                }
            }
            ModuleEdgeHeightBand.NEAR_TARGET -> {
                if (heightAboveModuleEdge < CAPTURE_ALTITUDE_MIN) {
                    CornerCaptureQuality(status = CornerCaptureQualityStatus.WARNING, message = "Hoehe erhoehen - Zielbereich 7-8 m ueber Modulkante.")
                } else {
                    CornerCaptureQuality(status = CornerCaptureQualityStatus.WARNING, message = "Hoehe reduzieren - Zielbereich 7-8 m ueber Modulkante.")
                }
            }
            // Inside the target band the result is IDEAL only once the dwell time has made the
            // evaluation green; before that it asks the pilot to hold position.
            ModuleEdgeHeightBand.IN_TARGET -> {
                if (evaluation.green) {
                    CornerCaptureQuality(status = CornerCaptureQualityStatus.IDEAL, message = "Eckpunkt bereit.")
                } else {
                    CornerCaptureQuality(status = CornerCaptureQualityStatus.WARNING, message = "Hoehe korrekt - Position kurz stabil halten.")
                }
            }
        }
    }

    /**
     * Placeholder snapshot for before the first refresh: nothing connected, corner A active and
     * every corner marked GPS_INVALID.
     */
    private fun emptyState(): CaptureUiState =
        CaptureUiState(
            connected = false,
            djiSdkRegistered = false,
            technicalMode = "Nicht startbereit",
            mappingAvailable = false,
            rtkStatus = RtkStatus.UNKNOWN,
            position = null,
            stableSeconds = 0,
            activeCorner = "A",
            capturedCorners = emptyMap(),
            polygonResult = OnSitePolygonResult(
                status = OnSitePolygonStatus.INCOMPLETE,
                orderedCorners = emptyList(),
                errors = listOf("Punkt A fehlt")
            ),
            polygonConfirmed = false,
            localMission = null,
            missionPlanningError = null,
            captureQuality = CornerCaptureQuality(
                status = CornerCaptureQualityStatus.WARNING,
                message = "Hoehe nicht verfuegbar. Punktuebernahme moeglich, visuell pruefen."
            ),
            canCapture = false,
            canSave = false,
            canCalculateMission = false,
            canAutoCapture = false,
            cornerCaptureStatuses = cornerOrder.associateWith { CornerCaptureStatus.GPS_INVALID },
            missionState = MissionState.DRONE_NOT_CONNECTED,
            workflowState = OnSiteWorkflowState.WAITING_FOR_DRONE,
            statusMessage = "Nicht startbereit: Drohne nicht verbunden",
            distanceFromLastCornerMeters = null,
            horizontalSpeedMetersPerSecond = null,
            verticalSpeedMetersPerSecond = null,
            stableDurationMillis = 0L,
            missionProfile = missionProfile,
            livePositionText = "Liveposition: nicht verfuegbar",
            moduleEdgeReferenceAltitude = null,
            moduleEdgeReferenceSource = null,
            moduleEdgeReferenceTimestamp = null,
            currentSourceAltitude = null,
            heightAboveModuleEdge = null,
            activeHeightSource = HeightSource.FALLBACK,
            fallbackEnabled = true,
            heightInTargetToleranceMillis = 0L,
            moduleEdgeReferenceState = ModuleEdgeReferenceState.WAITING_FOR_TELEMETRY,
            lastCapturedCornerWasManualOverride = false,
            rtkConnected = false,
            rtkHealthy = false,
            rtkHeightDataValid = false,
            rtkFixStableMillis = 0L,
            canTakeOverRtk = false,
            rtkTakeoverMessage = null,
            cornerDiagnostics = emptyList()
        )

    /**
     * ISO_INSTANT always prints UTC with a trailing Z, independent of the device time zone.
     */
    private fun isoTimestamp(millis: Long): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis))

    /**
     * Trims first, then replaces each disallowed character on its own, so "a b/c" becomes "a-b-c".
     */
    private fun cleanJobId(value: String): String =
        value.trim().replace(Regex("[^A-Za-z0-9_.-]"), "-")

    /**
     * The prefix is a literal and the time is UTC at minute resolution, so two jobs generated in
     * the same minute get the same ID.
     */
    private fun generatedJobId(millis: Long): String {
        val formatter = DateTimeFormatter.ofPattern("'DE24-'yyyyMMdd-HHmm")
            .withZone(ZoneOffset.UTC)
        return formatter.format(Instant.ofEpochMilli(millis))
    }

    /**
     * Thresholds shared by the capture gates, the status messages and the diagnostics texts;
     * changing one changes all three.
     */
    private companion object {
        const val TAG_CAPTURE_QA = "DE24_CAPTURE_QA"
        const val TAG_POLYGON_DEBUG = "DE24_POLYGON_DEBUG"

        /**
         * Splits too-low from too-high in the quality messages and in referenceStateFor.
         */
        const val CAPTURE_ALTITUDE_MIN = 7.0
        const val CAPTURE_ALTITUDE_MAX = 8.0
        /**
         * In this file it is used for the forced dwell in manual capture and for the diagnostics
         * text.
         */
        const val REQUIRED_HEIGHT_TOLERANCE_MS = 500L
        const val REQUIRED_STABLE_DURATION_MS = 700L
        const val REQUIRED_RTK_FIX_STABLE_MS = 3_000L
        val MIN_DISTANCE_BETWEEN_CORNERS_M = 2.0
        const val MAX_HORIZONTAL_CAPTURE_SPEED_MPS = 1.0
        const val MAX_VERTICAL_CAPTURE_SPEED_MPS = 0.7
    }

    /**
     * Signature of the last logged gate state; it starts as null, so the first refresh always
     * logs.
     */
    private var lastCaptureDiagnosticSignature: String? = null
    /**
     * Set by storeCornerCopy to the mode of the latest capture; refresh reports it only while
     * corners exist.
     */
    private var lastCapturedCornerWasManualOverride = false
    /**
     * Set by captureModuleEdgeReference on success or failure and left unchanged by every other
     * action, resetJob included.
     */
    private var moduleEdgeReferenceMessage: String? = null
}
