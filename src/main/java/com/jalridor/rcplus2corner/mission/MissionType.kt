/*
 * Mission kinds that MissionRouter maps to surfaces.
 */
package com.jalridor.rcplus2corner.mission

enum class MissionType {
    ON_SITE_RECTANGLE,
    PREPLANNED_KMZ,
    HYBRID
}
