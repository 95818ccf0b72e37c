/*
 * Surfaces a mission can be routed to, one per mission type.
 */
package com.jalridor.rcplus2corner.mission

enum class MissionSurface {
    ON_SITE_RECTANGLE,
    PREPLANNED_KMZ,
    HYBRID
}
