/*
 * Shows a static design preview of the app's screens, filled with sample data and under an amber
 * banner saying no drone is controlled. The "screen" intent extra picks the login view; any other
 * value, or none, builds the capture screen from a hero image, a CornerMapView and a
 * De24CaptureView. The "blocked" extra switches the capture screen between a not-connected state
 * and a mid-capture state. In that state A and B are captured and C is active. All action buttons
 * are disabled, so the preview only shows layout; back just finishes the activity.
 */
package com.jalridor.rcplus2corner.ui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.jalridor.rcplus2corner.R
import com.jalridor.rcplus2corner.data.CornerPoint

class BrandPreviewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = De24Ui(this)
        val root = ui.column().apply {
            setBackgroundColor(De24Palette.navy)
        }

        root.addView(
            ui.text("DESIGNTEST  ·  BEISPIELDATEN  ·  KEINE DROHNENSTEUERUNG", 18, true, De24Palette.amber)
                .apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ui.u(34)
            )
        )

        // Only the exact string "login" selects the login view; a missing extra falls through to
        // the capture preview.
        val body = when (intent.getStringExtra("screen")) {
            "login" -> De24LoginView(this).apply {
                // Submit is disabled and then restyled, so the preview shows the disabled look and
                // nothing can be sent.
                submit.isEnabled = false
                ui.styleButton(submit, true)
            }
            else -> {
                val cameraView = ImageView(this).apply {
                    setImageResource(R.drawable.de24_pv_hero)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
                val blocked = intent.getBooleanExtra("blocked", false)
                // In the blocked state no corners are set, so the map shows no points.
                val mapView = MainActivity.CornerMapView(this).apply {
                    setViewMode("Live View")
                    if (!blocked) {
                        // The two sample points differ only by 0.0004 degrees of latitude, about
                        // 0.0004 × 111 km ≈ 44 m apart.
                        setCorners(
                            listOf(
                                CornerPoint("A", 48.0, 8.0, 7.6, rtkStatus = "FIX", horizontalAccuracyM = 0.02, satellites = 24, timestamp = "BEISPIEL"),
                                CornerPoint("B", 48.0004, 8.0, 7.6, rtkStatus = "FIX", horizontalAccuracyM = 0.02, satellites = 24, timestamp = "BEISPIEL")
                            )
                        )
                    }
                }
                // The lambda passes each bottom inset the capture view reports on to the map, so
                // the map's overlay can follow it.
                De24CaptureView(
                    this,
                    cameraView,
                    mapView,
                    { mapView.setOverlayBottomInset(it) }
                ).apply {
                    // Every text and the final flag come from the blocked switch; the flag is
                    // false only when blocked.
                    showStatus(
                        if (blocked) "DROHNE NICHT VERBUNDEN" else "RTK FIX  ·  24 SAT  ·  BEISPIEL",
                        if (blocked) "— m" else "7,6 m",
                        if (blocked) "Referenz fehlt" else "Position stabil",
                        if (blocked) "Modulkante zuerst setzen" else "Quelle: RTK",
                        !blocked
                    )
                    // When blocked, A is marked GPS_INVALID and is the highlighted corner, since
                    // nothing has been captured yet; otherwise C is both ACTIVE and highlighted.
                    showCorners(
                        mapOf(
                            "A" to if (blocked) CornerCaptureStatus.GPS_INVALID else CornerCaptureStatus.CAPTURED,
                            "B" to if (blocked) CornerCaptureStatus.WAITING else CornerCaptureStatus.CAPTURED,
                            "C" to if (blocked) CornerCaptureStatus.WAITING else CornerCaptureStatus.ACTIVE,
                            "D" to CornerCaptureStatus.WAITING
                        ),
                        if (blocked) "A" else "C"
                    )
                    instruction.text =
                        if (blocked) "Drohne verbinden und gültige Liveposition abwarten."
                        else "Punkt C anfliegen und ruhig halten."
                    capture.text =
                        if (blocked) "Punkt A übernehmen  ·  C2"
                        else "Punkt C übernehmen  ·  C2"
                    fullStatus.text = "Layoutprüfung mit Beispieldaten.\nEs wird keine Drohne gesteuert."
                    diagnostics.text = "Die echte App zeigt hier ihre unveränderten Live-Prüfungen."
                    reference.text = if (blocked) "Modulkante als Referenz übernehmen" else "Modulkanten-Referenz neu setzen"
                    // These four buttons are disabled and then restyled, so the disabled look is
                    // what appears.
                    listOf(reference, takeover, fallback, thermal).forEach {
                        it.isEnabled = false
                        ui.styleButton(it)
                    }
                    back.setOnClickListener { finish() }
                }
            }
        }
        // A height of 0 with weight 1 lets the body fill all space left below the fixed-height
        // banner.
        root.addView(
            body,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        setContentView(root)
    }
}
