/*
 * Checks that OnSitePolygonValidator accepts a four-corner rectangle and reports its area and
 * perimeter, and that it names each kind of bad shape with a German error text. Every case passes
 * a map from corner name to captured point into one shared validator. It then reads the status,
 * the measures or the errors from the result.
 */
package com.jalridor.rcplus2corner.mission

import com.jalridor.rcplus2corner.cornerAt
import com.jalridor.rcplus2corner.rectangleCorners
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OnSitePolygonValidatorTest {
    private val validator = OnSitePolygonValidator()

    @Test
    fun rectangleIsValidWithItsArea() {
        val result = validator.validate(rectangleCorners())
        assertEquals(OnSitePolygonStatus.VALID, result.status)
        // An area of 800 and a perimeter of 120 fit a 40 m by 20 m rectangle, the same size the
        // planner test reads from rectangleCorners.
        assertEquals(800.0, result.areaSquareMeters!!, 5.0)
        assertEquals(120.0, result.perimeterMeters!!, 1.0)
    }

    @Test
    fun invalidShapesNameTheirFault() {
        // A 3 m square has only 9 m² of area. The expected list holds that error alone, so such a
        // square passes every other check.
        val small = listOf(cornerAt("A", 0.0, 0.0), cornerAt("B", 3.0, 0.0), cornerAt("C", 3.0, 3.0), cornerAt("D", 0.0, 3.0))
        assertEquals(listOf("Polygon zu klein"), validator.validate(small.associateBy { it.corner }).errors)

        val corners = rectangleCorners()
        // C and D swap positions but keep their names. The path becomes A, B, old D, old C, and
        // its edges B to old D and old C to A cross.
        val crossing = mapOf("A" to corners.getValue("A"), "B" to corners.getValue("B"), "C" to corners.getValue("D").copy(corner = "C"), "D" to corners.getValue("C").copy(corner = "D"))
        assertTrue(validator.validate(crossing).errors.contains("Polygonlinien schneiden sich"))

        // B is moved to 1 m from A. This stays under the minimum distance while the rest of the
        // rectangle is unchanged.
        val close = corners + ("B" to cornerAt("B", 1.0, 0.0))
        assertTrue(validator.validate(close).errors.contains("Eckpunkte liegen zu nah beieinander"))

        // With D removed the status is INCOMPLETE and the missing point is the only error, so no
        // shape error is reported for three corners.
        val missing = validator.validate(corners - "D")
        assertEquals(OnSitePolygonStatus.INCOMPLETE, missing.status)
        assertEquals(listOf("Punkt D fehlt"), missing.errors)
    }
}
