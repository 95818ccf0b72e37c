/*
 * Tests the backend clients against a local BackendServer that serves files from
 * stubs/backend/data and gives sessions a set lifetime. Each test instance starts its own server
 * in a field initializer and stops it in @After, so no state crosses tests. The device tests
 * register the controller, approve or revoke it through the admin endpoints as the operator, and
 * watch the secure project service react. The other tests cover plain login and project loading,
 * the update check, and key store signatures.
 */
package com.jalridor.rcplus2corner.backend

import android.util.Base64
import com.jalridor.rcplus2corner.auth.AuthResult
import com.jalridor.rcplus2corner.auth.AuthSession
import com.jalridor.rcplus2corner.auth.SupabaseAuthService
import com.jalridor.rcplus2corner.device.RcPlusDeviceIdentityStore
import com.jalridor.rcplus2corner.device.RcPlusDeviceKeyStore
import com.jalridor.rcplus2corner.update.UpdateCheckResult
import com.jalridor.rcplus2corner.update.UpdateChecker
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendServer
import stubs.backend.BackendServer.Companion.ANON_KEY
import stubs.keystore.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class BackendServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Session lifetime in milliseconds; 600_000 is ten minutes, far longer than a test runs, and
     * the field is a var so a test can swap in a short-lived server.
     */
    private var server = start(600_000L)
    /**
     * A getter, so after the server is replaced the URL uses the new server's port.
     */
    private val base get() = "http://127.0.0.1:${server.port}"

    /**
     * Port 0 lets the OS pick a free port, which server.port then reports.
     */
    private fun start(sessionMillis: Long) = BackendServer(0, File("stubs/backend/data"), sessionMillis).start()

    @After
    fun stop() = server.stop()

    /**
     * The cast throws if the login does not succeed, so a bad test account fails right here.
     */
    private fun pilot(): AuthSession = (SupabaseAuthService(base, ANON_KEY).login("pilot@example.com", "rcplus") as AuthResult.Success).session

    /**
     * The provider is installed before the service is built so its device keys can be created and
     * stored.
     */
    private fun secureService(): SecureRcPlusProjectService {
        AndroidKeyStoreProvider.install()
        return SecureRcPlusProjectService(app, base, ANON_KEY, "$base/functions/v1")
    }

    /** What the operator does: POST /admin/approve or /admin/revoke with the RC's pairing code. */
    private fun operator(action: String, pairingCode: String) {
        // The pairing code travels as a query parameter; any status other than 200 fails the test.
        val connection = URL("$base/admin/$action?pairing_code=$pairingCode").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun deviceRegistersWaitsForApprovalThenLoadsAssignmentsWithSignedSession() {
        val service = secureService()
        val session = pilot()
        // An unapproved device gets an empty list instead of an error, both before and after its
        // status is read.
        assertEquals(emptyList<ProjectAssignment>(), service.loadReleasedProjects(session))
        val waiting = service.deviceStatus()
        assertEquals(RcPlusDeviceRegistrationState.WAITING_FOR_APPROVAL, waiting.state)
        // The pairing code the operator has to enter is six characters long.
        assertEquals(6, waiting.pairingCode.length)
        assertEquals(emptyList<ProjectAssignment>(), service.loadReleasedProjects(session))

        operator("approve", waiting.pairingCode)
        val assignments = service.loadReleasedProjects(session)
        assertEquals(listOf("DE24-2026-101", "DE24-2026-102"), assignments.map { it.orderCode })
        assertEquals("Cloppenburg", assignments[0].location)
        assertEquals("2026-12-18", assignments[0].date)
        assertEquals(RcPlusDeviceRegistrationState.AUTHENTICATED, service.deviceStatus().state)
        // The server records one assignment_loaded event per assignment, and only after approval,
        // so the earlier empty loads left none.
        assertEquals(listOf("asg-1", "asg-2"), server.events.map { it.getString("assignment_id") })
        assertTrue(server.events.all { it.getString("event_type") == "assignment_loaded" })
    }

    @Test
    fun rejectedAssignmentsClearTheDeviceSessionAndARevokedDeviceRegistersAnew() {
        server.stop()
        // A 300 ms session lifetime lets the 400 ms sleep below expire the device session.
        server = start(300L)
        val service = secureService()
        val session = pilot()
        service.loadReleasedProjects(session)
        val first = service.deviceStatus()
        operator("approve", first.pairingCode)
        assertEquals(2, service.loadReleasedProjects(session).size)
        Thread.sleep(400)
        try {
            service.loadReleasedProjects(session)
            fail("expired device session accepted")
        } catch (expected: IllegalStateException) {
            assertEquals("Assignments nicht verfuegbar (401): Geraetesitzung ungueltig oder abgelaufen", expected.message)
        }
        // The rejected load clears the stored device session, and the next call gets a new one
        // without another approval, again with two assignments.
        assertNull(RcPlusDeviceIdentityStore(app).loadSession())
        assertEquals(2, service.loadReleasedProjects(session).size)

        // After a revoke the device starts over: no assignments, waiting for approval, with a new
        // id and a new key fingerprint.
        operator("revoke", first.pairingCode)
        assertEquals(emptyList<ProjectAssignment>(), service.loadReleasedProjects(session))
        val fresh = service.deviceStatus()
        assertEquals(RcPlusDeviceRegistrationState.WAITING_FOR_APPROVAL, fresh.state)
        assertNotEquals(first.rcplusDeviceId, fresh.rcplusDeviceId)
        assertNotEquals(first.publicKeyFingerprintSha256, fresh.publicKeyFingerprintSha256)
    }

    @Test
    fun supabaseLoginProjectsAndUpdateCheck() {
        // A wrong password yields Failure carrying the server's message rather than an exception.
        assertEquals(AuthResult.Failure("Invalid login credentials"), SupabaseAuthService(base, ANON_KEY).login("pilot@example.com", "falsch"))
        val projects = SupabaseProjectService(base, ANON_KEY).loadReleasedProjects(pilot())
        // This service lists projects in the order the server returns them, the reverse of the
        // assignment order above, and joins the address into three comma-separated parts.
        assertEquals(listOf("DE24-2026-102", "DE24-2026-101"), projects.map { it.orderCode })
        assertEquals(listOf(ProjectStatus.READY_FOR_RCPLUS, ProjectStatus.READY_FOR_RCPLUS), projects.map { it.status })
        assertEquals("Feldweg 3, 49661, Cloppenburg", projects[1].location)
        try {
            // An unknown token gets a 401, which surfaces as IllegalStateException with the status
            // code and the server's text.
            SupabaseProjectService(base, ANON_KEY).loadReleasedProjects(AuthSession("pilot@example.com", "abgelaufen"))
            fail("unknown token accepted")
        } catch (expected: IllegalStateException) {
            assertEquals("Auftraege nicht verfuegbar (401): JWT invalid or expired", expected.message)
        }

        // The app reports version code 1 and the served version.json names a newer release, so an
        // update is offered; a missing file gives Failed.
        val update = UpdateChecker(app, "$base/version.json").check() as UpdateCheckResult.UpdateAvailable
        assertEquals(1L, update.currentVersionCode)
        assertEquals("1.1", update.remoteInfo.latestVersionName)
        assertTrue(UpdateChecker(app, "$base/fehlt.json").check() is UpdateCheckResult.Failed)
    }

    @Test
    fun keyStoreSignaturesVerifyWithItsPemPublicKey() {
        AndroidKeyStoreProvider.install()
        val keyStore = RcPlusDeviceKeyStore()
        val key = keyStore.ensureSigningKey()
        // ensureSigningKey reuses the stored key, so a second call returns an equal key.
        assertEquals(key, keyStore.ensureSigningKey())
        // PEM to DER: the BEGIN/END lines are dropped and the Base64 body is joined before
        // decoding.
        val der = Base64.decode(key.publicKeyPem.lines().filterNot { it.startsWith("-----") }.joinToString(""), Base64.DEFAULT)
        val verifier = Signature.getInstance(key.algorithm).apply {
            // The JDK verifies with an EC key factory, which shows the exported key is a plain
            // X.509 EC public key.
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)))
            update("challenge-42".toByteArray())
        }
        assertTrue(verifier.verify(Base64.decode(keyStore.signChallenge("challenge-42"), Base64.DEFAULT)))
        keyStore.deleteSigningKey()
        // After the key is deleted, ensureSigningKey creates a fresh key with a different
        // fingerprint.
        assertNotEquals(key.fingerprintSha256, keyStore.ensureSigningKey().fingerprintSha256)
    }
}
