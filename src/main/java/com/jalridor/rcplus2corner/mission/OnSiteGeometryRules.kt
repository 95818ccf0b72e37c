/*
 * Sets the A-to-D corner capture order and a minimum corner distance.
 */
package com.jalridor.rcplus2corner.mission

object OnSiteGeometryRules {
    const val MIN_CORNER_DISTANCE_METERS: Double = 2.0

    val CORNER_ORDER = listOf("A", "B", "C", "D")

    /**
     * First uncaptured corner in order: {A, C} gives B; all four captured gives null.
     */
    @JvmStatic
    fun nextActiveCorner(capturedCorners: Set<String>): String? = CORNER_ORDER.firstOrNull { it !in capturedCorners }
}
