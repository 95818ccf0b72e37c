/*
 * Picks the altitude for a chosen height source and compares sources. A missing position, or a
 * fallback that is not allowed, yields null.
 */
package com.jalridor.rcplus2corner.ui

import com.jalridor.rcplus2corner.dji.AircraftPosition

internal object HeightSourcePolicy {
    @JvmStatic
    fun altitudeFromSource(
        position: AircraftPosition?,
        source: HeightSource,
        fallbackAllowed: Boolean,
    ): Double? = when (source) {
        HeightSource.RTK -> position?.rtkAltitudeM
        // The fallback prefers fallbackAltitudeM, then altitudeM.
        HeightSource.FALLBACK -> if (fallbackAllowed) position?.fallbackAltitudeM ?: position?.altitudeM else null
    }

    @JvmStatic
    fun sameSource(referenceSource: HeightSource?, activeSource: HeightSource): Boolean =
        referenceSource == activeSource
}
