/*
 * Checks that the copilot speaks at most one German phrase per state change and picks the most
 * important one when several change together. The base state comes from one CornerCaptureViewModel
 * refresh with the aircraft disconnected, and each later state is a copy of it with one or two
 * fields changed. The robolectric speech engine is initialised by hand so its spokenTextList
 * records every announcement.
 */
package com.jalridor.rcplus2corner.copilot

import android.speech.tts.TextToSpeech
import com.jalridor.rcplus2corner.cornerAt
import com.jalridor.rcplus2corner.dji.AircraftPositionProvider
import com.jalridor.rcplus2corner.dji.DjiConnectionManager
import com.jalridor.rcplus2corner.dji.DjiMissionUploadState
import com.jalridor.rcplus2corner.dji.DjiMissionUploadStatus
import com.jalridor.rcplus2corner.dji.RtkStatusProvider
import com.jalridor.rcplus2corner.hover
import com.jalridor.rcplus2corner.ui.CornerCaptureViewModel
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MissionCopilotManagerTest {
    @Test
    fun announcesOneEventPerChangeByPriority() {
        val app = RuntimeEnvironment.getApplication()
        val manager = MissionCopilotManager(DroneCopilot(app))
        // Robolectric's engine never initialises by itself and knows no German voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Starting disconnected makes the later switch to connected a change worth announcing.
        hover(0.0, 0.0, 100.0, connected = false)
        val connection = DjiConnectionManager().apply { initialize(app) }
        val base = CornerCaptureViewModel(connection, AircraftPositionProvider(connection), RtkStatusProvider(connection)).refresh(0L)

        // The first state has nothing before it to compare against, so nothing is spoken.
        manager.onStateChanged(base, null, 0L)
        assertEquals(emptyList<String>(), engine.spokenTextList)
        manager.onStateChanged(base.copy(connected = true), null, 1_000L)
        // A captured corner wins over the connection loss that comes with it.
        manager.onStateChanged(base.copy(capturedCorners = mapOf("A" to cornerAt("A", 0.0, 0.0))), null, 2_000L)
        val failed = DjiMissionUploadState(DjiMissionUploadStatus.FEHLER, message = "gesperrt")
        // The corners match the previous state, so the only new event is the failed upload, and
        // its phrase is spoken.
        manager.onStateChanged(base.copy(capturedCorners = mapOf("A" to cornerAt("A", 0.0, 0.0))), failed, 3_000L)
        assertEquals(
            listOf("Verbindung zur Drohne hergestellt.", "Punkt A erfasst.", "Mission konnte nicht in die Drohne geladen werden."),
            engine.spokenTextList,
        )
    }
}
