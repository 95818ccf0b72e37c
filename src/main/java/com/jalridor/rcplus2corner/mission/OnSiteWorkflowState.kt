/*
 * Enumerates the on-site workflow stages, from project load and preflight through capturing
 * corners A–D and polygon validation to mission upload, flight and completion, plus ERROR.
 */
package com.jalridor.rcplus2corner.mission

enum class OnSiteWorkflowState {
    PROJECT_LOADED,
    PREFLIGHT_REQUIRED,
    PREFLIGHT_PASSED,
    WAITING_FOR_DRONE,
    WAITING_FOR_RTK,
    READY_FOR_CAPTURE,
    CAPTURING_A,
    CAPTURING_B,
    CAPTURING_C,
    CAPTURING_D,
    VALIDATING_POLYGON,
    POLYGON_INVALID,
    POLYGON_READY,
    CALCULATING_MISSION,
    MISSION_PREVIEW,
    UPLOADING_MISSION,
    MISSION_READY,
    MISSION_RUNNING,
    MISSION_PAUSED,
    MISSION_COMPLETED,
    ERROR
}
