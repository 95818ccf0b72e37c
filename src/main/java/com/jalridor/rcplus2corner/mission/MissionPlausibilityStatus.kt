/*
 * Stages and outcomes that a mission plausibility check can report.
 */
package com.jalridor.rcplus2corner.mission

enum class MissionPlausibilityStatus {
    NOT_CHECKED,
    CHECKING,
    PLAUSIBLE,
    PLAUSIBLE_WITH_WARNINGS,
    IMPLAUSIBLE,
    CHECK_ERROR
}
