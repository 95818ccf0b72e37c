/*
 * Tests CornerCaptureViewModel directly with a DJI connection and its position and RTK providers.
 * It covers the module edge reference, the 7-8 m band above it, capture of four corners, mission
 * calculation and job building. It also covers RTK takeover and the minimum distance between
 * corners. The time is passed in explicitly through now, so holds depend on the spacing of the
 * samples here and not on a running clock.
 */
package com.jalridor.rcplus2corner.ui

import com.jalridor.rcplus2corner.dji.AircraftPositionProvider
import com.jalridor.rcplus2corner.dji.DjiConnectionManager
import com.jalridor.rcplus2corner.dji.RtkStatusProvider
import com.jalridor.rcplus2corner.hover
import com.jalridor.rcplus2corner.mission.OnSiteWorkflowState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CornerCaptureViewModelTest {
    /**
     * The connection is initialized once per test instance and then shared by both providers and
     * the view model.
     */
    private val connection = DjiConnectionManager().apply { initialize(RuntimeEnvironment.getApplication()) }
    private val viewModel = CornerCaptureViewModel(connection, AircraftPositionProvider(connection), RtkStatusProvider(connection))
    // Captures refresh at the clock's time, so the samples here start from it and run ahead.
    private var now = System.currentTimeMillis()

    /** Three samples 600 ms apart at one spot, enough for the height and position holds. */
    private fun holdAt(eastM: Double, northM: Double, altitudeM: Double): CaptureUiState {
        hover(eastM, northM, altitudeM)
        // Samples are taken at now, now+600 and now+1200, and now is left 1200 ms ahead, so the
        // next hold starts from there.
        repeat(2) { viewModel.refresh(now); now += 600 }
        return viewModel.refresh(now)
    }

    private fun captureReference(): CaptureUiState {
        hover(0.0, 0.0, 100.0)
        // The reference is taken at 100 m without an RTK altitude, so its source is FALLBACK.
        return viewModel.captureModuleEdgeReference(now)
    }

    @Test
    fun referenceHeightBandAndFourCornersGiveAMission() {
        val reference = captureReference()
        assertEquals(100.0, reference.moduleEdgeReferenceAltitude!!, 0.0)
        assertEquals(HeightSource.FALLBACK, reference.moduleEdgeReferenceSource)

        // At 109 m the aircraft is 9 m above the edge, over the 7-8 m band, so capture is blocked
        // with a hint to go lower. At 105 m it is 5 m above, under the band.
        val high = holdAt(0.0, 0.0, 109.0)
        assertFalse(high.canCapture)
        assertEquals("Hoehe reduzieren - Zielbereich 7-8 m ueber Modulkante.", high.captureQuality.message)
        assertEquals(CornerCaptureStatus.ALTITUDE_INVALID, high.cornerCaptureStatuses["A"])
        assertEquals("Hoehe erhoehen - Zielbereich 7-8 m ueber Modulkante.", holdAt(0.0, 0.0, 105.0).captureQuality.message)

        listOf("A" to (0.0 to 0.0), "B" to (40.0 to 0.0), "C" to (40.0 to 20.0), "D" to (0.0 to 20.0)).forEach { (corner, spot) ->
            val ready = holdAt(spot.first, spot.second, 107.5)
            assertEquals(corner, ready.activeCorner)
            assertTrue(corner, ready.canCapture)
            // The stored altitude is the height above the edge, 7.5, not the raw 107.5 m.
            val captured = viewModel.captureActiveCorner().capturedCorners.getValue(corner)
            assertEquals(7.5, captured.altitudeM!!, 1e-9)
            // Each corner records that it had no RTK fix and used the fallback source.
            assertEquals("NONE; FALLBACK", captured.rtkStatus)
        }
        val complete = viewModel.refresh(now)
        assertTrue(complete.canSave && complete.canCalculateMission)
        assertEquals("Eckpunkte vollstaendig", complete.statusMessage)
        assertEquals(OnSiteWorkflowState.POLYGON_READY, complete.workflowState)
        val mission = viewModel.calculateMission()
        assertEquals(5, mission.localMission!!.flightLines.size)
        assertEquals(OnSiteWorkflowState.MISSION_PREVIEW, mission.workflowState)
        // buildJob keeps the corners in order from A to D and derives jobId by trimming and
        // replacing space and slash with hyphens, so " Dach 7/A " becomes "Dach-7-A".
        assertEquals(listOf("A", "B", "C", "D"), viewModel.buildJob(" Dach 7/A ", "").corners.map { it.corner })
        assertEquals("Dach-7-A", viewModel.buildJob(" Dach 7/A ", "").jobId)
    }

    @Test
    fun rtkTakeoverWithFallbackOffDropsTheFallbackReference() {
        // An RTK altitude is present, but the reference is still taken from the fallback height of
        // 100 m.
        hover(0.0, 0.0, 100.0, rtkAltitude = 312.4)
        viewModel.captureModuleEdgeReference(now)
        viewModel.setFallbackEnabled(false)
        // Six refreshes 600 ms apart span 3.6 s, which is long enough for the fix hold before
        // takeOverRtk.
        repeat(6) { now += 600; viewModel.refresh(now) }
        val taken = viewModel.takeOverRtk(now)
        assertEquals(HeightSource.RTK, taken.activeHeightSource)
        // The fallback altitude cannot serve as an RTK reference; the edge has to be taken again.
        assertNull(taken.moduleEdgeReferenceAltitude)
        assertNull(taken.heightAboveModuleEdge)
    }

    @Test
    fun cornerTooCloseToTheLastOneStaysBlocked() {
        captureReference()
        holdAt(0.0, 0.0, 107.5)
        viewModel.captureActiveCorner()
        // B lies 1 m from A, under the 2 m minimum. The status is ERROR, and a forced capture adds
        // no corner.
        val close = holdAt(1.0, 0.0, 107.5)
        assertFalse(close.canCapture)
        assertEquals(CornerCaptureStatus.ERROR, close.cornerCaptureStatuses["B"])
        assertEquals("Punkt zu nah am vorherigen Eckpunkt: 1,00 m. Mindestabstand: 2,0 m.", close.statusMessage)
        assertEquals(1, viewModel.captureActiveCorner().capturedCorners.size)
    }
}
