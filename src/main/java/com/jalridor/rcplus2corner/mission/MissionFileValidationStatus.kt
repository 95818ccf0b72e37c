/*
 * Possible outcomes of checking a mission file; the KMZ validator uses every value except
 * NOT_SELECTED.
 */
package com.jalridor.rcplus2corner.mission

enum class MissionFileValidationStatus {
    NOT_SELECTED,
    VALIDATING,
    VALID,
    INVALID_EXTENSION,
    INVALID_MIME_TYPE,
    INVALID_ARCHIVE,
    REQUIRED_FILES_MISSING,
    FILE_NOT_ACCESSIBLE,
    SECURITY_LIMIT_EXCEEDED,
    VALIDATION_ERROR,
}
