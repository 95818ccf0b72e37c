/*
 * Keeps a device's external ID, its pairing binding and a session token in one private
 * SharedPreferences file. ensureDeviceExternalId creates the ID on first use, and the binding and
 * session methods read and write their own keys. All writes use apply, so they finish
 * asynchronously.
 */
package com.jalridor.rcplus2corner.device

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class RcPlusDeviceIdentityStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("de24_rcplus_device_identity", Context.MODE_PRIVATE)

    /**
     * Returns the stored external ID. If it is absent or blank, as after the reset when
     * hasSigningKey is false, it generates and stores a new one.
     */
    fun ensureDeviceExternalId(hasSigningKey: Boolean): String {
        // Without a signing key any stored binding is stale, so start over with a fresh identity.
        if (!hasSigningKey) clearDeviceBinding()
        return preferences.getString(KEY_EXTERNAL_ID, null)?.takeIf { it.isNotBlank() }
            ?: ("de24-rcplus-${UUID.randomUUID()}").also {
                preferences.edit().putString(KEY_EXTERNAL_ID, it).apply()
            }
    }

    /**
     * A missing key reads as an empty string, so an unpaired device yields a binding whose fields
     * are all empty.
     */
    fun loadBinding(): RcPlusDeviceBinding = RcPlusDeviceBinding(
        deviceExternalId = preferences.getString(KEY_EXTERNAL_ID, "").orEmpty(),
        rcplusDeviceId = preferences.getString(KEY_DEVICE_ID, "").orEmpty(),
        pairingCode = preferences.getString(KEY_PAIRING_CODE, "").orEmpty(),
        pairingStatus = preferences.getString(KEY_PAIRING_STATUS, "").orEmpty(),
        publicKeyFingerprintSha256 = preferences.getString(KEY_PUBLIC_KEY_FINGERPRINT, "").orEmpty()
    )

    /**
     * This also overwrites the external ID, so a binding with an empty deviceExternalId makes the
     * next ensureDeviceExternalId call generate a new ID.
     */
    fun saveBinding(binding: RcPlusDeviceBinding) {
        preferences.edit()
            .putString(KEY_EXTERNAL_ID, binding.deviceExternalId)
            .putString(KEY_DEVICE_ID, binding.rcplusDeviceId)
            .putString(KEY_PAIRING_CODE, binding.pairingCode)
            .putString(KEY_PAIRING_STATUS, binding.pairingStatus)
            .putString(KEY_PUBLIC_KEY_FINGERPRINT, binding.publicKeyFingerprintSha256)
            .apply()
    }

    fun loadSession(): RcPlusDeviceSession? {
        val token = preferences.getString(KEY_SESSION_TOKEN, null).orEmpty()
        val expiresAt = preferences.getLong(KEY_SESSION_EXPIRES_AT, 0L)
        // Returns null unless a non-blank token and a positive expiry are both stored; only these
        // stored values are checked, not the current time.
        return token.takeIf { it.isNotBlank() && expiresAt > 0L }?.let { RcPlusDeviceSession(it, expiresAt) }
    }

    fun saveSession(session: RcPlusDeviceSession) {
        preferences.edit()
            .putString(KEY_SESSION_TOKEN, session.token)
            .putLong(KEY_SESSION_EXPIRES_AT, session.expiresAtEpochMillis)
            .apply()
    }

    fun clearSession() {
        preferences.edit().remove(KEY_SESSION_TOKEN).remove(KEY_SESSION_EXPIRES_AT).apply()
    }

    /**
     * Clears the whole file, so the session keys go along with the binding and the external ID.
     */
    fun clearDeviceBinding() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_EXTERNAL_ID = "device_external_id"
        const val KEY_DEVICE_ID = "rcplus_device_id"
        const val KEY_PAIRING_CODE = "pairing_code"
        const val KEY_PAIRING_STATUS = "pairing_status"
        const val KEY_PUBLIC_KEY_FINGERPRINT = "public_key_fingerprint_sha256"
        const val KEY_SESSION_TOKEN = "device_session_token"
        const val KEY_SESSION_EXPIRES_AT = "device_session_expires_at"
    }
}
