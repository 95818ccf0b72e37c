/*
 * Lists the steps of capturing a module-edge height reference and climbing to target height, plus
 * the telemetry and source-mismatch errors.
 */
package com.jalridor.rcplus2corner.ui

enum class ModuleEdgeReferenceState {
    WAITING_FOR_TELEMETRY,
    READY_TO_CAPTURE_REFERENCE,
    REFERENCE_CAPTURED,
    CLIMBING_TO_TARGET,
    TARGET_HEIGHT_REACHED,
    READY_TO_CONFIRM_CORNER,
    CORNER_CONFIRMED,
    TELEMETRY_ERROR,
    SOURCE_MISMATCH
}
