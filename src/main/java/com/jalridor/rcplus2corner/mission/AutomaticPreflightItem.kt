package com.jalridor.rcplus2corner.mission

/** En navngivet række i den automatiske preflight-liste med tilhørende [check]. */
data class AutomaticPreflightItem(
    val label: String,
    val check: AutomaticPreflightCheck,
)
