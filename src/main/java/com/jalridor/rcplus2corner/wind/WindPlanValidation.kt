/*
 * Pairs a validity flag with the list of error messages.
 */
package com.jalridor.rcplus2corner.wind

data class WindPlanValidation(
    val valid: Boolean,
    val errors: List<String>,
)
