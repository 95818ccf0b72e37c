/*
 * Exercises MainActivity as a whole: login through the login view, a stored session that skips it,
 * the project tiles with their three mode choices, a KMZ file picked through the document picker,
 * and the route into wind planning. Each test builds a fresh activity and waits for the project
 * list to load before touching it. The helpers find views by text, collect spinners by walking the
 * tree, and click buttons by their caption.
 */
package com.jalridor.rcplus2corner.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import com.jalridor.rcplus2corner.auth.AuthSession
import com.jalridor.rcplus2corner.auth.SessionStore
import com.jalridor.rcplus2corner.content
import com.jalridor.rcplus2corner.hover
import com.jalridor.rcplus2corner.mission.KmzMissionParsersTest
import com.jalridor.rcplus2corner.registerDocument
import com.jalridor.rcplus2corner.textContaining
import com.jalridor.rcplus2corner.waitUntil
import com.jalridor.rcplus2corner.zipOf
import dji.v5.manager.SDKManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun loggedIn(): MainActivity {
        // Saving a session before the activity starts makes it open the project list directly.
        SessionStore(RuntimeEnvironment.getApplication()).save(AuthSession("max@example.com", "token-1"))
        return start().also { activity -> waitUntil { activity.content().textContaining("Musterfeld Nord") != null } }
    }

    /**
     * Collects every Spinner in the tree depth-first, in child order.
     */
    private fun View.spinners(): List<Spinner> = when (this) {
        is Spinner -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).spinners() }
        else -> emptyList()
    }

    /**
     * Casts to Button, so the matched text must belong to a button or the cast throws.
     */
    private fun Activity.click(text: String) = (content().textContaining(text) as Button).performClick()

    @Test
    fun loginWithMockServiceShowsReleasedProjectsAndLogoutReturns() {
        val activity = start()
        // Starting MainActivity is enough to leave the DJI SDK registered.
        assertTrue(SDKManager.getInstance().isRegistered())
        val login = activity.content() as De24LoginView
        login.email.setText("max@example.com")
        login.password.setText("geheim")
        login.submit.performClick()
        waitUntil { activity.content().textContaining("Musterfeld Nord") != null }
        assertNotNull(activity.content().textContaining("Solarpark Nord"))
        // Projects that are not released do not appear in the list.
        assertNull(activity.content().textContaining("Nicht freigegeben"))
        assertNotNull(activity.content().textContaining("RC-Plus-Gerät: UNREGISTERED"))
        assertEquals("max@example.com", SessionStore(activity).load()!!.userEmail)

        // Logging out returns to the login view and clears the stored session.
        activity.click("Abmelden")
        assertTrue(activity.content() is De24LoginView)
        assertNull(SessionStore(activity).load())
    }

    @Test
    fun emailWithoutAtShowsTheFailure() {
        val activity = start()
        val login = activity.content() as De24LoginView
        // An email without @ fails with the login toast, and the submit button is enabled again
        // for another try.
        login.email.setText("max.example.com")
        login.password.setText("geheim")
        login.submit.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Anmeldung nicht möglich. Bitte E-Mail und Passwort prüfen.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.content() is De24LoginView && login.submit.isEnabled)
    }

    @Test
    fun storedSessionSkipsLoginAndTilesRouteToEachScreen() {
        val activity = loggedIn()
        // Update check skipped: no version.json URL is set.
        assertNull(activity.content().textContaining("Update"))
        // Choices 0, 1 and 2 open the capture, preplanned and hybrid screens. The last two sit as
        // child 1 of a container, so that child is the one checked.
        listOf(0 to De24CaptureView::class.java, 1 to PreplannedMissionScreen::class.java, 2 to HybridMissionScreen::class.java).forEach { (choice, screen) ->
            activity.content().textContaining("Musterfeld Nord")!!.let { (it.parent as View).performClick() }
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
            val shown = activity.content().let { if (it is De24CaptureView) it else (it as ViewGroup).getChildAt(1) }
            assertTrue(screen.name, screen.isInstance(shown))
            // "Zurück" leads back to the project list, which is awaited before the next choice.
            activity.click("Zurück")
            waitUntil { activity.content().textContaining("Musterfeld Nord") != null }
        }
    }

    @Test
    fun pickedKmzFileReachesTheScreensValidation() {
        // The aircraft position is set before start, so the automatic preflight checks see a
        // connected aircraft.
        hover(0.0, 0.0, 100.0)
        val activity = loggedIn()
        activity.content().textContaining("Solarpark Nord")!!.let { (it.parent as View).performClick() }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        activity.click("KMZ-Datei auswaehlen")
        // The file button starts ACTION_OPEN_DOCUMENT for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // A zip with template.kml and waylines.wpml under wpmz/ is registered as a document, and
        // its URI is returned as the picker result.
        val uri = registerDocument("nord.kmz", zipOf("wpmz/template.kml" to KmzMissionParsersTest.TEMPLATE, "wpmz/waylines.wpml" to KmzMissionParsersTest.WAYLINES))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The result appears only after the file is read, so the test waits for the plausibility
        // line.
        waitUntil { activity.content().textContaining("Gesamtstatus: plausibel") != null }
        assertNotNull(activity.content().textContaining("Status: Gueltig"))
        assertNotNull(activity.content().textContaining("Missionsname: Dach Nord"))
        // The start stays blocked here, since the manual checklist and the flight conditions are
        // not yet filled.
        assertNotNull(activity.content().textContaining("Missionsstart: gesperrt"))
        // The automatic checks follow the live capture state of the stand-in aircraft.
        assertNotNull(activity.content().textContaining("Drohne verbunden: Verbunden"))
        // Selecting item 2 in every spinner fills in the flight condition ranges.
        activity.content().spinners().forEach { it.setSelection(2) }
        waitUntil { activity.content().textContaining("Flugbedingungen: vollstaendig") != null }
    }

    @Test
    fun windButtonOpensWindPlanning() {
        val activity = loggedIn()
        activity.click("Windkraft-Planung")
        // Only the started intent is checked; the wind activity itself is not run here.
        assertEquals(WindPlanningActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
