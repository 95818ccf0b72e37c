package com.jalridor.rcplus2corner.device

/**
 * A short-lived device session from the backend's signed challenge.
 */
data class RcPlusDeviceSession(
    val token: String,
    val expiresAtEpochMillis: Long
) {
    /**
     * Valid while a token is present and its expiry lies in the future.
     */
    fun isValid(): Boolean = token.isNotBlank() && expiresAtEpochMillis > System.currentTimeMillis()
}
