package com.jalridor.rcplus2corner.mission

/**
 * `null` = ikke valgt endnu. [isComplete] kræver, at både indstrålings- og vindinterval er valgt.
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
 * Preflight er fuldført, når flyveforholdene er valgt, og den manuelle checkliste er færdig
 * (med hensyn til, om RTK er tilgængelig).
 */
fun isPreflightComplete(checklist: PreflightChecklistState, conditions: FlightConditionsState): Boolean =
    conditions.isComplete && checklist.isManualCheckComplete(conditions.rtkAvailable)
