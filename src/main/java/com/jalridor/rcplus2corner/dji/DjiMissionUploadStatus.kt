/*
 * Steps of a mission's lifecycle; defaultUploadState maps each one to a MissionUploadState.
 */
package com.jalridor.rcplus2corner.dji

enum class DjiMissionUploadStatus {
    NICHT_BERECHNET,
    BERECHNET,
    DJI_MISSION_ERSTELLT,
    BEREIT_ZUM_UPLOAD,
    WIRD_HOCHGELADEN,
    UPLOAD_ERFOLGREICH,
    STARTBEREIT,
    FEHLER
}
