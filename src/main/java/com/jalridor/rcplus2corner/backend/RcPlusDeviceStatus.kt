/*
 * Holds a device's registration state and identifiers as an immutable value whose fields default
 * to unregistered, empty or null.
 */
package com.jalridor.rcplus2corner.backend

data class RcPlusDeviceStatus(
    val state: RcPlusDeviceRegistrationState = RcPlusDeviceRegistrationState.UNREGISTERED,
    val pairingCode: String = "",
    val rcplusDeviceId: String = "",
    val deviceExternalId: String = "",
    val publicKeyFingerprintSha256: String = "",
    val message: String = "",
    val sessionExpiresAtEpochMillis: Long? = null
)
