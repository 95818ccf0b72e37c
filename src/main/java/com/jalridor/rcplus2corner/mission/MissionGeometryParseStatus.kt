/*
 * Stages and outcomes of reading geometry: not started, in progress, success, partial, failure
 * kinds.
 */
package com.jalridor.rcplus2corner.mission

enum class MissionGeometryParseStatus {
    NOT_PARSED,
    PARSING,
    PARSED,
    PARTIALLY_PARSED,
    NO_WAYLINES,
    NO_WAYPOINTS,
    INVALID_COORDINATES,
    UNSUPPORTED_STRUCTURE,
    FILE_NOT_ACCESSIBLE,
    PARSE_ERROR,
}
