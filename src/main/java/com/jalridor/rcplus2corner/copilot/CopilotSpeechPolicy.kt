/*
 * Stateless rules for copilot speech: choosing flush versus append, tidying names, clamping
 * battery percentages and formatting numbers.
 */
package com.jalridor.rcplus2corner.copilot

import java.util.Locale
import kotlin.math.round

object CopilotSpeechPolicy {
    /**
     * CRITICAL always yields FLUSH, even if a caller passes interruptCurrent = false.
     */
    @JvmStatic
    fun queueModeFor(
        message: CopilotMessage,
        interruptCurrent: Boolean = message.priority == CopilotPriority.CRITICAL
    ): CopilotQueueMode = if (interruptCurrent || message.priority == CopilotPriority.CRITICAL) {
        CopilotQueueMode.FLUSH
    } else {
        CopilotQueueMode.ADD
    }

    @JvmStatic
    fun cleanName(name: String): String = name.trim().ifBlank { "unbenannt" }

    @JvmStatic
    fun clampBatteryLevel(percent: Int): Int = percent.coerceIn(0, 100)
    @JvmStatic
    fun formatNumber(value: Double): String {
        val rounded = round(value)
        // A value within 0.05 of a whole number prints as an integer (3.04 gives "3"); otherwise
        // one decimal with a German comma (3.2 gives "3,2").
        return if (kotlin.math.abs(value - rounded) < 0.05) {
            rounded.toInt().toString()
        } else {
            String.format(Locale.GERMANY, "%.1f", value)
        }
    }

}
