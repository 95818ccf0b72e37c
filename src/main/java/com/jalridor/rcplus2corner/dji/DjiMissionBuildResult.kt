/*
 * Pairs an optional mission model with validation; ok needs both.
 */
package com.jalridor.rcplus2corner.dji

data class DjiMissionBuildResult(
    val model: DjiMissionModel? = null,
    val validation: DjiMissionValidationResult
) {
    val ok: Boolean
        get() = validation.ok && model != null
}
