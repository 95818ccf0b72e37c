/*
 * Runs one app session under Robolectric, steered entirely by system properties. It places the
 * aircraft, builds one of three activities chosen by -Dapp and sets it up, then starts the speech
 * engine by hand. After that it can log in, open a project and mission, and work through a
 * semicolon-separated step list. Finally it prints what the screen shows. The order matters: the
 * position is set before setup so the first refresh sees it, and the speech engine is started
 * after setup because the activity creates it. Each -Drestarts round recreates the activity
 * through the same controller and prints the screen again.
 */
package com.jalridor.rcplus2corner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Button
import com.jalridor.rcplus2corner.ui.BrandPreviewActivity
import com.jalridor.rcplus2corner.ui.De24LoginView
import com.jalridor.rcplus2corner.ui.MainActivity
import com.jalridor.rcplus2corner.ui.WindPlanningActivity
import dji.sdk.keyvalue.key.RemoteControllerKey
import java.time.Duration
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.keystore.AndroidKeyStoreProvider

/**
 * The README's start run, not part of the suite: Robolectric hosts the app as the controller
 * would, the stand-in aircraft hovers where -Dhover puts it, and the screen's texts and buttons
 * are printed. Only the host's part is done here; everything else runs through the app.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // With the default "0,0,100" this becomes hover(0.0, 0.0, 100.0, null): a connected
        // aircraft at the reference point with no RTK fix.
        hoverAt(System.getProperty("hover", "0,0,100"))
        AndroidKeyStoreProvider.install()
        val app = RuntimeEnvironment.getApplication()
        // "wind" and "preview" pick their activities, and any other value, including the default
        // "main", falls to MainActivity; setup() drives the activity through create, start and
        // resume before it is used.
        val controller = when (System.getProperty("app", "main")) {
            "wind" -> Robolectric.buildActivity(WindPlanningActivity::class.java)
            "preview" -> Robolectric.buildActivity(BrandPreviewActivity::class.java, Intent(app, BrandPreviewActivity::class.java).apply {
                // -Dextras takes comma-separated key=value pairs; items without '=' are dropped,
                // so an empty property adds nothing.
                System.getProperty("extras", "").split(',').filter { it.contains('=') }.forEach {
                    // limit = 2 keeps any further '=' in the value, e.g. "a=b=c" gives key "a" and
                    // value "b=c".
                    val (key, value) = it.split('=', limit = 2)
                    // Only the exact words "true" and "false" become Boolean extras; "True" or "1"
                    // stays a String.
                    if (value == "true" || value == "false") putExtra(key, value.toBoolean()) else putExtra(key, value)
                }
            })
            else -> Robolectric.buildActivity(MainActivity::class.java)
        }.setup()
        val activity: Activity = controller.get()
        // Robolectric's speech engine never initialises by itself and has no German voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        // ?.let skips this when setup created no speech engine; the German voice is registered
        // first so it is already known when the app receives the init callback.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        // -Dlogin is "email:password" split at the first ':', so "a:b:c" gives password "b:c";
        // without any ':' both fields get the whole string.
        System.getProperty("login")?.let { login ->
            val view = activity.content() as De24LoginView
            view.email.setText(login.substringBefore(':'))
            view.password.setText(login.substringAfter(':'))
            view.submit.performClick()
            // Either the login view is replaced or a toast appears; if neither happens, waitUntil
            // fails after five seconds.
            waitUntil { activity.content() !is De24LoginView || ShadowToast.getTextOfLatestToast() != null }
        }
        // -Dopen is text shown on the project's row; the click goes to the parent of the matching
        // label, and -Dmission is a zero-based index into the dialog that follows.
        System.getProperty("open")?.let { project ->
            waitUntil { activity.content().textContaining(project) != null }
            activity.content().textContaining(project)!!.let { (it.parent as android.view.View).performClick() }
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(System.getProperty("mission", "0").toInt())
        }
        // Each step: hover=east,north,altitude[,rtkAltitude]; wait=milliseconds; tap=button text; c2.
        System.getProperty("steps", "").split(';').filter { it.isNotBlank() }.forEach { step ->
            val argument = step.substringAfter('=', "").trim()
            // The name is the text before the first '=' and the argument is the text after it
            // (empty for "c2"); unknown names do nothing.
            when (step.substringBefore('=').trim()) {
                "hover" -> hoverAt(argument)
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(argument.toLong()))
                "tap" -> (activity.content().texts() + ShadowAlertDialog.getLatestAlertDialog()?.window?.decorView?.texts().orEmpty())
                    .first { it is Button && it.isShown && it.text.contains(argument) }.performClick()
                "c2" -> listOf(false, true).forEach { setKey(RemoteControllerKey.KeyCustomButton2Down, it) }
            }
            // Draining the main looper after each step lets the next step see the updated screen.
            shadowOf(Looper.getMainLooper()).idle()
        }
        settle()
        show(activity)
        // Restarting the app, as a pilot would after the operator approved the device.
        repeat(System.getProperty("restarts", "0").toInt()) {
            // This is a real wall-clock wait, e.g. pause=5 sleeps 5000 ms, because work outside
            // the looper's virtual clock needs actual time.
            Thread.sleep(System.getProperty("pause", "5").toLong() * 1000)
            // recreate() destroys and rebuilds the activity in the same controller, so
            // controller.get() returns the new instance.
            controller.recreate()
            settle()
            show(controller.get())
        }
    }

    /**
     * "east,north,altitude[,rtkAltitude]" is parsed as doubles, e.g. "10,5,30,47.2" gives
     * hover(10.0, 5.0, 30.0, 47.2); with three values the RTK altitude is null.
     */
    private fun hoverAt(spot: String) {
        val values = spot.split(',').map { it.trim().toDouble() }
        hover(values[0], values[1], values[2], values.getOrNull(3))
    }

    /** Lets background work finish and the screen's periodic refresh run for two seconds. */
    private fun settle() {
        // 20 rounds of 50 ms real sleep plus 100 ms of looper time give 2 s of screen time in
        // about 1 s of wall clock.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Prints the class name, then each visible non-blank text; buttons appear in brackets with
     * "(gesperrt)" when disabled, followed by the latest toast, a dialog still showing, and
     * everything the copilot has spoken.
     */
    private fun show(activity: Activity) {
        println("=== ${activity.javaClass.simpleName}")
        activity.content().texts().filter { it.isShown && it.text.isNotBlank() }.forEach {
            println(if (it is Button) "[${it.text}]${if (it.isEnabled) "" else " (gesperrt)"}" else it.text)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        // A dialog that was dismissed is skipped, and a null message prints as an empty line.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("Dialog: ${shadowOf(it).title}\n${shadowOf(it).message ?: ""}") }
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { println("Copilot: ${shadowOf(it).spokenTextList}") }
    }
}
