/*
 * Builds the app's styled Android views in code: text, the wordmark, logo, rows, columns, buttons,
 * headers, photo hero banners and input fields. Every size passes through u, so layouts designed
 * for a 1600 px wide screen grow or shrink with the real width, within fixed bounds. Backgrounds
 * come from panel, which button, styleButton and field reuse. The hero banner builds on
 * photoBackdrop, and the header builds on row.
 */
package com.jalridor.rcplus2corner.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalridor.rcplus2corner.R

internal class De24Ui(val context: Context) {
    /**
     * Ratio of screen width to 1600 px, clamped to a fixed range. For example, 1920 px gives 1.2,
     * 800 px gives 0.5 and is raised to 0.6, and 5000 px is capped at 2.5.
     */
    private val scale: Float =
        (context.resources.displayMetrics.widthPixels / 1600f).coerceIn(0.60f, 2.50f)

    // Scales a size designed for a 1600 px wide screen to the current screen width.
    fun u(value: Int): Int = (value * scale).toInt()

    fun text(
        value: CharSequence,
        size: Int = 23,
        bold: Boolean = false,
        color: Int = De24Palette.white,
    ) = TextView(context).apply {
        text = value
        // The size is set in raw pixels from u, so it follows screen width rather than the user's
        // font scale. At scale 1.2 the default 23 becomes 27 px, since the product 27.6 is
        // truncated.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, u(size).toFloat())
        setTextColor(color)
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
    }

    fun wordmark(size: Int = 32): TextView {
        val value = SpannableString("DroneExplore24").apply {
            // The span runs from the length of the first word to the full length, indices 12 to
            // 14, so only the trailing 24 is drawn in lime.
            setSpan(
                ForegroundColorSpan(De24Palette.lime),
                "DroneExplore".length,
                "DroneExplore24".length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return text(value, size, bold = true)
    }

    fun logo(size: Int) = ImageView(context).apply {
        setImageResource(R.drawable.de24_app_logo)
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = "DroneExplore24"
        // These LinearLayout params give a square box of u(size) on each side, so the logo is laid
        // out for row or column parents. FIT_CENTER keeps the image's aspect ratio inside that
        // box.
        layoutParams = LinearLayout.LayoutParams(u(size), u(size))
    }

    fun column() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }

    fun row() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun panel(accent: Int = De24Palette.border, fill: Int = De24Palette.panel): Drawable =
        De24PanelDrawable(fill, accent, scale)

    fun button(title: String, primary: Boolean = false) = Button(context).apply {
        text = title
        isAllCaps = false
        setTextSize(TypedValue.COMPLEX_UNIT_PX, u(23).toFloat())
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        // Both the TextView and the View minimums are zeroed, so the button's size comes only from
        // its padding and text.
        minHeight = 0
        minimumHeight = 0
        minWidth = 0
        minimumWidth = 0
        setPadding(u(14), u(8), u(14), u(8))
        styleButton(this, primary)
    }

    /**
     * This reads isEnabled when it is called, so it must be called again after a button is enabled
     * or disabled. A disabled primary button keeps its lime border but loses the lime fill and is
     * drawn at 55 percent opacity.
     */
    fun styleButton(button: Button, primary: Boolean = false) {
        val fill = if (primary && button.isEnabled) De24Palette.lime else De24Palette.panel
        val border = if (primary) De24Palette.lime else De24Palette.border
        val ripple = ColorStateList.valueOf(0x33FFFFFF.toInt())
        // With a null mask, the ripple takes its bounds from the panel drawable, and the 0x33
        // alpha keeps the white ripple faint.
        button.background = RippleDrawable(ripple, panel(border, fill), null)
        button.setTextColor(
            if (primary && button.isEnabled) De24Palette.navy else De24Palette.white,
        )
        button.alpha = if (button.isEnabled) 1f else 0.55f
    }

    fun header(section: String, trailing: View? = null): LinearLayout = row().apply {
        setPadding(u(24), u(10), u(24), u(10))
        setBackgroundColor(De24Palette.navy)
        addView(logo(52))
        addView(wordmark(31), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
        ).apply { setMargins(u(14), 0, u(26), 0) })
        // Zero width with weight 1 makes the section title take all leftover width, which pushes
        // any trailing view to the right end.
        addView(
            text(section, 24, bold = true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
        )
        trailing?.let { addView(it) }
    }

    fun photoBackdrop(): FrameLayout = FrameLayout(context).apply {
        setBackgroundColor(De24Palette.navy)
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.de24_pv_hero)
                scaleType = ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // This view is added after the photo so it is drawn on top. The gradient runs from nearly
        // opaque on the left to mostly transparent on the right, darkening the side where hero
        // places its text.
        addView(
            View(context).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(0xF0081B28.toInt(), 0xB0081B28.toInt(), 0x50081B28),
                )
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    }

    fun hero(compact: Boolean = false): FrameLayout = photoBackdrop().apply {
        addView(column().apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(u(34), u(20), u(34), u(20))
            addView(row().apply {
                addView(logo(if (compact) 92 else 122))
                addView(wordmark(if (compact) 54 else 65), LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { setMargins(u(26), 0, 0, 0) })
            })
            addView(
                text("Deine Einsätze. Klar im Blick.", if (compact) 28 else 34, bold = true),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { setMargins(0, u(18), 0, u(12)) },
            )
            addView(text("RC PLUS  ·  VOR-ORT-ERFASSUNG", 20, color = De24Palette.muted))
        }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    fun field(hintText: String, password: Boolean = false) = EditText(context).apply {
        hint = hintText
        isSingleLine = true
        setTextSize(TypedValue.COMPLEX_UNIT_PX, u(25).toFloat())
        setTextColor(De24Palette.white)
        setHintTextColor(De24Palette.muted)
        setPadding(u(18), 0, u(18), 0)
        background = panel()
        inputType = InputType.TYPE_CLASS_TEXT or if (password) {
            InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        // Password fields offer Done on the keyboard, and other fields offer Next to move focus
        // on.
        imeOptions = if (password) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
        // Each focus change swaps in a new panel, with a lime border while focused and the normal
        // border otherwise. A focus listener set later by a caller would replace this highlight.
        setOnFocusChangeListener { _, hasFocus ->
            background = panel(
                accent = if (hasFocus) De24Palette.lime else De24Palette.border,
            )
        }
    }
}
