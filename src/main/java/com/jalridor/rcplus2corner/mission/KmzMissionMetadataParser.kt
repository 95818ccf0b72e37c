/*
 * Reads a KMZ mission archive from a content Uri and extracts summary metadata from its
 * template.kml and waylines.wpml entries. parse checks prior validation and stream access,
 * parseArchive walks the zip entries forward and feeds each of the two known entries through a
 * size-limited pull parser, and handleText routes leaf text into a per-entry ParsedXml
 * accumulator. mergeParsedXml then combines both accumulators into PreplannedMissionMetadata with
 * bounds, counts and a distance and time estimate, and parseArchive maps how complete that is onto
 * a status. Limit breaches and parser failures become warnings and statuses rather than exceptions
 * reaching the caller.
 */
package com.jalridor.rcplus2corner.mission

import android.content.ContentResolver
import android.net.Uri
import android.util.Xml
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayDeque
import java.util.Locale
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Holds no state besides the resolver; every parse call builds its own accumulators, so one
 * instance can serve repeated calls.
 */
class KmzMissionMetadataParser(
    private val contentResolver: ContentResolver
) {
    /**
     * Always returns a result; on failure metadata is null and status tells why. ZipException
     * extends IOException, so it must be caught first to be reported as PARSE_ERROR instead of
     * FILE_NOT_ACCESSIBLE.
     */
    fun parse(
        uri: Uri,
        validatedFile: PreplannedMissionFile
    ): MissionMetadataParseResult {
        // An unvalidated file is reported as REQUIRED_XML_MISSING without the stream ever being
        // opened.
        if (!validatedFile.isValidForMissionStart) {
            return MissionMetadataParseResult(
                status = MissionMetadataParseStatus.REQUIRED_XML_MISSING,
                metadata = null,
                message = "KMZ-Datei ist noch nicht strukturell validiert."
            )
        }

        // A null stream from the resolver, a SecurityException and a missing file all end in
        // FILE_NOT_ACCESSIBLE.
        val input = try {
            contentResolver.openInputStream(uri)
        } catch (_: SecurityException) {
            null
        } catch (_: FileNotFoundException) {
            null
        } ?: return MissionMetadataParseResult(
            status = MissionMetadataParseStatus.FILE_NOT_ACCESSIBLE,
            metadata = null,
            message = "KMZ-Datei ist fuer die Metadatenauswertung nicht lesbar."
        )

        return try {
            // use closes the resolver stream even when parsing throws.
            input.use {
                parseArchive(ZipInputStream(it.buffered()))
            }
        } catch (_: ZipException) {
            MissionMetadataParseResult(
                status = MissionMetadataParseStatus.PARSE_ERROR,
                metadata = null,
                message = "KMZ-Archiv konnte fuer die Metadatenauswertung nicht geoeffnet werden."
            )
        } catch (_: IOException) {
            MissionMetadataParseResult(
                status = MissionMetadataParseStatus.FILE_NOT_ACCESSIBLE,
                metadata = null,
                message = "KMZ-Datei konnte waehrend der Metadatenauswertung nicht gelesen werden."
            )
        } catch (_: Exception) {
            // Catches any other runtime failure, such as one from the zip or parser layers.
            MissionMetadataParseResult(
                status = MissionMetadataParseStatus.PARSE_ERROR,
                metadata = null,
                message = "Fehler bei der Metadatenauswertung."
            )
        }
    }

    /**
     * ZipInputStream only reads forward, so entries are scanned once in archive order and the
     * parsed result of each known entry is kept.
     */
    private fun parseArchive(zipInput: ZipInputStream): MissionMetadataParseResult {
        var templatePayload: ParsedXml? = null
        var waylinePayload: ParsedXml? = null
        zipInput.use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Backslashes, empty segments and case are normalized, so "WPMZ\Template.KML"
                // matches TEMPLATE_KML; unsafe names become null and match nothing.
                val entryName = normalizeEntryName(entry.name)?.lowercase(Locale.ROOT)
                when (entryName) {
                    // If the same entry name appears again before both are found, the later result
                    // replaces the earlier one.
                    TEMPLATE_KML -> templatePayload = parseXmlEntry(zip, XmlSource.TEMPLATE)
                    WAYLINES_WPML -> waylinePayload = parseXmlEntry(zip, XmlSource.WAYLINES)
                }
                // closeEntry skips any unread remainder, including when the parser stopped early
                // on a limit, so nextEntry starts at the next entry header.
                zip.closeEntry()
                // Stops as soon as both payloads exist; later entries are never read.
                if (templatePayload != null && waylinePayload != null) {
                    break
                }
                entry = zip.nextEntry
            }
        }

        // Copied into vals so the null checks below smart-cast; the vars are captured by the
        // lambda above.
        val template = templatePayload
        val waylines = waylinePayload
        if (template == null || waylines == null) {
            return MissionMetadataParseResult(
                status = MissionMetadataParseStatus.REQUIRED_XML_MISSING,
                metadata = null,
                message = "template.kml oder waylines.wpml wurden im validierten KMZ nicht gefunden."
            )
        }

        val metadata = mergeParsedXml(template = template, waylines = waylines)
        // The first matching branch wins: an invalid template gives TEMPLATE_KML_INVALID even if
        // all numbers were read. The note that mergeParsedXml adds to every flight-time estimate is
        // shown with the warnings but does not make the parse partial.
        val status = when {
            !template.parsed -> MissionMetadataParseStatus.TEMPLATE_KML_INVALID
            !waylines.parsed -> MissionMetadataParseStatus.WAYLINES_WPML_INVALID
            metadata.waypointCount == null || metadata.waylineCount == null -> MissionMetadataParseStatus.PARTIALLY_PARSED
            // Altitude counts as present if a default was found or any value passed the range
            // check; the same holds for speed below.
            metadata.defaultAltitudeMeters == null && metadata.minAltitudeMeters == null -> MissionMetadataParseStatus.PARTIALLY_PARSED
            metadata.defaultSpeedMetersPerSecond == null && metadata.minSpeedMetersPerSecond == null -> MissionMetadataParseStatus.PARTIALLY_PARSED
            metadata.warnings.any { it != FLIGHT_TIME_NOTE } -> MissionMetadataParseStatus.PARTIALLY_PARSED
            else -> MissionMetadataParseStatus.PARSED
        }
        // The else branch covers both INVALID statuses.
        val detail = when (status) {
            MissionMetadataParseStatus.PARSED -> "Missionsmetadaten wurden vollstaendig gelesen."
            MissionMetadataParseStatus.PARTIALLY_PARSED -> "Missionsmetadaten wurden teilweise gelesen."
            else -> "Missionsmetadaten konnten nicht vollstaendig gelesen werden."
        }
        return MissionMetadataParseResult(
            status = status,
            metadata = metadata,
            message = detail,
            warnings = metadata.warnings
        )
    }

    /**
     * Streams pull events into a fresh ParsedXml; path holds the open element names so text is
     * attributed to its innermost element. Any failure returns what was gathered so far, flagged
     * parsed = false.
     */
    private fun parseXmlEntry(zipInput: ZipInputStream, source: XmlSource): ParsedXml {
        val parsed = ParsedXml(source)
        val path = ArrayDeque<String>()
        val parser = Xml.newPullParser()
        parser.configureSecureParser()
        try {
            // The limit wrapper counts only this entry's bytes. The reader is never closed here,
            // so the shared zip stream stays open for closeEntry and the next entry.
            parser.setInput(InputStreamReader(LimitedEntryInputStream(zipInput, MAX_XML_BYTES), Charsets.UTF_8))
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        parsed.elementCount += 1
                        // The count includes the current tag, so the 50,001st start tag aborts the
                        // entry.
                        if (parsed.elementCount > MAX_XML_ELEMENTS) throw ParseLimitException("Zu viele XML-Elemente.")
                        if (parser.depth > MAX_XML_DEPTH) throw ParseLimitException("XML-Verschachtelung zu tief.")
                        val name = parser.localName()
                        path.addLast(name)
                        // Each Folder in waylines.wpml opens a new wayline group; a nested Folder
                        // starts its own group, and its end tag clears the current group for the
                        // rest of the outer Folder.
                        if (source == XmlSource.WAYLINES && name.equals("Folder", ignoreCase = true)) {
                            parsed.startWayline()
                        }
                    }
                    XmlPullParser.TEXT,
                    XmlPullParser.CDSECT -> {
                        val rawText = parser.text ?: ""
                        // The limit applies to trimmed length, so surrounding whitespace never
                        // counts against it.
                        if (rawText.trim().length > MAX_TEXT_LENGTH) {
                            throw ParseLimitException("XML-Textfeld ueberschreitet die Sicherheitsgrenze.")
                        }
                        val text = rawText.trim()
                        if (text.isNotEmpty()) {
                            // Text following a closed child element is attributed to the
                            // still-open parent; whitespace-only text between tags is dropped by
                            // the empty check.
                            handleText(path.peekLast().orEmpty(), text, parsed, source)
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        val name = parser.localName()
                        if (source == XmlSource.WAYLINES && name.equals("Folder", ignoreCase = true)) {
                            parsed.endWayline()
                        }
                        // Guards removeLast, which throws on an empty deque.
                        if (path.isNotEmpty()) path.removeLast()
                    }
                    // Any document type declaration the parser reports aborts this entry with a
                    // warning.
                    XmlPullParser.DOCDECL -> {
                        throw ParseLimitException("DTD/DOCTYPE ist nicht erlaubt.")
                    }
                }
                // DOCDECL is reported only by nextToken(), and only before the root element opens.
                event = if (parser.depth == 0) parser.nextToken() else parser.next()
            }
        } catch (error: ParseLimitException) {
            parsed.warnings += error.message ?: "XML-Sicherheitsgrenze ueberschritten."
            // Data class copy is shallow, so the returned value shares the lists and carries the
            // warnings and values collected before the failure.
            return parsed.copy(parsed = false)
        } catch (error: Exception) {
            // Only the exception class name is recorded, not its message.
            parsed.warnings += "XML konnte nicht sicher gelesen werden: ${error.javaClass.simpleName}"
            return parsed.copy(parsed = false)
        }

        return parsed.copy(parsed = true)
    }

    // Features the parser does not support are ignored.
    private fun XmlPullParser.configureSecureParser() {
        // Each feature is set in its own runCatching so one rejected feature does not skip the
        // others.
        runCatching {
            setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
        }
        runCatching {
            setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false)
        }
        runCatching {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        runCatching {
            setFeature("http://xml.org/sax/features/external-general-entities", false)
        }
        runCatching {
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
    }

    /**
     * Names arrive lowercased, e.g. "executeHeight" becomes "executeheight". Name, description and
     * author keep their first occurrence, cut to 240 characters. The payload check comes last, so
     * altitude, speed and coordinate elements are never counted as payload.
     */
    private fun handleText(localName: String, text: String, parsed: ParsedXml, source: XmlSource) {
        val name = localName.lowercase(Locale.ROOT)
        when {
            name == "name" && parsed.missionName == null -> parsed.missionName = text.take(MAX_SUMMARY_TEXT)
            name == "description" && parsed.description == null -> parsed.description = text.take(MAX_SUMMARY_TEXT)
            name in AUTHOR_ELEMENTS && parsed.author == null -> parsed.author = text.take(MAX_SUMMARY_TEXT)
            name in ALTITUDE_ELEMENTS -> addAltitude(parsed, text, name)
            name in SPEED_ELEMENTS -> addSpeed(parsed, text, name)
            name == "coordinates" -> addCoordinates(parsed, text, source)
            name.isPayloadElement() -> addPayloadToken(parsed, name, text)
        }
    }

    /**
     * Accepts values in -500..10,000 m inclusive; "120,5" gives 120.5, while "12000" is skipped
     * with the warning "12000.00 m". The default altitude is the first accepted value from a
     * default element.
     */
    private fun addAltitude(parsed: ParsedXml, raw: String, name: String) {
        val value = raw.parseFiniteDouble()
        if (value == null) {
            parsed.warnings += "Ungueltiger Hoehenwert uebersprungen: $name"
            return
        }
        if (value < MIN_ALTITUDE_METERS || value > MAX_ALTITUDE_METERS) {
            parsed.warnings += "Unplausibler Hoehenwert uebersprungen: ${value.formatNumber()} m"
            return
        }
        parsed.altitudes += value
        if (name in DEFAULT_ALTITUDE_ELEMENTS && parsed.defaultAltitude == null) {
            parsed.defaultAltitude = value
        }
    }

    /**
     * Zero is rejected and 50 is accepted, so the accepted range is greater than 0 up to 50 m/s
     * inclusive.
     */
    private fun addSpeed(parsed: ParsedXml, raw: String, name: String) {
        val value = raw.parseFiniteDouble()
        if (value == null) {
            parsed.warnings += "Ungueltiger Geschwindigkeitswert uebersprungen: $name"
            return
        }
        if (value <= MIN_SPEED_METERS_PER_SECOND || value > MAX_SPEED_METERS_PER_SECOND) {
            parsed.warnings += "Unplausibler Geschwindigkeitswert uebersprungen: ${value.formatNumber()} m/s"
            return
        }
        parsed.speeds += value
        if (name in DEFAULT_SPEED_ELEMENTS && parsed.defaultSpeed == null) {
            parsed.defaultSpeed = value
        }
    }

    /**
     * The limit is checked after adding, so the 20,001st coordinate throws ParseLimitException,
     * which parseXmlEntry turns into a warning.
     */
    private fun addCoordinates(parsed: ParsedXml, raw: String, source: XmlSource) {
        parseCoordinates(raw).forEach { coordinate ->
            parsed.coordinates += coordinate
            if (source == XmlSource.WAYLINES) {
                // For waylines.wpml each coordinate also joins the current Folder's group, which
                // estimateDistance later walks in order.
                parsed.currentWaylineOrFallback() += coordinate
            }
            if (parsed.coordinates.size > MAX_COORDINATES) {
                throw ParseLimitException("Zu viele Koordinaten.")
            }
        }
    }

    /**
     * At most 32 tokens per entry, each value cut to 80 characters; "gimbalPitchAngle" with text
     * "-90" becomes "gimbalpitchangle=-90".
     */
    private fun addPayloadToken(parsed: ParsedXml, name: String, raw: String) {
        if (parsed.payloadTokens.size >= MAX_PAYLOAD_TOKENS) return
        val value = raw.take(80).takeIf { it.isNotBlank() }
        parsed.payloadTokens += if (value == null) name else "$name=$value"
    }

    // Tuples are "lon,lat[,alt]" separated by whitespace.
    private fun parseCoordinates(raw: String): List<GeoCoordinate> {
        // Tuples with fewer than two parts, unparsable numbers or out-of-range values are dropped
        // silently, and a third altitude part is ignored. "8.5,47.3,100 8.5,95" yields one
        // coordinate (lat 47.3, lon 8.5), because 95 is outside the latitude range.
        return raw.splitToSequence(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .mapNotNull { tuple ->
                val parts = tuple.split(',')
                if (parts.size < 2) return@mapNotNull null
                val lon = parts[0].parseFiniteDouble()
                val lat = parts[1].parseFiniteDouble()
                if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
                    null
                } else {
                    GeoCoordinate(latitude = lat, longitude = lon)
                }
            }
            .toList()
    }

    /**
     * A mutable accumulator for one XML entry; parsed is only set on the copy that parseXmlEntry
     * returns.
     */
    private data class ParsedXml(
        val source: XmlSource,
        var parsed: Boolean = false,
        var missionName: String? = null,
        var author: String? = null,
        var description: String? = null,
        var defaultAltitude: Double? = null,
        var defaultSpeed: Double? = null,
        var elementCount: Int = 0,
        val altitudes: MutableList<Double> = mutableListOf(),
        val speeds: MutableList<Double> = mutableListOf(),
        val coordinates: MutableList<GeoCoordinate> = mutableListOf(),
        val waylineGroups: MutableList<MutableList<GeoCoordinate>> = mutableListOf(),
        val payloadTokens: MutableList<String> = mutableListOf(),
        val warnings: MutableList<String> = mutableListOf()
    ) {
        /**
         * Not a constructor property, so copy does not carry it; it is only needed while parsing.
         */
        private var currentWayline: MutableList<GeoCoordinate>? = null

        fun startWayline() {
            val group = mutableListOf<GeoCoordinate>()
            waylineGroups += group
            currentWayline = group
        }

        /**
         * Coordinates that come after a Folder closes and before the next one opens go through the
         * fallback into the first group.
         */
        fun endWayline() {
            currentWayline = null
        }

        // Coordinates outside a Folder go to the first wayline group.
        fun currentWaylineOrFallback(): MutableList<GeoCoordinate> {
            // When no group exists yet, a new one is created and registered so later coordinates
            // share it.
            return currentWayline ?: waylineGroups.firstOrNull() ?: mutableListOf<GeoCoordinate>().also {
                waylineGroups += it
            }
        }
    }

    /**
     * Template values take precedence for name, author, description and default values; waypoint
     * and wayline counts come only from waylines.wpml.
     */
    private fun mergeParsedXml(
        template: ParsedXml,
        waylines: ParsedXml
    ): PreplannedMissionMetadata {
        val warnings = mutableListOf<String>().apply {
            addAll(template.warnings)
            addAll(waylines.warnings)
        }
        val allCoordinates = template.coordinates + waylines.coordinates
        // Groups without coordinates are dropped, so an empty Folder does not raise the wayline
        // count.
        val waylineGroups = waylines.waylineGroups.filter { it.isNotEmpty() }
        // Counts every valid coordinate in waylines.wpml, including those outside any Folder.
        val waypointCount = waylines.coordinates.size.takeIf { it > 0 }
        val waylineCount = waylineGroups.size.takeIf { it > 0 }
        if (waypointCount == null) warnings += "Keine Wegpunkte in waylines.wpml erkannt."
        if (waylineCount == null) warnings += "Keine eindeutige Wayline-Struktur in waylines.wpml erkannt."
        if (allCoordinates.isEmpty()) warnings += "Keine gueltigen Koordinaten erkannt."
        val allAltitudes = template.altitudes + waylines.altitudes
        val allSpeeds = template.speeds + waylines.speeds
        if (allAltitudes.isEmpty()) warnings += "Keine gueltige Flughoehe erkannt."
        if (allSpeeds.isEmpty()) warnings += "Keine gueltige Geschwindigkeit erkannt."
        val estimatedDistance = estimateDistance(waylineGroups)
        // Unlike the metadata defaults below, the time estimate prefers the waylines default
        // speed; for example 1,200 m at 8 m/s gives 150 s.
        val referenceSpeed = waylines.defaultSpeed
            ?: template.defaultSpeed
            ?: allSpeeds.averageOrNull()
        val estimatedTime = if (estimatedDistance != null && referenceSpeed != null && referenceSpeed > 0.0) {
            warnings += FLIGHT_TIME_NOTE
            estimatedDistance / referenceSpeed
        } else {
            null
        }
        // Template tokens come first; duplicates are removed before the first eight are kept.
        val payloadSummary = (template.payloadTokens + waylines.payloadTokens)
            .distinct()
            .take(MAX_PAYLOAD_SUMMARY_ITEMS)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(prefix = "Payload-Konfiguration erkannt: ")

        return PreplannedMissionMetadata(
            missionName = template.missionName ?: waylines.missionName,
            author = template.author ?: waylines.author,
            description = template.description ?: waylines.description,
            waypointCount = waypointCount,
            waylineCount = waylineCount,
            minAltitudeMeters = allAltitudes.minOrNull(),
            maxAltitudeMeters = allAltitudes.maxOrNull(),
            defaultAltitudeMeters = template.defaultAltitude ?: waylines.defaultAltitude ?: allAltitudes.firstOrNull(),
            minSpeedMetersPerSecond = allSpeeds.minOrNull(),
            maxSpeedMetersPerSecond = allSpeeds.maxOrNull(),
            defaultSpeedMetersPerSecond = template.defaultSpeed ?: waylines.defaultSpeed ?: allSpeeds.firstOrNull(),
            coordinateCount = allCoordinates.size.takeIf { it > 0 },
            minLatitude = allCoordinates.minOfOrNull { it.latitude },
            maxLatitude = allCoordinates.maxOfOrNull { it.latitude },
            minLongitude = allCoordinates.minOfOrNull { it.longitude },
            maxLongitude = allCoordinates.maxOfOrNull { it.longitude },
            estimatedDistanceMeters = estimatedDistance,
            estimatedFlightTimeSeconds = estimatedTime,
            payloadSummary = payloadSummary,
            sourceTemplateKmlParsed = template.parsed,
            sourceWaylinesWpmlParsed = waylines.parsed,
            warnings = warnings.distinct()
        )
    }

    /**
     * Sums segments only within each group and never joins one group's last point to the next
     * group's first; [[A,B,C],[D]] gives AB + BC, and [[D]] gives null because no segment exists.
     */
    private fun estimateDistance(groups: List<List<GeoCoordinate>>): Double? {
        var distance = 0.0
        var segmentCount = 0
        groups.forEach { group ->
            group.zipWithNext().forEach { (first, second) ->
                distance += haversineMeters(first, second)
                segmentCount += 1
            }
        }
        return distance.takeIf { segmentCount > 0 }
    }

    private fun haversineMeters(first: GeoCoordinate, second: GeoCoordinate): Double =
        MissionGeometryMath.haversineMeters(
            latitude1 = first.latitude,
            longitude1 = first.longitude,
            latitude2 = second.latitude,
            longitude2 = second.longitude
        )

    // Rejects absolute, drive-prefixed and path-traversal entry names.
    private fun normalizeEntryName(rawName: String): String? {
        // "wpmz//template.kml" becomes "wpmz/template.kml"; "../x" and "C:x" become null. A "."
        // segment is kept, so "./wpmz/template.kml" matches no known entry.
        val name = rawName.replace('\\', '/')
        if (name.startsWith("/") || DRIVE_PREFIX.matches(name)) return null
        val parts = name.split('/').filter { it.isNotBlank() }
        if (parts.any { it == ".." }) return null
        return parts.joinToString("/")
    }

    /**
     * The prefix is stripped as text with no namespace processing: "wpml:executeHeight" becomes
     * "executeHeight", and a null name becomes "".
     */
    private fun XmlPullParser.localName(): String =
        name?.substringAfter(':') ?: ""

    /**
     * Comma decimals are accepted, so "12,5" gives 12.5; NaN and infinities give null.
     */
    private fun String.parseFiniteDouble(): Double? =
        trim()
            .replace(',', '.')
            .toDoubleOrNull()
            ?.takeIf { it.isFinite() }

    private fun List<Double>.averageOrNull(): Double? =
        if (isEmpty()) null else average()

    /**
     * Always two decimals with a dot, independent of the device locale.
     */
    private fun Double.formatNumber(): String =
        String.format(Locale.ROOT, "%.2f", this)

    /**
     * Substring match, so any element whose name contains one of these words counts, e.g.
     * "actiongroup" or "shootphotoaction".
     */
    private fun String.isPayloadElement(): Boolean =
        contains("payload") ||
            contains("gimbal") ||
            contains("camera") ||
            contains("action") ||
            contains("shoot") ||
            contains("photo") ||
            contains("interval")

    /**
     * Thrown by the limit checks and the byte counter; caught only inside parseXmlEntry.
     */
    private class ParseLimitException(message: String) : RuntimeException(message)

    /**
     * Counts the bytes it passes on and throws once the total exceeds maxBytes, so exactly 5 MiB
     * passes and the next byte fails. close is not overridden, and InputStream's default close
     * does nothing, so the zip stream is not closed through this wrapper.
     */
    private class LimitedEntryInputStream(
        private val source: InputStream,
        private val maxBytes: Long
    ) : InputStream() {
        private var bytesRead = 0L

        override fun read(): Int {
            val value = source.read()
            if (value >= 0) increase(1)
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val count = source.read(buffer, offset, length)
            // End of stream (-1) and empty reads are not counted.
            if (count > 0) increase(count)
            return count
        }

        private fun increase(count: Int) {
            bytesRead += count.toLong()
            if (bytesRead > maxBytes) throw ParseLimitException("XML-Datei ist zu gross.")
        }
    }

    private data class GeoCoordinate(
        val latitude: Double,
        val longitude: Double
    )

    private enum class XmlSource {
        TEMPLATE,
        WAYLINES
    }

    companion object {
        private const val TEMPLATE_KML = "wpmz/template.kml"
        private const val FLIGHT_TIME_NOTE = "Geschaetzte Flugzeit ohne Start, Landung, Kameraaktionen, Kurven, Wind und Bremsvorgaenge."
        private const val WAYLINES_WPML = "wpmz/waylines.wpml"
        /**
         * 5 MiB, i.e. 5,242,880 bytes per XML entry.
         */
        private const val MAX_XML_BYTES = 5L * 1024L * 1024L
        private const val MAX_XML_ELEMENTS = 50_000
        private const val MAX_XML_DEPTH = 64
        private const val MAX_TEXT_LENGTH = 20_000
        private const val MAX_COORDINATES = 20_000
        private const val MAX_PAYLOAD_TOKENS = 32
        private const val MAX_PAYLOAD_SUMMARY_ITEMS = 8
        private const val MAX_SUMMARY_TEXT = 240
        private const val MIN_ALTITUDE_METERS = -500.0
        private const val MAX_ALTITUDE_METERS = 10_000.0
        /**
         * The lower bound is exclusive in addSpeed, so zero itself is rejected.
         */
        private const val MIN_SPEED_METERS_PER_SECOND = 0.0
        private const val MAX_SPEED_METERS_PER_SECOND = 50.0
        /**
         * Matches any name starting with a letter and a colon.
         */
        private val DRIVE_PREFIX = Regex("^[A-Za-z]:.*")
        private val AUTHOR_ELEMENTS = setOf("author", "createuser", "creator", "authorname")
        /**
         * Stored lowercase because handleText compares lowercased names.
         */
        private val ALTITUDE_ELEMENTS = setOf(
            "executeheight",
            "height",
            "waypointheight",
            "ellipsoidheight",
            "globalheight",
            "takeoffsecurityheight",
            "securitytakeoffheight",
            "templatemissionheight"
        )
        /**
         * Only these elements set the default altitude; other altitude elements only add to min
         * and max.
         */
        private val DEFAULT_ALTITUDE_ELEMENTS = setOf("executeheight", "globalheight", "templatemissionheight")
        private val SPEED_ELEMENTS = setOf(
            "autoflightspeed",
            "speed",
            "waypointspeed",
            "globaltransitionalspeed",
            "templatemissionspeed"
        )
        private val DEFAULT_SPEED_ELEMENTS = setOf(
            "autoflightspeed",
            "globaltransitionalspeed",
            "templatemissionspeed"
        )
    }
}
