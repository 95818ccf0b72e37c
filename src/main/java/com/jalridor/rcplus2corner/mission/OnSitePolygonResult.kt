/*
 * Carries the outcome of an on-site polygon check: status, ordered corners, optional area and
 * perimeter, errors and warnings.
 */
package com.jalridor.rcplus2corner.mission

import com.jalridor.rcplus2corner.data.CornerPoint

data class OnSitePolygonResult(
    val status: OnSitePolygonStatus,
    val orderedCorners: List<CornerPoint>,
    val areaSquareMeters: Double? = null,
    val perimeterMeters: Double? = null,
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
) {
    companion object {
        const val REQUIRED_CORNERS = 4
    }

    val isComplete: Boolean get() = orderedCorners.size == REQUIRED_CORNERS
    val isValid: Boolean get() = status == OnSitePolygonStatus.VALID
    /**
     * Repeats the first corner at the end only when exactly four exist, so four corners give five
     * points; otherwise returns them as they are.
     */
    val closedPolygon: List<CornerPoint> get() = if (isComplete) orderedCorners + orderedCorners.first() else orderedCorners
    val validationErrors: List<String> get() = errors
}
