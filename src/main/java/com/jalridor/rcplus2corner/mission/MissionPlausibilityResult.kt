/*
 * Outcome of a mission plausibility check: a status, a preview flag, an upload preparation flag,
 * and error and warning messages.
 */
package com.jalridor.rcplus2corner.mission

data class MissionPlausibilityResult(
    val status: MissionPlausibilityStatus,
    val isUsableForPreview: Boolean,
    val isPlausibleForUploadPreparation: Boolean,
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList()
) {
    companion object {
        /**
         * State before any check runs, so both flags are false and nothing counts as previewable
         * or ready for upload preparation.
         */
        fun notChecked(): MissionPlausibilityResult =
            MissionPlausibilityResult(
                status = MissionPlausibilityStatus.NOT_CHECKED,
                isUsableForPreview = false,
                isPlausibleForUploadPreparation = false,
                errors = emptyList(),
                warnings = emptyList()
            )

        /**
         * State while a check runs, with flags and messages cleared the same way.
         */
        fun checking(): MissionPlausibilityResult =
            MissionPlausibilityResult(
                status = MissionPlausibilityStatus.CHECKING,
                isUsableForPreview = false,
                isPlausibleForUploadPreparation = false,
                errors = emptyList(),
                warnings = emptyList()
            )
    }
}
