/*
 * Snapshot of RTK state; the height standard deviation is null when unread.
 */
package com.jalridor.rcplus2corner.dji

data class RtkTelemetryStatus(
    val status: RtkStatus,
    val connected: Boolean,
    val healthy: Boolean,
    val heightDataValid: Boolean,
    val heightStandardDeviationM: Double?
)
