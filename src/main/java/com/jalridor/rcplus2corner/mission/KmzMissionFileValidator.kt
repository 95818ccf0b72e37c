/*
 * Checks whether a document picked through a content URI is a structurally plausible DJI KMZ
 * mission archive, and reports one status with a German message. validate first reads the name,
 * type and size through the content resolver. It then screens the extension and MIME type, opens
 * the stream and walks the ZIP entries under hard limits on entry count and uncompressed bytes.
 * Every exit goes through result, which writes the same status and message onto a copy of the
 * PreplannedMissionFile, so the returned file always matches the result. Apart from the resolver,
 * the class keeps no state between calls.
 */
package com.jalridor.rcplus2corner.mission

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

class KmzMissionFileValidator(
    private val contentResolver: ContentResolver,
) {
    fun validate(
        uri: Uri,
        selectedAt: Long = System.currentTimeMillis(),
    ): MissionFileValidationResult {
        val metadata = readMetadata(uri)
        // This is the starting record with status VALIDATING. Every later outcome is a copy of it
        // with the status and message replaced.
        val initialFile = PreplannedMissionFile(
            uri = uri.toString(),
            displayName = metadata.displayName,
            mimeType = metadata.mimeType,
            sizeBytes = metadata.sizeBytes,
            validationStatus = MissionFileValidationStatus.VALIDATING,
            validationMessage = "KMZ-Datei wird geprüft",
            selectedAt = selectedAt,
        )
        val normalizedName = metadata.displayName.lowercase()
        val normalizedMimeType = metadata.mimeType?.lowercase()
        val extensionAccepted = normalizedName.endsWith(".kmz")
        val mimeTypeAccepted = normalizedMimeType in PLAUSIBLE_MIME_TYPES
        // Passing either check is enough. "mission.zip" reported as application/zip passes, and so
        // does "mission.kmz" with an unknown (null) MIME type.
        if (!extensionAccepted && !mimeTypeAccepted) {
            return result(initialFile, MissionFileValidationStatus.INVALID_EXTENSION, "Dateiname oder MIME-Type passen nicht zu einer KMZ-/ZIP-Datei.")
        }
        // Only a .kmz name paired with a known but implausible type is rejected here, for example
        // "mission.kmz" reported as text/plain.
        if (extensionAccepted && normalizedMimeType != null && !mimeTypeAccepted) {
            return result(initialFile, MissionFileValidationStatus.INVALID_MIME_TYPE, "Der MIME-Type ist für eine KMZ-Datei nicht plausibel.")
        }

        // Denied access, a missing document and a null stream from the provider all end as
        // FILE_NOT_ACCESSIBLE before any archive parsing starts.
        val stream = try {
            contentResolver.openInputStream(uri)
        } catch (e: SecurityException) {
            null
        } catch (e: FileNotFoundException) {
            null
        } ?: return result(initialFile, MissionFileValidationStatus.FILE_NOT_ACCESSIBLE, "KMZ-Datei ist nicht lesbar.")

        return try {
            stream.use { input -> ZipInputStream(BufferedInputStream(input)).validateArchive(initialFile) }
        } catch (e: ZipException) {
            result(initialFile, MissionFileValidationStatus.INVALID_ARCHIVE, "KMZ-Datei ist kein gültiges ZIP-Archiv.")
        } catch (e: IOException) {
            result(initialFile, MissionFileValidationStatus.FILE_NOT_ACCESSIBLE, "KMZ-Datei konnte nicht gelesen werden.")
        } catch (e: Exception) {
            result(initialFile, MissionFileValidationStatus.VALIDATION_ERROR, "Fehler bei der KMZ-Validierung.")
        }
    }

    /**
     * Streams through each entry once and stops at the first limit breach. After the loop, it
     * chooses between the empty, missing-files and valid outcomes from flags collected along the
     * way.
     */
    private fun ZipInputStream.validateArchive(
        selectedFile: PreplannedMissionFile,
    ): MissionFileValidationResult {
        var entryCount = 0
        var totalUncompressed = 0L
        var containsTemplateKml = false
        var containsWaylinesWpml = false
        var containsWpmzFolder = false
        val buffer = ByteArray(BUFFER_SIZE)

        use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entryCount++
                if (entryCount > MAX_ENTRY_COUNT) {
                    return securityResult(selectedFile, entryCount, containsTemplateKml, containsWaylinesWpml, containsWpmzFolder)
                }
                // Unsafe names such as "../x" or "/etc/x" end the scan with a security result
                // rather than a plain invalid status.
                val entryName = normalizeEntryName(entry.name)
                    ?: return securityResult(selectedFile, entryCount, containsTemplateKml, containsWaylinesWpml, containsWpmzFolder)
                // The declared size is only a header value, and ZipEntry reports -1 when it is
                // unknown. This is an early rejection; the byte counting below enforces the real
                // limit.
                if (entry.size > MAX_ENTRY_SIZE_BYTES) {
                    return securityResult(selectedFile, entryCount, containsTemplateKml, containsWaylinesWpml, containsWpmzFolder)
                }

                // Matching on the lowercased, normalized name makes "WPMZ\Template.KML" count as
                // the required template.
                val lowerName = entryName.lowercase()
                if (lowerName == "wpmz" || lowerName.startsWith("wpmz/")) containsWpmzFolder = true
                if (lowerName == REQUIRED_TEMPLATE_KML) containsTemplateKml = true
                if (lowerName == REQUIRED_WAYLINES_WPML) containsWaylinesWpml = true

                var entryBytes = 0L
                // Entry content is read and discarded only to measure the actual decompressed
                // size, which guards against headers that understate it.
                while (true) {
                    val read = zip.read(buffer)
                    if (read < 0) break
                    entryBytes += read
                    totalUncompressed += read
                    // Both counters are checked after every chunk, so a breach is caught at most
                    // one 16 KiB buffer past the limit.
                    if (entryBytes > MAX_ENTRY_SIZE_BYTES || totalUncompressed > MAX_TOTAL_UNCOMPRESSED_BYTES) {
                        return securityResult(selectedFile, entryCount, containsTemplateKml, containsWaylinesWpml, containsWpmzFolder)
                    }
                }
                zip.closeEntry()
            }
        }

        // An archive that yields no entries at all ends here as INVALID_ARCHIVE.
        if (entryCount == 0) {
            return result(selectedFile.copy(archiveEntryCount = 0), MissionFileValidationStatus.INVALID_ARCHIVE, "KMZ-Archiv ist leer.")
        }
        val checkedFile = selectedFile.copy(
            containsTemplateKml = containsTemplateKml,
            containsWaylinesWpml = containsWaylinesWpml,
            containsWpmzFolder = containsWpmzFolder,
            archiveEntryCount = entryCount,
        )
        // Collects whichever required paths were not seen, for example only "wpmz/waylines.wpml"
        // when just the template exists. containsWpmzFolder is recorded but does not affect
        // validity.
        val missingFiles = listOfNotNull(
            REQUIRED_TEMPLATE_KML.takeUnless { containsTemplateKml },
            REQUIRED_WAYLINES_WPML.takeUnless { containsWaylinesWpml },
        )
        if (missingFiles.isNotEmpty()) {
            return result(
                checkedFile,
                MissionFileValidationStatus.REQUIRED_FILES_MISSING,
                "Erforderliche DJI-Datei fehlt: ${missingFiles.joinToString(", ")}",
            )
        }
        return result(checkedFile, MissionFileValidationStatus.VALID, "KMZ-Datei strukturell gültig.")
    }

    /**
     * Missing provider columns degrade step by step. The name falls back to the URI's last path
     * segment and then to a fixed label, and the size stays null.
     */
    private fun readMetadata(uri: Uri): FileMetadata {
        var displayName: String? = null
        var sizeBytes: Long? = null
        query(uri)?.use { cursor ->
            if (cursor.moveToFirst()) {
                displayName = cursor.stringValue(OpenableColumns.DISPLAY_NAME)
                sizeBytes = cursor.longValue(OpenableColumns.SIZE)
            }
        }
        return FileMetadata(
            displayName = displayName ?: uri.lastPathSegment ?: "Ausgewählte Datei",
            mimeType = contentResolver.getType(uri),
            sizeBytes = sizeBytes,
        )
    }

    /**
     * Any exception from the provider query becomes null, so a failed metadata lookup never aborts
     * validation.
     */
    private fun query(uri: Uri): Cursor? = runCatching {
        contentResolver.query(uri, null, null, null, null)
    }.getOrNull()

    private fun Cursor.stringValue(columnName: String): String? {
        val index = getColumnIndex(columnName)
        return if (index >= 0) getString(index) else null
    }

    /**
     * A null or negative size is reported as unknown (null) rather than as a number.
     */
    private fun Cursor.longValue(columnName: String): Long? {
        val index = getColumnIndex(columnName)
        if (index < 0 || isNull(index)) return null
        return getLong(index).takeIf { it >= 0L }
    }

    // Rejects absolute paths, drive prefixes and ".." segments; returns null for unsafe names.
    private fun normalizeEntryName(rawName: String): String? {
        val normalized = rawName.replace('\\', '/')
        if (normalized.startsWith("/") || DRIVE_PREFIX.matches(normalized)) return null
        // Dropping blank segments collapses doubled and trailing slashes, so "wpmz//template.kml/"
        // becomes "wpmz/template.kml". Segments of "." are kept.
        val segments = normalized.split('/').filter { it.isNotBlank() }
        if (segments.any { it == ".." }) return null
        return segments.joinToString("/")
    }

    /**
     * Keeps the flags and entry count reached when the limit was hit, so callers can see how far
     * the scan got.
     */
    private fun securityResult(
        file: PreplannedMissionFile,
        entryCount: Int,
        containsTemplateKml: Boolean,
        containsWaylinesWpml: Boolean,
        containsWpmzFolder: Boolean,
    ): MissionFileValidationResult = result(
        file.copy(
            containsTemplateKml = containsTemplateKml,
            containsWaylinesWpml = containsWaylinesWpml,
            containsWpmzFolder = containsWpmzFolder,
            archiveEntryCount = entryCount,
        ),
        MissionFileValidationStatus.SECURITY_LIMIT_EXCEEDED,
        "KMZ-Datei überschreitet zulässige Sicherheitsgrenzen.",
    )

    private fun result(
        file: PreplannedMissionFile,
        status: MissionFileValidationStatus,
        message: String,
    ): MissionFileValidationResult {
        // The status and message are written onto the file as well as the result, keeping both
        // views consistent.
        val updated = file.copy(validationStatus = status, validationMessage = message)
        return MissionFileValidationResult(status = status, message = message, file = updated)
    }

    private data class FileMetadata(
        val displayName: String,
        val mimeType: String?,
        val sizeBytes: Long?,
    )

    companion object {
        private const val MAX_ENTRY_COUNT = 5_000
        /**
         * 100 MiB per entry, compared against both the declared size and the bytes actually read.
         */
        private const val MAX_ENTRY_SIZE_BYTES = 100L * 1024L * 1024L
        /**
         * 250 MiB across all entries of one archive combined.
         */
        private const val MAX_TOTAL_UNCOMPRESSED_BYTES = 250L * 1024L * 1024L
        private const val BUFFER_SIZE = 16 * 1024
        /**
         * Stored in lowercase because entry names are lowercased before comparison.
         */
        private const val REQUIRED_TEMPLATE_KML = "wpmz/template.kml"
        private const val REQUIRED_WAYLINES_WPML = "wpmz/waylines.wpml"
        private val DRIVE_PREFIX = Regex("^[A-Za-z]:.*")
        /**
         * application/octet-stream lets through providers that report only a generic type, leaving
         * the decision to the ZIP check.
         */
        private val PLAUSIBLE_MIME_TYPES = setOf(
            "application/vnd.google-earth.kmz",
            "application/zip",
            "application/x-zip-compressed",
            "application/octet-stream",
        )
    }
}
