/*
 * Checks the mission builder against a plan made from the 40 m by 20 m rectangle by the polygon
 * validator and the planner. A valid plan becomes a KMZ holding two well-formed XML entries with
 * one index per waypoint. An altitude or speed outside its range is rejected with a message, and
 * no file is written.
 */
package com.jalridor.rcplus2corner.dji

import com.jalridor.rcplus2corner.mission.OnSitePolygonValidator
import com.jalridor.rcplus2corner.mission.PvMissionPlan
import com.jalridor.rcplus2corner.mission.PvMissionPlanner
import com.jalridor.rcplus2corner.rectangleCorners
import java.io.StringReader
import java.nio.file.Files
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.xml.sax.InputSource

class DjiMissionBuilderTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own empty directory and
     * the final emptiness check sees only that test's output.
     */
    private val outputDir = Files.createTempDirectory("missions").toFile()
    private val plan: PvMissionPlan = PvMissionPlanner().plan(OnSitePolygonValidator().validate(rectangleCorners())).plan!!

    @Test
    fun kmzHoldsTemplateAndWaylines() {
        val result = DjiMissionBuilder(outputDir).build(plan, "Dach Süd")
        val model = result.model!!
        assertTrue(result.ok)
        // The space and the 'ü' in "Dach Süd" each become '-', giving "Dach-S-d".
        assertEquals("Dach-S-d.kmz", model.kmzFile.name)
        assertEquals(10, model.waypointCount)
        // associate keeps the order in which the entries come out of the archive, so the key list
        // also checks their order.
        val entries = ZipFile(model.kmzFile).use { zip -> zip.entries().toList().associate { it.name to zip.getInputStream(it).reader().readText() } }
        assertEquals(listOf("wpmz/template.kml", "wpmz/waylines.wpml"), entries.keys.toList())
        // Each entry must be well-formed XML; a strict parser refuses a declaration after whitespace.
        entries.values.forEach { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(it))) }
        // Each waypoint has one wpml:index, so the count matches the model's 10 waypoints.
        assertEquals(10, Regex("<wpml:index>").findAll(entries.getValue("wpmz/waylines.wpml")).count())
    }

    @Test
    fun altitudeOrSpeedOutOfRangeIsRejected() {
        // 40 m lies above the 30 m limit and 6 m/s lies above 5 m/s; each build fails validation
        // with its own message.
        val high = DjiMissionBuilder(outputDir).build(plan.copy(profile = plan.profile.copy(altitudeM = 40.0)))
        assertFalse(high.ok)
        assertEquals("Hoehe muss zwischen 10 und 30 m liegen.", high.validation.message)
        val fast = DjiMissionBuilder(outputDir).build(plan.copy(profile = plan.profile.copy(speedMetersPerSecond = 6.0)))
        assertEquals("Geschwindigkeit muss groesser 0 und maximal 5 m/s sein.", fast.validation.message)
        assertTrue(outputDir.listFiles()!!.isEmpty())
    }
}
