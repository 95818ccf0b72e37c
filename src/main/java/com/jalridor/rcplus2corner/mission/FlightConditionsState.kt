package com.jalridor.rcplus2corner.mission

/**
 * `null` = not chosen yet. [isComplete] needs both the irradiance and the wind range chosen.
 */
data class FlightConditionsState(
    val irradianceRange: IrradianceRange? = null,
    val windRange: WindRange? = null,
    val rtkAvailable: Boolean = false,
) {
    /**
     * rtkAvailable is not checked here; its false default never blocks completion.
     */
    val isComplete: Boolean
        get() = irradianceRange != null && windRange != null
}

/**
 * Preflight is complete once the flight conditions are chosen and the manual checklist is done
 * (taking into account whether RTK is available).
 */
fun isPreflightComplete(checklist: PreflightChecklistState, conditions: FlightConditionsState): Boolean =
    conditions.isComplete && checklist.isManualCheckComplete(conditions.rtkAvailable)
