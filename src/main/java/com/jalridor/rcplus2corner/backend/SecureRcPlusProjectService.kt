/*
 * Handles an Android client's device-bound backend workflow. It keeps a locally held signing key
 * and a persisted device binding consistent, then registers the device or refreshes its
 * registration. Once the backend reports the device as active, it signs a server challenge to get
 * a short-lived device session, loads project assignments and reports an event for each one. All
 * HTTP traffic goes through callEndpoint, which sends the user's bearer token, the anon key and
 * the device headers. The key store, the identity store and latestStatus are shared state; every
 * stage overwrites latestStatus so deviceStatus can report progress, and recordEvent relies on the
 * binding and session that loadReleasedProjects persisted.
 */
package com.jalridor.rcplus2corner.backend

import android.content.Context
import android.util.Log
import com.jalridor.rcplus2corner.auth.AuthSession
import com.jalridor.rcplus2corner.device.DevicePublicKey
import com.jalridor.rcplus2corner.device.RcPlusDeviceBinding
import com.jalridor.rcplus2corner.device.RcPlusDeviceIdentityStore
import com.jalridor.rcplus2corner.device.RcPlusDeviceKeyStore
import com.jalridor.rcplus2corner.device.RcPlusDeviceSession
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements ProjectService on top of the secure device endpoints. The three configuration strings
 * are checked for blankness on each load, and rcplusApiBase prefixes every request URL.
 */
class SecureRcPlusProjectService(
    context: Context,
    private val supabaseUrl: String,
    private val anonKey: String,
    private val rcplusApiBase: String,
) : ProjectService {
    /**
     * Holds the device signing key; its fingerprint is what ties a stored binding to this key.
     */
    private val keyStore = RcPlusDeviceKeyStore()
    /**
     * Persists the binding, the device session and the external id, using the application context
     * rather than the caller's.
     */
    private val identityStore = RcPlusDeviceIdentityStore(context.applicationContext)
    @Volatile
    private var latestStatus: RcPlusDeviceStatus = RcPlusDeviceStatus()

    override fun deviceStatus(): RcPlusDeviceStatus = latestStatus

    /**
     * Runs the full sequence: validate config, reconcile key and binding, register or refresh,
     * stop with an empty list unless active, obtain a device session, fetch assignments, then emit
     * one event per assignment. Any non-2xx step throws IllegalStateException after setting an
     * ERROR status.
     */
    override fun loadReleasedProjects(session: AuthSession): List<ProjectAssignment> {
        validateConfiguration()
        var publicKey = keyStore.ensureSigningKey()
        var binding = identityStore.loadBinding()
        // A stored fingerprint that differs from the current key means the binding and session
        // belong to an older key, so both are wiped and a default binding is used.
        if (binding.publicKeyFingerprintSha256.isNotBlank() && binding.publicKeyFingerprintSha256 != publicKey.fingerprintSha256) {
            identityStore.clearDeviceBinding()
            identityStore.clearSession()
            binding = RcPlusDeviceBinding()
        }
        // Called after ensureSigningKey, so hasSigningKey reflects the key that was just ensured.
        val deviceExternalId = identityStore.ensureDeviceExternalId(keyStore.hasSigningKey())
        // The rebuilt binding keeps only the external id and fingerprint; its other fields take
        // their defaults, which normally sends the flow into registerDevice below.
        if (binding.deviceExternalId != deviceExternalId || binding.publicKeyFingerprintSha256 != publicKey.fingerprintSha256) {
            binding = RcPlusDeviceBinding(deviceExternalId = deviceExternalId, publicKeyFingerprintSha256 = publicKey.fingerprintSha256)
        }
        if (binding.rcplusDeviceId.isBlank()) {
            binding = registerDevice(session, binding, publicKey)
        } else {
            binding = refreshRegistrationStatus(session, binding)
            // Only known bindings are refreshed; if the backend now reports a revoked status, the
            // key, binding and session are all discarded and the device registers again as a new
            // identity.
            if (isRevoked(binding)) {
                Log.w(TAG, "RC Plus device was revoked by backend; creating fresh registration identity.")
                identityStore.clearDeviceBinding()
                identityStore.clearSession()
                keyStore.deleteSigningKey()
                publicKey = keyStore.ensureSigningKey()
                val freshDeviceExternalId = identityStore.ensureDeviceExternalId(keyStore.hasSigningKey())
                binding = RcPlusDeviceBinding(deviceExternalId = freshDeviceExternalId, publicKeyFingerprintSha256 = publicKey.fingerprintSha256)
                binding = registerDevice(session, binding, publicKey)
            }
        }
        // Covers both a fresh registration and a refresh that is not yet approved. It overwrites
        // the status that registerDevice or refreshRegistrationStatus set, and drops any session
        // so that no stale token is reused later.
        if (!isActive(binding)) {
            identityStore.clearSession()
            updateStatus(RcPlusDeviceRegistrationState.WAITING_FOR_APPROVAL, binding, "Wartet auf Freigabe")
            return emptyList()
        }
        // Returns the persisted session while it is valid; otherwise it performs the
        // challenge–signature handshake.
        val deviceSession = ensureDeviceSession(session, binding, publicKey)
        updateStatus(
            RcPlusDeviceRegistrationState.AUTHENTICATED,
            binding,
            "RC Plus authentifiziert",
            sessionExpiresAtEpochMillis = deviceSession.expiresAtEpochMillis,
        )
        // recordEvent turns failures inside its network call into results, and those results are
        // discarded here, so a failed event does not stop the assignments from being returned.
        val assignments = fetchAssignments(session, binding, deviceSession)
        assignments.forEach { assignment ->
            recordEvent(
                session = session,
                assignment = assignment,
                eventType = EVENT_ASSIGNMENT_LOADED,
                metadata = mapOf("source" to "secure_assignment_endpoint"),
            )
        }
        return assignments
    }

    /**
     * Uses the persisted binding and session instead of anything passed in, so it can only succeed
     * after a load has stored an active binding and a valid session.
     */
    override fun recordEvent(
        session: AuthSession,
        assignment: ProjectAssignment,
        eventType: String,
        metadata: Map<String, String>,
    ): RcPlusEventResult {
        val binding = identityStore.loadBinding()
        val deviceSession = identityStore.loadSession()
        // Returns a failure without any network call when no device id or valid session is stored.
        if (binding.rcplusDeviceId.isBlank() || deviceSession == null || !deviceSession.isValid()) {
            return RcPlusEventResult(false, "Keine gueltige RC-Plus-Geraetesitzung.")
        }
        return runCatching {
            val body = JSONObject()
                .put("event_type", eventType)
                .put("assignment_id", assignment.assignmentId)
                .put("project_id", assignment.projectId)
                .put("rcplus_device_id", binding.rcplusDeviceId)
                .put("metadata", JSONObject(metadata))
            val response = callEndpoint(ENDPOINT_EVENTS, "POST", session, body, binding, deviceSession)
            if (response.code !in 200..299) {
                // An auth rejection invalidates the stored session, so the next load requests a
                // fresh challenge instead of reusing the token.
                if (response.code == 401 || response.code == 403) identityStore.clearSession()
                RcPlusEventResult(false, "Statusrueckmeldung abgelehnt (${response.code}).")
            } else {
                RcPlusEventResult(true)
            }
        }.getOrElse { error -> RcPlusEventResult(false, error.message ?: "Statusrueckmeldung fehlgeschlagen.") }
    }

    /**
     * Sends the public key PEM, algorithm, fingerprint and pilot identity. No device session
     * header is sent because none can exist before registration.
     */
    private fun registerDevice(session: AuthSession, binding: RcPlusDeviceBinding, publicKey: DevicePublicKey): RcPlusDeviceBinding {
        val body = JSONObject()
            .put("device_external_id", binding.deviceExternalId)
            .put("display_name", "JalriDor RC Plus")
            .put("platform", "DJI_RC_PLUS_2_ANDROID")
            .put("public_key", publicKey.publicKeyPem)
            .put("public_key_algorithm", publicKey.algorithm)
            .put("public_key_fingerprint_sha256", publicKey.fingerprintSha256)
            .put("pilot_user_id", session.userId.orEmpty())
            .put("pilot_email", session.userEmail)
        val response = callEndpoint(ENDPOINT_REGISTER, "POST", session, body, binding, deviceSession = null)
        if (response.code !in 200..299) {
            val message = apiErrorMessage(response, "Geräteregistrierung fehlgeschlagen")
            updateStatus(RcPlusDeviceRegistrationState.ERROR, binding, message)
            throw IllegalStateException(message)
        }
        // A blank body is parsed as an empty object, so mergeBinding keeps every existing field.
        val updated = mergeBinding(binding, JSONObject(response.text.ifBlank { "{}" }))
        identityStore.saveBinding(updated)
        // After registration the result is ACTIVE when the backend already approved the device,
        // and otherwise REGISTRATION_REQUESTED.
        updateStatus(if (isActive(updated)) RcPlusDeviceRegistrationState.ACTIVE else RcPlusDeviceRegistrationState.REGISTRATION_REQUESTED, updated, if (isActive(updated)) "RC Plus aktiviert" else "Wartet auf Freigabe")
        return updated
    }

    private fun refreshRegistrationStatus(session: AuthSession, binding: RcPlusDeviceBinding): RcPlusDeviceBinding {
        // queryString drops blank values, so a binding without a device id sends only the external
        // id.
        val query = queryString(mapOf("device_external_id" to binding.deviceExternalId, "rcplus_device_id" to binding.rcplusDeviceId))
        val response = callEndpoint("$ENDPOINT_REGISTRATION_STATUS?$query", "GET", session, null, binding, null)
        // A 404 returns the binding unchanged without saving it or updating the status; the caller
        // then judges activity from the stored pairing status.
        if (response.code == 404) return binding
        if (response.code !in 200..299) {
            val message = apiErrorMessage(response, "Registrierungsstatus nicht verfuegbar")
            updateStatus(RcPlusDeviceRegistrationState.ERROR, binding, message)
            throw IllegalStateException(message)
        }
        val updated = mergeBinding(binding, JSONObject(response.text.ifBlank { "{}" }))
        identityStore.saveBinding(updated)
        updateStatus(if (isActive(updated)) RcPlusDeviceRegistrationState.ACTIVE else RcPlusDeviceRegistrationState.WAITING_FOR_APPROVAL, updated, if (isActive(updated)) "RC Plus aktiviert" else "Wartet auf Freigabe")
        return updated
    }

    private fun ensureDeviceSession(session: AuthSession, binding: RcPlusDeviceBinding, publicKey: DevicePublicKey): RcPlusDeviceSession {
        // A persisted session is reused while isValid reports true, which skips both network calls
        // below.
        identityStore.loadSession()?.takeIf { it.isValid() }?.let { return it }
        val challengeBody = JSONObject()
            .put("rcplus_device_id", binding.rcplusDeviceId)
            .put("device_external_id", binding.deviceExternalId)
            .put("public_key_fingerprint_sha256", publicKey.fingerprintSha256)
        val challengeResponse = callEndpoint(ENDPOINT_CHALLENGE, "POST", session, challengeBody, binding, null)
        if (challengeResponse.code !in 200..299) {
            val message = apiErrorMessage(challengeResponse, "Challenge konnte nicht angefordert werden")
            updateStatus(RcPlusDeviceRegistrationState.ERROR, binding, message)
            throw IllegalStateException(message)
        }
        val challengeJson = JSONObject(challengeResponse.text.ifBlank { "{}" })
        // The challenge text is read from "challenge" or, failing that, "nonce"; its id may be
        // blank.
        val challenge = challengeJson.firstText("challenge", "nonce")
        val challengeId = challengeJson.firstText("challenge_id", "")
        if (challenge.isBlank()) throw IllegalStateException("Backend hat keine Challenge geliefert.")
        // The challenge text is signed with the key store's signing key; the backend checks this
        // against the registered fingerprint sent alongside.
        val signature = keyStore.signChallenge(challenge)
        val sessionBody = JSONObject()
            .put("rcplus_device_id", binding.rcplusDeviceId)
            .put("device_external_id", binding.deviceExternalId)
            .put("challenge_id", challengeId)
            .put("challenge", challenge)
            .put("signature", signature)
            .put("signature_algorithm", publicKey.algorithm)
            .put("public_key_fingerprint_sha256", publicKey.fingerprintSha256)
        val sessionResponse = callEndpoint(ENDPOINT_SESSION, "POST", session, sessionBody, binding, null)
        if (sessionResponse.code !in 200..299) {
            val message = apiErrorMessage(sessionResponse, "Geraeteauthentifizierung fehlgeschlagen")
            // A rejected signature also clears any stored session before the failure is reported.
            identityStore.clearSession()
            updateStatus(RcPlusDeviceRegistrationState.ERROR, binding, message)
            throw IllegalStateException(message)
        }
        val sessionJson = JSONObject(sessionResponse.text.ifBlank { "{}" })
        // The token may arrive under any of several keys, and the first non-blank one wins.
        val token = sessionJson.firstText("device_session_token", "session_token", "session_jwt", "session_nonce", "session_id")
        val expiresAt = parseExpiryMillis(sessionJson.firstText("expires_at", "expiresAt"))
        // parseExpiryMillis substitutes now plus ten minutes when the expiry is missing or
        // unparseable, so this check mainly rejects a blank token or an explicit expiry that is
        // already past.
        if (token.isBlank() || expiresAt <= System.currentTimeMillis()) {
            throw IllegalStateException("Backend hat keine gueltige kurzlebige Geraetesitzung geliefert.")
        }
        return RcPlusDeviceSession(token, expiresAt).also(identityStore::saveSession)
    }

    /**
     * Loads assignments with the device session header and maps each row to a ProjectAssignment.
     * Fields are read from the row, or from a nested project object, with fixed fallback values.
     */
    private fun fetchAssignments(session: AuthSession, binding: RcPlusDeviceBinding, deviceSession: RcPlusDeviceSession): List<ProjectAssignment> {
        val response = callEndpoint(ENDPOINT_ASSIGNMENTS, "GET", session, null, binding, deviceSession)
        // The session is cleared before the status check, so a 401 or 403 invalidates it even
        // though the method then throws.
        if (response.code == 401 || response.code == 403) identityStore.clearSession()
        if (response.code !in 200..299) {
            val message = apiErrorMessage(response, "Assignments nicht verfuegbar")
            updateStatus(RcPlusDeviceRegistrationState.ERROR, binding, message, deviceSession.expiresAtEpochMillis)
            throw IllegalStateException(message)
        }
        val rows = assignmentRows(response.text)
        val assignments = mutableListOf<ProjectAssignment>()
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            // Project fields may be nested under one of three keys; when none is present, the row
            // itself is treated as the project.
            val project = row.optJSONObject("project") ?: row.optJSONObject("projects") ?: row.optJSONObject("project_data") ?: row
            val assignmentId = row.firstText("assignment_id", "", "mission_assignment_id")
            // Rows without an assignment id are skipped because events and device binding refer to
            // that id.
            if (assignmentId.isBlank()) continue
            assignments += ProjectAssignment(
                projectId = row.firstText("project_id").ifBlank { project.firstText("", "project_id") },
                orderCode = project.firstText("project_number", "order_code", "mission_code", "").ifBlank { "" },
                projectName = project.firstText("project_name", "title", "name", "site_name", "plant_name").ifBlank { "Unbenanntes Projekt" },
                siteName = project.firstText("site_name", "plant_name", "asset_name", "project_name", "title", "name").ifBlank { "PV-Anlage" },
                customerName = project.firstText("customer_name", "organization", "organization_name", "company", "customer_company"),
                location = project.locationText(),
                date = project.firstText("project_date", "scheduled_at", "requested_at", "created_at").take(10),
                missionType = project.firstText("mission_type").ifBlank { "Solar PV Standard" },
                status = row.firstText("status").ifBlank { "active" },
                assignmentId = assignmentId,
                rcplusDeviceId = row.firstText("rcplus_device_id").ifBlank { binding.rcplusDeviceId },
                pilotUserId = row.firstText("pilot_user_id").ifBlank { session.userId.orEmpty() },
                kmzHashSha256 = row.firstText("kmz_hash_sha256", "", "sha256"),
            )
        }
        // Only the first eight characters of the device id are logged.
        Log.i(TAG, "Secure assignment load: returned=${assignments.size}, device=${binding.rcplusDeviceId.take(8)}...")
        return assignments
    }

    /**
     * Builds the URL with exactly one slash between base and endpoint, even when the base ends
     * with a slash and the endpoint starts with one. Connection and I/O exceptions propagate to
     * the caller.
     */
    private fun callEndpoint(endpoint: String, method: String, session: AuthSession, body: JSONObject?, binding: RcPlusDeviceBinding, deviceSession: RcPlusDeviceSession?): ApiResponse {
        val connection = (URL("${rcplusApiBase.trimEnd('/')}/${endpoint.trimStart('/')}").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are 15 s to connect and 20 s to read.
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("apikey", anonKey)
            setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-DE24-RCPLUS-DEVICE-EXTERNAL-ID", binding.deviceExternalId)
            if (binding.rcplusDeviceId.isNotBlank()) setRequestProperty("X-DE24-RCPLUS-DEVICE-ID", binding.rcplusDeviceId)
            if (deviceSession != null) setRequestProperty("X-DE24-RCPLUS-DEVICE-SESSION", deviceSession.token)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        // The body is written before responseCode is read, because reading the code sends the
        // request.
        if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        return ApiResponse(code, readResponse(connection))
    }

    /**
     * Reads fields from a nested "device" object when present, otherwise from the top level. Each
     * blank field keeps the binding's current value.
     */
    private fun mergeBinding(binding: RcPlusDeviceBinding, json: JSONObject): RcPlusDeviceBinding {
        val device = json.optJSONObject("device") ?: json
        return binding.copy(
            rcplusDeviceId = device.firstText("rcplus_device_id", "device_id", "").ifBlank { binding.rcplusDeviceId },
            pairingCode = device.firstText("pairing_code", "registration_code", "code").ifBlank { binding.pairingCode },
            pairingStatus = device.firstText("pairing_status", "status", "registration_status").lowercase(Locale.US).ifBlank { binding.pairingStatus },
            publicKeyFingerprintSha256 = device.firstText("public_key_fingerprint_sha256").ifBlank { binding.publicKeyFingerprintSha256 },
        )
    }

    /**
     * Active requires both a device id and an approved-style status; a status of "active" without
     * an id is still treated as pending.
     */
    private fun isActive(binding: RcPlusDeviceBinding): Boolean = binding.rcplusDeviceId.isNotBlank() && binding.pairingStatus in ACTIVE_STATUSES

    private fun isRevoked(binding: RcPlusDeviceBinding): Boolean = binding.pairingStatus in REVOKED_STATUSES

    /**
     * Replaces the whole status object; the session expiry is omitted unless a caller passes it.
     */
    private fun updateStatus(state: RcPlusDeviceRegistrationState, binding: RcPlusDeviceBinding, message: String, sessionExpiresAtEpochMillis: Long? = null) {
        latestStatus = RcPlusDeviceStatus(state, binding.pairingCode, binding.rcplusDeviceId, binding.deviceExternalId, binding.publicKeyFingerprintSha256, message, sessionExpiresAtEpochMillis)
    }

    private fun validateConfiguration() {
        if (supabaseUrl.isBlank() || anonKey.isBlank() || rcplusApiBase.isBlank()) {
            // The status is set before throwing so that deviceStatus shows why loading stopped.
            latestStatus = RcPlusDeviceStatus(state = RcPlusDeviceRegistrationState.ERROR, message = "RC-Plus Backend-Konfiguration fehlt.")
            throw IllegalStateException("RC-Plus Backend-Konfiguration fehlt.")
        }
    }

    /**
     * Accepts either a bare JSON array or an object that wraps the array under "assignments",
     * "data" or "items". Anything else, including a blank body, yields an empty array.
     */
    private fun assignmentRows(responseText: String): JSONArray {
        val trimmed = responseText.trim()
        if (trimmed.startsWith("[")) return JSONArray(trimmed)
        val json = JSONObject(trimmed.ifBlank { "{}" })
        return json.optJSONArray("assignments") ?: json.optJSONArray("data") ?: json.optJSONArray("items") ?: JSONArray()
    }

    // Returns the first non-blank value among the given keys, treating a literal "null" as missing.
    private fun JSONObject.firstText(vararg names: String): String {
        for (name in names) {
            val value = optString(name, "").trim()
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }

    /**
     * Prefers a single address-like field. Otherwise it joins the non-blank parts, so street "A"
     * with city "C" and no postal code gives "A, C", and no parts at all gives the fixed
     * placeholder.
     */
    private fun JSONObject.locationText(): String {
        firstText("address", "location", "site_address", "location_name").takeIf { it.isNotBlank() }?.let { return it }
        return listOf(firstText("street"), firstText("postal_code", "zip", "zipcode"), firstText("city", "town")).filter { it.isNotBlank() }.joinToString(", ").ifBlank { "Standort offen" }
    }

    /**
     * For code 403 with body {"message":"denied"} the result is "fallback (403): denied". A
     * non-JSON body makes the parse fail, so the result is "fallback (403).".
     */
    private fun apiErrorMessage(response: ApiResponse, fallback: String): String {
        val detail = runCatching { JSONObject(response.text.ifBlank { "{}" }).firstText("message", "error", "hint", "details") }.getOrDefault("")
        return "$fallback (${response.code})" + if (detail.isNotBlank()) ": $detail" else "."
    }

    private fun parseExpiryMillis(value: String): Long {
        if (value.isBlank()) return System.currentTimeMillis() + DEFAULT_SESSION_MS
        // Numeric values below 10^10 are epoch seconds, larger ones epoch milliseconds.
        value.toLongOrNull()?.let { return if (it < 10_000_000_000L) it * 1000L else it }
        // Non-numeric values are parsed as ISO-8601 instants; any other text falls back to the
        // default lifetime.
        return try {
            Instant.parse(value).toEpochMilli()
        } catch (_: DateTimeParseException) {
            System.currentTimeMillis() + DEFAULT_SESSION_MS
        }
    }

    private fun queryString(values: Map<String, String>): String = values.filterValues { it.isNotBlank() }.map { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }.joinToString("&")

    /**
     * Uses the error stream for non-2xx codes; when that stream is null, the result is an empty
     * string.
     */
    private fun readResponse(connection: HttpURLConnection): String {
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    /**
     * Holds a status code and its body text. The body is read in full before the connection is
     * dropped.
     */
    private data class ApiResponse(val code: Int, val text: String)

    /**
     * Endpoint names are relative to rcplusApiBase. DEFAULT_SESSION_MS is ten minutes. The status
     * sets are compared against statuses that mergeBinding has already lowercased.
     */
    private companion object {
        const val TAG = "DE24_SECURE_RC"
        const val ENDPOINT_REGISTER = "de24-rcplus-register"
        const val ENDPOINT_REGISTRATION_STATUS = "de24-rcplus-registration-status"
        const val ENDPOINT_CHALLENGE = "de24-rcplus-challenge"
        const val ENDPOINT_SESSION = "de24-rcplus-session"
        const val ENDPOINT_ASSIGNMENTS = "de24-rcplus-assignments"
        const val ENDPOINT_EVENTS = "de24-rcplus-events"
        const val EVENT_ASSIGNMENT_LOADED = "assignment_loaded"
        const val DEFAULT_SESSION_MS = 10 * 60 * 1000L
        val ACTIVE_STATUSES = setOf("active", "activated", "approved")
        val REVOKED_STATUSES = setOf("revoked", "widerrufen", "gesperrt")
    }
}
