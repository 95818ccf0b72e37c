/*
 * Pairs a PEM public key with its algorithm and SHA-256 fingerprint.
 */
package com.jalridor.rcplus2corner.device

data class DevicePublicKey(
    val algorithm: String,
    val publicKeyPem: String,
    val fingerprintSha256: String
)
