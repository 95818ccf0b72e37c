/*
 * Starts BrandPreviewActivity with intent extras and checks which sample screen it draws. With
 * screen=login it shows the login layout; otherwise it shows the capture layout, with or without a
 * connected aircraft. findMap walks the view tree to reach the corner map and read its state.
 */
package com.jalridor.rcplus2corner.ui

import android.content.Intent
import com.jalridor.rcplus2corner.allText
import com.jalridor.rcplus2corner.content
import com.jalridor.rcplus2corner.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrandPreviewActivityTest {
    /**
     * The extras are put on the launching Intent before setup, so the activity already has them
     * when it builds its layout.
     */
    private fun preview(extras: Intent.() -> Unit) = Robolectric.buildActivity(
        BrandPreviewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BrandPreviewActivity::class.java).apply(extras),
    ).setup().get()

    @Test
    fun showsLoginOrCaptureLayoutWithSampleData() {
        val login = preview { putExtra("screen", "login") }.content().texts()
        // In the preview the login button is shown but disabled.
        assertFalse(login.first { it.text.startsWith("Anmelden") }.isEnabled)

        // With blocked set to false the capture sample has corners A and B placed, offers point C,
        // and shows the map in live view.
        val capture = preview { putExtra("blocked", false) }.content()
        assertTrue(capture.allText().contains("Punkt C übernehmen  ·  C2"))
        val map = capture.findMap()
        assertEquals(listOf("A", "B"), map.state.polygon!!.orderedCorners.map { it.corner })
        assertEquals(com.jalridor.rcplus2corner.map.MapMode.LIVE_VIEW, map.state.mapMode)

        val blocked = preview { putExtra("blocked", true) }.content()
        assertTrue(blocked.allText().contains("DROHNE NICHT VERBUNDEN"))
        // When blocked, the map shows no polygon at all.
        assertEquals(null, blocked.findMap().state.polygon)
    }

    /**
     * Depth-first search. A leaf that is not the map throws, runCatching turns that into null for
     * firstNotNullOf, and a group with no match throws from firstNotNullOf in turn.
     */
    private fun android.view.View.findMap(): MainActivity.CornerMapView = when (this) {
        is MainActivity.CornerMapView -> this
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOf { runCatching { getChildAt(it).findMap() }.getOrNull() }
        else -> throw NoSuchElementException()
    }
}
