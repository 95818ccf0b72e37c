/*
 * Reads a KMZ that has already passed structural validation, finds its wpmz/waylines.wpml entry
 * and turns that XML into waylines of waypoints with distances and latitude/longitude bounds.
 * parse opens the content URI and maps access and archive failures to status results. parseArchive
 * scans ZIP entries for the waylines file, and parseWaylines walks its pull-parser events, keeping
 * a stack of open tag names and feeding element text into a GeometryParseState. resultFromState
 * then builds each wayline through buildWayline and chooses the final status. Size, element-count,
 * depth, text-length and waypoint limits abort parsing with ParseLimitException, which becomes
 * PARSE_ERROR.
 */
package com.jalridor.rcplus2corner.mission

import android.content.ContentResolver
import android.net.Uri
import android.util.Xml
import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlin.text.Charsets
import org.xmlpull.v1.XmlPullParser

/**
 * Holds no state besides the resolver; every parseWaylines call creates its own pull parser and
 * GeometryParseState.
 */
class KmzMissionGeometryParser(
    private val contentResolver: ContentResolver
) {
    /**
     * The validation flag is checked before the URI is opened, so an unvalidated file never
     * touches the resolver; the exceptions caught below end as a result object rather than
     * propagating.
     */
    fun parse(uri: Uri, validatedFile: PreplannedMissionFile): MissionGeometryParseResult {
        if (!validatedFile.isValidForMissionStart) {
            return MissionGeometryParseResult(
                status = MissionGeometryParseStatus.UNSUPPORTED_STRUCTURE,
                geometry = null,
                message = "KMZ-Datei ist noch nicht strukturell validiert."
            )
        }

        // A SecurityException or a missing file is mapped to null so that it takes the same
        // FILE_NOT_ACCESSIBLE path as a null stream from openInputStream.
        val stream = try {
            contentResolver.openInputStream(uri)
        } catch (_: SecurityException) {
            null
        } catch (_: FileNotFoundException) {
            null
        } ?: return MissionGeometryParseResult(
            status = MissionGeometryParseStatus.FILE_NOT_ACCESSIBLE,
            geometry = null,
            message = "KMZ-Datei ist fuer die Geometrieauswertung nicht lesbar."
        )

        // ZipException is a subclass of IOException, so it must be caught first to map to
        // PARSE_ERROR rather than FILE_NOT_ACCESSIBLE; stream.use closes the raw stream on every
        // path.
        return try {
            stream.use { rawStream ->
                val zipStream = ZipInputStream(BufferedInputStream(rawStream))
                parseArchive(zipStream)
            }
        } catch (_: ZipException) {
            MissionGeometryParseResult(
                status = MissionGeometryParseStatus.PARSE_ERROR,
                geometry = null,
                message = "KMZ-Archiv konnte nicht geoeffnet werden."
            )
        } catch (_: IOException) {
            MissionGeometryParseResult(
                status = MissionGeometryParseStatus.FILE_NOT_ACCESSIBLE,
                geometry = null,
                message = "KMZ-Datei konnte nicht gelesen werden."
            )
        } catch (_: Exception) {
            MissionGeometryParseResult(
                status = MissionGeometryParseStatus.PARSE_ERROR,
                geometry = null,
                message = "Fehler bei der Geometrieauswertung."
            )
        }
    }

    /**
     * Only the first entry whose normalized, lowercased name equals WAYLINES_WPML is parsed, so
     * "WPMZ\Waylines.WPML" also matches; names rejected by normalizeEntryName become null and
     * never match.
     */
    private fun parseArchive(zipStream: ZipInputStream): MissionGeometryParseResult {
        zipStream.use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val normalizedName = normalizeEntryName(entry.name)
                if (normalizedName?.lowercase(Locale.ROOT) == WAYLINES_WPML) {
                    val result = parseWaylines(zip)
                    // Skips whatever part of the entry the XML parser left unread before the
                    // archive is closed by use.
                    zip.closeEntry()
                    return result
                }
                zip.closeEntry()
            }
        }

        // Reached when no entry matched, including an archive with no entries at all.
        return MissionGeometryParseResult(
            status = MissionGeometryParseStatus.UNSUPPORTED_STRUCTURE,
            geometry = null,
            message = "waylines.wpml wurde im validierten KMZ nicht gefunden."
        )
    }

    /**
     * Reads only the current ZIP entry, because ZipInputStream signals end of stream at the entry
     * boundary; LimitedEntryInputStream caps that at MAX_XML_BYTES.
     */
    private fun parseWaylines(zipStream: ZipInputStream): MissionGeometryParseResult {
        val parser = Xml.newPullParser()
        configureSecureParser(parser)

        // Stack of local names of the currently open elements; its top is the element that
        // receives text events.
        val path = ArrayDeque<String>()
        val state = GeometryParseState()

        try {
            parser.setInput(InputStreamReader(LimitedEntryInputStream(zipStream, MAX_XML_BYTES), Charsets.UTF_8))
            var event = parser.eventType

            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        // The counter is incremented before the check, so the 50,001st start tag
                        // aborts parsing.
                        state.elementCount += 1
                        if (state.elementCount > MAX_XML_ELEMENTS) {
                            throw ParseLimitException("Zu viele XML-Elemente.")
                        }
                        // The root element has depth 1, so at most 64 nested levels are accepted.
                        if (parser.depth > MAX_XML_DEPTH) {
                            throw ParseLimitException("XML-Verschachtelung zu tief.")
                        }

                        val localName = parser.localName()
                        path.addLast(localName)
                        // Folder opens a new wayline builder and Placemark opens waypoint scope;
                        // both comparisons ignore case.
                        when {
                            localName.equals("Folder", ignoreCase = true) -> state.startWayline()
                            localName.equals("Placemark", ignoreCase = true) -> state.startPlacemark()
                        }
                    }

                    XmlPullParser.TEXT, XmlPullParser.CDSECT -> {
                        // Length is checked after trimming, so surrounding whitespace does not
                        // count; whitespace-only text is dropped.
                        val text = parser.text.orEmpty().trim()
                        if (text.length > MAX_TEXT_LENGTH) {
                            throw ParseLimitException("XML-Textfeld ueberschreitet die Sicherheitsgrenze.")
                        }
                        if (text.isNotEmpty()) {
                            val tag = path.lastOrNull().orEmpty()
                            handleText(tag, text, state)
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        val localName = parser.localName()
                        when {
                            localName.equals("Placemark", ignoreCase = true) -> state.endPlacemark()
                            localName.equals("Folder", ignoreCase = true) -> state.endWayline()
                        }
                        // The guard keeps removeLast from throwing if an end tag arrives with an
                        // empty stack.
                        if (path.isNotEmpty()) path.removeLast()
                    }

                    XmlPullParser.DOCDECL -> throw ParseLimitException("DTD/DOCTYPE ist nicht erlaubt.")
                }
                // DOCDECL is reported only by nextToken(), and only before the root element opens.
                event = if (parser.depth == 0) parser.nextToken() else parser.next()
            }

            // Only reached after END_DOCUMENT, so every Placemark and Folder end handler has
            // already run.
            return resultFromState(state)
        } catch (error: ParseLimitException) {
            return MissionGeometryParseResult(
                status = MissionGeometryParseStatus.PARSE_ERROR,
                geometry = null,
                message = error.message ?: "XML-Sicherheitsgrenze ueberschritten.",
                warnings = state.warnings.distinct()
            )
        } catch (_: Exception) {
            return MissionGeometryParseResult(
                status = MissionGeometryParseStatus.PARSE_ERROR,
                geometry = null,
                message = "waylines.wpml konnte nicht sicher gelesen werden.",
                warnings = state.warnings.distinct()
            )
        }
    }

    /**
     * Example: text "50,5" inside wpml:executeHeight arrives here as "executeHeight", is
     * lowercased to "executeheight", parsed to 50.5 and routed to setAltitude; names not in any
     * set are ignored.
     */
    private fun handleText(localName: String, text: String, state: GeometryParseState) {
        val lowerName = localName.lowercase(Locale.ROOT)
        when {
            lowerName == "name" -> state.setName(text.take(MAX_SUMMARY_TEXT))
            lowerName in ALTITUDE_ELEMENTS -> state.setAltitude(parseFiniteDouble(text))
            lowerName in SPEED_ELEMENTS -> state.setSpeed(parseFiniteDouble(text))
            lowerName in HEADING_ELEMENTS -> state.setHeading(parseFiniteDouble(text))
            lowerName == "coordinates" -> state.addCoordinates(parseCoordinates(text))
        }
    }

    /**
     * Checks run in order: no builders gives NO_WAYLINES, builders without any waypoint give
     * NO_WAYPOINTS, otherwise geometry is built over all waypoints of all waylines.
     */
    private fun resultFromState(state: GeometryParseState): MissionGeometryParseResult {
        val waylines = state.finish()
        if (waylines.isEmpty()) {
            return MissionGeometryParseResult(
                status = MissionGeometryParseStatus.NO_WAYLINES,
                geometry = null,
                message = "Keine Wayline erkannt.",
                warnings = state.warnings.distinct()
            )
        }

        val allPoints = waylines.flatMap { it.waypoints }
        if (allPoints.isEmpty()) {
            return MissionGeometryParseResult(
                status = MissionGeometryParseStatus.NO_WAYPOINTS,
                geometry = null,
                message = "Keine gueltigen Wegpunkte erkannt.",
                warnings = state.warnings.distinct()
            )
        }

        // Waylines without a distance are skipped; e.g. 120.0 and null sum to 120.0, while a total
        // of 0.0 becomes null.
        val totalDistance = waylines.mapNotNull { it.distanceMeters }.sum().takeIf { it > 0.0 }
        val geometry = PreplannedMissionGeometry(
            waylines = waylines,
            totalWaypointCount = allPoints.size,
            totalDistanceMeters = totalDistance,
            minLatitude = allPoints.minOfOrNull { it.latitude },
            maxLatitude = allPoints.maxOfOrNull { it.latitude },
            minLongitude = allPoints.minOfOrNull { it.longitude },
            maxLongitude = allPoints.maxOfOrNull { it.longitude },
            warnings = state.warnings.distinct()
        )

        // Any coordinate block that produced no points, or any wayline with fewer than two
        // waypoints, including an empty one, downgrades the result to PARTIALLY_PARSED.
        val status = when {
            state.invalidCoordinateCount > 0 -> MissionGeometryParseStatus.PARTIALLY_PARSED
            waylines.any { it.waypoints.size < 2 } -> MissionGeometryParseStatus.PARTIALLY_PARSED
            else -> MissionGeometryParseStatus.PARSED
        }

        return MissionGeometryParseResult(
            status = status,
            geometry = geometry,
            message = if (status == MissionGeometryParseStatus.PARSED) {
                "Missionsgeometrie gelesen."
            } else {
                "Missionsgeometrie teilweise gelesen."
            },
            warnings = geometry.warnings
        )
    }

    /**
     * Expects KML-style "lon,lat[,alt]" tuples separated by whitespace; "8.5,47.3,120 8.6,47.4"
     * yields (lat 47.3, lon 8.5, alt 120.0) and (lat 47.4, lon 8.6, alt null). Tuples with fewer
     * than two parts, unparsable numbers or out-of-range values are dropped silently.
     */
    private fun parseCoordinates(raw: String): List<RawCoordinate> {
        val points = mutableListOf<RawCoordinate>()
        Regex("\\s+").splitToSequence(raw)
            .filter { it.isNotBlank() }
            .forEach { tuple ->
                val parts = tuple.split(',')
                if (parts.size >= 2) {
                    val lon = parseFiniteDouble(parts[0])
                    val lat = parseFiniteDouble(parts[1])
                    val altitude = parts.getOrNull(2)?.let { parseFiniteDouble(it) }
                    if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0) {
                        points += RawCoordinate(lat, lon, altitude)
                    }
                }
            }
        return points
    }

    /**
     * Distance sums haversine legs between consecutive waypoints, so A, B, C gives d(A,B) +
     * d(B,C); with fewer than two waypoints the 0.0 sum is turned into null. A wayline with zero
     * waypoints gets no single-waypoint warning.
     */
    private fun buildWayline(builder: WaylineBuilder): MissionWayline {
        val waypoints = builder.waypoints
        val distance = waypoints.zipWithNext()
            .sumOf { (start, end) ->
                MissionGeometryMath.haversineMeters(start.latitude, start.longitude, end.latitude, end.longitude)
            }
            .takeIf { waypoints.size >= 2 }
        val warnings = mutableListOf<String>()
        if (builder.name == null) warnings.add("Name fehlt.")
        if (waypoints.size == 1) warnings.add("Nur ein Wegpunkt erkannt.")
        return MissionWayline(
            id = builder.id,
            index = builder.index,
            name = builder.name,
            waypoints = waypoints.toList(),
            distanceMeters = distance,
            warnings = warnings
        )
    }

    /**
     * Each feature is set inside runCatching so a parser that does not support one still
     * continues; DOCDECL is additionally rejected in the event loop.
     */
    private fun configureSecureParser(parser: XmlPullParser) {
        runCatching { parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false) }
        runCatching { parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false) }
        runCatching { parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { parser.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
    }

    // Rejects absolute paths, drive letters and ".." segments inside the archive.
    private fun normalizeEntryName(rawName: String): String? {
        // Backslashes are converted first so Windows-style "..\x" is caught; blank segments are
        // dropped, so "wpmz//waylines.wpml" becomes "wpmz/waylines.wpml", and "C:/x" returns null.
        val name = rawName.replace('\\', '/')
        if (name.startsWith("/") || DRIVE_PREFIX.matches(name)) return null
        val parts = name.split('/').filter { it.isNotBlank() }
        if (parts.any { it == ".." }) return null
        return parts.joinToString("/")
    }

    /**
     * Strips any namespace prefix, so "wpml:height" becomes "height"; a null name becomes an empty
     * string.
     */
    private fun XmlPullParser.localName(): String = name?.substringAfter(':') ?: ""

    /**
     * Accepts a decimal comma, so "12,5" gives 12.5, while "1,2,3" becomes "1.2.3" and yields
     * null; infinities and NaN are rejected.
     */
    private fun parseFiniteDouble(value: String): Double? =
        value.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && !it.isNaN() }

    /**
     * Mutable accumulator for one parse; it is inner so that finish can call the outer
     * buildWayline.
     */
    private inner class GeometryParseState {
        val waylines = mutableListOf<WaylineBuilder>()
        val warnings = mutableListOf<String>()
        var currentWayline: WaylineBuilder? = null
        var insidePlacemark: Boolean = false
        var elementCount: Int = 0
        var invalidCoordinateCount: Int = 0
        /**
         * Values of the open Placemark; they take precedence over wayline and global values and
         * are reset at both start and end of each Placemark.
         */
        var currentWaypointAltitude: Double? = null
        var currentWaypointSpeed: Double? = null
        var currentWaypointHeading: Double? = null
        // Coordinates of the open Placemark; they become waypoints at its end, after its own
        // height, speed and heading have been read.
        val placemarkCoordinates = mutableListOf<RawCoordinate>()
        /**
         * Only the first value seen outside any Placemark and Folder is kept; later ones are
         * ignored.
         */
        var globalAltitude: Double? = null
        var globalSpeed: Double? = null

        /**
         * Indexes are 1-based and follow creation order, so the third Folder becomes "wayline-3".
         */
        fun startWayline() {
            val index = waylines.size + 1
            currentWayline = WaylineBuilder(id = "wayline-$index", index = index).also {
                waylines += it
            }
        }

        /**
         * The builder stays in waylines; later text outside any Folder falls back to the most
         * recent builder.
         */
        fun endWayline() {
            currentWayline = null
        }

        fun startPlacemark() {
            insidePlacemark = true
            currentWaypointAltitude = null
            currentWaypointSpeed = null
            currentWaypointHeading = null
        }

        /**
         * insidePlacemark is cleared first so addCoordinates creates waypoints instead of
         * buffering again, while the Placemark's altitude, speed and heading are still set; they
         * are reset only afterwards, and a copy is passed before the buffer is cleared.
         */
        fun endPlacemark() {
            insidePlacemark = false
            if (placemarkCoordinates.isNotEmpty()) addCoordinates(placemarkCoordinates.toList())
            placemarkCoordinates.clear()
            currentWaypointAltitude = null
            currentWaypointSpeed = null
            currentWaypointHeading = null
        }

        /**
         * Names inside a Placemark are ignored and only the first name per wayline is kept; a name
         * before any Folder creates wayline 1 through the fallback.
         */
        fun setName(value: String) {
            if (insidePlacemark) return
            val wayline = currentWaylineOrFallback()
            if (wayline.name == null) {
                wayline.name = value
            }
        }

        /**
         * An invalid value adds a warning; a valid one goes to the Placemark, else the open
         * wayline, else the global value if none is set yet.
         */
        fun setAltitude(value: Double?) {
            if (value == null) {
                warnings += "Ungueltiger Hoehenwert uebersprungen."
                return
            }
            when {
                insidePlacemark -> currentWaypointAltitude = value
                currentWayline != null -> currentWayline?.altitude = value
                globalAltitude == null -> globalAltitude = value
            }
        }

        fun setSpeed(value: Double?) {
            if (value == null) {
                warnings += "Ungueltiger Geschwindigkeitswert uebersprungen."
                return
            }
            when {
                insidePlacemark -> currentWaypointSpeed = value
                currentWayline != null -> currentWayline?.speed = value
                globalSpeed == null -> globalSpeed = value
            }
        }

        /**
         * Headings count only inside a Placemark, and unlike altitude and speed an invalid heading
         * adds no warning.
         */
        fun setHeading(value: Double?) {
            if (value == null) return
            if (insidePlacemark) {
                currentWaypointHeading = value
            }
        }

        /**
         * An empty list counts as invalid and later forces PARTIALLY_PARSED. Altitude falls back
         * Placemark, wayline, global, then tuple altitude, so a wayline height of 80 overrides a
         * tuple altitude of 120.
         */
        fun addCoordinates(points: List<RawCoordinate>) {
            if (points.isEmpty()) {
                invalidCoordinateCount += 1
                warnings += "Ungueltige oder leere Koordinatenstruktur uebersprungen."
                return
            }
            if (insidePlacemark) {
                placemarkCoordinates += points
                return
            }

            points.forEach { point ->
                val wayline = currentWaylineOrFallback()
                wayline.waypoints += MissionWaypoint(
                    index = wayline.waypoints.size + 1,
                    latitude = point.latitude,
                    longitude = point.longitude,
                    altitudeMeters = currentWaypointAltitude
                        ?: wayline.altitude
                        ?: globalAltitude
                        ?: point.altitude,
                    speedMetersPerSecond = currentWaypointSpeed
                        ?: wayline.speed
                        ?: globalSpeed,
                    headingDegrees = currentWaypointHeading,
                    sourceIdentifier = "wayline-${wayline.index}-wp-${wayline.waypoints.size + 1}"
                )
                // The limit applies per wayline and is checked after appending, so the 20,001st
                // waypoint aborts parsing.
                if (wayline.waypoints.size > MAX_WAYPOINTS) {
                    throw ParseLimitException("Zu viele Wegpunkte.")
                }
            }
        }

        /**
         * Without an open Folder, coordinates and names go to the most recently created builder,
         * or a new first one if none exists.
         */
        fun currentWaylineOrFallback(): WaylineBuilder {
            currentWayline?.let { return it }
            if (waylines.isEmpty()) {
                startWayline()
            }
            return waylines.last()
        }

        fun finish(): List<MissionWayline> {
            return waylines.map { buildWayline(it) }
        }
    }

    /**
     * One mutable builder per Folder, or per fallback wayline, collecting the name, defaults and
     * waypoints until finish.
     */
    private data class WaylineBuilder(
        val id: String,
        val index: Int,
        var name: String? = null,
        var altitude: Double? = null,
        var speed: Double? = null,
        val waypoints: MutableList<MissionWaypoint> = mutableListOf()
    )

    private data class RawCoordinate(
        val latitude: Double,
        val longitude: Double,
        val altitude: Double?
    )

    /**
     * Caught inside parseWaylines, where its message becomes the PARSE_ERROR result message.
     */
    private class ParseLimitException(message: String) : RuntimeException(message)

    /**
     * Counts bytes passed through and throws once the total exceeds maxBytes, so exactly maxBytes
     * bytes are still accepted.
     */
    private class LimitedEntryInputStream(
        private val source: InputStream,
        private val maxBytes: Long
    ) : InputStream() {
        private var bytesRead = 0L

        override fun read(): Int {
            val value = source.read()
            // The end-of-stream value -1 is not counted.
            if (value >= 0) increase(1)
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val count = source.read(buffer, offset, length)
            // Counts of 0 or -1 leave the total unchanged.
            if (count > 0) increase(count)
            return count
        }

        private fun increase(count: Int) {
            bytesRead += count
            if (bytesRead > maxBytes) {
                throw ParseLimitException("XML-Datei ist zu gross.")
            }
        }
    }

    companion object {
        /**
         * Compared against a lowercased, normalized entry name, so it must remain lowercase.
         */
        private const val WAYLINES_WPML = "wpmz/waylines.wpml"
        /**
         * 5 × 1024 × 1024 = 5,242,880 bytes of XML per entry.
         */
        private const val MAX_XML_BYTES = 5L * 1024L * 1024L
        private const val MAX_XML_ELEMENTS = 50_000
        private const val MAX_XML_DEPTH = 64
        private const val MAX_WAYPOINTS = 20_000
        private const val MAX_TEXT_LENGTH = 20_000
        private const val MAX_SUMMARY_TEXT = 160

        /**
         * Entries are lowercase because handleText lowercases the local name before the lookup.
         */
        private val ALTITUDE_ELEMENTS = setOf(
            "executeheight",
            "height",
            "waypointheight",
            "ellipsoidheight",
            "globalheight"
        )
        private val SPEED_ELEMENTS = setOf(
            "autoflightspeed",
            "speed",
            "waypointspeed",
            "globaltransitionalspeed"
        )
        private val HEADING_ELEMENTS = setOf(
            "heading",
            "waypointheadingangle",
            "waypointheading"
        )
        private val DRIVE_PREFIX = Regex("^[A-Za-z]:.*")
    }
}
