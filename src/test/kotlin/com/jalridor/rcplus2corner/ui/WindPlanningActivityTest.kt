/*
 * Walks WindPlanningActivity through the life of one plan: validation on preview, a local save, a
 * new empty plan, reopening the saved one, export to a document and import from one. Fields are
 * found by content description and buttons by their exact caption. The menu buttons open a list
 * dialog where the item index picks the action, so the indexes here follow that dialog's order.
 */
package com.jalridor.rcplus2corner.ui

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.jalridor.rcplus2corner.content
import com.jalridor.rcplus2corner.registerDocument
import com.jalridor.rcplus2corner.textContaining
import com.jalridor.rcplus2corner.texts
import com.jalridor.rcplus2corner.wind.WindInspectionPlan
import com.jalridor.rcplus2corner.wind.WindPlanJsonCodec
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WindPlanningActivityTest {
    /**
     * Built per test instance, so each test starts on a fresh activity.
     */
    private val activity = Robolectric.buildActivity(WindPlanningActivity::class.java).setup().get()

    /**
     * Fields are matched by content description, not by hint or text.
     */
    private fun field(title: String) = activity.content().texts().filterIsInstance<EditText>().first { it.contentDescription == title }

    private fun click(text: String) = (activity.content().texts().first { it is Button && it.text.toString() == text }).performClick()

    private fun chooseInMenu(button: String, item: Int) {
        click(button)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    @Test
    fun planIsCheckedSavedReopenedExportedAndImported() {
        click("Vorschau prüfen")
        // Preview on an empty form reports the missing project name.
        assertEquals("Projektname fehlt.", ShadowToast.getTextOfLatestToast())
        field("Projektname").setText("Windpark Ost")
        field("Anlagenkennung").setText("WEA 3")
        // A latitude typed with a decimal comma is accepted, and the export later reads it back as
        // 53.1.
        field("Breitengrad").setText("53,1")
        field("Längengrad").setText("8.2")
        click("Vorschau prüfen")
        assertNotNull(activity.content().textContaining("Eingaben plausibel"))
        assertNotNull(activity.content().textContaining("Aufnahmepunkte"))
        click("Lokal speichern")
        assertEquals("Prüfplan lokal gespeichert.", ShadowToast.getTextOfLatestToast())

        // Item 2 of the file menu starts a new plan and clears the fields.
        chooseInMenu("Datei / Neu", 2)
        assertEquals("", field("Projektname").text.toString())
        // Item 0 of the plan menu reopens the saved plan.
        chooseInMenu("Plan öffnen", 0)
        assertEquals("Windpark Ost", field("Projektname").text.toString())

        val exported = ByteArrayOutputStream()
        // Item 1 exports: the activity asks for a target through ACTION_CREATE_DOCUMENT and writes
        // the JSON to the URI it gets back.
        chooseInMenu("Datei / Neu", 1)
        val export = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.action)
        val target = android.net.Uri.parse("content://test/export.json")
        // The output stream is registered before the result is delivered, so the write lands in
        // exported.
        shadowOf(activity.contentResolver).registerOutputStream(target, exported)
        shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, Intent().setData(target))
        assertEquals("53.1", WindPlanJsonCodec.decode(exported.toString(Charsets.UTF_8)).latitude.toString())

        val imported = WindInspectionPlan(id = "wind-2", projectName = "Windpark West", turbineId = "WEA 9", latitude = 52.0, longitude = 7.0)
        // Item 0 imports: the JSON of the chosen document replaces the form, and a toast asks the
        // user to check the measures and patterns.
        chooseInMenu("Datei / Neu", 0)
        val import = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(import.intent, Activity.RESULT_OK, Intent().setData(registerDocument("plan.json", WindPlanJsonCodec.encode(imported).toByteArray())))
        assertEquals("Windpark West", field("Projektname").text.toString())
        assertEquals("Prüfplan importiert. Neue Maße und Muster bitte prüfen.", ShadowToast.getTextOfLatestToast())
    }
}
