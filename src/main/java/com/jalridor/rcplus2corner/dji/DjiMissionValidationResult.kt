/*
 * Carries a check outcome as an ok flag, a message and warnings; the ok and error factories set
 * the flag, so warnings can travel with either outcome.
 */
package com.jalridor.rcplus2corner.dji

data class DjiMissionValidationResult(
    val ok: Boolean,
    val message: String,
    val warnings: List<String> = emptyList()
) {
    companion object {
        fun ok(message: String, warnings: List<String> = emptyList()): DjiMissionValidationResult =
            DjiMissionValidationResult(ok = true, message = message, warnings = warnings)

        fun error(message: String, warnings: List<String> = emptyList()): DjiMissionValidationResult =
            DjiMissionValidationResult(ok = false, message = message, warnings = warnings)
    }
}
