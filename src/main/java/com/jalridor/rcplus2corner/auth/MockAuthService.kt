/*
 * Accepts any email containing @ with a non-blank password and returns a session with a random
 * token prefixed mock-, with no network call.
 */
package com.jalridor.rcplus2corner.auth

import java.util.UUID

class MockAuthService : AuthService {
    override fun login(email: String, password: String): AuthResult {
        if (!email.contains("@") || password.isBlank()) {
            return AuthResult.Failure("Anmeldung nicht möglich. Bitte E-Mail und Passwort prüfen.")
        }

        return AuthResult.Success(
            AuthSession(
                userEmail = email.trim(),
                accessToken = "mock-${UUID.randomUUID()}",
            ),
        )
    }
}
