/*
 * Converts a PvMissionPlan into a KMZ archive for a DJI waypoint mission and reports the outcome
 * as a DjiMissionBuildResult. build first checks the plan against fixed limits. It then turns each
 * flight line into a start and an end waypoint, writes two XML entries into a zip under outputDir,
 * and reopens the zip to confirm that both entries are present. A failed check returns a null
 * model with the messages, and any exception while writing or rereading becomes a generic error.
 * The XML is built from string templates, with numbers passed through fmt and the mission name
 * escaped by xml.
 */
package com.jalridor.rcplus2corner.dji

import com.jalridor.rcplus2corner.mission.PvMissionPlan
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.math.abs

/**
 * outputDir is created on demand, and a KMZ with the same sanitized name inside it is overwritten
 * by each build.
 */
class DjiMissionBuilder(private val outputDir: File) {
    fun build(plan: PvMissionPlan, missionName: String = "de24-local-pv-mission"): DjiMissionBuildResult {
        val validation = validate(plan)
        // An invalid plan returns before outputDir is touched, so no file is created.
        if (!validation.ok) return DjiMissionBuildResult(null, validation)

        return try {
            // The return value of mkdirs is ignored; if the directory cannot be made, opening the
            // output stream throws and the catch below reports it.
            outputDir.mkdirs()
            // Every character outside letters, digits, underscore, dot and hyphen becomes a
            // hyphen, so "Dach 1/A" turns into "Dach-1-A". Because the replacement keeps the
            // length, only an empty name reaches the fallback.
            val safeName = missionName.replace(Regex("[^A-Za-z0-9_.-]"), "-").ifBlank { "de24-local-pv-mission" }
            val kmz = File(outputDir, "$safeName.kmz")
            // Waypoints come from the flight lines, not from plan.waypoints, so three lines always
            // give six DJI waypoints.
            val djiWaypoints = plan.toDjiWaypoints()
            kmz.writeKmz(
                missionName = safeName,
                plan = plan,
                waypoints = djiWaypoints
            )

            // The file is reopened from disk so the result reflects what was actually written
            // rather than what was intended.
            val fileValidation = validateGeneratedKmz(kmz)
            if (!fileValidation.ok) {
                return DjiMissionBuildResult(null, fileValidation)
            }

            DjiMissionBuildResult(
                model = DjiMissionModel(
                    missionName = safeName,
                    format = DJI_MISSION_FORMAT,
                    apiTarget = DJI_API_TARGET,
                    kmzFile = kmz,
                    waypointCount = djiWaypoints.size,
                    flightLineCount = plan.flightLines.size,
                    altitudeM = plan.profile.altitudeM,
                    speedMetersPerSecond = plan.profile.speedMetersPerSecond,
                    gimbalPitchDegrees = plan.profile.gimbalPitchDegrees,
                    waypoints = djiWaypoints
                ),
                validation = DjiMissionValidationResult.ok("DJI-Mission erstellt.", fileValidation.warnings)
            )
        } catch (_: Exception) {
            // This also catches a corrupt archive that ZipFile cannot open during the recheck; a
            // partly written file may stay in outputDir.
            DjiMissionBuildResult(
                model = null,
                validation = DjiMissionValidationResult.error("DJI-Mission konnte nicht erstellt werden.")
            )
        }
    }

    /**
     * Collects every problem instead of stopping at the first one, so a single error message can
     * list several faults joined by "; ".
     */
    private fun validate(plan: PvMissionPlan): DjiMissionValidationResult {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        if (!plan.isReady) errors += "Lokale Mission ist nicht berechnet."
        if (plan.flightLines.size < MIN_FLIGHT_LINES) errors += "Mindestens zwei Fluglinien erforderlich."
        if (plan.waypoints.size < MIN_WAYPOINTS) errors += "Mindestens zwei Wegpunkte erforderlich."
        if (plan.waypoints.size > MAX_WAYPOINTS) errors += "Zu viele Wegpunkte fuer WPML/KMZ."
        // Both bounds are inclusive: 30.0 passes and 30.1 fails.
        if (plan.profile.altitudeM < MIN_ALTITUDE_M || plan.profile.altitudeM > MAX_ALTITUDE_M) {
            errors += "Hoehe muss zwischen 10 und 30 m liegen."
        }
        // Speed must lie in (0, 5]; zero and negative values are rejected along with anything
        // above the maximum.
        if (plan.profile.speedMetersPerSecond <= 0.0 || plan.profile.speedMetersPerSecond > MAX_SPEED_MPS) {
            errors += "Geschwindigkeit muss groesser 0 und maximal 5 m/s sein."
        }
        // Only flight-line endpoints are range-checked, because those are the points exported. A
        // NaN value is not inside any range, so it is rejected too.
        if (plan.flightLines.any { it.start.lat !in -90.0..90.0 || it.end.lat !in -90.0..90.0 }) {
            errors += "Ungueltige Breitengrade erkannt."
        }
        if (plan.flightLines.any { it.start.lng !in -180.0..180.0 || it.end.lng !in -180.0..180.0 }) {
            errors += "Ungueltige Laengengrade erkannt."
        }
        // Neighbouring waypoints closer than COORDINATE_EPSILON in both axes count as duplicates.
        // 1e-8 degrees of latitude is about 1.1 mm.
        if (plan.waypoints.zipWithNext().any { (a, b) ->
                abs(a.lat - b.lat) < COORDINATE_EPSILON &&
                    abs(a.lng - b.lng) < COORDINATE_EPSILON
            }
        ) {
            errors += "Doppelte direkt aufeinanderfolgende Wegpunkte erkannt."
        }
        // Above 500 waypoints the plan still passes, but a warning is attached.
        if (plan.waypoints.size > MODEL_SPECIFIC_LIMIT_WARNING) {
            warnings += "Modellabhaengige Wegpunktgrenzen koennen strenger sein; finaler Check erfolgt beim DJI-Upload."
        }

        return if (errors.isEmpty()) {
            DjiMissionValidationResult.ok("DJI-Mission lokal validiert.", warnings.distinct())
        } else {
            DjiMissionValidationResult.error(errors.distinct().joinToString("; "), warnings.distinct())
        }
    }

    /**
     * Each line yields its start point and then its end point, with sequence and line index copied
     * from the plan rather than renumbered. For three lines the segments run RASTER_LINE, TURN,
     * RASTER_LINE, TURN, RASTER_LINE, RASTER_LINE.
     */
    private fun PvMissionPlan.toDjiWaypoints(): List<DjiMissionWaypoint> {
        return flightLines.flatMapIndexed { lineIndex, line ->
            listOf(line.start, line.end).mapIndexed { pointIndex, waypoint ->
                DjiMissionWaypoint(
                    sequence = waypoint.sequence,
                    lineIndex = line.index,
                    latitude = waypoint.lat,
                    longitude = waypoint.lng,
                    relativeAltitudeM = profile.altitudeM,
                    speedMetersPerSecond = profile.speedMetersPerSecond,
                    // A line end is followed by a turn, except on the last line.
                    segmentAfter = if (pointIndex == 1 && lineIndex < flightLines.lastIndex) {
                        DjiMissionWaypointSegment.TURN
                    } else {
                        DjiMissionWaypointSegment.RASTER_LINE
                    }
                )
            }
        }
    }

    /**
     * use closes the zip, buffer and file streams even if a write throws. Kotlin's toByteArray
     * encodes in UTF-8, which matches the XML declarations. validateGeneratedKmz later checks for
     * the two fixed entry names.
     */
    private fun File.writeKmz(missionName: String, plan: PvMissionPlan, waypoints: List<DjiMissionWaypoint>) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(this))).use { zip ->
            zip.putNextEntry(ZipEntry("wpmz/template.kml"))
            zip.write(templateKml(missionName, plan, waypoints).toByteArray())
            zip.closeEntry()

            zip.putNextEntry(ZipEntry("wpmz/waylines.wpml"))
            zip.write(waylinesWpml(missionName, plan, waypoints).toByteArray())
            zip.closeEntry()
        }
    }

    /**
     * The template carries only the mission settings and a single Start placemark at index 0. The
     * profile altitude is used for the coordinate, ellipsoidHeight and height alike.
     */
    private fun templateKml(missionName: String, plan: PvMissionPlan, waypoints: List<DjiMissionWaypoint>): String {
        // first() would throw on an empty list, but validate requires at least two flight lines,
        // so there are at least four waypoints here.
        val start = waypoints.first()
        val roofPolygon = roofPolygonPlacemark(plan)
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2" xmlns:wpml="http://www.dji.com/wpmz/1.0.2">
              <Document>
                <name>${xml(missionName)}</name>
                <wpml:author>ExampleDrones</wpml:author>
                <wpml:missionConfig>
                  <wpml:flyToWaylineMode>safely</wpml:flyToWaylineMode>
                  <wpml:finishAction>goHome</wpml:finishAction>
                  <wpml:exitOnRCLost>executeLostAction</wpml:exitOnRCLost>
                  <wpml:executeRCLostAction>goBack</wpml:executeRCLostAction>
                  <wpml:globalTransitionalSpeed>${fmt(plan.profile.speedMetersPerSecond)}</wpml:globalTransitionalSpeed>
                </wpml:missionConfig>
                $roofPolygon
                <Folder>
                  <wpml:templateId>0</wpml:templateId>
                  <wpml:templateType>waypoint</wpml:templateType>
                  <wpml:autoFlightSpeed>${fmt(plan.profile.speedMetersPerSecond)}</wpml:autoFlightSpeed>
                  <wpml:globalHeight>${fmt(plan.profile.altitudeM)}</wpml:globalHeight>
                  <wpml:gimbalPitchMode>manual</wpml:gimbalPitchMode>
                  <Placemark>
                    <name>Start</name>
                    <Point><coordinates>${fmt(start.longitude)},${fmt(start.latitude)},${fmt(plan.profile.altitudeM)}</coordinates></Point>
                    <wpml:index>0</wpml:index>
                    <wpml:ellipsoidHeight>${fmt(plan.profile.altitudeM)}</wpml:ellipsoidHeight>
                    <wpml:height>${fmt(plan.profile.altitudeM)}</wpml:height>
                    <wpml:waypointSpeed>${fmt(plan.profile.speedMetersPerSecond)}</wpml:waypointSpeed>
                    <wpml:gimbalPitchAngle>${fmt(plan.profile.gimbalPitchDegrees)}</wpml:gimbalPitchAngle>
                  </Placemark>
                </Folder>
              </Document>
            </kml>
        """.trimIndent()
    }

    /**
     * Each waypoint becomes one Placemark whose index is sequence minus one, so a sequence
     * starting at 1 maps to index 0. The de24 tags carry the line index and the segment kind by
     * enum name.
     */
    private fun waylinesWpml(missionName: String, plan: PvMissionPlan, waypoints: List<DjiMissionWaypoint>): String {
        val placemarks = waypoints.joinToString("\n") { waypoint ->
            """
                  <Placemark>
                    <name>WP-${waypoint.sequence}</name>
                    <Point><coordinates>${fmt(waypoint.longitude)},${fmt(waypoint.latitude)},${fmt(waypoint.relativeAltitudeM)}</coordinates></Point>
                    <wpml:index>${waypoint.sequence - 1}</wpml:index>
                    <wpml:executeHeight>${fmt(waypoint.relativeAltitudeM)}</wpml:executeHeight>
                    <wpml:waypointSpeed>${fmt(waypoint.speedMetersPerSecond)}</wpml:waypointSpeed>
                    <wpml:useGlobalHeight>0</wpml:useGlobalHeight>
                    <wpml:gimbalPitchAngle>${fmt(plan.profile.gimbalPitchDegrees)}</wpml:gimbalPitchAngle>
                    <wpml:de24LineIndex>${waypoint.lineIndex}</wpml:de24LineIndex>
                    <wpml:de24SegmentAfter>${waypoint.segmentAfter.name}</wpml:de24SegmentAfter>
                  </Placemark>
            """.trimEnd()
        }
        val roofPolygon = roofPolygonPlacemark(plan)
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2" xmlns:wpml="http://www.dji.com/wpmz/1.0.2">
              <Document>
                <name>${xml(missionName)}</name>
                <wpml:missionConfig>
                  <wpml:flyToWaylineMode>safely</wpml:flyToWaylineMode>
                  <wpml:finishAction>goHome</wpml:finishAction>
                  <wpml:exitOnRCLost>executeLostAction</wpml:exitOnRCLost>
                  <wpml:executeRCLostAction>goBack</wpml:executeRCLostAction>
                  <wpml:globalTransitionalSpeed>${fmt(plan.profile.speedMetersPerSecond)}</wpml:globalTransitionalSpeed>
                </wpml:missionConfig>
                $roofPolygon
                <Folder>
                  <wpml:templateId>0</wpml:templateId>
                  <wpml:waylineId>0</wpml:waylineId>
                  <wpml:executeHeightMode>relativeToStartPoint</wpml:executeHeightMode>
                  <wpml:autoFlightSpeed>${fmt(plan.profile.speedMetersPerSecond)}</wpml:autoFlightSpeed>
                  <wpml:globalHeight>${fmt(plan.profile.altitudeM)}</wpml:globalHeight>
                  <wpml:distance>${fmt(plan.totalDistanceMeters)}</wpml:distance>
                  <wpml:duration>${fmt(plan.estimatedFlightSeconds)}</wpml:duration>
            $placemarks
                </Folder>
              </Document>
            </kml>
        """.trimIndent()
    }

    /**
     * Fewer than four corners yield an empty string, so the polygon element is simply absent from
     * both documents.
     */
    private fun roofPolygonPlacemark(plan: PvMissionPlan): String {
        val corners = plan.polygonCorners
        if (corners.size < 4) return ""
        // The ring is closed by repeating the first corner: four corners give five "lng,lat,0"
        // tuples separated by spaces.
        val ring = (corners + corners.first()).joinToString(" ") { "${fmt(it.lng)},${fmt(it.lat)},0" }
        return """
                <Placemark>
                  <name>DE24-Dachpolygon</name>
                  <description>Erfasste A/B/C/D-Dachflaeche. Grundlage der PV-Rastermission.</description>
                  <Polygon>
                    <outerBoundaryIs>
                      <LinearRing>
                        <coordinates>$ring</coordinates>
                      </LinearRing>
                    </outerBoundaryIs>
                  </Polygon>
                </Placemark>
        """.trimEnd()
    }

    /**
     * An empty or missing file fails before ZipFile is opened. Backslashes in entry names are
     * turned into slashes so that an entry such as "wpmz\template.kml" still matches.
     */
    private fun validateGeneratedKmz(kmz: File): DjiMissionValidationResult {
        if (!kmz.exists() || kmz.length() <= 0) return DjiMissionValidationResult.error("Missionsdatei wurde nicht geschrieben.")
        val entries = ZipFile(kmz).use { zip ->
            zip.entries().asSequence().map { it.name.replace('\\', '/') }.toSet()
        }
        val missing = listOf("wpmz/template.kml", "wpmz/waylines.wpml").filterNot { it in entries }
        return if (missing.isEmpty()) {
            DjiMissionValidationResult.ok("KMZ/WPML syntaktisch erzeugt.")
        } else {
            DjiMissionValidationResult.error("Missionsdatei unvollstaendig: ${missing.joinToString(", ")} fehlt.")
        }
    }

    /**
     * Uses eight decimals with a US-locale dot, then drops trailing zeros and a bare point. For
     * example, 5.0 becomes "5.00000000", then "5.", then "5", and 52.1234 becomes "52.1234".
     */
    private fun fmt(value: Double): String = String.format(Locale.US, "%.8f", value).trimEnd('0').trimEnd('.')

    /**
     * The ampersand is replaced first so that the entities added afterwards are not escaped a
     * second time.
     */
    private fun xml(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        const val DJI_MISSION_FORMAT = "KMZ/WPML"
        const val DJI_API_TARGET = "dji.v5.manager.aircraft.waypoint3.WaypointMissionManager"
        const val MIN_FLIGHT_LINES = 2
        const val MIN_WAYPOINTS = 2
        const val MAX_WAYPOINTS = 65535
        const val MODEL_SPECIFIC_LIMIT_WARNING = 500
        const val MIN_ALTITUDE_M = 10.0
        const val MAX_ALTITUDE_M = 30.0
        const val MAX_SPEED_MPS = 5.0
        // Private tolerance, in degrees, used only by the duplicate-neighbour check in validate.
        private const val COORDINATE_EPSILON = 0.00000001
    }
}
