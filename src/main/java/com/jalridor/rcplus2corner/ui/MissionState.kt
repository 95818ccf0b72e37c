/*
 * Lists the mission workflow states, from connection and corner capture through route calculation
 * and upload to execution and error.
 */
package com.jalridor.rcplus2corner.ui

enum class MissionState {
    IDLE,
    DRONE_NOT_CONNECTED,
    CORNERS_IN_PROGRESS,
    CORNERS_COMPLETE,

    MISSION_CALCULATING,
    MISSION_READY_LOCAL,
    MISSION_UPLOAD_REQUIRED,
    MISSION_UPLOADING,
    MISSION_UPLOADED,

    READY_TO_START,
    MISSION_RUNNING,
    MISSION_ERROR
}
