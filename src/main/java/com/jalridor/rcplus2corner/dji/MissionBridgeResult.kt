/*
 * Holds a bridge outcome: a message when prepared, or a reason when not available.
 */
package com.jalridor.rcplus2corner.dji

sealed class MissionBridgeResult {
    data class Prepared(val message: String) : MissionBridgeResult()
    data class NotAvailable(val reason: String) : MissionBridgeResult()
}
