/*
 * Plans a serpentine survey flight over a ground polygon given in latitude and longitude. Corners
 * are projected to a flat metre grid around their centroid, then rotated so the longest edge lies
 * on the x axis. Parallel sweep lines are cut across the polygon and inset by the edge offset.
 * Their directions alternate and one of four traversal variants is chosen by a start reference.
 * Endpoints are converted back to GPS as numbered waypoints, and distance, flight time and image
 * count are derived from them. Problems come back as an error string in the result rather than as
 * exceptions.
 */
package com.jalridor.rcplus2corner.mission

import com.jalridor.rcplus2corner.data.CornerPoint
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

class PvMissionPlanner(
    private val defaultProfile: PvMissionProfile = PvMissionProfile(),
    private val minMissionAreaSquareMeters: Double = 20.0
) {
    /**
     * Any exception thrown while the projection or route is being built is caught and returned as
     * the generic failure message.
     */
    fun plan(
        polygon: OnSitePolygonResult,
        startReference: MissionStartReference? = null,
        profile: PvMissionProfile = defaultProfile
    ): PvMissionPlanningResult {
        if (!polygon.isValid) {
            return PvMissionPlanningResult(error = "Polygon ungueltig.")
        }
        val corners = polygon.orderedCorners
        val areaSquareMeters = polygon.areaSquareMeters
            ?: return PvMissionPlanningResult(error = "Missionsberechnung fehlgeschlagen.")
        // Areas equal to the minimum still plan; only strictly smaller areas are rejected.
        if (areaSquareMeters < minMissionAreaSquareMeters) {
            return PvMissionPlanningResult(error = "Flaeche zu klein.")
        }

        return try {
            val projection = LocalProjection.from(corners)
            val localCorners = corners.map(projection::toLocal)
            val axis = longestEdgeAxis(localCorners)
            val sweepCorners = localCorners.map(axis::toSweep)
            // Insets the band across the lines by the edge offset on both sides. For a 30 m deep
            // polygon with a 2 m offset, lines run from 2 m to 28 m.
            val minV = sweepCorners.minOf { it.y } + profile.edgeOffsetM
            val maxV = sweepCorners.maxOf { it.y } - profile.edgeOffsetM
            if (maxV <= minV) {
                return PvMissionPlanningResult(error = "Flaeche zu klein.")
            }

            val sweepLines = buildSweepLines(
                sweepCorners = sweepCorners,
                minV = minV,
                maxV = maxV,
                profile = profile
            )
            if (sweepLines.isEmpty()) {
                return PvMissionPlanningResult(error = "Missionsberechnung fehlgeschlagen.")
            }

            // The lambdas below capture and increment this counter in order, so line k gets
            // sequence 2k-1 for its start and 2k for its end.
            var nextSeq = 1
            // Alternate the direction of every other line to get a serpentine route.
            val baseRoute = sweepLines.mapIndexed { index, lineCorners ->
                val ordered = if (index % 2 == 0) lineCorners else lineCorners.reversed()
                axis.fromSweep(ordered.first()) to axis.fromSweep(ordered.last())
            }
            // The start reference uses the same projection as the corners, so distances to it are
            // in the same metres.
            val reference = startReference?.let { projection.toLocal(it.lat, it.lng) }
            val routedLines = chooseBestRoute(baseRoute, reference)
            val lines = routedLines.mapIndexed { index, (startLocal, endLocal) ->
                val startGps = projection.toGps(startLocal)
                val endGps = projection.toGps(endLocal)
                PvMissionLine(
                    index = index + 1,
                    start = PvMissionWaypoint(
                        sequence = nextSeq++,
                        lat = startGps.first,
                        lng = startGps.second,
                        localX = startLocal.x,
                        localY = startLocal.y
                    ),
                    end = PvMissionWaypoint(
                        sequence = nextSeq++,
                        lat = endGps.first,
                        lng = endGps.second,
                        localX = endLocal.x,
                        localY = endLocal.y
                    )
                )
            }
            val waypoints = lines.flatMap { listOf(it.start, it.end) }
            val totalLengthMeters = totalDistance(waypoints)
            // Both estimates use the full waypoint path, including the hops between lines.
            val estimatedFlightTimeSeconds = totalLengthMeters / profile.speedMetersPerSecond
            // For example, 300 m with 5 m trigger spacing gives 60 images. A 2 m path rounds to 0,
            // which is raised to 1.
            val estimatedImageCount = max(1, (totalLengthMeters / profile.triggerSpacingM).roundToInt())

            PvMissionPlanningResult(
                plan = PvMissionPlan(
                    profile = profile,
                    polygonCorners = corners,
                    areaSquareMeters = areaSquareMeters,
                    flightLines = lines,
                    waypoints = waypoints,
                    totalDistanceMeters = totalLengthMeters,
                    estimatedFlightSeconds = estimatedFlightTimeSeconds,
                    estimatedImageCount = estimatedImageCount
                )
            )
        } catch (e: Exception) {
            PvMissionPlanningResult(error = "Missionsberechnung fehlgeschlagen.")
        }
    }

    // Picks the route variant whose first waypoint lies closest to the start reference.
    private fun chooseBestRoute(
        baseRoute: List<Pair<PlanarPoint, PlanarPoint>>,
        startLocal: PlanarPoint?
    ): List<Pair<PlanarPoint, PlanarPoint>> {
        // With no reference, the serpentine order is kept exactly as built.
        if (baseRoute.isEmpty()) return emptyList()
        if (startLocal == null) return baseRoute

        val flippedRoute = baseRoute.map { (start, end) -> end to start }
        // The candidates are: as built, fully backwards, the same line order with each line
        // flipped, and the reverse line order with original directions. Each one keeps the
        // alternating serpentine.
        val candidates = listOf(
            baseRoute,
            baseRoute.reversedRouteLines(),
            flippedRoute,
            flippedRoute.reversedRouteLines()
        )
        // Only the distance to the first waypoint counts. On a tie, minBy keeps the earlier
        // candidate in this list.
        return candidates.minBy { route ->
            val first = route.first().first
            hypot(first.x - startLocal.x, first.y - startLocal.y)
        }
    }

    /**
     * Reverses the order of the lines and the direction of each line, giving the exact backwards
     * traversal of the route.
     */
    private fun List<Pair<PlanarPoint, PlanarPoint>>.reversedRouteLines(): List<Pair<PlanarPoint, PlanarPoint>> {
        return asReversed().map { (start, end) -> end to start }
    }

    private fun buildSweepLines(
        sweepCorners: List<PlanarPoint>,
        minV: Double,
        maxV: Double,
        profile: PvMissionProfile
    ): List<List<PlanarPoint>> {
        val lines = mutableListOf<List<PlanarPoint>>()
        var v = minV
        // The 1 mm tolerance keeps a line at maxV despite floating-point drift while v is being
        // accumulated.
        while (v <= maxV + 0.001) {
            clippedSegmentAt(sweepCorners, v, profile)?.let(lines::add)
            v += profile.lineSpacingM
        }
        // Add a closing line at maxV unless the last line already lies close to it.
        if (lines.isEmpty() || abs(lines.last().first().y - maxV) > profile.lineSpacingM * 0.45) {
            // Example: minV 0, maxV 10, spacing 4 gives lines at 0, 4 and 8. Because |8 - 10| = 2
            // exceeds 1.8, a line at 10 is added.
            clippedSegmentAt(sweepCorners, maxV, profile)?.let(lines::add)
        }
        return lines
    }

    private fun clippedSegmentAt(
        points: List<PlanarPoint>,
        v: Double,
        profile: PvMissionProfile
    ): List<PlanarPoint>? {
        val intersections = mutableListOf<Double>()
        points.indices.forEach { index ->
            val start = points[index]
            val end = points[(index + 1) % points.size]
            // The half-open test counts a vertex lying exactly on v for only one of its two edges.
            // Edges that are horizontal at v never count.
            val crosses = (start.y <= v && end.y > v) || (end.y <= v && start.y > v)
            if (!crosses) return@forEach
            // The crossing test guarantees start.y differs from end.y, so this never divides by
            // zero.
            val fraction = (v - start.y) / (end.y - start.y)
            intersections += start.x + ((end.x - start.x) * fraction)
        }
        // Intersections within a millimetre of each other count as one.
        val sorted = intersections.distinctBy { (it * 1000.0).roundToInt() }.sorted()
        // Fewer than two crossings means the line misses the polygon or only touches it.
        if (sorted.size < 2) return null
        // Only the outermost crossings are used, so the segment spans from the leftmost to the
        // rightmost boundary. For crossings at 0 and 20 with a 2 m offset, it becomes 2 to 18.
        val startX = sorted.first() + profile.edgeOffsetM
        val endX = sorted.last() - profile.edgeOffsetM
        if (endX <= startX) return null
        return listOf(
            PlanarPoint(startX, v),
            PlanarPoint(endX, v)
        )
    }

    /**
     * Sweep lines run along the returned unit vector, so flight lines are parallel to the
     * polygon's longest edge. The closing edge from the last corner back to the first is included.
     */
    private fun longestEdgeAxis(points: List<PlanarPoint>): SweepAxis {
        var bestStart = points.first()
        var bestEnd = points[1]
        var bestLength = 0.0
        points.indices.forEach { index ->
            val start = points[index]
            val end = points[(index + 1) % points.size]
            val length = hypot(end.x - start.x, end.y - start.y)
            if (length > bestLength) {
                bestLength = length
                bestStart = start
                bestEnd = end
            }
        }
        val dx = bestEnd.x - bestStart.x
        val dy = bestEnd.y - bestStart.y
        // A zero-length longest edge falls back to a divisor of 1, which avoids dividing by zero.
        val length = hypot(dx, dy).takeIf { it > 0.0 } ?: 1.0
        return SweepAxis(ux = dx / length, uy = dy / length)
    }

    private fun totalDistance(waypoints: List<PvMissionWaypoint>): Double {
        return waypoints.zipWithNext().sumOf { (start, end) ->
            hypot(end.localX - start.localX, end.localY - start.localY)
        }
    }

    /**
     * (ux, uy) is the unit sweep direction and (vx, vy) is its perpendicular rotated a quarter
     * turn counterclockwise. Together they form an orthonormal frame.
     */
    private class SweepAxis(private val ux: Double, private val uy: Double) {
        private val vx: Double = -uy
        private val vy: Double = ux

        fun toSweep(point: PlanarPoint): PlanarPoint {
            return PlanarPoint(
                x = point.x * ux + point.y * uy,
                y = point.x * vx + point.y * vy
            )
        }

        /**
         * This applies the transpose of toSweep, which is its inverse for an orthonormal frame.
         * With u = (0, 1), the point (3, 0) maps to (0, -3) and back to (3, 0).
         */
        fun fromSweep(point: PlanarPoint): PlanarPoint {
            return PlanarPoint(
                x = point.x * ux + point.y * vx,
                y = point.x * uy + point.y * vy
            )
        }
    }

    /**
     * This is an equirectangular approximation. Latitude uses a fixed metres-per-degree value, and
     * longitude is scaled by the cosine of the origin latitude.
     */
    private class LocalProjection(
        private val originLat: Double,
        private val originLng: Double,
        private val metersPerDegreeLng: Double
    ) {
        fun toLocal(corner: CornerPoint): PlanarPoint {
            return PlanarPoint(
                x = (corner.lng - originLng) * metersPerDegreeLng,
                y = (corner.lat - originLat) * METERS_PER_DEGREE_LAT
            )
        }

        fun toLocal(lat: Double, lng: Double): PlanarPoint {
            return PlanarPoint(
                x = (lng - originLng) * metersPerDegreeLng,
                y = (lat - originLat) * METERS_PER_DEGREE_LAT
            )
        }

        fun toGps(point: PlanarPoint): Pair<Double, Double> {
            // This inverts toLocal and returns the pair as (lat, lng).
            return (originLat + point.y / METERS_PER_DEGREE_LAT) to (originLng + point.x / metersPerDegreeLng)
        }

        companion object {
            fun from(corners: List<CornerPoint>): LocalProjection {
                // The origin is the plain average of the corner coordinates, so local coordinates
                // stay small near the polygon.
                val originLat = corners.map { it.lat }.average()
                val originLng = corners.map { it.lng }.average()
                return LocalProjection(
                    originLat = originLat,
                    originLng = originLng,
                    metersPerDegreeLng = cos(Math.toRadians(originLat)) * METERS_PER_DEGREE_LAT
                )
            }
        }
    }

    private companion object {
        const val METERS_PER_DEGREE_LAT = 111_320.0
    }
}
