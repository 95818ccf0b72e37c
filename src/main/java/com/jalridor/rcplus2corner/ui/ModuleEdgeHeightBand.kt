/*
 * Classifies a height above the module edge relative to the green target window.
 */
package com.jalridor.rcplus2corner.ui

enum class ModuleEdgeHeightBand {
    INVALID,
    OUTSIDE,
    NEAR_TARGET,
    IN_TARGET
}
