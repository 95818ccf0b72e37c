/*
 * Checks a preplanned mission's geometry and optional metadata against configurable limits and
 * rates it as plausible, plausible with warnings, or implausible. The check walks the waylines and
 * their consecutive waypoint pairs, then altitudes, speeds, total distance and bounding box. Each
 * problem found adds a German message to an error list or a warning list. Any error makes the
 * result implausible and blocks upload preparation. Preview needs only a non-empty wayline and a
 * positive waypoint count.
 */
package com.jalridor.rcplus2corner.mission

import java.util.Locale
import kotlin.math.abs

/**
 * Holds no state besides the limits, so one instance can check many missions.
 */
class MissionPlausibilityChecker(
    private val limits: MissionPlausibilityLimits = MissionPlausibilityLimits()
) {
    fun check(
        geometry: PreplannedMissionGeometry?,
        metadata: PreplannedMissionMetadata?
    ): MissionPlausibilityResult {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        // A null geometry returns at once with no warnings, whatever the metadata says.
        if (geometry == null) {
            return MissionPlausibilityResult(
                status = MissionPlausibilityStatus.IMPLAUSIBLE,
                isUsableForPreview = false,
                isPlausibleForUploadPreparation = false,
                errors = listOf("Keine gueltige Missionsgeometrie")
            )
        }

        // A wayline with one waypoint is enough for preview, but a route needs at least one
        // segment. For example, waylines with 1 and 0 waypoints give one preview wayline and no
        // route waylines.
        val geometryWaylines = geometry.waylines.filter { it.waypoints.isNotEmpty() }
        val routeWaylines = geometry.waylines.filter { it.waypoints.size >= 2 }
        if (geometryWaylines.isEmpty()) errors += "Keine verwendbare Wayline"
        if (routeWaylines.isEmpty()) errors += "Zu wenige gueltige Wegpunkte"
        if (geometry.totalWaypointCount <= 0) errors += "Keine Wegpunkte erkannt"
        if (geometry.startPoint == null) errors += "Startpunkt nicht bestimmbar"
        if (geometry.endPoint == null) errors += "Endpunkt nicht bestimmbar"

        warnings += geometry.warnings

        // A wayline with a single waypoint only adds a warning, while an empty wayline adds an
        // error.
        geometry.waylines.forEach { wayline ->
            if (wayline.waypoints.size == 1) {
                warnings += "Wayline ${wayline.index} besitzt nur einen gueltigen Wegpunkt."
            }
            if (wayline.waypoints.isEmpty()) {
                errors += "Wayline ${wayline.index} besitzt keine gueltigen Wegpunkte."
            }
            warnings += wayline.warnings.map { "Wayline ${wayline.index}: $it" }

            // Positions are one-based: the pair of the first and second waypoint is reported as
            // position 1.
            wayline.waypoints.zipWithNext().forEachIndexed { segmentIndex, pair ->
                val (from, to) = pair
                if (sameCoordinate(from, to)) {
                    errors += "Identische aufeinanderfolgende Wegpunkte in Wayline ${wayline.index} bei Position ${segmentIndex + 1}."
                }

                val distance = MissionGeometryMath.haversineMeters(
                    from.latitude,
                    from.longitude,
                    to.latitude,
                    to.longitude
                )
                // The error branch is tested first, so a jump above the error limit adds only the
                // error and not the warning as well.
                when {
                    distance > limits.waypointJumpErrorMeters -> {
                        errors += "Unplausibler Wegpunktsprung ueber ${limits.waypointJumpErrorMeters.toInt()} m in Wayline ${wayline.index}."
                    }
                    distance > limits.waypointJumpWarningMeters -> {
                        warnings += "Grosser Wegpunktsprung ueber ${limits.waypointJumpWarningMeters.toInt()} m in Wayline ${wayline.index}."
                    }
                }
            }
        }

        val waypoints = geometry.waylines.flatMap { it.waypoints }
        // Metadata default, min and max values are judged by the same limits as per-waypoint
        // values. Null values are dropped, so the "no altitude" error appears only when neither
        // source gives one.
        val altitudes = waypoints.mapNotNull { it.altitudeMeters } +
            listOfNotNull(metadata?.defaultAltitudeMeters, metadata?.minAltitudeMeters, metadata?.maxAltitudeMeters)
        val speeds = waypoints.mapNotNull { it.speedMetersPerSecond } +
            listOfNotNull(metadata?.defaultSpeedMetersPerSecond, metadata?.minSpeedMetersPerSecond, metadata?.maxSpeedMetersPerSecond)

        if (altitudes.isEmpty()) errors += "Keine gueltige Flughoehe erkannt"
        if (speeds.isEmpty()) errors += "Keine gueltige Geschwindigkeit erkannt"

        altitudes.forEach { altitude ->
            when {
                // The lower bound is exclusive: an altitude equal to minAltitudeMeters is an
                // error, while one equal to maxAltitudeMeters passes this branch.
                altitude <= limits.minAltitudeMeters || altitude > limits.maxAltitudeMeters -> {
                    errors += "Unplausible Flughoehe ${formatMeters(altitude)} m."
                }
                altitude < limits.lowAltitudeWarningMeters || altitude > limits.highAltitudeWarningMeters -> {
                    warnings += "Auffaellige Flughoehe ${formatMeters(altitude)} m."
                }
            }
        }
        speeds.forEach { speed ->
            when {
                // A speed equal to minPositiveSpeedMetersPerSecond is accepted, and only high
                // speeds get a warning.
                speed < limits.minPositiveSpeedMetersPerSecond || speed > limits.maxSpeedMetersPerSecond -> {
                    errors += "Unplausible Geschwindigkeit ${formatMeters(speed)} m/s."
                }
                speed > limits.highSpeedWarningMetersPerSecond -> {
                    warnings += "Auffaellige Geschwindigkeit ${formatMeters(speed)} m/s."
                }
            }
        }

        val totalDistance = geometry.totalDistanceMeters
        // A missing distance and a zero or negative distance give the same error.
        if (totalDistance == null || totalDistance <= 0.0) {
            errors += "Keine gueltige Route"
        } else {
            when {
                totalDistance > limits.totalDistanceErrorMeters -> errors += "Gesamtstrecke ist technisch unplausibel."
                totalDistance > limits.totalDistanceWarningMeters -> warnings += "Sehr lange Gesamtstrecke ueber 100 km."
            }
        }

        // Because span uses abs, swapped min and max values still give a positive extent.
        val latSpan = span(geometry.minLatitude, geometry.maxLatitude)
        val lonSpan = span(geometry.minLongitude, geometry.maxLongitude)
        if (latSpan == null || lonSpan == null) {
            errors += "Bounding Box nicht bestimmbar"
        } else if (latSpan > limits.maxBoundingBoxDegrees || lonSpan > limits.maxBoundingBoxDegrees) {
            errors += "Bounding Box ist offensichtlich zu gross."
        }

        // Preview readiness ignores errors, so an implausible mission can still be previewed.
        val geometryUsableForPreview = geometryWaylines.isNotEmpty() && geometry.totalWaypointCount > 0
        val geometryUsableForUpload = geometryUsableForPreview &&
            errors.isEmpty()
        val status = when {
            errors.isNotEmpty() -> MissionPlausibilityStatus.IMPLAUSIBLE
            warnings.isNotEmpty() -> MissionPlausibilityStatus.PLAUSIBLE_WITH_WARNINGS
            else -> MissionPlausibilityStatus.PLAUSIBLE
        }

        // Jump messages carry no segment position, so several large jumps in one wayline collapse
        // into a single entry after distinct.
        return MissionPlausibilityResult(
            status = status,
            isUsableForPreview = geometryUsableForPreview,
            isPlausibleForUploadPreparation = geometryUsableForUpload,
            errors = errors.distinct(),
            warnings = warnings.distinct()
        )
    }

    private fun sameCoordinate(from: MissionWaypoint, to: MissionWaypoint): Boolean {
        // The tolerance is inclusive on both axes, and both axes must match.
        val tolerance = limits.identicalCoordinateToleranceDegrees
        return abs(from.latitude - to.latitude) <= tolerance &&
            abs(from.longitude - to.longitude) <= tolerance
    }

    private fun span(min: Double?, max: Double?): Double? {
        if (min == null || max == null) return null
        return abs(max - min)
    }

    private fun formatMeters(value: Double): String {
        // Locale.ROOT keeps a dot as the decimal separator on any device, so 12.36 becomes "12.4".
        return String.format(Locale.ROOT, "%.1f", value)
    }
}
