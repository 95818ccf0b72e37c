/*
 * Position in metres on local east, north and up axes.
 */
package com.jalridor.rcplus2corner.wind

data class WindPoint3D(
    val xEastM: Double,
    val yNorthM: Double,
    val zUpM: Double
)
