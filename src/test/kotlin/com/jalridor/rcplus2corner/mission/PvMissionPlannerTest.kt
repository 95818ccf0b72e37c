/*
 * Tests that PvMissionPlanner turns a validated rectangle into serpentine flight lines in local
 * metres and that it refuses an invalid polygon. The planner takes the validator's result rather
 * than raw corners, so each case first runs the corners through OnSitePolygonValidator.
 */
package com.jalridor.rcplus2corner.mission

import com.jalridor.rcplus2corner.rectangleCorners
import kotlin.math.abs
import kotlin.math.sign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PvMissionPlannerTest {
    @Test
    fun rectangleGivesSerpentineLinesInsideTheEdgeOffset() {
        val polygon = OnSitePolygonValidator().validate(rectangleCorners())
        val result = PvMissionPlanner().plan(polygon)
        val plan = result.plan!!
        assertTrue(result.isSuccess)
        // 20 m across, 2 m offset on each side, 3.6 m spacing: lines at 2, 5.6, 9.2, 12.8, 16.4 m.
        assertEquals(5, plan.flightLines.size)
        // Each of the five lines has two waypoints, numbered 1 to 10 in one run across all lines.
        assertEquals((1..10).toList(), plan.waypoints.map { it.sequence })
        // Local metres around the centroid: the roof spans ±20 m east and ±10 m north.
        plan.waypoints.forEach {
            assertTrue("x ${it.localX}", abs(it.localX) <= 18.001)
            assertTrue("y ${it.localY}", abs(it.localY) <= 8.001)
        }
        // The sign of end minus start in x alternates from line to line, which makes the path a
        // serpentine.
        val directions = plan.flightLines.map { sign(it.end.localX - it.start.localX) }
        assertEquals(listOf(1.0, -1.0, 1.0, -1.0, 1.0), directions)
        // The estimated seconds equal the total distance divided by 3, which ties the estimate to
        // a speed of 3 m/s.
        assertEquals(plan.totalDistanceMeters / 3.0, plan.estimatedFlightSeconds, 1e-6)
    }

    @Test
    fun invalidPolygonIsRejected() {
        val corners = rectangleCorners()
        // Without D the validator reports INCOMPLETE. The planner then returns its generic error
        // and no plan.
        val result = PvMissionPlanner().plan(OnSitePolygonValidator().validate(corners - "D"))
        assertNull(result.plan)
        assertEquals("Polygon ungueltig.", result.error)
    }
}
