/*
 * Pairs a quality status with its message; allowsCapture returns true for every status.
 */
package com.jalridor.rcplus2corner.ui

data class CornerCaptureQuality(
    val status: CornerCaptureQualityStatus,
    val message: String
) {
    val allowsCapture: Boolean
        get() = true
}
