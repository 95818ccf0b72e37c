package com.jalridor.rcplus2corner.mission

/**
 * Plain holder. No field is derived from or checked against another.
 */
data class PreflightReadiness(
    val manualPreflightComplete: Boolean,
    val flightConditionsComplete: Boolean,
    val automaticChecksComplete: Boolean,
    val isMissionStartPrepared: Boolean,
    val missionStartBlockingReasons: List<String>
)
