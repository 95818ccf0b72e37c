package com.jalridor.rcplus2corner.map

/** En geografisk position i grader. */
data class GeoPoint(
    val lat: Double,
    val lng: Double,
)
