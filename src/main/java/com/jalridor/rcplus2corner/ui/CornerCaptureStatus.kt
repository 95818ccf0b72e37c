/*
 * Per-corner states that the capture view shows, as in the preview's showCorners map.
 */
package com.jalridor.rcplus2corner.ui

enum class CornerCaptureStatus {
    WAITING,
    ACTIVE,
    ALTITUDE_INVALID,
    RTK_INVALID,
    GPS_INVALID,
    MOVING,
    STABILIZING,
    READY,
    CAPTURED,
    ERROR
}
