/*
 * Computes the height above a module-edge reference altitude and grades it against the 7 to 8 m
 * green window. heightAboveModuleEdge subtracts the reference from the current altitude. evaluate
 * then turns that difference and the caller-measured stable time into a
 * ModuleEdgeHeightEvaluation.
 */
package com.jalridor.rcplus2corner.ui

object ModuleEdgeHeightEvaluator {
    const val MIN_GREEN_M = 7.0
    const val MAX_GREEN_M = 8.0
    const val REQUIRED_STABLE_MS = 500L

    fun heightAboveModuleEdge(
        currentAltitudeFromActiveSourceM: Double?,
        moduleEdgeReferenceAltitudeM: Double?,
        sameHeightSource: Boolean
    ): Double? = when {
        // A reference taken from a different height source gives null instead of a difference, and
        // evaluate reports null as INVALID.
        !sameHeightSource -> null
        currentAltitudeFromActiveSourceM == null || moduleEdgeReferenceAltitudeM == null -> null
        else -> currentAltitudeFromActiveSourceM - moduleEdgeReferenceAltitudeM
    }

    fun evaluate(
        heightAboveModuleEdgeM: Double?,
        stableInToleranceMs: Long
    ): ModuleEdgeHeightEvaluation {
        // The range is closed, so 7.0 and 8.0 both count. For example, 12.3 - 4.8 = 7.5 is in
        // tolerance, while 8.01 is not.
        val inTolerance = heightAboveModuleEdgeM?.let { it in MIN_GREEN_M..MAX_GREEN_M } == true
        val nearTarget = false
        val band = when {
            heightAboveModuleEdgeM == null -> ModuleEdgeHeightBand.INVALID
            inTolerance -> ModuleEdgeHeightBand.IN_TARGET
            else -> ModuleEdgeHeightBand.OUTSIDE
        }
        // Negative stable times are clamped to 0, so they can never make the result green.
        return ModuleEdgeHeightEvaluation(
            heightAboveModuleEdgeM,
            band,
            inTolerance,
            nearTarget,
            stableInToleranceMs.coerceAtLeast(0)
        )
    }
}
