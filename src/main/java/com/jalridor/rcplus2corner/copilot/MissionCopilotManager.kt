/*
 * Turns successive UI and upload snapshots into spoken copilot announcements. Each onStateChanged
 * call compares the new snapshot with the fields saved from the previous call, picks at most one
 * event in a fixed priority order, then overwrites those fields. The first snapshot only seeds the
 * fields. Every announcement goes through speakScheduled, which drops a repeat of the same key
 * within 4000 ms unless the call is forced, as announce and the welcome are.
 */
package com.jalridor.rcplus2corner.copilot

import com.jalridor.rcplus2corner.dji.DjiMissionUploadState
import com.jalridor.rcplus2corner.dji.DjiMissionUploadStatus
import com.jalridor.rcplus2corner.mission.OnSiteWorkflowState
import com.jalridor.rcplus2corner.ui.CaptureUiState
import com.jalridor.rcplus2corner.ui.CornerCaptureStatus

/**
 * Verbindet App-Status und Sprachausgabe des Copiloten.
 */
class MissionCopilotManager(
    private val copilot: DroneCopilot
) {
    /**
     * These fields hold the previous snapshot. A null Boolean matches neither transition check, so
     * connection and RTK changes are only reported between two real snapshots.
     */
    private var lastWorkflowState: OnSiteWorkflowState? = null
    private var lastActiveCorner: String? = null
    private var lastActiveCornerStatus: CornerCaptureStatus? = null
    private var lastConnected: Boolean? = null
    private var lastRtkReady: Boolean? = null
    /**
     * Only the count is kept, so a capture is detected only when the map grows. Replacing an
     * existing corner's entry keeps the size and announces nothing.
     */
    private var lastCapturedCount: Int = 0
    private var lastUploadStatus: DjiMissionUploadStatus? = null
    /**
     * The last spoken key and its time form the repeat-suppression window in speakScheduled.
     */
    private var lastSpokenKey: String? = null
    private var lastSpokenAtMillis: Long = 0
    private var initialized = false

    fun onStateChanged(
        state: CaptureUiState,
        uploadState: DjiMissionUploadState?,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        // The event must be selected before remember runs, because selectEvent reads the previous
        // values. In the reverse order every comparison would see equal values and nothing would
        // be announced.
        val event = selectEvent(state, uploadState)
        remember(state, uploadState)
        // Der erste Zustand dient nur als Ausgangsbasis und wird nicht angesagt.
        if (!initialized) {
            initialized = true
            return
        }
        // A null event means no detected change warrants speech.
        if (event != null) speakScheduled(event, nowMillis)
    }

    /**
     * A forced announcement bypasses suppression, but it still sets the key and time. A
     * state-driven event with the same key in the next 4000 ms is therefore dropped.
     */
    fun announce(message: CopilotMessage, nowMillis: Long = System.currentTimeMillis()) {
        speakScheduled(MissionCopilotEvent.Speak(message), nowMillis, force = true)
    }

    fun announceStartupWelcomeOnce(nowMillis: Long = System.currentTimeMillis()) {
        // The flag lives in the companion object, so it is shared by every manager in the process
        // and the welcome is spoken at most once per process.
        if (welcomeSpokenThisProcess) return
        welcomeSpokenThisProcess = true
        speakScheduled(MissionCopilotEvent.Speak(CopilotMessage.Welcome), nowMillis, force = true)
    }

    fun shutdown() {
        copilot.shutdown()
    }

    private fun selectEvent(
        state: CaptureUiState,
        uploadState: DjiMissionUploadState?
    ): MissionCopilotEvent? {
        // Example: with lastCapturedCount 2 and three entries, PointCaptured names the last key in
        // the map's iteration order.
        if (state.capturedCorners.size > lastCapturedCount) {
            return MissionCopilotEvent.Speak(CopilotMessage.PointCaptured(state.capturedCorners.keys.lastOrNull() ?: state.activeCorner))
        }

        if (lastConnected == true && !state.connected) {
            return MissionCopilotEvent.Speak(CopilotMessage.DroneNotConnected)
        }
        if (lastConnected == false && state.connected) {
            return MissionCopilotEvent.Speak(CopilotMessage.DroneConnected)
        }

        // RTK counts as ready when the enum name contains FIX in any case. This test must match
        // the one in remember, or transitions would be misreported.
        val currentRtkReady = state.rtkStatus.name.contains("FIX", ignoreCase = true)
        if (lastRtkReady == true && !currentRtkReady) {
            return MissionCopilotEvent.Speak(CopilotMessage.RtkLost)
        }
        if (lastRtkReady == false && currentRtkReady) {
            return MissionCopilotEvent.Speak(CopilotMessage.RtkFound)
        }

        val uploadStatus = uploadState?.status
        // A null upload state or a return to null announces nothing. A new status outside the
        // three listed ones ends selection with no event, so workflow and corner changes in that
        // same snapshot are not announced.
        if (uploadStatus != null && uploadStatus != lastUploadStatus) {
            return when (uploadStatus) {
                DjiMissionUploadStatus.WIRD_HOCHGELADEN -> MissionCopilotEvent.Speak(CopilotMessage.MissionUploading)
                DjiMissionUploadStatus.STARTBEREIT -> MissionCopilotEvent.Speak(CopilotMessage.MissionReady)
                DjiMissionUploadStatus.FEHLER -> MissionCopilotEvent.Speak(CopilotMessage.MissionUploadFailed)
                else -> null
            }
        }

        if (state.workflowState != lastWorkflowState) {
            val message = workflowMessage(state)
            // If the workflow state has no message, selection falls through to the corner-status
            // check.
            if (message != null) return MissionCopilotEvent.Speak(message)
        }

        // This is null when the active corner has no status entry, and cornerStatusMessage returns
        // null for it.
        val currentCornerStatus = state.cornerCaptureStatuses[state.activeCorner]
        if (state.activeCorner != lastActiveCorner || currentCornerStatus != lastActiveCornerStatus) {
            val message = cornerStatusMessage(state, currentCornerStatus)
            if (message != null) return MissionCopilotEvent.Speak(message)
        }

        return null
    }

    private fun workflowMessage(state: CaptureUiState): CopilotMessage? {
        return when (state.workflowState) {
            OnSiteWorkflowState.WAITING_FOR_DRONE -> CopilotMessage.DroneNotConnected
            OnSiteWorkflowState.WAITING_FOR_RTK -> CopilotMessage.RtkLost
            // All four capture states announce the active corner, not a letter taken from the
            // state name.
            OnSiteWorkflowState.CAPTURING_A,
            OnSiteWorkflowState.CAPTURING_B,
            OnSiteWorkflowState.CAPTURING_C,
            OnSiteWorkflowState.CAPTURING_D -> CopilotMessage.FlyToCorner(state.activeCorner)
            OnSiteWorkflowState.POLYGON_READY -> CopilotMessage.PolygonCreated
            OnSiteWorkflowState.CALCULATING_MISSION -> CopilotMessage.MissionCalculating
            OnSiteWorkflowState.MISSION_PREVIEW -> CopilotMessage.MissionCalculated
            OnSiteWorkflowState.UPLOADING_MISSION -> CopilotMessage.MissionUploading
            OnSiteWorkflowState.MISSION_READY -> CopilotMessage.MissionReady
            OnSiteWorkflowState.MISSION_RUNNING -> CopilotMessage.MissionStarted
            OnSiteWorkflowState.MISSION_PAUSED -> CopilotMessage.MissionPaused
            OnSiteWorkflowState.MISSION_COMPLETED -> CopilotMessage.MissionCompleted
            // The error announcement speaks the UI's current status text.
            OnSiteWorkflowState.ERROR -> CopilotMessage.Custom(state.statusMessage, CopilotPriority.IMPORTANT)
            else -> null
        }
    }

    private fun cornerStatusMessage(
        state: CaptureUiState,
        status: CornerCaptureStatus?
    ): CopilotMessage? {
        return when (status) {
            CornerCaptureStatus.ALTITUDE_INVALID -> {
                val height = state.heightAboveModuleEdge
                // Example: 6.5 gives the raise message, while 7.0 or more (such as 8.5) gives the
                // reduce message.
                when {
                    height == null -> CopilotMessage.Custom("H\u00f6he \u00fcber Modulkante nicht verf\u00fcgbar.", CopilotPriority.IMPORTANT)
                    height < 7.0 -> CopilotMessage.Custom("H\u00f6he erh\u00f6hen. Zielbereich sieben bis acht Meter \u00fcber Modulkante.", CopilotPriority.IMPORTANT)
                    else -> CopilotMessage.Custom("H\u00f6he reduzieren. Zielbereich sieben bis acht Meter \u00fcber Modulkante.", CopilotPriority.IMPORTANT)
                }
            }
            CornerCaptureStatus.RTK_INVALID -> CopilotMessage.RtkLost
            CornerCaptureStatus.GPS_INVALID -> CopilotMessage.GpsInvalid
            CornerCaptureStatus.MOVING -> CopilotMessage.StabilizeDrone
            CornerCaptureStatus.STABILIZING -> CopilotMessage.HoldPosition
            CornerCaptureStatus.READY -> CopilotMessage.OneSecondRemaining
            else -> null
        }
    }

    /**
     * Each derived value here must be computed exactly as selectEvent computes it, so the next
     * call compares like with like.
     */
    private fun remember(state: CaptureUiState, uploadState: DjiMissionUploadState?) {
        lastWorkflowState = state.workflowState
        lastActiveCorner = state.activeCorner
        lastActiveCornerStatus = state.cornerCaptureStatuses[state.activeCorner]
        lastConnected = state.connected
        lastRtkReady = state.rtkStatus.name.contains("FIX", ignoreCase = true)
        lastCapturedCount = state.capturedCorners.size
        lastUploadStatus = uploadState?.status
    }

    private fun speakScheduled(
        event: MissionCopilotEvent,
        nowMillis: Long,
        force: Boolean = false
    ) {
        // Gleiche Ansage innerhalb kurzer Zeit nicht wiederholen, ausser sie ist erzwungen.
        if (!force && event.key == lastSpokenKey && nowMillis - lastSpokenAtMillis < REPEAT_SUPPRESSION_MS) {
            // Example: the same key spoken at 10000 and attempted again at 13999 is dropped,
            // because 3999 < 4000. At 14000 it is spoken.
            return
        }
        // Key and time change only when something is actually spoken, so dropped attempts do not
        // extend the window.
        if (event is MissionCopilotEvent.Speak) {
            copilot.speak(event.message)
            lastSpokenKey = event.key
            lastSpokenAtMillis = nowMillis
        }
    }

    private companion object {
        const val REPEAT_SUPPRESSION_MS = 4000L
        /**
         * Process-wide state, read and set only by announceStartupWelcomeOnce.
         */
        var welcomeSpokenThisProcess = false
    }
}
