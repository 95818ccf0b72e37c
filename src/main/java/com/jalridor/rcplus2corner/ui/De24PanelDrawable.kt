/*
 * Draws a panel with all four corners cut off in three passes on one paint: a fill, a stroke in
 * the shared border colour, and thick accent brackets at the top-left and bottom-right. Each
 * pass's colour is scaled by the alpha given to setAlpha.
 */
package com.jalridor.rcplus2corner.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class De24PanelDrawable(
    private val fill: Int,
    private val accent: Int,
    private val scale: Float
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var panelAlpha = 255

    override fun draw(canvas: Canvas) {
        // The outline is inset by scale, which is also the border stroke width. With scale 2 the
        // inset is 2 px and the corner cut is 28 px.
        val l = bounds.left + scale
        val t = bounds.top + scale
        val r = bounds.right - scale
        val b = bounds.bottom - scale
        val cut = 14 * scale
        val outline = Path().apply {
            moveTo(l + cut, t); lineTo(r - cut, t); lineTo(r, t + cut)
            lineTo(r, b - cut); lineTo(r - cut, b); lineTo(l + cut, b)
            lineTo(l, b - cut); lineTo(l, t + cut); close()
        }
        paint.style = Paint.Style.FILL
        paint.color = fill
        // This must come after the colour is set, because setting the colour resets the paint's
        // alpha. For example, an opaque colour at panelAlpha 128 gives 255 * 128 / 255 = 128.
        paint.alpha = paint.alpha * panelAlpha / 255
        canvas.drawPath(outline, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = scale
        paint.color = De24Palette.border
        paint.alpha = paint.alpha * panelAlpha / 255
        canvas.drawPath(outline, paint)

        paint.strokeWidth = 3 * scale
        paint.color = accent
        paint.alpha = paint.alpha * panelAlpha / 255
        val corners = Path().apply {
            // Each bracket starts two cuts along one edge, runs around the cut corner, and ends
            // two cuts along the next edge.
            moveTo(l, t + cut * 2); lineTo(l, t + cut); lineTo(l + cut, t); lineTo(l + cut * 2, t)
            moveTo(r, b - cut * 2); lineTo(r, b - cut); lineTo(r - cut, b); lineTo(r - cut * 2, b)
        }
        canvas.drawPath(corners, paint)
    }

    /**
     * All three passes share one paint, so the filter applies to every pass; the alpha scales each
     * pass's colour.
     */
    override fun setAlpha(alpha: Int) { panelAlpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
