/*
 * Holds spherical geometry helpers for mission planning. haversineMeters turns two
 * latitude/longitude pairs given in degrees into a distance in metres.
 */
package com.jalridor.rcplus2corner.mission

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object MissionGeometryMath {
    private const val EARTH_RADIUS_M = 6_371_000.0

    /**
     * Great-circle distance on a sphere with the mean Earth radius.
     */
    @JvmStatic
    fun haversineMeters(latitude1: Double, longitude1: Double, latitude2: Double, longitude2: Double): Double {
        val dLat = Math.toRadians(latitude2 - latitude1)
        val dLng = Math.toRadians(longitude2 - longitude1)
        val h = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(Math.toRadians(latitude1)) * cos(Math.toRadians(latitude2)) * sin(dLng / 2.0) * sin(dLng / 2.0)
        // Example: from (0°, 0°) to (1°, 0°), h ≈ 7.615e-5, so the result is about 111,195 m.
        return 2.0 * EARTH_RADIUS_M * atan2(sqrt(h), sqrt(1.0 - h))
    }
}
