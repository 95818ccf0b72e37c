/*
 * Tower capture layout; the validator counts RINGS by circumference and VERTICAL by lane count.
 */
package com.jalridor.rcplus2corner.wind

enum class WindTowerPattern(val displayName: String) {
    RINGS("Höhenringe"),
    VERTICAL("Vertikale Bahnen")
}
