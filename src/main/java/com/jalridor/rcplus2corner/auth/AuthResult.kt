/*
 * Result of a login attempt: either a session or a user-facing failure message.
 */
package com.jalridor.rcplus2corner.auth

sealed class AuthResult {
    data class Success(val session: AuthSession) : AuthResult()
    data class Failure(val message: String) : AuthResult()
}
