/*
 * Metadata read stages and outcomes; failure kinds name the invalid or missing XML part.
 */
package com.jalridor.rcplus2corner.mission

enum class MissionMetadataParseStatus {
    NOT_PARSED,
    PARSING,
    PARSED,
    PARTIALLY_PARSED,
    TEMPLATE_KML_INVALID,
    WAYLINES_WPML_INVALID,
    REQUIRED_XML_MISSING,
    FILE_NOT_ACCESSIBLE,
    UNSUPPORTED_STRUCTURE,
    PARSE_ERROR,
}
