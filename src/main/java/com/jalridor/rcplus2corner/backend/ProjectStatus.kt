/*
 * Defines the status strings, which of them RC Plus shows, raw-to-canonical normalisation and
 * German display labels.
 */
package com.jalridor.rcplus2corner.backend

object ProjectStatus {
    const val NOT_RELEASED = "not_released"
    const val READY_FOR_RCPLUS = "ready_for_rcplus"
    const val READY_FOR_FLIGHT = "ready_for_flight"
    const val SCHEDULED = "scheduled"

    val visibleInRcPlus = setOf(READY_FOR_RCPLUS, READY_FOR_FLIGHT)

    fun normalized(status: String): String {
        // Example: " Ready-For RC Plus " becomes "ready_for_rc_plus", which the when maps to
        // READY_FOR_RCPLUS.
        val value = status.trim().lowercase().replace('-', '_').replace(' ', '_')
        return when (value) {
            "freigegeben", "fuer_rc_plus_freigegeben", "ready_for_rc_plus", "released_for_rcplus", "released_to_rcplus", "rcplus_ready", SCHEDULED -> READY_FOR_RCPLUS
            else -> value
        }
    }

    /**
     * Exact match only, so pass a normalised status; everything else is labelled as not released.
     */
    fun label(status: String): String = when (status) {
        READY_FOR_RCPLUS -> "Bereit für RC Plus"
        READY_FOR_FLIGHT -> "Bereit für Flug"
        else -> "Nicht freigegeben"
    }
}
