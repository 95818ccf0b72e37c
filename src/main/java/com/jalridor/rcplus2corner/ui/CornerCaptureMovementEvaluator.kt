/*
 * Estimates aircraft horizontal and vertical speed from two successive positions. It returns null
 * when either position, a needed altitude or a usable time gap is missing. Horizontal speed is the
 * great-circle distance divided by the elapsed seconds. Vertical speed is the altitude change
 * divided by the same time, using either the raw altitudeM or an altitude chosen through
 * HeightSourcePolicy. Nothing is stored, so callers pass both samples on every call.
 */
package com.jalridor.rcplus2corner.ui

import com.jalridor.rcplus2corner.dji.AircraftPosition
import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object CornerCaptureMovementEvaluator {
    @JvmStatic
    fun horizontalSpeedMetersPerSecond(
        previous: AircraftPosition?,
        current: AircraftPosition?
    ): Double? {
        val previousPosition = previous ?: return null
        val currentPosition = current ?: return null
        val dtSeconds = elapsedSeconds(previousPosition, currentPosition) ?: return null
        val distanceMeters = distanceMeters(previousPosition, currentPosition)
        return distanceMeters / dtSeconds
    }

    @JvmStatic
    fun verticalSpeedMetersPerSecond(
        previous: AircraftPosition?,
        current: AircraftPosition?
    ): Double? {
        // A null position or a null altitudeM on either sample yields null.
        val previousAltitude = previous?.altitudeM ?: return null
        val currentAltitude = current?.altitudeM ?: return null
        return verticalSpeedMetersPerSecond(previous, current, previousAltitude, currentAltitude)
    }

    @JvmStatic
    fun verticalSpeedMetersPerSecond(
        previous: AircraftPosition?,
        current: AircraftPosition?,
        source: HeightSource,
        fallbackAllowed: Boolean
    ): Double? {
        val previousPosition = previous ?: return null
        val currentPosition = current ?: return null
        val previousAltitude =
            HeightSourcePolicy.altitudeFromSource(
                previousPosition,
                source,
                fallbackAllowed
            ) ?: return null
        val currentAltitude =
            HeightSourcePolicy.altitudeFromSource(
                currentPosition,
                source,
                fallbackAllowed
            ) ?: return null
        return verticalSpeedMetersPerSecond(
            previousPosition,
            currentPosition,
            previousAltitude,
            currentAltitude
        )
    }

    /**
     * Shared by both public vertical overloads; the result is positive when climbing and negative
     * when descending.
     */
    private fun verticalSpeedMetersPerSecond(
        previous: AircraftPosition,
        current: AircraftPosition,
        previousAltitude: Double,
        currentAltitude: Double
    ): Double? {
        val dtSeconds = elapsedSeconds(previous, current) ?: return null
        return (currentAltitude - previousAltitude) / dtSeconds
    }

    /**
     * Gaps of 50 ms or less give null, and so do equal or reversed timestamps, which avoids
     * dividing by zero. For example, 40 ms gives 0.04 s and null, while 500 ms gives 0.5 s.
     */
    private fun elapsedSeconds(
        previous: AircraftPosition,
        current: AircraftPosition
    ): Double? =
        (current.timestampMillis - previous.timestampMillis)
            .toDouble()
            .div(1_000.0)
            .takeIf { it > 0.05 }

    /**
     * Haversine formula with a mean Earth radius of 6,371 km; a latitude change of 0.0004 degrees
     * gives about 44.5 m.
     */
    private fun distanceMeters(a: AircraftPosition, b: AircraftPosition): Double {
        val earthRadiusM = 6_371_000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val h = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(lat1) * cos(lat2) *
            sin(dLng / 2.0) * sin(dLng / 2.0)
        return 2.0 * earthRadiusM * atan2(sqrt(h), sqrt(1.0 - h))
    }
}
