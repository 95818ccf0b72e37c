/*
 * Decides whether speeds are low enough for capture: horizontal at most 1.0 m/s, and vertical at
 * most 0.7 m/s in either direction.
 */
package com.jalridor.rcplus2corner.ui

import kotlin.jvm.JvmStatic
import kotlin.math.abs

object CornerCaptureStabilityEvaluator {
    const val MAX_HORIZONTAL_SPEED_MPS = 1.0
    const val MAX_VERTICAL_SPEED_MPS = 0.7

    @JvmStatic
    fun isWithinMotionLimits(
        horizontalSpeedMetersPerSecond: Double?,
        verticalSpeedMetersPerSecond: Double?
    ): Boolean {
        // A null speed, which the movement evaluator returns when samples are unusable, counts as
        // within limits.
        val horizontalStable =
            horizontalSpeedMetersPerSecond == null ||
                horizontalSpeedMetersPerSecond <= MAX_HORIZONTAL_SPEED_MPS
        val verticalStable =
            verticalSpeedMetersPerSecond == null ||
                abs(verticalSpeedMetersPerSecond) <= MAX_VERTICAL_SPEED_MPS
        return horizontalStable && verticalStable
    }
}
