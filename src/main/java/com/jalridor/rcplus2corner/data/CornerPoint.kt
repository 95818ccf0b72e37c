/*
 * Holds one surveyed corner fix, with read-only aliases that return the same position, altitude
 * and accuracy values under longer names.
 */
package com.jalridor.rcplus2corner.data

/**
 * relativeAltitudeM defaults to altitudeM, so the two are equal, possibly both null, unless it is
 * passed separately; timestampMillis defaults to zero.
 */
data class CornerPoint(
    val corner: String,
    val lat: Double,
    val lng: Double,
    val altitudeM: Double?,
    val relativeAltitudeM: Double? = altitudeM,
    val rtkStatus: String,
    val horizontalAccuracyM: Double?,
    val verticalAccuracyM: Double? = null,
    val satellites: Int?,
    val timestampMillis: Long = 0L,
    val timestamp: String
) {
    val id: String
        get() = corner

    val latitude: Double
        get() = lat

    val longitude: Double
        get() = lng

    val altitude: Double?
        get() = altitudeM

    val relativeAltitude: Double?
        get() = relativeAltitudeM

    val horizontalAccuracy: Double?
        get() = horizontalAccuracyM

    val verticalAccuracy: Double?
        get() = verticalAccuracyM
}
