/*
 * Builds a login screen in code: a fixed-height header above a scrolling area that holds a hero
 * panel beside a form card. The email, password and submit views are public properties, so the
 * owner reads the entered text and attaches the submit action. The only behaviour wired here
 * routes the keyboard's Done key on the password field to that same button.
 */
package com.jalridor.rcplus2corner.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ScrollView

class De24LoginView(context: Context) : LinearLayout(context) {
    private val ui = De24Ui(context)

    /**
     * Public so the owner can read the input and set the click handler, because nothing in this
     * class submits on its own.
     */
    val email = ui.field("name@beispiel.de")
    val password = ui.field("Dein Passwort", password = true)
    val submit = ui.button("Anmelden  →", primary = true)

    init {
        orientation = VERTICAL
        setBackgroundColor(De24Palette.navy)

        addView(ui.header("Portal-Anmeldung", ui.text("RC PLUS", 19, true, De24Palette.lime)),
            LayoutParams(MATCH_PARENT, ui.u(78)))

        // Fill-viewport stretches the body to at least the visible height, so CENTER_VERTICAL can
        // centre a short form instead of leaving it at the top.
        val scroll = ScrollView(context).apply { isFillViewport = true }
        val body = ui.row().apply {
            setPadding(ui.u(30), ui.u(24), ui.u(30), ui.u(24))
            gravity = Gravity.CENTER_VERTICAL
        }
        body.addView(ui.hero(compact = true).apply {
            // With width 0, this weight of 1.15 and the form's weight of 1 split the row's width
            // about 53.5% to 46.5% when the two sit side by side.
            layoutParams = LayoutParams(0, ui.u(570), 1.15f).apply {
                rightMargin = ui.u(28)
            }
        })

        val form = ui.column().apply {
            setPadding(ui.u(30), ui.u(30), ui.u(30), ui.u(30))
            background = ui.panel(De24Palette.lime)
        }
        form.addView(ui.text("WILLKOMMEN ZURÜCK", 17, true, De24Palette.lime))
        form.addView(ui.text("Bei JalriDor anmelden", 32, true).apply {
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = ui.u(14)
                bottomMargin = ui.u(12)
            }
        })
        form.addView(ui.text("Mit deinem persönlichen Portalzugang.", 21, false, De24Palette.muted))
        form.addView(ui.text("E-Mail", 20, true).apply {
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = ui.u(28)
                bottomMargin = ui.u(9)
            }
        })
        form.addView(email, LayoutParams(MATCH_PARENT, ui.u(62)))
        form.addView(ui.text("Passwort", 20, true).apply {
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = ui.u(18)
                bottomMargin = ui.u(9)
            }
        })
        form.addView(password, LayoutParams(MATCH_PARENT, ui.u(62)))
        form.addView(submit, LayoutParams(MATCH_PARENT, ui.u(66)).apply {
            topMargin = ui.u(25)
            bottomMargin = ui.u(16)
        })
        form.addView(ui.text("Dein Passwort wird nicht auf der RC gespeichert.", 18, false, De24Palette.muted))
        body.addView(form, LayoutParams(0, WRAP_CONTENT, 1f))

        scroll.addView(body)
        // Height 0 with weight 1 gives the scroll area all the height left below the 78-unit
        // header.
        addView(scroll, LayoutParams(MATCH_PARENT, 0, 1f))

        // Done submits only while the button is enabled, so the keyboard cannot get round a
        // disabled button. Returning false otherwise leaves the action to default handling.
        password.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE && submit.isEnabled) { submit.performClick(); true } else false
        }
    }
}
