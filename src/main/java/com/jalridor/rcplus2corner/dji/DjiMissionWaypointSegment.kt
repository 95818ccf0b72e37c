/*
 * Marks whether the leg after a waypoint is a raster line or a turn.
 */
package com.jalridor.rcplus2corner.dji

enum class DjiMissionWaypointSegment {
    RASTER_LINE,
    TURN
}
