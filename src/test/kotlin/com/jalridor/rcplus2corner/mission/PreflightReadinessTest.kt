/*
 * Tests calculatePreflightReadiness, which merges the manual checklist, flight conditions, system
 * status, the picked KMZ file, its metadata, geometry and plausibility into one result. That
 * result holds a start flag and an ordered list of blocking reasons. The fields build a fully
 * ready baseline, and ready() swaps in one part at a time, so each check shows exactly which
 * reason that part adds. The expected lists fix both the German texts and their order.
 */
package com.jalridor.rcplus2corner.mission

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PreflightReadinessTest {
    /**
     * A valid file that contains both the template and the waylines entry. Only
     * containsWaylinesWpml is flipped later, to show the reason that this alone adds.
     */
    private val file = PreplannedMissionFile("content://x/a.kmz", "a.kmz", null, 10, MissionFileValidationStatus.VALID, "ok", 1L, containsTemplateKml = true, containsWaylinesWpml = true)
    private val metadata = PreplannedMissionMetadata(waypointCount = 2, waylineCount = 1, coordinateCount = 2, defaultAltitudeMeters = 40.0, defaultSpeedMetersPerSecond = 5.0)
    private val geometry = PreplannedMissionGeometry(
        waylines = listOf(MissionWayline("w1", 1, "W", listOf(waypoint(48.0), waypoint(48.001)), 111.0)),
        totalWaypointCount = 2,
    )
    /**
     * PLAUSIBLE with both flags set and errors left at its default, so plausibility adds no reason
     * to the baseline.
     */
    private val plausible = MissionPlausibilityResult(MissionPlausibilityStatus.PLAUSIBLE, true, true)
    /**
     * Nine checklist items are ticked but rtkChecked is false. As the RTK case shows, this only
     * blocks once RTK is planned.
     */
    private val checklist = PreflightChecklistState(true, true, true, true, true, true, true, true, true, rtkChecked = false)
    /**
     * Both ranges are chosen and RTK is not planned, so the baseline demands no RTK FIX.
     */
    private val conditions = FlightConditionsState(IrradianceRange.W600_800, WindRange.M3_5, rtkAvailable = false)
    private val systems = PreflightSystemStatus(
        aircraftConnected = PreflightSystemStatus.ok("Verbunden"),
        remoteControllerConnected = PreflightSystemStatus.ok("Verbunden"),
        gnssStatus = PreflightSystemStatus.ok("24 Satelliten"),
        flightModeStatus = PreflightSystemStatus.ok("P"),
        homePointStatus = PreflightSystemStatus.ok("gesetzt"),
    )

    @Test
    fun everythingCompletePreparesTheStart() {
        val readiness = ready()
        assertTrue(readiness.isMissionStartPrepared)
        assertEquals(emptyList<String>(), readiness.missionStartBlockingReasons)
    }

    @Test
    fun eachMissingPieceBlocksWithItsReason() {
        // Default states and no file or mission data make every check fail. The list shows the
        // order: conditions, file, metadata, preview, geometry, two plausibility reasons,
        // checklist, then the five system checks.
        val empty = calculatePreflightReadiness(PreflightChecklistState(), FlightConditionsState(), PreflightSystemStatus())
        assertFalse(empty.isMissionStartPrepared)
        assertEquals(
            listOf(
                "Sonneneinstrahlung nicht ausgewählt", "Windstärke nicht ausgewählt", "Keine KMZ-Missionsdatei ausgewählt",
                "Missionsmetadaten wurden noch nicht gelesen", "Missionsvorschau nicht verfuegbar", "Keine gueltige Missionsgeometrie",
                "Plausibilitaetspruefung laeuft", "Mission ist technisch unplausibel", "Manueller Vorflug-Check unvollständig",
                "Drohne nicht verbunden", "Fernsteuerung nicht verbunden", "GNSS nicht ausreichend", "Flugmodus nicht bereit",
                "Homepoint nicht gesetzt",
            ),
            empty.missionStartBlockingReasons,
        )
        // RTK planned: the RTK item of the checklist and an RTK FIX become required.
        val rtk = ready(conditions = conditions.copy(rtkAvailable = true))
        assertFalse(rtk.manualPreflightComplete)
        assertEquals(listOf("Manueller Vorflug-Check unvollständig", "RTK FIX fehlt"), rtk.missionStartBlockingReasons)
        // A warning is not OK, and plausibility errors map to fixed texts.
        assertEquals(listOf("GNSS nicht ausreichend"), ready(systems = systems.copy(gnssStatus = PreflightSystemStatus.warning("6 Satelliten"))).missionStartBlockingReasons)
        // The raw error carries a distance, but the expected reason drops it. It follows the
        // general "unplausibel" reason.
        val jump = plausible.copy(status = MissionPlausibilityStatus.IMPLAUSIBLE, isPlausibleForUploadPreparation = false, errors = listOf("Unplausibler Wegpunktsprung ueber 10000 m"))
        assertEquals(listOf("Mission ist technisch unplausibel", "Unplausibler Wegpunktsprung"), ready(plausibility = jump).missionStartBlockingReasons)
        // A missing waylines.wpml is the only reason here, so a file marked VALID can still block
        // the start.
        assertEquals(listOf("waylines.wpml fehlt"), ready(file = file.copy(containsWaylinesWpml = false)).missionStartBlockingReasons)
    }

    /**
     * Any argument not overridden comes from the ready baseline. Metadata and geometry are always
     * passed with status PARSED.
     */
    private fun ready(
        conditions: FlightConditionsState = this.conditions,
        systems: PreflightSystemStatus = this.systems,
        plausibility: MissionPlausibilityResult = plausible,
        file: PreplannedMissionFile = this.file,
    ) = calculatePreflightReadiness(
        checklist, conditions, systems, file, metadata, MissionMetadataParseStatus.PARSED, geometry, MissionGeometryParseStatus.PARSED, plausibility,
    )

    /**
     * Both waypoints share longitude 8.0 and differ by 0.001° of latitude. That is about 111 m,
     * the length given for the wayline.
     */
    private fun waypoint(lat: Double) = MissionWaypoint(1, lat, 8.0, 40.0, 5.0, null, null)
}
