/*
 * Holds a device's pairing details; every field defaults to an empty string.
 */
package com.jalridor.rcplus2corner.device

data class RcPlusDeviceBinding(
    val deviceExternalId: String = "",
    val rcplusDeviceId: String = "",
    val pairingCode: String = "",
    val pairingStatus: String = "",
    val publicKeyFingerprintSha256: String = ""
)
