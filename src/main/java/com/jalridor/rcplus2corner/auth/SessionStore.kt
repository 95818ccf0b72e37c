/*
 * Keeps one AuthSession in a private SharedPreferences file so it survives restarts. save writes
 * all three keys in one editor commit through apply, which writes in the background. load rebuilds
 * the session, and clear wipes the file.
 */
package com.jalridor.rcplus2corner.auth

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("de24_portal_session", Context.MODE_PRIVATE)

    fun load(): AuthSession? {
        // Returns null unless both email and token are stored; a missing user id is allowed.
        val email = preferences.getString(KEY_EMAIL, null) ?: return null
        val token = preferences.getString(KEY_TOKEN, null) ?: return null
        return AuthSession(
            userEmail = email,
            accessToken = token,
            userId = preferences.getString(KEY_USER_ID, null),
        )
    }

    fun save(session: AuthSession) {
        preferences.edit()
            .putString(KEY_EMAIL, session.userEmail)
            .putString(KEY_TOKEN, session.accessToken)
            .putString(KEY_USER_ID, session.userId)
            .apply()
    }

    fun clear() {
        // Removes every key in this preferences file, not just the three constants below.
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_EMAIL = "email"
        const val KEY_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
    }
}
