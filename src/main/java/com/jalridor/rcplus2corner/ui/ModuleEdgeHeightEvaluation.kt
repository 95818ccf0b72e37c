/*
 * Holds one result for height above the module edge. It is green only when the height is in
 * tolerance and has stayed there for at least REQUIRED_STABLE_MS.
 */
package com.jalridor.rcplus2corner.ui

data class ModuleEdgeHeightEvaluation(
    val heightAboveModuleEdgeM: Double?,
    val band: ModuleEdgeHeightBand,
    val inTolerance: Boolean,
    val nearTarget: Boolean,
    val stableInToleranceMs: Long
) {
    val green: Boolean
        get() = inTolerance && stableInToleranceMs >= ModuleEdgeHeightEvaluator.REQUIRED_STABLE_MS
}
