/*
 * Logs in through Supabase Auth's password grant over a blocking HttpURLConnection and turns every
 * outcome into an AuthResult. login checks the configuration and the input, then posts email and
 * password as JSON and reads the body through readResponse. A non-2xx reply becomes the server's
 * error message, and a 2xx reply becomes an AuthSession. Any exception thrown along the way
 * becomes a Failure, so callers only ever receive AuthResult values.
 */
package com.jalridor.rcplus2corner.auth

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class SupabaseAuthService(
    private val supabaseUrl: String,
    private val anonKey: String,
) : AuthService {
    override fun login(email: String, password: String): AuthResult {
        if (supabaseUrl.isBlank() || anonKey.isBlank()) {
            return AuthResult.Failure("Supabase-Konfiguration fehlt.")
        }
        if (!email.contains("@") || password.isBlank()) {
            return AuthResult.Failure("Bitte E-Mail und Passwort eingeben.")
        }

        return try {
            // trimEnd('/') keeps a configured base ending in a slash from producing a double slash
            // before auth.
            val url = URL("${supabaseUrl.trimEnd('/')}/auth/v1/token?grant_type=password")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("apikey", anonKey)
                setRequestProperty("Authorization", "Bearer $anonKey")
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .toString()
            connection.outputStream.use { it.write(body.toByteArray()) }

            // readResponse has already asked for the status code, so the check below works on the
            // same completed response.
            val responseText = readResponse(connection)
            if (connection.responseCode !in 200..299) {
                // An empty error body is parsed as {}. The message then falls back from msg to
                // error_description to the generic German text.
                val error = JSONObject(responseText.ifBlank { "{}" })
                return AuthResult.Failure(
                    error.optString("msg", error.optString("error_description", "Anmeldung fehlgeschlagen.")),
                )
            }

            val json = JSONObject(responseText)
            val user = json.optJSONObject("user")
            AuthResult.Success(
                AuthSession(
                    userEmail = user?.optString("email")?.ifBlank { email.trim() } ?: email.trim(),
                    accessToken = json.optString("access_token"),
                    userId = user?.optString("id")?.takeIf { it.isNotBlank() },
                ),
            ).also {
                // A 2xx reply without access_token gives optString's empty string. The non-local
                // return then replaces the Success with a Failure.
                if (it.session.accessToken.isBlank()) {
                    return AuthResult.Failure("Supabase hat kein Zugriffstoken geliefert.")
                }
            }
        } catch (error: Exception) {
            // Covers malformed URLs, I/O errors and responses that are not valid JSON.
            AuthResult.Failure("Supabase-Anmeldung nicht erreichbar: ${error.message ?: "unbekannter Fehler"}")
        }
    }

    private fun readResponse(connection: HttpURLConnection): String {
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        // errorStream can be null when there is no body, and orEmpty turns that case into an empty
        // string.
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }
}
