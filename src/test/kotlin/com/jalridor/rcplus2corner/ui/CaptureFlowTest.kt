/*
 * Drives MainActivity through the corner capture screen from end to end. It covers a saved session
 * that skips login, choosing the capture mode for the first project, four corner captures, the
 * mission parameters, and saving with export and upload. It also covers the C2 button, RTK
 * takeover and the thermal switch. Time moves only when the main looper is idled, so each hold()
 * lets the screen's periodic refresh see the new aircraft position before a button is read or
 * clicked. openCapture must run first, because view reads from the activity it creates.
 */
package com.jalridor.rcplus2corner.ui

import android.app.AlertDialog
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import com.jalridor.rcplus2corner.allText
import com.jalridor.rcplus2corner.auth.AuthSession
import com.jalridor.rcplus2corner.auth.SessionStore
import com.jalridor.rcplus2corner.content
import com.jalridor.rcplus2corner.hover
import com.jalridor.rcplus2corner.setKey
import com.jalridor.rcplus2corner.textContaining
import com.jalridor.rcplus2corner.texts
import com.jalridor.rcplus2corner.waitUntil
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.v5.manager.KeyManager
import java.io.File
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CaptureFlowTest {
    private lateinit var activity: MainActivity
    /**
     * Read anew on each access, because the shown content changes and activity is only assigned in
     * openCapture.
     */
    private val view get() = activity.content() as De24CaptureView

    /** Opens the capture screen of the first project, the aircraft hovering at the module edge. */
    private fun openCapture(rtkAltitude: Double? = null) {
        // The height of 100 m becomes the module edge reference once the reference button is
        // pressed. Captures then hover at 107.5 m, which is 7.5 m above it.
        hover(0.0, 0.0, 100.0, rtkAltitude)
        // A session stored before start makes the activity skip the login screen.
        SessionStore(RuntimeEnvironment.getApplication()).save(AuthSession("max@example.com", "token-1"))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        // Firing onInit with SUCCESS enables speech output, which the check of spoken texts at the
        // end of the first test depends on.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The project list appears only after loading, so the test waits for the project tile.
        waitUntil { activity.content().textContaining("Musterfeld Nord") != null }
        (activity.content().textContaining("Musterfeld Nord")!!.parent as View).performClick()
        // Item 0 of the mode dialog opens the capture screen. MainActivityTest routes items 1 and
        // 2 to the other screens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        hold(500)
    }

    /**
     * Advances the main looper clock by the given time and runs every posted task that falls due
     * within it.
     */
    private fun hold(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun captureAt(eastM: Double, northM: Double) {
        hover(eastM, northM, 107.5)
        // The wait of 1.5 s exceeds the 1.2 s span of three samples 600 ms apart, which the view
        // model needs for its height and position holds.
        hold(1_500)
        view.capture.performClick()
    }

    private fun parameterDialog(altitude: String) {
        // Once four corners are stored, the capture button opens the parameter dialog instead of
        // capturing.
        view.capture.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Only the first EditText is filled. The toast text for "hoch" shows that this field is
        // the flight altitude.
        dialog.window!!.decorView.texts().filterIsInstance<EditText>().first().setText(altitude)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Running the posted work of the click updates the status line and the map before the
        // assertions read them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fourCornersParametersMissionSaveAndUpload() {
        openCapture()
        // Sets the module edge reference at 100 m, after which the button offers to set it again.
        view.reference.performClick()
        assertEquals("Modulkanten-Referenz neu setzen", view.reference.text)
        // The corners from A to D trace a 40 m by 20 m rectangle and are captured in that order.
        listOf(0.0 to 0.0, 40.0 to 0.0, 40.0 to 20.0, 0.0 to 20.0).forEach { (east, north) -> captureAt(east, north) }
        assertTrue(view.allText().contains("4 von 4 gespeichert"))
        assertEquals("Missionsparameter", view.capture.text)

        parameterDialog("hoch")
        // A non-numeric altitude is rejected with a toast, and the button stays on the parameter
        // step.
        assertEquals("Ungültiger Wert: Flughöhe (m). Parameter nicht übernommen.", ShadowToast.getTextOfLatestToast())
        assertEquals("Missionsparameter", view.capture.text)
        parameterDialog("20")
        // At an altitude of 20 m the plan has five flight lines, the same count as in
        // PvMissionPlannerTest.
        assertTrue(view.fullStatus.text.contains("Mission: 5 Fluglinien"))
        val map = activity.content().findMap()
        assertEquals(4, map.state.polygon!!.orderedCorners.size)
        assertEquals(5, map.state.missionPlan!!.flightLines.size)
        assertEquals(20.0, map.state.missionPlan!!.profile.altitudeM, 0.0)
        assertTrue(map.state.dronePosition != null)

        // The third step saves. The result dialog lists the saved corners.json path and the
        // outcome of each handoff.
        view.capture.performClick()
        val saved = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The file path is cut out of the dialog message, and the JSON is read back from disk to
        // check the job id and corner count.
        val json = JSONObject(File(Regex("corners.json gespeichert: (\\S+)").find(saved)!!.groupValues[1]).readText())
        assertEquals("DE24-RC-001", json.getString("job_id"))
        assertEquals(4, json.getJSONArray("corners").length())
        assertTrue(saved, saved.contains("DJI Pilot 2: DJI Pilot 2 Uebergabe ist vorbereitet, aber noch nicht technisch angebunden."))
        assertTrue(saved, saved.contains("Backend: Eckpunkte nicht übergeben."))
        assertTrue(saved, saved.contains("DJI-Mission: DJI-Mission erstellt. (DE24-RC-001.kmz)"))
        // The upload fails with the safety-stop text, while the KMZ is still written to the
        // missions folder.
        assertTrue(saved, saved.contains("DJI-Upload: FEHLER – DJI-Upload ist nach Sicherheitsstopp gesperrt. Mission nur lokal pruefen."))
        assertTrue(File(activity.getExternalFilesDir(null), "JalriDor/missions/DE24-RC-001.kmz").length() > 0)

        // Lets queued speech run before the spoken texts are read.
        hold(500)
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertTrue(spoken.toString(), spoken.containsAll(listOf("Punkt A erfasst.", "Punkt D erfasst.", "Mission konnte nicht in die Drohne geladen werden.")))
    }

    @Test
    fun closeCornerStaysBlockedButC2CapturesItManually() {
        openCapture()
        view.reference.performClick()
        captureAt(0.0, 0.0)
        // A point 1 m east of A is below the 2 m minimum, so automatic capture stays disabled.
        hover(1.0, 0.0, 107.5)
        hold(1_500)
        assertFalse(view.capture.isEnabled)
        assertEquals("Punkt zu nah am vorherigen Eckpunkt: 1,00 m. Mindestabstand: 2,0 m.", view.instruction.text)
        // Releasing first and then pressing gives C2 a change from false to true, which captures
        // point B even though it is too close.
        setKey(RemoteControllerKey.KeyCustomButton2Down, false)
        setKey(RemoteControllerKey.KeyCustomButton2Down, true)
        assertEquals("C2 · Punkt B erfasst", view.c2.text)
        assertTrue(view.allText().contains("2 von 4 gespeichert"))
        // Releasing and pressing again within the debounce does nothing.
        setKey(RemoteControllerKey.KeyCustomButton2Down, false)
        setKey(RemoteControllerKey.KeyCustomButton2Down, true)
        assertTrue(view.allText().contains("2 von 4 gespeichert"))

        // "Letzten Punkt löschen" removes only the last corner. The reset clears all corners and
        // also the reference, as the reset button text shows.
        activity.content().textContaining("Letzten Punkt löschen")!!.performClick()
        assertTrue(view.allText().contains("1 von 4 gespeichert"))
        activity.content().textContaining("Erfassung zurücksetzen")!!.performClick()
        assertTrue(view.allText().contains("0 von 4 gespeichert"))
        assertEquals("Modulkante als Referenz übernehmen", view.reference.text)
    }

    @Test
    fun rtkTakeoverNeedsAHeldFixAndFallbackTogglesBack() {
        // With an RTK altitude given, takeover stays disabled until the fix has been held for long
        // enough; here it is enabled after 3.5 s.
        openCapture(rtkAltitude = 312.4)
        view.reference.performClick()
        assertFalse(view.takeover.isEnabled)
        hold(3_500)
        assertTrue(view.takeover.isEnabled)
        // The takeover makes RTK the height source and switches the fallback off in the same step.
        view.takeover.performClick()
        assertTrue(view.fullStatus.text.contains("RTK uebernommen. Fallback ausgeschaltet."))
        assertTrue(view.fullStatus.text.contains("Höhenquelle: RTK"))
        assertEquals("GPS/Fallback AUS", view.fallback.text)
        // Turning the fallback back on returns the height source to FALLBACK.
        view.fallback.performClick()
        assertEquals("GPS/Fallback AN", view.fallback.text)
        assertTrue(view.fullStatus.text.contains("Höhenquelle: FALLBACK"))
    }

    @Test
    fun thermalTogglesOnlyWithAnInfraredSource() {
        // Without a stream source range there is no infrared camera, so clicking thermal leaves it
        // off.
        setKey(CameraKey.KeyCameraVideoStreamSourceRange, null)
        openCapture()
        view.thermal.performClick()
        assertEquals("THERMAL AUS", view.thermal.text)
        // Once INFRARED_CAMERA is in the range and a refresh has run, the click sets the live
        // stream source to it.
        setKey(CameraKey.KeyCameraVideoStreamSourceRange, listOf(CameraVideoStreamSourceType.WIDE_CAMERA, CameraVideoStreamSourceType.INFRARED_CAMERA))
        hold(500)
        view.thermal.performClick()
        assertEquals("THERMAL AN", view.thermal.text)
        val source = KeyManager.getInstance().getValue(KeyTools.createKey(CameraKey.KeyCameraVideoStreamSource))
        assertEquals(CameraVideoStreamSourceType.INFRARED_CAMERA, source)
        assertTrue(view.allText().contains("DJI Livebild: Thermal"))
        // Cleared again, so later tests do not start with an infrared source in the key store.
        setKey(CameraKey.KeyCameraVideoStreamSourceRange, null)
    }

    /**
     * The same depth-first search as in BrandPreviewActivityTest. A branch with no match throws,
     * and runCatching skips it.
     */
    private fun View.findMap(): MainActivity.CornerMapView = when (this) {
        is MainActivity.CornerMapView -> this
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOf { runCatching { getChildAt(it).findMap() }.getOrNull() }
        else -> throw NoSuchElementException()
    }
}
