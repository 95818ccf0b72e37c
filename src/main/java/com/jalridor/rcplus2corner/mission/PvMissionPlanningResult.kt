/*
 * Carries a planning outcome, which succeeds only with a ready plan and no error.
 */
package com.jalridor.rcplus2corner.mission

data class PvMissionPlanningResult(
    val plan: PvMissionPlan? = null,
    val error: String? = null
) {
    val isSuccess: Boolean get() = plan?.isReady == true && error == null
}
