/*
 * Builds a capture screen: a header with a connection label, a camera frame that stacks the
 * camera, the overlay and a live instrument panel, a details panel that can be shown over them, a
 * rail of four corner cards A–D, and a bottom control bar. Callers push state in through
 * showStatus, which sets the live texts and enables capture, and through showCorners, which
 * restyles every card from a status map. Most buttons are public fields so the owner attaches
 * their handlers. Only Details and close are wired here, and they toggle detailPanel. A layout
 * listener reports how far the instrument panel reaches up into the camera frame.
 */
package com.jalridor.rcplus2corner.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The camera view and then the overlay are added at full size into one frame, so the overlay draws
 * above the camera image. The callback receives that frame's height minus the instrument panel's
 * top, in pixels.
 */
class De24CaptureView(
    context: Context,
    camera: View,
    overlay: View,
    onOverlayBottomInsetChanged: (Int) -> Unit = {},
) : LinearLayout(context) {
    private val ui = De24Ui(context)
    // Text auto-sizes between u(18) and u(23) pixels in 1-pixel steps over at most two lines, so
    // the long label fits the fixed u(420)-wide slot in the control bar.
    val capture = ui.button("Punkt A übernehmen   ·   C2", primary = true).apply {
        maxLines = 2
        setAutoSizeTextTypeUniformWithConfiguration(
            ui.u(18), ui.u(23), 1, TypedValue.COMPLEX_UNIT_PX,
        )
    }
    val back = ui.button("‹  Zurück")
    val thermal = ui.button("THERMAL AUS").apply { setSingleLine(true) }
    val reference = ui.button("Modulkante als Referenz übernehmen")
    val takeover = ui.button("RTK übernehmen")
    val fallback = ui.button("GPS/Fallback")
    val instruction = ui.text("Drohne verbinden und Liveposition abwarten.", 24, bold = true)
    val fullStatus = ui.text("", 21)
    val diagnostics = ui.text("", 20)
    // Starts at alpha 0, so it keeps its slot at the top centre of the camera frame but stays
    // invisible. Nothing in this class raises the alpha.
    val c2 = ui.text("", 24, bold = true, color = De24Palette.navy).apply {
        gravity = Gravity.CENTER
        alpha = 0f
        background = ui.panel(De24Palette.lime, De24Palette.lime)
    }
    private val connection = ui.text("DROHNE NICHT VERBUNDEN", 18, bold = true, color = De24Palette.muted)
    private val progress = ui.text("0 von 4 gespeichert", 22, color = De24Palette.muted)
    private val height = ui.text("— m", 39, bold = true)
    private val quality = ui.text("Noch nicht bereit", 23, bold = true)
    private val source = ui.text("Referenz fehlt", 18, color = De24Palette.muted)
    // Keyed by corner id and filled once in init. Because the map keeps insertion order,
    // showCorners walks the cards as A, B, C, D. Each entry holds the caption label and its card
    // row.
    private val cards = linkedMapOf<String, Pair<TextView, LinearLayout>>()
    // Starts GONE. The Details button shows it and the close button inside it hides it again.
    val detailPanel: ScrollView = ScrollView(context).apply {
        visibility = View.GONE
        background = ui.panel(De24Palette.lime, De24Palette.navy)
        isFillViewport = false
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(De24Palette.navy)
        addView(ui.header("Eckpunkte erfassen", connection), LayoutParams(
            LayoutParams.MATCH_PARENT, ui.u(76)))

        val main = ui.row().apply {
            gravity = Gravity.TOP
            setPadding(ui.u(14), ui.u(12), ui.u(14), ui.u(12))
        }
        val cameraFrame = FrameLayout(context).apply {
            background = ui.panel(De24Palette.lime, Color.TRANSPARENT)
            addView(camera, FrameLayout.LayoutParams(-1, -1))
            addView(overlay, FrameLayout.LayoutParams(-1, -1))
            // Is added after the camera and overlay, so this panel drawing sits on top of both. It
            // is excluded from accessibility because it carries no content.
            val shade = View(context).apply {
                background = ui.panel(De24Palette.lime, Color.TRANSPARENT)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            addView(shade, FrameLayout.LayoutParams(-1, -1))
            // Thermal sits at the top end corner of the frame. It is the same u(220) × u(52) size
            // as c2, which is centred at the top.
            addView(thermal, FrameLayout.LayoutParams(ui.u(220), ui.u(52),
                Gravity.END or Gravity.TOP).apply {
                setMargins(ui.u(16), ui.u(16), ui.u(16), 0)
            })
            addView(c2, FrameLayout.LayoutParams(ui.u(220), ui.u(52),
                Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply {
                topMargin = ui.u(16)
            })
            val instruments = ui.column().apply {
                setPadding(ui.u(22), ui.u(16), ui.u(22), ui.u(16))
                background = ui.panel(De24Palette.border, 0xF0081B28.toInt())
                val status = ui.row()
                val live = ui.column().apply {
                    addView(this@De24CaptureView.height)
                    addView(ui.text("ÜBER MODULKANTE", 16, bold = true))
                    addView(ui.text("Zielbereich 7,0–8,0 m", 17, color = De24Palette.muted).apply {
                        layoutParams = LayoutParams(-1, -2).apply { topMargin = ui.u(6) }
                    })
                }
                // The live column and the source column share the width left beside the fixed
                // Details button, in a 1 : 1.2 ratio.
                status.addView(live, LayoutParams(0, -2, 1f))
                val sourceColumn = ui.column().apply {
                    addView(quality)
                    addView(source.apply {
                        layoutParams = LayoutParams(-1, -2).apply { topMargin = ui.u(7) }
                    })
                }
                status.addView(sourceColumn, LayoutParams(0, -2, 1.2f).apply {
                    setMargins(ui.u(18), 0, ui.u(12), 0)
                })
                val details = ui.button("Details ›")
                status.addView(details, LayoutParams(ui.u(124), ui.u(52)))
                details.setOnClickListener {
                    detailPanel.visibility = View.VISIBLE
                }
                addView(status)
                addView(reference, LayoutParams(-1, ui.u(50)).apply {
                    topMargin = ui.u(12)
                })
            }
            addView(instruments, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                setMargins(ui.u(18), 0, ui.u(18), ui.u(18))
            })
            // Reports how much of the camera frame the instrument panel covers from the bottom.
            instruments.addOnLayoutChangeListener { _, _, top, _, _, _, _, _, _ ->
                onOverlayBottomInsetChanged(this@apply.height - top)
            }
            // Details content: a close button, the full status text, the takeover and fallback
            // pair split evenly, and the diagnostics text.
            val content = ui.column().apply {
                setPadding(ui.u(22), ui.u(20), ui.u(22), ui.u(20))
                val close = ui.button("Details schließen  ×")
                addView(close, LayoutParams(-1, ui.u(52)))
                close.setOnClickListener {
                    detailPanel.visibility = View.GONE
                }
                addView(fullStatus, LayoutParams(-1, -2).apply {
                    setMargins(0, ui.u(18), 0, ui.u(18))
                })
                addView(ui.row().apply {
                    addView(takeover, LayoutParams(0, ui.u(60), 1f).apply {
                        rightMargin = ui.u(8)
                    })
                    addView(fallback, LayoutParams(0, ui.u(60), 1f))
                })
                addView(diagnostics, LayoutParams(-1, -2).apply {
                    topMargin = ui.u(20)
                })
            }
            detailPanel.addView(content)
            // Is added last, so it draws above the instrument panel and the buttons on the left
            // part of the frame. Its width is fixed at u(555) and its height is the full frame
            // height.
            addView(detailPanel, FrameLayout.LayoutParams(ui.u(555), -1, Gravity.START or Gravity.TOP).apply {
                setMargins(ui.u(12), ui.u(12), ui.u(12), ui.u(12))
            })
        }
        // Width 0 with weight 1 gives the camera frame all the width left after the fixed u(370)
        // rail.
        main.addView(cameraFrame, LayoutParams(0, -1, 1f))
        val rail = ui.column().apply {
            setPadding(ui.u(24), ui.u(6), 0, 0)
            addView(ui.text("ECKPUNKTE", 33, bold = true))
            addView(progress, LayoutParams(-1, -2).apply {
                setMargins(0, ui.u(8), 0, ui.u(18))
            })
        }
        // Each card has height 0 and weight 1, so the four cards split the rail height left below
        // the title and progress text equally.
        listOf("A", "B", "C", "D").forEach { id ->
            val card = ui.row().apply {
                setPadding(ui.u(22), ui.u(10), ui.u(18), ui.u(10))
                background = ui.panel()
            }
            card.addView(ui.text(id, 50, bold = true), LayoutParams(ui.u(65), -1))
            val caption = ui.text("○  Noch offen", 22)
            card.addView(caption, LayoutParams(0, -1, 1f))
            cards[id] = caption to card
            rail.addView(card, LayoutParams(-1, 0, 1f).apply {
                bottomMargin = ui.u(14)
            })
        }
        main.addView(rail, LayoutParams(ui.u(370), -1))
        // Weight 1 lets the main row fill the height between the u(76) header and the u(96)
        // control bar.
        addView(main, LayoutParams(-1, 0, 1f))

        val control = ui.row().apply {
            setPadding(ui.u(20), ui.u(12), ui.u(20), ui.u(16))
        }
        control.addView(back, LayoutParams(ui.u(160), -1).apply { rightMargin = ui.u(28) })
        control.addView(instruction, LayoutParams(0, -1, 1f).apply {
            rightMargin = ui.u(24)
        })
        control.addView(capture, LayoutParams(ui.u(420), -1))
        addView(control, LayoutParams(-1, ui.u(96)))
    }

    // The single flag ready drives both the quality colour (green or amber) and whether capture is
    // enabled.
    fun showStatus(
        connectionText: String,
        heightText: String,
        qualityText: String,
        sourceText: String,
        ready: Boolean,
    ) {
        connection.text = connectionText
        height.text = heightText
        quality.text = qualityText
        quality.setTextColor(if (ready) De24Palette.green else De24Palette.amber)
        source.text = sourceText
        capture.isEnabled = ready
        // Runs after isEnabled has changed, so any styling that depends on the enabled state sees
        // the new value.
        ui.styleButton(capture, true)
    }

    fun showCorners(statuses: Map<String, CornerCaptureStatus>, active: String) {
        // Counts only CAPTURED entries, and the total is always shown as 4. For example, {A:
        // CAPTURED, B: READY} gives "1 von 4 gespeichert".
        val captured = statuses.values.count { it == CornerCaptureStatus.CAPTURED }
        progress.text = "$captured von 4 gespeichert"
        cards.forEach { (id, pair) ->
            val (label, card) = pair
            // A corner missing from the map is drawn as WAITING.
            val status = statuses[id] ?: CornerCaptureStatus.WAITING
            // The else branch takes exactly the five states with a "!" caption (MOVING,
            // ALTITUDE_INVALID, RTK_INVALID, GPS_INVALID, ERROR) and colours them red.
            val color = when (status) {
                CornerCaptureStatus.CAPTURED, CornerCaptureStatus.READY -> De24Palette.green
                CornerCaptureStatus.WAITING -> De24Palette.border
                CornerCaptureStatus.ACTIVE -> De24Palette.lime
                CornerCaptureStatus.STABILIZING -> De24Palette.amber
                else -> De24Palette.red
            }
            label.text = when (status) {
                CornerCaptureStatus.CAPTURED -> "✓  Gespeichert"
                CornerCaptureStatus.READY -> "✓  Bereit"
                CornerCaptureStatus.WAITING -> "○  Noch offen"
                CornerCaptureStatus.ACTIVE -> "◎  Aktueller Punkt"
                CornerCaptureStatus.STABILIZING -> "◷  Stabilisieren"
                CornerCaptureStatus.MOVING -> "!  Ruhig halten"
                CornerCaptureStatus.ALTITUDE_INVALID -> "!  Höhe prüfen"
                CornerCaptureStatus.RTK_INVALID -> "!  RTK prüfen"
                CornerCaptureStatus.GPS_INVALID -> "!  GPS fehlt"
                CornerCaptureStatus.ERROR -> "!  Prüfen"
            }
            // The active corner is drawn with lime only while it is ACTIVE or READY. For example,
            // active B in READY becomes lime instead of green, while active B in WAITING keeps the
            // border colour. Captured cards get the darker rgb(19, 48, 48) fill.
            card.background = ui.panel(
                if (id == active && status in setOf(
                        CornerCaptureStatus.ACTIVE,
                        CornerCaptureStatus.READY,
                    )) De24Palette.lime else color,
                if (status == CornerCaptureStatus.CAPTURED) Color.rgb(19, 48, 48)
                else De24Palette.panel,
            )
            label.setTextColor(
                if (status == CornerCaptureStatus.WAITING) De24Palette.muted else De24Palette.white,
            )
            // Built from the caption just set, so a screen reader announces, for example, "Punkt
            // C: ✓  Gespeichert".
            card.contentDescription = "Punkt $id: ${label.text}"
        }
    }
}
