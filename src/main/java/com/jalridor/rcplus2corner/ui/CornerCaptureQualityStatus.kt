/*
 * The three quality levels a capture check can report.
 */
package com.jalridor.rcplus2corner.ui

enum class CornerCaptureQualityStatus {
    BLOCKED,
    IDEAL,
    WARNING
}
