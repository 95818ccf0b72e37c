/*
 * Pure helpers for C2 button capture: an edge needs both readings known, so null never counts, and
 * debounce requires at least debounceMillis since the last capture.
 */
package com.jalridor.rcplus2corner.ui

import kotlin.jvm.JvmStatic

object C2ButtonCaptureGate {
    @JvmStatic
    fun isRisingEdge(oldValue: Boolean?, newValue: Boolean?): Boolean =
        oldValue == false && newValue == true

    @JvmStatic
    fun isFallingEdge(oldValue: Boolean?, newValue: Boolean?): Boolean =
        oldValue == true && newValue == false

    @JvmStatic
    fun debounceAllows(
        nowMillis: Long,
        lastCaptureMillis: Long,
        debounceMillis: Long
    ): Boolean = nowMillis - lastCaptureMillis >= debounceMillis
}
