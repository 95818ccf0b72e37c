/*
 * Pushes a mission's KMZ file to the aircraft through the DJI SDK WaypointMissionManager and
 * reports every step to the caller's onState. Two guards run first, the enable flag and then the
 * file check; a failed guard emits FEHLER and returns before the SDK is called. Otherwise the
 * uploader emits WIRD_HOCHGELADEN at 0 percent. The SDK callbacks then report progress, success as
 * VERIFYING at 100, or failure with a joined error text.
 */
package com.jalridor.rcplus2corner.dji

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager

class DjiMissionUploader {
    /**
     * While this is false, upload emits FEHLER and returns before the file or the SDK is touched.
     */
    private var djiUploadEnabledAfterSafetyReview = false

    fun upload(model: DjiMissionModel, onState: (DjiMissionUploadState) -> Unit) {
        if (!djiUploadEnabledAfterSafetyReview) {
            onState(
                DjiMissionUploadState(
                    status = DjiMissionUploadStatus.FEHLER,
                    progressPercent = 0,
                    message = "DJI-Upload ist nach Sicherheitsstopp gesperrt. Mission nur lokal pruefen."
                )
            )
            return
        }

        // A missing or zero-length file is rejected here, so the SDK is never handed an empty
        // mission file.
        if (!model.kmzFile.exists() || model.kmzFile.length() <= 0L) {
            onState(
                DjiMissionUploadState(
                    status = DjiMissionUploadStatus.FEHLER,
                    progressPercent = 0,
                    message = "Ungueltige Missionsdatei."
                )
            )
            return
        }

        // This state is sent before the push, so the caller shows uploading even before the first
        // progress callback.
        onState(
            DjiMissionUploadState(
                status = DjiMissionUploadStatus.WIRD_HOCHGELADEN,
                progressPercent = 0,
                message = "Mission wird in die Drohne geladen.",
                uploadState = MissionUploadState.UPLOADING
            )
        )

        WaypointMissionManager.getInstance().pushKMZFileToAircraft(model.kmzFile.absolutePath, object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
            override fun onProgressUpdate(progress: Double) {
                val percent = toProgressPercent(progress)
                onState(
                    DjiMissionUploadState(
                        status = DjiMissionUploadStatus.WIRD_HOCHGELADEN,
                        progressPercent = percent,
                        message = "Mission wird in die Drohne geladen.",
                        uploadState = MissionUploadState.UPLOADING
                    )
                )
            }

            override fun onSuccess() {
                onState(
                    DjiMissionUploadState(
                        status = DjiMissionUploadStatus.UPLOAD_ERFOLGREICH,
                        progressPercent = 100,
                        message = "Mission erfolgreich uebertragen. Startpruefung laeuft.",
                        uploadState = MissionUploadState.VERIFYING
                    )
                )
            }

            override fun onFailure(error: IDJIError) {
                onState(
                    DjiMissionUploadState(
                        status = DjiMissionUploadStatus.FEHLER,
                        progressPercent = 0,
                        message = "Upload fehlgeschlagen: ${humanMessage(error)}"
                    )
                )
            }
        })
    }

    // Progress may arrive as a 0..1 fraction or as a 0..100 percentage.
    private fun toProgressPercent(progress: Double): Int {
        // Values up to 1.0 count as fractions, so 0.42 gives 42 and 1.0 gives 100, while 57.0
        // stays 57. toInt truncates and coerceIn clamps, so -0.5 gives 0 and 120.0 gives 100.
        val normalized = if (progress <= 1.0) progress * 100.0 else progress
        return normalized.toInt().coerceIn(0, 100)
    }

    private fun humanMessage(error: IDJIError): String {
        val parts = listOf(
            error.description(),
            error.hint(),
            error.errorCode(),
            error.innerCode()
        ).filter { !it.isNullOrBlank() }
        // When every part is null or blank, the list is empty and joinToString yields an empty
        // string, so the fallback text is used; otherwise the text reads like description / hint.
        return parts.joinToString(" / ").ifBlank { "Unbekannter DJI-Fehler." }
    }
}

/**
 * Supplies the default uploadState of DjiMissionUploadState, so the FEHLER states built above
 * without one become FAILED; the when is exhaustive, so a new status fails to compile until it is
 * mapped.
 */
internal fun DjiMissionUploadStatus.defaultUploadState(): MissionUploadState =
    when (this) {
        DjiMissionUploadStatus.NICHT_BERECHNET,
        DjiMissionUploadStatus.BERECHNET,
        DjiMissionUploadStatus.DJI_MISSION_ERSTELLT,
        DjiMissionUploadStatus.BEREIT_ZUM_UPLOAD -> MissionUploadState.IDLE
        DjiMissionUploadStatus.WIRD_HOCHGELADEN -> MissionUploadState.UPLOADING
        DjiMissionUploadStatus.UPLOAD_ERFOLGREICH -> MissionUploadState.VERIFYING
        DjiMissionUploadStatus.STARTBEREIT -> MissionUploadState.READY
        DjiMissionUploadStatus.FEHLER -> MissionUploadState.FAILED
    }
