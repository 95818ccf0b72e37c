/*
 * Data for a logged-in user; userId stays null when the backend supplies none.
 */
package com.jalridor.rcplus2corner.auth

data class AuthSession(
    val userEmail: String,
    val accessToken: String,
    val userId: String? = null,
)
