/*
 * Checks whether captured corners form a usable on-site polygon. validate orders the corners by
 * CORNER_ORDER and returns INCOMPLETE when too few exist. Otherwise it uses a local metre
 * projection for the area and crossing tests, and haversineMeters on the raw coordinates for edge
 * lengths and perimeter. Any error gives INVALID; warnings never change the status.
 */
package com.jalridor.rcplus2corner.mission

import com.jalridor.rcplus2corner.data.CornerPoint
import kotlin.math.abs
import kotlin.math.cos

class OnSitePolygonValidator(
    private val minAreaSquareMeters: Double = 20.0,
    private val minCornerDistanceMeters: Double = 2.0,
    private val maxPlausibleEdgeMeters: Double = 2_000.0
) {
    fun validate(corners: Map<String, CornerPoint>): OnSitePolygonResult {
        // Order comes from CORNER_ORDER, not from the map; missing keys are dropped and any other
        // keys are ignored.
        val orderedCorners = OnSiteGeometryRules.CORNER_ORDER.mapNotNull { corners[it] }
        if (orderedCorners.size < OnSitePolygonResult.REQUIRED_CORNERS) {
            // The error text names only the first key in CORNER_ORDER that has no corner.
            return OnSitePolygonResult(
                status = OnSitePolygonStatus.INCOMPLETE,
                orderedCorners = orderedCorners,
                errors = listOf("Punkt ${OnSiteGeometryRules.CORNER_ORDER.first { corners[it] == null }} fehlt")
            )
        }

        val projected = projectToLocalMeters(orderedCorners)
        val area = polygonArea(projected)
        // Edge lengths include the closing edge from the last corner back to the first.
        val edgeLengths = polygonEdgeLengths(orderedCorners)
        val perimeter = edgeLengths.sum()
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        if (area < minAreaSquareMeters) {
            errors += "Polygon zu klein"
        }
        if (hasSelfIntersection(projected)) {
            errors += "Polygonlinien schneiden sich"
        }
        // Only consecutive corners are compared here, so with the 2 m default a 1.5 m edge fails.
        if (hasDuplicateOrTooCloseCorners(edgeLengths)) {
            errors += "Eckpunkte liegen zu nah beieinander"
        }
        if (edgeLengths.any { it > maxPlausibleEdgeMeters }) {
            errors += "Kantenlaenge unplausibel"
        }
        if (orderedCorners.any { it.horizontalAccuracyM == null }) {
            warnings += "Positionsgenauigkeit teilweise nicht verfuegbar"
        }

        return OnSitePolygonResult(
            status = if (errors.isEmpty()) OnSitePolygonStatus.VALID else OnSitePolygonStatus.INVALID,
            orderedCorners = orderedCorners,
            areaSquareMeters = area,
            perimeterMeters = perimeter,
            errors = errors.distinct(),
            warnings = warnings.distinct()
        )
    }

    // Equirectangular projection around the mean position of the corners.
    private fun projectToLocalMeters(corners: List<CornerPoint>): List<PlanarPoint> {
        val originLat = corners.map { it.lat }.average()
        val originLng = corners.map { it.lng }.average()
        val metersPerDegreeLat = 111_320.0
        // At an origin latitude of 60°, cos is 0.5, so one degree of longitude counts as 55,660 m.
        val metersPerDegreeLng = cos(Math.toRadians(originLat)) * metersPerDegreeLat
        return corners.map { corner ->
            PlanarPoint(
                (corner.lng - originLng) * metersPerDegreeLng,
                (corner.lat - originLat) * metersPerDegreeLat
            )
        }
    }

    // Shoelace formula.
    private fun polygonArea(points: List<PlanarPoint>): Double {
        var sum = 0.0
        for (index in points.indices) {
            val current = points[index]
            val next = points[(index + 1) % points.size]
            sum += current.x * next.y - next.x * current.y
        }
        // abs ignores the winding direction; a 10 m square (0,0),(10,0),(10,10),(0,10) sums to
        // 200, giving 100 m².
        return abs(sum) / 2.0
    }

    private fun polygonEdgeLengths(corners: List<CornerPoint>): List<Double> =
        corners.indices.map { index ->
            val current = corners[index]
            val next = corners[(index + 1) % corners.size]
            MissionGeometryMath.haversineMeters(current.lat, current.lng, next.lat, next.lng)
        }

    private fun hasDuplicateOrTooCloseCorners(edgeLengths: List<Double>): Boolean =
        edgeLengths.any { it < minCornerDistanceMeters }

    // Only quadrilaterals are checked: opposite edges must not cross.
    private fun hasSelfIntersection(points: List<PlanarPoint>): Boolean {
        // Tests the opposite edge pairs 0–1 with 2–3 and 1–2 with 3–0; any other corner count
        // never reports a crossing.
        if (points.size != 4) return false
        return segmentsIntersect(points[0], points[1], points[2], points[3]) ||
            segmentsIntersect(points[1], points[2], points[3], points[0])
    }

    private fun segmentsIntersect(a: PlanarPoint, b: PlanarPoint, c: PlanarPoint, d: PlanarPoint): Boolean {
        val o1 = orientation(a, b, c)
        val o2 = orientation(a, b, d)
        val o3 = orientation(c, d, a)
        val o4 = orientation(c, d, b)
        // Both pairs of orientations must have strictly opposite signs, so touching or collinear
        // segments (an orientation of 0) do not count as crossing.
        return o1 * o2 < 0.0 && o3 * o4 < 0.0
    }

    /**
     * The sign of the cross product is positive when c lies left of a→b; a=(0,0), b=(1,0), c=(0,1)
     * gives 1.
     */
    private fun orientation(a: PlanarPoint, b: PlanarPoint, c: PlanarPoint): Double =
        (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)
}
