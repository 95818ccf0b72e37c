package com.jalridor.rcplus2corner.mission

/**
 * A point in local planar metres: x east, y north.
 */
data class PlanarPoint(
    val x: Double,
    val y: Double
)
