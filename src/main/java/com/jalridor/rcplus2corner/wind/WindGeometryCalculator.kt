/*
 * Turns a validated WindInspectionPlan into 3D camera positions and route segments in a local
 * frame where x is east, y is north and z is up, with the tower base at the origin. calculate
 * first builds the tower segments, either as closed height rings or as vertical lanes. It then
 * builds one out-and-back segment per blade for each selected rotor side. One sequence counter is
 * shared by both local point builders, so numbers follow creation order, including non-capturing
 * return points. capturePoints flattens the segments and keeps only points with capture set.
 */
package com.jalridor.rcplus2corner.wind

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/** Mathematical mapping of [WindInspectionPlan] to inspection points and route segments. */
object WindGeometryCalculator {

    /**
     * Tapers the diameter linearly from the base to the top, with height clamped to 0..hubHeightM;
     * with the defaults (8 m base, 4 m top, 100 m hub), a height of 50 gives a radius of 3, and
     * any height above the hub gives a radius of 2.
     */
    @JvmStatic
    fun towerRadiusAt(plan: WindInspectionPlan, height: Double): Double {
        val ratio = (height / plan.hubHeightM).coerceIn(0.0, 1.0)
        val diameter =
            plan.towerBaseDiameterM + (plan.towerTopDiameterM - plan.towerBaseDiameterM) * ratio
        return diameter / 2.0
    }

    @JvmStatic
    fun calculate(plan: WindInspectionPlan): WindPlanGeometry {
        // Fails through require with an IllegalArgumentException that joins all validator messages
        // with newlines, before any geometry is built.
        val errors = WindPlanValidator.geometryErrors(plan)
        require(errors.isEmpty()) { errors.joinToString(separator = "\n") }

        val hub = WindPoint3D(0.0, 0.0, plan.hubHeightM)
        // Bearings run clockwise from north, so (sin, cos) is the horizontal unit vector along the
        // nacelle bearing and (cos, -sin) is its perpendicular, the horizontal axis of the rotor
        // plane.
        val bearing = Math.toRadians(plan.nacelleBearingDeg)
        val nacelleEast = sin(bearing)
        val nacelleNorth = cos(bearing)
        val rotorPlaneEast = cos(bearing)
        val rotorPlaneNorth = -sin(bearing)
        val segments = mutableListOf<WindRouteSegment>()

        // Incremented inside towerPoint and segmentPoint, so the order of those calls decides
        // every sequence number.
        var sequence = 1

        // Heights are spread evenly from min to max with both ends included; the defaults give
        // ceil(80 / 5) = 16 intervals, which is 17 heights: 5, 10, ..., 85.
        val towerHeightCount =
            ceil((plan.towerMaxHeightM - plan.towerMinHeightM) / plan.towerVerticalStepM).toInt()
        val towerHeights = (0..towerHeightCount).map { index ->
            plan.towerMinHeightM +
                (plan.towerMaxHeightM - plan.towerMinHeightM) * index / towerHeightCount
        }

        // Places the camera captureDistanceM outside the local tower surface at the same bearing
        // and height, aimed at the surface point; an angle of 0 faces north and PI/2 faces east.
        fun towerPoint(angle: Double, height: Double): WindCapturePoint {
            val radius = towerRadiusAt(plan, height)
            val distance = radius + plan.captureDistanceM
            return WindCapturePoint(
                component = WindComponent.TOWER,
                position = WindPoint3D(
                    sin(angle) * distance,
                    cos(angle) * distance,
                    height
                ),
                sequence = sequence++,
                target = WindPoint3D(sin(angle) * radius, cos(angle) * radius, height),
                face = WindFace.TOWER
            )
        }

        if (plan.towerPattern == WindTowerPattern.RINGS) {
            towerHeights.forEachIndexed { ringIndex, height ->
                val circumference = 2.0 * PI *
                    (towerRadiusAt(plan, height) + plan.captureDistanceM)
                // Keeps camera spacing at or below captureStepM, with at least 12 points; at a
                // height of 5 m the radius is 3.9, the camera circle is 11.9, its circumference is
                // about 74.8, so the ring gets 19 points.
                val pointCount = ceil(circumference / plan.captureStepM)
                    .toInt()
                    .coerceAtLeast(12)
                val points = (0 until pointCount).map { index ->
                    val angle = bearing + 2.0 * PI * index / pointCount
                    towerPoint(angle, height)
                }
                segments.add(
                    WindRouteSegment(
                        id = "tower-ring-$ringIndex",
                        title = "Höhenring ${ringIndex + 1}",
                        component = WindComponent.TOWER,
                        face = WindFace.TOWER,
                        points = points,
                        closed = true
                    )
                )
            }
        } else {
            // Lanes are spaced evenly around the tower, starting at the nacelle bearing; the
            // defaults give 12 lanes of 17 points.
            repeat(plan.towerLaneCount) { laneIndex ->
                val angle = bearing + 2.0 * PI * laneIndex / plan.towerLaneCount
                // Alternate direction so consecutive lanes connect at the same end
                val laneHeights =
                    if (laneIndex % 2 == 0) towerHeights else towerHeights.reversed()
                val points = laneHeights.map { height -> towerPoint(angle, height) }
                segments.add(
                    WindRouteSegment(
                        id = "tower-lane-$laneIndex",
                        title = "Vertikalbahn ${laneIndex + 1}",
                        component = WindComponent.TOWER,
                        face = WindFace.TOWER,
                        points = points
                    )
                )
            }
        }

        // Each blade index 0..2 is turned a further 120 degrees from rotorPositionDeg; at 0
        // degrees blade 0 points straight up from the hub, and growing angles swing it along the
        // rotor-plane axis.
        fun bladePoint(blade: Int, bladeRadius: Double): WindPoint3D {
            val rotorRad = Math.toRadians(plan.rotorPositionDeg + blade * 120.0)
            return WindPoint3D(
                sin(rotorRad) * rotorPlaneEast * bladeRadius,
                sin(rotorRad) * rotorPlaneNorth * bladeRadius,
                plan.hubHeightM + cos(rotorRad) * bladeRadius
            )
        }

        val sides = when (plan.rotorCoverage) {
            WindRotorCoverage.BOTH -> listOf(WindFace.FRONT, WindFace.REAR)
            WindRotorCoverage.FRONT -> listOf(WindFace.FRONT)
            WindRotorCoverage.REAR -> listOf(WindFace.REAR)
        }
        // The defaults give ceil(57 / 4) = 15 radial steps from the 3 m root to the 60 m tip.
        val radialStepCount = ceil(
            (plan.bladeLengthM - plan.bladeRootRadiusM) / plan.captureStepM
        ).toInt()

        sides.forEach { side ->
            val side_sign = if (side == WindFace.FRONT) 1.0 else -1.0
            repeat(3) { blade ->
                val component = WindComponent.entries[blade + 2]

                // Moves the camera captureDistanceM horizontally from the blade target, along the
                // nacelle bearing for FRONT and against it for REAR.
                fun segmentPoint(index: Int, camera: Boolean): WindCapturePoint {
                    val bladeRadius = plan.bladeRootRadiusM +
                        (plan.bladeLengthM - plan.bladeRootRadiusM) * index / radialStepCount
                    val target = bladePoint(blade, bladeRadius)
                    return WindCapturePoint(
                        component = component,
                        position = target.copy(
                            xEastM = target.xEastM +
                                side_sign * nacelleEast * plan.captureDistanceM,
                            yNorthM = target.yNorthM +
                                side_sign * nacelleNorth * plan.captureDistanceM
                        ),
                        sequence = sequence++,
                        target = target,
                        face = side,
                        capture = camera
                    )
                }

                // The outgoing leg has radialStepCount + 1 capturing points from root to tip, and
                // the return leg starts one step below the tip; the defaults give 16 captures and
                // 15 non-capturing points per blade and side.
                val out = (0..radialStepCount).map { index -> segmentPoint(index, true) }
                // Return leg back to the root without capturing
                val returning = ((radialStepCount - 1) downTo 0).map { index ->
                    segmentPoint(index, false)
                }
                segments.add(
                    WindRouteSegment(
                        id = "${side.name.lowercase()}-blade-${blade + 1}",
                        title = "${side.displayName} · Blatt ${blade + 1}",
                        component = component,
                        face = side,
                        points = out + returning
                    )
                )
            }
        }

        // Full-length tips are given in blade order, whatever the coverage.
        val boundaryPoints = (0..2).map { bladePoint(it, plan.bladeLengthM) }
        return WindPlanGeometry(
            towerBase = WindPoint3D(0.0, 0.0, 0.0),
            hub = hub,
            bladeTips = boundaryPoints,
            capturePoints = segments.flatMap { it.points }.filter { it.capture },
            segments = segments
        )
    }

    /**
     * Runs the whole calculation, so for an invalid plan it throws the same exception.
     */
    @JvmStatic fun expectedCapturePointCount(plan: WindInspectionPlan): Int =
        calculate(plan).capturePoints.size
}
