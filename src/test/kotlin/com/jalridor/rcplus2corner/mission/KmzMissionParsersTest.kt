/*
 * Runs the KMZ import chain on archives built in memory: file validator, metadata parser, geometry
 * parser and plausibility checker. registerDocument makes the bytes readable through the content
 * resolver under a content URI. The validator's file result is passed on to both parsers, and both
 * parsers' results go to the checker. The cases are a valid archive, a missing waylines entry, a
 * non-zip and a wrong extension, a DOCTYPE, and a file URI that does not exist. Each later stage
 * reports its own status for the same failure.
 */
package com.jalridor.rcplus2corner.mission

import android.net.Uri
import com.jalridor.rcplus2corner.registerDocument
import com.jalridor.rcplus2corner.zipOf
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KmzMissionParsersTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    @Test
    fun validArchiveIsReadThroughToPlausibility() {
        val uri = registerDocument("dach.kmz", zipOf("wpmz/template.kml" to TEMPLATE, "wpmz/waylines.wpml" to WAYLINES))
        // Both parsers take the URI and this validated file record, and they read the archive
        // again themselves.
        val file = KmzMissionFileValidator(resolver).validate(uri).file
        assertEquals(MissionFileValidationStatus.VALID, file.validationStatus)
        assertEquals("dach.kmz", file.displayName)
        assertEquals(2, file.archiveEntryCount)
        assertTrue(file.isValidForMissionStart)

        val metadata = KmzMissionMetadataParser(resolver).parse(uri, file)
        val summary = metadata.metadata!!
        assertEquals("Dach Nord", summary.missionName)
        assertEquals("Planer", summary.author)
        // Three Placemarks in one Folder give three waypoints on one wayline.
        assertEquals(3, summary.waypointCount)
        assertEquals(1, summary.waylineCount)
        assertEquals(40.0, summary.defaultAltitudeMeters!!, 0.0)
        assertEquals(5.0, summary.defaultSpeedMetersPerSecond!!, 0.0)
        // The flight-time note is shown with the warnings but leaves the parse complete.
        assertEquals(MissionMetadataParseStatus.PARSED, metadata.status)
        assertEquals(1, metadata.warnings.size)
        // The flight time is the distance divided by the default 5 m/s.
        assertEquals(summary.estimatedDistanceMeters!! / 5.0, summary.estimatedFlightTimeSeconds!!, 1e-6)

        val geometry = KmzMissionGeometryParser(resolver).parse(uri, file)
        assertEquals(MissionGeometryParseStatus.PARSED, geometry.status)
        val wayline = geometry.geometry!!.waylines.single()
        // The last Placemark gives its own height, speed and heading after its coordinates.
        assertEquals(listOf(40.0, 40.0, 42.0), wayline.waypoints.map { it.altitudeMeters })
        assertEquals(listOf(5.0, 5.0, 4.0), wayline.waypoints.map { it.speedMetersPerSecond })
        assertEquals(listOf(null, null, 90.0), wayline.waypoints.map { it.headingDegrees })
        // The first leg spans 0.0005° of longitude at 48°: 0.0005 × 111320 × cos 48° ≈ 37.2 m. The
        // second spans 0.0003° of latitude: 0.0003 × 111320 ≈ 33.4 m. The sum is about 70.6 m.
        assertEquals(37.2 + 33.4, wayline.distanceMeters!!, 0.5)

        val plausibility = MissionPlausibilityChecker().check(geometry.geometry, metadata.metadata)
        assertEquals(MissionPlausibilityStatus.PLAUSIBLE, plausibility.status)
        assertTrue(plausibility.isPlausibleForUploadPreparation)
    }

    @Test
    fun archiveWithoutWaylinesStopsAtTheValidator() {
        // Only the template entry is zipped, so the required waylines file is absent.
        val uri = registerDocument("ohne.kmz", zipOf("wpmz/template.kml" to TEMPLATE))
        val result = KmzMissionFileValidator(resolver).validate(uri)
        assertEquals(MissionFileValidationStatus.REQUIRED_FILES_MISSING, result.status)
        assertEquals("Erforderliche DJI-Datei fehlt: wpmz/waylines.wpml", result.message)
        // Each later stage still runs and names its own failure; with no geometry and null
        // metadata the checker calls the mission implausible and unusable for preview.
        assertEquals(MissionMetadataParseStatus.REQUIRED_XML_MISSING, KmzMissionMetadataParser(resolver).parse(uri, result.file).status)
        val geometry = KmzMissionGeometryParser(resolver).parse(uri, result.file)
        assertEquals(MissionGeometryParseStatus.UNSUPPORTED_STRUCTURE, geometry.status)
        val plausibility = MissionPlausibilityChecker().check(geometry.geometry, null)
        assertEquals(MissionPlausibilityStatus.IMPLAUSIBLE, plausibility.status)
        assertFalse(plausibility.isUsableForPreview)
    }

    @Test
    fun textFileIsNoArchive() {
        // The .kmz name passes the extension check, so the non-zip bytes fail as an archive; the
        // .txt name fails on its extension first.
        val uri = registerDocument("notiz.kmz", "kein Archiv".toByteArray())
        val result = KmzMissionFileValidator(resolver).validate(uri)
        assertEquals(MissionFileValidationStatus.INVALID_ARCHIVE, result.status)
        assertFalse(result.file.isValidForMissionStart)
        val other = KmzMissionFileValidator(resolver).validate(registerDocument("notiz.txt", "x".toByteArray()))
        assertEquals(MissionFileValidationStatus.INVALID_EXTENSION, other.status)
    }

    @Test
    fun doctypeIsRefusedByBothParsers() {
        // WAYLINES has a single "?>\n", so the DOCTYPE goes right after its XML declaration and
        // the template stays untouched.
        val waylines = WAYLINES.replace("?>\n", "?>\n<!DOCTYPE kml>\n")
        val uri = registerDocument("doctype.kmz", zipOf("wpmz/template.kml" to TEMPLATE, "wpmz/waylines.wpml" to waylines))
        val file = KmzMissionFileValidator(resolver).validate(uri).file
        val metadata = KmzMissionMetadataParser(resolver).parse(uri, file)
        // The metadata parser lists the refusal among its warnings, while the geometry parser
        // returns the same text as its message.
        assertEquals(MissionMetadataParseStatus.WAYLINES_WPML_INVALID, metadata.status)
        assertTrue(metadata.warnings.contains("DTD/DOCTYPE ist nicht erlaubt."))
        val geometry = KmzMissionGeometryParser(resolver).parse(uri, file)
        assertEquals(MissionGeometryParseStatus.PARSE_ERROR, geometry.status)
        assertEquals("DTD/DOCTYPE ist nicht erlaubt.", geometry.message)
    }

    @Test
    fun deletedFileIsReportedNotAccessible() {
        val uri = registerDocument("dach.kmz", zipOf("wpmz/template.kml" to TEMPLATE, "wpmz/waylines.wpml" to WAYLINES))
        val file = KmzMissionFileValidator(resolver).validate(uri).file
        // This file URI points to a cache file that was never created, while the record passed
        // along comes from a valid archive, so each parser must notice on its own that the file
        // cannot be read.
        val gone = Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, "geloescht.kmz"))
        assertEquals(MissionFileValidationStatus.FILE_NOT_ACCESSIBLE, KmzMissionFileValidator(resolver).validate(gone).status)
        assertEquals(MissionMetadataParseStatus.FILE_NOT_ACCESSIBLE, KmzMissionMetadataParser(resolver).parse(gone, file).status)
        assertEquals(MissionGeometryParseStatus.FILE_NOT_ACCESSIBLE, KmzMissionGeometryParser(resolver).parse(gone, file).status)
    }

    companion object {
        /**
         * The template gives author, global height 40 and speed 5, which the metadata summary
         * reports.
         */
        const val TEMPLATE = """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2" xmlns:wpml="http://www.dji.com/wpmz/1.0.2"><Document>
<wpml:author>Planer</wpml:author><wpml:globalHeight>40</wpml:globalHeight><wpml:autoFlightSpeed>5</wpml:autoFlightSpeed>
</Document></kml>"""
        /**
         * KML coordinates are longitude,latitude: the second point lies 0.0005° east of the first
         * and the third 0.0003° north of the second.
         */
        const val WAYLINES = """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2" xmlns:wpml="http://www.dji.com/wpmz/1.0.2"><Document><Folder>
<name>Dach Nord</name><wpml:executeHeight>40</wpml:executeHeight><wpml:autoFlightSpeed>5</wpml:autoFlightSpeed>
<Placemark><Point><coordinates>8.0,48.0</coordinates></Point></Placemark>
<Placemark><Point><coordinates>8.0005,48.0</coordinates></Point></Placemark>
<Placemark><Point><coordinates>8.0005,48.0003</coordinates></Point>
<wpml:executeHeight>42</wpml:executeHeight><wpml:waypointSpeed>4</wpml:waypointSpeed><wpml:waypointHeadingAngle>90</wpml:waypointHeadingAngle></Placemark>
</Folder></Document></kml>"""
    }
}
