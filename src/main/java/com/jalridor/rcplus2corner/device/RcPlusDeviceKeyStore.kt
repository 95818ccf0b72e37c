package com.jalridor.rcplus2corner.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Holds the device's EC P-256 signing key in Android's "AndroidKeyStore". The private key never
 * leaves the key store; the backend gets the PEM public key and its SHA-256 fingerprint.
 */
class RcPlusDeviceKeyStore {
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    fun hasSigningKey(): Boolean = keyStore().containsAlias(KEY_ALIAS)

    /**
     * Creates the key on first use and returns the public half of the stored one after that.
     */
    fun ensureSigningKey(): DevicePublicKey {
        if (!hasSigningKey()) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEY_STORE).apply {
                initialize(
                    KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
            }.generateKeyPair()
        }
        val encoded = keyStore().getCertificate(KEY_ALIAS).publicKey.encoded
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.encodeToString(encoded, Base64.NO_WRAP).chunked(64).joinToString("\n") +
            "\n-----END PUBLIC KEY-----"
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(encoded).joinToString("") { "%02x".format(it) }
        return DevicePublicKey(SIGNATURE_ALGORITHM, pem, fingerprint)
    }

    fun deleteSigningKey() {
        keyStore().deleteEntry(KEY_ALIAS)
    }

    /**
     * Signs the challenge's UTF-8 bytes and returns the DER signature in Base64.
     */
    fun signChallenge(challenge: String): String {
        val privateKey = keyStore().getKey(KEY_ALIAS, null) as PrivateKey
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM).apply {
            initSign(privateKey)
            update(challenge.toByteArray(Charsets.UTF_8))
        }.sign()
        return Base64.encodeToString(signature, Base64.NO_WRAP)
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val KEY_ALIAS = "de24_rcplus_device_signing_key"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }
}
