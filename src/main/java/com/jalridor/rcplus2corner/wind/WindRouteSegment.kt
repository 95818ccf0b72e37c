/*
 * Named group of capture points for one component face, optionally marked closed.
 */
package com.jalridor.rcplus2corner.wind

data class WindRouteSegment(
    val id: String,
    val title: String,
    val component: WindComponent,
    val face: WindFace,
    val points: List<WindCapturePoint>,
    val closed: Boolean = false
)
