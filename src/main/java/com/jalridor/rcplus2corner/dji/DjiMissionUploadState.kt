/*
 * Holds one upload step for the uploader's onState callback; uploadState is derived from status
 * unless given, so a FEHLER state built without one becomes FAILED.
 */
package com.jalridor.rcplus2corner.dji

data class DjiMissionUploadState(
    val status: DjiMissionUploadStatus,
    val progressPercent: Int = 0,
    val message: String,
    val uploadState: MissionUploadState = status.defaultUploadState()
) {
    companion object {
        fun ready(): DjiMissionUploadState =
            DjiMissionUploadState(
                status = DjiMissionUploadStatus.BEREIT_ZUM_UPLOAD,
                progressPercent = 0,
                message = "Bereit zum Upload.",
                uploadState = MissionUploadState.IDLE
            )
    }
}
