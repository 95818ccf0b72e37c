// Stand-in for the app's web backend: Supabase password login and the projects table, the RC-Plus
// device functions and version.json, served on 127.0.0.1 from the data files in one folder. Login
// is a plain check against users.json; device registration, approval, signed challenges,
// short-lived device sessions, assignments and events are done for real, in memory.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(port: Int, private val dataDir: File, private val sessionMillis: Long = 10 * 60_000L) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val accessTokens = ConcurrentHashMap<String, JSONObject>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val sessions = ConcurrentHashMap<String, DeviceSession>()
    val events = CopyOnWriteArrayList<JSONObject>()
    val port: Int get() = server.address.port

    private class Device(
        val id: String,
        val externalId: String,
        val publicKey: PublicKey,
        val fingerprint: String,
        val pilotEmail: String,
        val pairingCode: String,
        @Volatile var status: String = "pending",
    ) {
        fun json(): JSONObject = JSONObject()
            .put("rcplus_device_id", id)
            .put("device_external_id", externalId)
            .put("pairing_code", pairingCode)
            .put("pairing_status", status)
            .put("public_key_fingerprint_sha256", fingerprint)
    }

    private class Challenge(val deviceId: String, val text: String, val expiresAt: Long)
    private class DeviceSession(val deviceId: String, val expiresAt: Long)
    private class Request(val method: String, val path: String, val query: Map<String, String>, val headers: (String) -> String, val body: JSONObject)
    private class Reply(val code: Int, val body: String)

    fun start(): BackendServer = apply {
        server.createContext("/") { exchange -> respond(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The operator's approval of a pending device, found by the pairing code the RC shows. */
    fun approve(pairingCode: String): Boolean = setStatus(pairingCode, "active")

    fun revoke(pairingCode: String): Boolean = setStatus(pairingCode, "revoked")

    private fun setStatus(pairingCode: String, status: String): Boolean {
        val device = devices.values.firstOrNull { it.pairingCode == pairingCode } ?: return false
        device.status = status
        if (status == "revoked") sessions.values.removeIf { it.deviceId == device.id }
        return true
    }

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            route(Request(exchange.requestMethod, exchange.requestURI.path, query, { exchange.requestHeaders.getFirst(it).orEmpty() }, JSONObject(text.ifBlank { "{}" })))
        } catch (error: Exception) {
            error(400, error.message ?: error.javaClass.simpleName)
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(request: Request): Reply {
        val path = request.path.trimEnd('/')
        return when {
            path == "/version.json" -> Reply(200, File(dataDir, "version.json").readText())
            path.startsWith("/admin/") -> admin(path.removePrefix("/admin/"), request)
            request.headers("apikey") != ANON_KEY -> error(401, "Invalid API key")
            // Only the password grant is answered here. A refresh_token grant falls through to the
            // user check and gets 401, whereas Supabase's token endpoint also refreshes sessions.
            path == "/auth/v1/token" && request.query["grant_type"] == "password" -> login(request.body)
            user(request) == null -> error(401, "JWT invalid or expired")
            path == "/rest/v1/projects" -> projects(request.query)
            path.startsWith("/functions/v1/") -> function(path.removePrefix("/functions/v1/"), request)
            else -> error(404, "Not found")
        }
    }

    private fun login(body: JSONObject): Reply {
        val user = rows("users.json").firstOrNull {
            it.optString("email").equals(body.optString("email"), ignoreCase = true) && it.optString("password") == body.optString("password")
        } ?: return Reply(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid login credentials").put("msg", "Invalid login credentials").toString())
        val token = "access-${UUID.randomUUID()}"
        val publicUser = JSONObject().put("id", user.getString("id")).put("email", user.getString("email"))
        accessTokens[token] = publicUser
        // The token is a random string, not a signed JWT, and stays valid until the server stops,
        // whatever expires_in says. No refresh_token is returned, while Supabase's password grant
        // gives an expiring JWT and a refresh token.
        return Reply(200, JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 3600).put("user", publicUser).toString())
    }

    private fun user(request: Request): JSONObject? = accessTokens[request.headers("Authorization").removePrefix("Bearer ")]

    private fun projects(query: Map<String, String>): Reply {
        var rows = rows("projects.json")
        // Only order=created_at.desc and a numeric limit are read. Other PostgREST parameters,
        // such as select or column filters, are ignored, and every row goes back to each signed-in
        // user.
        if (query["order"] == "created_at.desc") rows = rows.sortedByDescending { it.optString("created_at") }
        query["limit"]?.toIntOrNull()?.let { rows = rows.take(it) }
        return Reply(200, JSONArray(rows).toString())
    }

    private fun function(name: String, request: Request): Reply {
        val body = request.body
        return when (name) {
            "de24-rcplus-register" -> register(body, user(request)!!)
            "de24-rcplus-registration-status" -> devices[request.query["rcplus_device_id"]]
                ?.let { Reply(200, JSONObject().put("device", it.json()).toString()) } ?: error(404, "Geraet unbekannt")
            "de24-rcplus-challenge" -> challenge(body)
            "de24-rcplus-session" -> session(body)
            "de24-rcplus-assignments" -> deviceSession(request)?.let { assignments(it) } ?: error(401, "Geraetesitzung ungueltig oder abgelaufen")
            "de24-rcplus-events" -> deviceSession(request)?.let { device ->
                events += JSONObject(body.toString()).put("rcplus_device_id", device.id).put("received_at", Instant.now().toString())
                Reply(201, JSONObject().put("ok", true).toString())
            } ?: error(401, "Geraetesitzung ungueltig oder abgelaufen")
            else -> error(404, "Funktion unbekannt")
        }
    }

    private fun register(body: JSONObject, user: JSONObject): Reply {
        val pem = body.getString("public_key")
        val der = Base64.getDecoder().decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""))
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }
        if (fingerprint != body.optString("public_key_fingerprint_sha256")) return error(400, "Fingerprint passt nicht zum Schluessel")
        val externalId = body.getString("device_external_id")
        val existing = devices.values.firstOrNull { it.externalId == externalId && it.fingerprint == fingerprint && it.status != "revoked" }
        val device = existing ?: Device(
            id = UUID.randomUUID().toString(),
            externalId = externalId,
            publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)),
            fingerprint = fingerprint,
            pilotEmail = user.getString("email"),
            pairingCode = "%06d".format(random.nextInt(1_000_000)),
        ).also { devices[it.id] = it }
        return Reply(if (existing == null) 201 else 200, JSONObject().put("device", device.json()).toString())
    }

    private fun activeDevice(body: JSONObject): Device? =
        devices[body.optString("rcplus_device_id")]?.takeIf { it.status == "active" }

    private fun challenge(body: JSONObject): Reply {
        val device = activeDevice(body) ?: return error(403, "Geraet nicht freigegeben")
        if (device.fingerprint != body.optString("public_key_fingerprint_sha256")) return error(403, "Schluessel passt nicht zum Geraet")
        val id = UUID.randomUUID().toString()
        val text = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))
        challenges[id] = Challenge(device.id, text, System.currentTimeMillis() + CHALLENGE_MILLIS)
        return Reply(200, JSONObject().put("challenge_id", id).put("challenge", text).toString())
    }

    private fun session(body: JSONObject): Reply {
        val device = activeDevice(body) ?: return error(403, "Geraet nicht freigegeben")
        // A challenge is used once, by the device it was issued to, before it expires.
        val challenge = challenges.remove(body.optString("challenge_id"))
            ?.takeIf { it.deviceId == device.id && it.text == body.optString("challenge") && it.expiresAt > System.currentTimeMillis() }
            ?: return error(401, "Challenge ungueltig oder abgelaufen")
        val valid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(device.publicKey)
                update(challenge.text.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(body.optString("signature")))
            }
        }.getOrDefault(false)
        if (!valid) return error(401, "Signatur ungueltig")
        val token = "device-session-${UUID.randomUUID()}"
        val expiresAt = System.currentTimeMillis() + sessionMillis
        sessions[token] = DeviceSession(device.id, expiresAt)
        return Reply(200, JSONObject().put("device_session_token", token).put("expires_at", Instant.ofEpochMilli(expiresAt).toString()).toString())
    }

    private fun deviceSession(request: Request): Device? {
        val session = sessions[request.headers("X-DE24-RCPLUS-DEVICE-SESSION")] ?: return null
        if (session.expiresAt <= System.currentTimeMillis() || session.deviceId != request.headers("X-DE24-RCPLUS-DEVICE-ID")) return null
        return devices[session.deviceId]?.takeIf { it.status == "active" }
    }

    private fun assignments(device: Device): Reply {
        val rows = rows("assignments.json").filter { it.optString("pilot_email").equals(device.pilotEmail, ignoreCase = true) }
            .map { it.put("rcplus_device_id", device.id) }
        return Reply(200, JSONObject().put("assignments", JSONArray(rows)).toString())
    }

    private fun admin(action: String, request: Request): Reply = when (action) {
        "devices" -> Reply(200, JSONArray(devices.values.map { it.json() }).toString())
        "events" -> Reply(200, JSONArray(events).toString())
        "approve", "revoke" -> {
            val code = request.query["pairing_code"].orEmpty()
            val done = request.method == "POST" && if (action == "approve") approve(code) else revoke(code)
            if (done) Reply(200, JSONObject().put("ok", true).toString()) else error(404, "Kein Geraet mit diesem Kopplungscode")
        }
        else -> error(404, "Not found")
    }

    private fun rows(file: String): List<JSONObject> = JSONArray(File(dataDir, file).readText()).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    private fun error(code: Int, message: String) = Reply(code, JSONObject().put("message", message).toString())

    companion object {
        const val ANON_KEY = "local-anon-key"
        private const val CHALLENGE_MILLIS = 60_000L
    }
}

/** Starts the stand-in: port (default 8787), data folder (default stubs/backend/data), device session seconds (default 600). */
fun main(args: Array<String>) {
    val server = BackendServer(
        args.getOrNull(0)?.toInt() ?: 8787,
        File(args.getOrNull(1) ?: "stubs/backend/data"),
        (args.getOrNull(2)?.toLong() ?: 600L) * 1000L,
    ).start()
    println("Backend stand-in on http://127.0.0.1:${server.port} (anon key ${BackendServer.ANON_KEY})")
    Thread.currentThread().join()
}
