/*
 * Exercises the wind inspection planning code along three paths: validation of geometry and
 * project fields, the 3D geometry calculator with its tower rings, vertical lanes and blade arms,
 * and the JSON codec's round trip and rejections. Every case builds its input from the shared plan
 * with copy, so no case affects another.
 */
package com.jalridor.rcplus2corner.wind

import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class WindPlanningTest {
    /**
     * Sets only identity and coordinates, so the geometry comes from defaults, which the
     * calculator test expects to put the hub at 100 m with blade tips 60 m from it.
     */
    private val plan = WindInspectionPlan(id = "wind-1", projectName = "Windpark Ost", turbineId = "WEA 3", latitude = 53.1, longitude = 8.2)

    @Test
    fun validatorReportsGeometryAndProjectFields() {
        assertTrue(WindPlanValidator.validate(plan).valid)
        // Blade 120 m over a 100 m hub, a 9 m top diameter above the bottom one, 3 lanes outside 4
        // to 72, and no project name, turbine id or coordinates.
        val errors = WindPlanValidator.validate(
            WindInspectionPlan(bladeLengthM = 120.0, hubHeightM = 100.0, towerTopDiameterM = 9.0, towerLaneCount = 3),
        ).errors
        assertTrue(errors.contains("Blattlänge muss kleiner als die Nabenhöhe sein."))
        assertTrue(errors.contains("Turmdurchmesser oben darf nicht größer als unten sein."))
        assertTrue(errors.contains("4 bis 72 vertikale Bahnen erforderlich."))
        assertTrue(errors.containsAll(listOf("Projektname fehlt.", "Anlagenkennung fehlt.", "Anlagenkoordinaten fehlen.")))
    }

    @Test
    fun calculatorBuildsTowerRingsAndBladeArms() {
        val geometry = WindGeometryCalculator.calculate(plan)
        // Heights 5 to 85 m every 5 m give 17 rings; both rotor sides give six blade arms.
        assertEquals(17, geometry.segments.count { it.face == WindFace.TOWER && it.closed })
        assertEquals(6, geometry.segments.count { it.face != WindFace.TOWER })
        assertEquals(WindPoint3D(0.0, 0.0, 100.0), geometry.hub)
        geometry.bladeTips.forEach { tip ->
            val distance = sqrt(tip.xEastM * tip.xEastM + tip.yNorthM * tip.yNorthM + (tip.zUpM - 100.0) * (tip.zUpM - 100.0))
            assertEquals(60.0, distance, 1e-9)
        }
        // Blade arms go out with the camera and come back without: 16 captures of 31 points each.
        val arm = geometry.segments.first { it.component == WindComponent.BLADE_1 }
        assertEquals(31, arm.points.size)
        assertEquals(16, arm.points.count { it.capture })
        val firstTowerPoint = geometry.segments.first().points.first()
        assertEquals(WindGeometryCalculator.towerRadiusAt(plan, 5.0) + 8.0, firstTowerPoint.position.yNorthM, 1e-9)

        // The vertical pattern gives 12 open tower segments in place of closed rings.
        val lanes = WindGeometryCalculator.calculate(plan.copy(towerPattern = WindTowerPattern.VERTICAL))
        assertEquals(12, lanes.segments.count { it.face == WindFace.TOWER && !it.closed })
        try {
            // A 10 m hub fails validation, so calculate throws instead of returning geometry.
            WindGeometryCalculator.calculate(plan.copy(hubHeightM = 10.0))
            fail("invalid plan calculated")
        } catch (expected: IllegalArgumentException) {
            assertTrue(expected.message!!.startsWith("Nabenhöhe"))
        }
    }

    @Test
    fun jsonCodecRoundTripAndRejections() {
        val checked = plan.copy(checklist = defaultWindChecklist().mapValues { true }, rotorCoverage = WindRotorCoverage.REAR)
        assertEquals(checked, WindPlanJsonCodec.decode(WindPlanJsonCodec.encode(checked)))
        // Each bad file must fail with exactly its message. The version-2 cases fail only on the
        // schema or on the fractional lane count, so decode rejects 12.5 rather than truncating
        // it.
        listOf(
            """{"schema":"other","version":2,"id":"x"}""" to "Keine DE24-Windkraft-Planungsdatei.",
            """{"schema":"de24.wind-inspection-plan","version":3,"id":"x"}""" to "Nicht unterstützte Windkraft-Dateiversion.",
            """{"schema":"de24.wind-inspection-plan","version":2,"id":"x","towerLaneCount":12.5}""" to "Bahnanzahl muss ganzzahlig sein.",
        ).forEach { (json, message) ->
            try {
                WindPlanJsonCodec.decode(json)
                fail(json)
            } catch (expected: IllegalArgumentException) {
                assertEquals(message, expected.message)
            }
        }
    }
}
