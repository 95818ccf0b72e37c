@file:JvmName("FlightConditionsStateKt")

package com.jalridor.rcplus2corner.mission

/**
 * Preflight er fuldført, når flyveforholdene er valgt, og den manuelle checkliste er færdig
 * (med hensyn til, om RTK er tilgængelig).
 */
fun isPreflightComplete(checklist: PreflightChecklistState, conditions: FlightConditionsState): Boolean =
    conditions.isComplete && checklist.isManualCheckComplete(conditions.rtkAvailable)
