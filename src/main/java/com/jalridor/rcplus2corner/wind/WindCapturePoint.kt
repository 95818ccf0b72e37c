package com.jalridor.rcplus2corner.wind

/** Planned drone camera position and the inspected surface target. */
data class WindCapturePoint(
    val component: WindComponent,
    val position: WindPoint3D,
    val sequence: Int,
    val target: WindPoint3D = position,
    val face: WindFace = WindFace.FRONT,
    val capture: Boolean = true
)
