package com.jalridor.rcplus2corner.mission

/**
 * Result of an automatic preflight check: state, message and whether the check blocks the
 * mission start ([blocksMissionStart] is `true` by default).
 */
data class AutomaticPreflightCheck(
    val state: PreflightSystemCheckState,
    val message: String,
    val blocksMissionStart: Boolean = true,
)
