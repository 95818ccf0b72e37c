/*
 * Draws a schematic, rotatable preview of a wind turbine inspection plan: a tower outline,
 * nacelle, blades and the planned flight segments with their capture points, all projected from 3D
 * onto the view. showPlan validates the plan and rebuilds the geometry, setStage chooses which
 * face's segments appear and resets the view angles, and dragging changes yaw and pitch. Every
 * drawn point goes through projectPoint, which reads yawDeg, pitchDeg, stage and plan. One Paint
 * is shared by all helpers, and each helper sets the style and colour it needs before drawing.
 */
package com.jalridor.rcplus2corner.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import com.jalridor.rcplus2corner.wind.WindFace
import com.jalridor.rcplus2corner.wind.WindGeometryCalculator
import com.jalridor.rcplus2corner.wind.WindInspectionPlan
import com.jalridor.rcplus2corner.wind.WindPlanGeometry
import com.jalridor.rcplus2corner.wind.WindPlanValidator
import com.jalridor.rcplus2corner.wind.WindPoint3D
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class WindTurbinePlanView(context: Context) : View(context) {
    private val ui = De24Ui(context)
    private var plan: WindInspectionPlan = WindInspectionPlan()
    /**
     * Null means the last plan given to showPlan failed validation; onDraw then shows only the
     * error text.
     */
    private var geometry: WindPlanGeometry? = WindGeometryCalculator.calculate(plan)
    private var stage: WindPreviewStage = WindPreviewStage.OVERVIEW
    /**
     * The same -28° offset that setStage uses for the non-face stages.
     */
    private var yawDeg = -28.0
    private var pitchDeg = 10.0
    private var lastX = 0f
    private var lastY = 0f
    private val frontColor = De24Palette.lime
    private val rearColor = Color.rgb(82, 202, 227)
    /**
     * Shared by every draw call, so settings a helper leaves unset, such as strokeWidth or
     * typeface, carry over from the previous call.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var errorText = ""

    init {
        setBackgroundColor(De24Palette.navy)
        contentDescription = "Drehbare Anlagenvorschau mit Turmringen und Rotorstern vorne und hinten"
    }

    fun showPlan(value: WindInspectionPlan) {
        plan = value
        // Geometry is calculated only when validation reports no errors, and only the first error
        // is kept for display.
        val errors = WindPlanValidator.geometryErrors(value)
        errorText = errors.firstOrNull().orEmpty()
        geometry = if (errors.isEmpty()) WindGeometryCalculator.calculate(value) else null
        invalidate()
    }

    fun setStage(value: WindPreviewStage) {
        stage = value
        // Yaw follows the nacelle bearing: with bearing 90, FRONT gives 90, REAR gives 270, and
        // OVERVIEW or TOWER gives 62.
        yawDeg = plan.nacelleBearingDeg + when (value) {
            WindPreviewStage.REAR -> 180.0
            WindPreviewStage.FRONT -> 0.0
            else -> -28.0
        }
        pitchDeg = if (stage == WindPreviewStage.FRONT || stage == WindPreviewStage.REAR) 0.0 else 10.0
        invalidate()
    }

    private fun color(face: WindFace): Int = when (face) {
        WindFace.TOWER -> De24Palette.green
        WindFace.FRONT -> frontColor
        WindFace.REAR -> rearColor
    }

    private fun visible(face: WindFace): Boolean = when (stage) {
        WindPreviewStage.REAR -> face == WindFace.REAR
        WindPreviewStage.FRONT -> face == WindFace.FRONT
        WindPreviewStage.OVERVIEW -> true
        WindPreviewStage.TOWER -> face == WindFace.TOWER
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Without geometry, only a heading and the first error are drawn, cut to 66 characters.
        val g = geometry ?: run {
            text(canvas, "Geometrie prüfen", 24f, 58f, De24Palette.amber, 26)
            text(canvas, errorText.take(66), 24f, 96f, De24Palette.muted, 17)
            return
        }

        paint.color = Color.rgb(24, 48, 63)
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        // Kept at least 1 because a step of 0 would make the ranges below throw.
        val grid = ui.u(50).coerceAtLeast(1)
        for (x in 0..width step grid) canvas.drawLine(x.toFloat(), 0f, x.toFloat(), height.toFloat(), paint)
        for (y in 0..height step grid) canvas.drawLine(0f, y.toFloat(), width.toFloat(), y.toFloat(), paint)

        // Four edge lines run from the base radius at ground level to the top radius at hub
        // height; sin feeds east and cos feeds north, so angle 0 lies on the north axis.
        listOf(0.0, PI / 2.0, PI, 3.0 * PI / 2.0).forEach { angle ->
            val base = WindPoint3D(
                sin(angle) * plan.towerBaseDiameterM / 2.0,
                cos(angle) * plan.towerBaseDiameterM / 2.0,
                0.0
            )
            val top = WindPoint3D(
                sin(angle) * plan.towerTopDiameterM / 2.0,
                cos(angle) * plan.towerTopDiameterM / 2.0,
                plan.hubHeightM
            )
            line(canvas, base, top, De24Palette.border, 2f)
        }

        val bearing = Math.toRadians(plan.nacelleBearingDeg)
        // The nacelle is a thick line from the hub to a point 8 along the reverse of the bearing,
        // at hub height.
        line(
            canvas,
            g.hub,
            WindPoint3D(-8.0 * sin(bearing), -8.0 * cos(bearing), plan.hubHeightM),
            De24Palette.muted,
            8f
        )
        g.bladeTips.forEach { tip -> line(canvas, g.hub, tip, De24Palette.white, 5f) }
        projectPoint(g.hub).let { (x, y) ->
            paint.style = Paint.Style.FILL
            paint.color = De24Palette.white
            canvas.drawCircle(x, y, ui.u(7).toFloat(), paint)
        }

        // Only segments whose face matches the stage are drawn and counted in the caption.
        val selected = g.segments.filter { visible(it.face) }
        selected.forEach { segment ->
            val path = Path()
            // The first waypoint starts the path and the rest extend it; closed segments are
            // joined back to the start.
            segment.points.forEachIndexed { index, waypoint ->
                val (x, y) = projectPoint(waypoint.position)
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            if (segment.closed) path.close()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = ui.u(if (stage == WindPreviewStage.OVERVIEW) 2 else 3).toFloat()
            paint.color = color(segment.face)
            // Paths are translucent in the overview, and alpha is restored afterwards so the
            // capture dots below are opaque.
            paint.alpha = if (stage == WindPreviewStage.OVERVIEW) 170 else 245
            canvas.drawPath(path, paint)
            paint.alpha = 255

            paint.style = Paint.Style.FILL
            val capturePoints = segment.points.filter { it.capture }
            // The overview shows every fifth capture point (indices 0, 5, 10 and so on), while the
            // caption still counts all of them.
            val step = if (stage == WindPreviewStage.OVERVIEW) 5 else 1
            capturePoints.filterIndexed { index, _ -> index % step == 0 }.forEach { point ->
                val (px, py) = projectPoint(point.position)
                canvas.drawCircle(px, py, ui.u(if (stage == WindPreviewStage.OVERVIEW) 2 else 3).toFloat(), paint)
            }
            // More than two capture points keep both arrow indices in range. With 9 points, the
            // first arrow points from index 3 to 4, and the second points from 6 back to 5.
            if (segment.face != WindFace.TOWER && capturePoints.size > 2) {
                val firstArrow = capturePoints.size / 3
                arrow(canvas, capturePoints[firstArrow].position, capturePoints[firstArrow + 1].position, color(segment.face))
                if (stage != WindPreviewStage.OVERVIEW) {
                    val secondArrow = capturePoints.size * 2 / 3
                    arrow(canvas, capturePoints[secondArrow].position, capturePoints[secondArrow - 1].position, color(segment.face))
                }
            }
        }

        g.bladeTips.forEachIndexed { blade, tip ->
            val (x, y) = projectPoint(tip)
            // Blades are numbered from 1, and each badge sits 20 scaled units above its tip.
            badge(canvas, (blade + 1).toString(), x, y - ui.u(20).toFloat())
        }

        val captures = selected.sumOf { segment -> segment.points.count { it.capture } }
        text(
            canvas,
            when (stage) {
                WindPreviewStage.FRONT -> "ROTORSTERN · VORDERSEITE"
                WindPreviewStage.REAR -> "ROTORSTERN · RÜCKSEITE"
                WindPreviewStage.OVERVIEW -> "ANLAGENMODELL"
                WindPreviewStage.TOWER -> "TURM · ${plan.towerPattern.displayName.uppercase()}"
            },
            22f,
            32f,
            De24Palette.white,
            22
        )
        text(canvas, "${selected.size} Teilstrecken · $captures Aufnahmepunkte", 22f, 59f, De24Palette.muted, 17)
        if (selected.isEmpty()) text(canvas, "Diese Seite ist im Muster nicht ausgewählt.", 22f, 91f, De24Palette.amber, 19)
        // Divided by scale() because text() multiplies by it again, so these two lines sit 44 and
        // 19 scaled units above the bottom.
        text(canvas, "SCHEMATISCH · Finger ziehen: Ansicht drehen", 22f, height / scale() - 44f, De24Palette.muted, 16)
        text(canvas, "Übergänge zwischen Teilstrecken noch offen", 22f, height / scale() - 19f, De24Palette.amber, 16)
    }

    /**
     * text() takes unscaled coordinates and multiplies them by this factor. If u(100) is 150, text
     * at x 22 is drawn at 33.
     */
    private fun scale(): Float = ui.u(100) / 100f
    private fun text(canvas: Canvas, value: String, x: Float, y: Float, color: Int, size: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.alpha = 255
        paint.textSize = ui.u(size).toFloat()
        // Reset on each call because badge() leaves the shared paint bold.
        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        canvas.drawText(value, scale() * x, scale() * y, paint)
    }

    private fun badge(canvas: Canvas, value: String, x: Float, y: Float) {
        paint.style = Paint.Style.FILL
        paint.color = De24Palette.navy
        canvas.drawCircle(x, y, ui.u(15).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = De24Palette.white
        canvas.drawCircle(x, y, ui.u(15).toFloat(), paint)
        paint.style = Paint.Style.FILL
        paint.textSize = ui.u(19).toFloat()
        paint.typeface = Typeface.DEFAULT_BOLD
        // Centred horizontally by half the text width. Because ascent is negative, subtracting the
        // mean of ascent and descent centres the glyphs vertically on y.
        canvas.drawText(value, x - paint.measureText(value) / 2f, y - (paint.ascent() + paint.descent()) / 2f, paint)
    }

    private fun line(canvas: Canvas, a: WindPoint3D, b: WindPoint3D, color: Int, width: Float) {
        val (ax, ay) = projectPoint(a)
        val (bx, by) = projectPoint(b)
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.alpha = 255
        // Unlike the other helpers, the width here is scaled by scale() instead of being passed
        // through u().
        paint.strokeWidth = scale() * width
        canvas.drawLine(ax, ay, bx, by, paint)
    }

    private fun arrow(canvas: Canvas, from: WindPoint3D, to: WindPoint3D, color: Int) {
        val (ax, ay) = projectPoint(from)
        val (bx, by) = projectPoint(to)
        // The screen-space direction of the segment. Two strokes of length u(9) run back from the
        // head at ±0.5 rad to form the arrowhead.
        val angle = atan2((by - ay).toDouble(), (bx - ax).toDouble())
        val size = ui.u(9).toDouble()
        val path = Path().apply {
            moveTo(bx, by)
            lineTo((bx - cos(angle - 0.5) * size).toFloat(), (by - sin(angle - 0.5) * size).toFloat())
            moveTo(bx, by)
            lineTo((bx - cos(angle + 0.5) * size).toFloat(), (by - sin(angle + 0.5) * size).toFloat())
        }
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.strokeWidth = ui.u(2).toFloat()
        canvas.drawPath(path, paint)
    }

    // Rotates the point by yaw and pitch and fits the turbine into the view.
    private fun projectPoint(point: WindPoint3D): Pair<Float, Float> {
        // Yaw turns the east/north plane about the vertical axis, and pitch then tilts the height
        // against depth.
        val yaw = Math.toRadians(yawDeg)
        val pitch = Math.toRadians(pitchDeg)
        val east = point.xEastM * cos(yaw) - point.yNorthM * sin(yaw)
        val depth = point.xEastM * sin(yaw) + point.yNorthM * cos(yaw)
        val up = point.zUpM
        val facePlane = stage == WindPreviewStage.FRONT || stage == WindPreviewStage.REAR
        // Face stages centre on the hub. Otherwise the centre is halfway up to the top blade tip:
        // hub 100 and blade 50 give a centre of 75 and a vertical span of 150.
        val center = if (facePlane) plan.hubHeightM else (plan.hubHeightM + plan.bladeLengthM) / 2
        val pitchedUp = (up - center) * cos(pitch) - depth * sin(pitch)
        // The wider of the rotor diameter and the tower base plus the capture distance on both
        // sides.
        val horizontalSpan = max(2 * plan.bladeLengthM, plan.towerBaseDiameterM + 2 * plan.captureDistanceM)
        val verticalSpan = if (facePlane) 2 * plan.bladeLengthM else plan.hubHeightM + plan.bladeLengthM
        // The smaller factor is used, so the span fits within 71% of the height and 77% of the
        // width.
        val scale = minOf(height * 0.71 / verticalSpan, width * 0.77 / horizontalSpan)
        // The origin is at 50% of the width and 51% of the height, and y is negated because screen
        // y grows downwards.
        return (width * 0.50 + east * scale).toFloat() to (height * 0.51 - pitchedUp * scale).toFloat()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Stores the start point and stops the parent from intercepting, so a drag rotates the
            // model instead of scrolling the parent.
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Each pixel of drag adds 0.28° of yaw, which is unbounded, and 0.15° of pitch,
                // which is kept within -35° to 40°.
                yawDeg += (event.x - lastX) * 0.28
                pitchDeg = (pitchDeg + (event.y - lastY) * 0.15).coerceIn(-35.0, 40.0)
                lastX = event.x
                lastY = event.y
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Returns touch handling to the parent and reports the gesture as a click, also
                // after a drag.
                parent?.requestDisallowInterceptTouchEvent(false)
                performClick()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Always reports the click as handled after the default click handling.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
