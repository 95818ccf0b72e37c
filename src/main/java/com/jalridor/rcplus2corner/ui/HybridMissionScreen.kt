/*
 * Shows a fixed placeholder screen: a dark full view that centres one rounded, outlined panel. The
 * panel holds a bold title and a short note that the feature is being prepared. All layout is set
 * once in init and never changes afterwards. The helpers label and rounded only build the panel's
 * parts.
 */
package com.jalridor.rcplus2corner.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

internal class HybridMissionScreen(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Padding and the corner radius here are raw pixels, not scaled to the screen as De24Ui
        // sizes are.
        setPadding(40, 40, 40, 40)
        setBackgroundColor(Color.rgb(31, 35, 40))

        val panel = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            setPadding(44, 36, 44, 36)
            background = rounded(Color.rgb(24, 38, 51), Color.rgb(39, 194, 199), 16f)
            addView(label("Hybrid-Mission", 30f, true, Color.rgb(244, 247, 251)))
            addView(
                label("Diese Funktion wird vorbereitet.", 20f, false, Color.rgb(170, 180, 192)),
            )
        }
        addView(panel, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ))
    }

    private fun label(value: String, size: Float, bold: Boolean, color: Int): TextView =
        TextView(context).apply {
            text = value
            // Text size set this way is in sp, so these labels follow the user's font scale.
            textSize = size
            setTextColor(color)
            gravity = Gravity.CENTER
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    private fun rounded(fill: Int, stroke: Int, radius: Float): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radius
            setStroke(1, stroke)
        }
}
