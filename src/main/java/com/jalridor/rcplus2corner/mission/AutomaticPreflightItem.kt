package com.jalridor.rcplus2corner.mission

/** A named row in the automatic preflight list with its [check]. */
data class AutomaticPreflightItem(
    val label: String,
    val check: AutomaticPreflightCheck,
)
