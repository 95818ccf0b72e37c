/*
 * Plain value holder for a turbine's 3D tower base, hub, blade tips, capture points and route
 * segments.
 */
package com.jalridor.rcplus2corner.wind

data class WindPlanGeometry(
    val towerBase: WindPoint3D,
    val hub: WindPoint3D,
    val bladeTips: List<WindPoint3D>,
    val capturePoints: List<WindCapturePoint>,
    val segments: List<WindRouteSegment> = emptyList(),
)
