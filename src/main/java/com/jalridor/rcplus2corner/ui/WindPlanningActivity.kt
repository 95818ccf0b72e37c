/*
 * Screen for editing a wind turbine inspection plan, with every view built in code: three input
 * tabs on the left, a staged preview in the middle, and a flight-order and summary panel on the
 * right. Data moves in two directions around the `current` field: readPlan copies the text fields
 * and checkboxes into a new copy of it, and populate writes a plan back into those widgets.
 * renderCurrent then pushes `current` to the preview, checks its geometry and rewrites the summary
 * and status texts. Plans are kept across recreation as JSON in the instance state, saved to and
 * listed from a local repository, and imported or exported as JSON documents through the system
 * document picker. buildScreen has to run before populate, because populate and renderCurrent rely
 * on the lateinit views and on the widget maps that the build methods fill.
 */
package com.jalridor.rcplus2corner.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.jalridor.rcplus2corner.wind.WindFace
import com.jalridor.rcplus2corner.wind.WindGeometryCalculator
import com.jalridor.rcplus2corner.wind.WindInspectionPlan
import com.jalridor.rcplus2corner.wind.WindPlanJsonCodec
import com.jalridor.rcplus2corner.wind.WindPlanRepository
import com.jalridor.rcplus2corner.wind.WindPlanValidator
import com.jalridor.rcplus2corner.wind.WindRotorCoverage
import com.jalridor.rcplus2corner.wind.WindTowerPattern
import com.jalridor.rcplus2corner.wind.defaultWindChecklist
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.floor

class WindPlanningActivity : Activity() {

    private val ui by lazy { De24Ui(this) }
    private lateinit var repository: WindPlanRepository
    private lateinit var preview: WindTurbinePlanView
    private lateinit var summary: TextView
    private lateinit var status: TextView
    private lateinit var modelButton: Button
    /**
     * Input keys registered by input(); readNumber, readText and populate look them up with
     * getValue, so a key that was never registered throws instead of returning empty.
     */
    private val fields = mutableMapOf<String, EditText>()
    /**
     * Keyed by the raw checklist keys, not by the umlaut display text, so readPlan writes back
     * exactly the keys that populate looks up.
     */
    private val checks = mutableMapOf<String, CheckBox>()
    /**
     * Each tab title maps to its button and its content view, and selectTab uses both; a second
     * tab with the same title would replace the first entry.
     */
    private val tabs = mutableMapOf<String, Pair<Button, View>>()
    private val stages = mutableMapOf<WindPreviewStage, Button>()
    private val patterns = mutableMapOf<WindTowerPattern, Button>()
    private val coverages = mutableMapOf<WindRotorCoverage, Button>()
    /**
     * Working plan. readPlan copies from it, so fields without a text input (drone model, tower
     * pattern, rotor coverage) carry over unchanged.
     */
    private var current = WindInspectionPlan()
    /**
     * Snapshot taken when the create-document picker is launched and written once its result
     * arrives. It is not put into the instance state, so after recreation it is null and the
     * export asks to be started again.
     */
    private var exportedPlan: WindInspectionPlan? = null
    /**
     * Kept across populate, which reapplies it, so loading another plan does not reset the chosen
     * preview stage.
     */
    private var selectedStage = WindPreviewStage.OVERVIEW
    /**
     * True only while populate is writing the widgets; applyInputs does nothing then, so
     * half-written fields are never read back into current.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the screen is built, because the footer actions that use it can only fire
        // after setContentView.
        repository = WindPlanRepository(this)
        setContentView(buildScreen())
        // A missing or undecodable saved string becomes null through runCatching, and the default
        // plan held in current is used instead.
        val restored = savedInstanceState?.getString(STATE_PLAN)?.let {
            runCatching { WindPlanJsonCodec.decode(it) }.getOrNull()
        }
        populate(restored ?: current)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // readPlan also stamps updatedAtEpochMs. If reading or encoding throws, nothing is stored and
        // onCreate falls back to the default plan.
        runCatching { WindPlanJsonCodec.encode(readPlan()) }.getOrNull()?.let {
            outState.putString(STATE_PLAN, it)
        }
        super.onSaveInstanceState(outState)
    }

    private fun compactButton(text: String): Button =
        ui.button(text).apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.u(19).toFloat()) }

    /**
     * Vertical stack of a header, a body row and a footer. The body row holds the input panel (350
     * units), the preview (all remaining width, by weight) and the right panel (295 units).
     */
    private fun buildScreen(): View {
        val root = ui.column().apply { setBackgroundColor(De24Palette.navy) }
        root.addView(
            ui.header(
                "Windkraft",
                ui.text("PLANUNGSENTWURF", 18, true, De24Palette.amber)
            ), lp(height = 76)
        )

        val body = ui.row().apply {
            setGravity(Gravity.TOP)
            setPadding(ui.u(18), ui.u(10), ui.u(18), ui.u(8))
        }
        body.addView(inputPanel(), lp(350, -1).apply { rightMargin = ui.u(14) })
        body.addView(previewPanel(), LinearLayout.LayoutParams(0, -1, 1f).apply { rightMargin = ui.u(14) })
        body.addView(rightPanel(), lp(295, -1))
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(footer(), lp(height = 86))

        // Runs after inputPanel has registered all three tabs, so only "Anlage" starts visible and
        // the other two contents are set to GONE.
        selectTab("Anlage")
        return root
    }

    private fun inputPanel(): View {
        val column = ui.column().apply { setBackground(ui.panel()) }
        val tabBar = ui.row().apply { setPadding(ui.u(10), ui.u(10), ui.u(10), ui.u(10)) }
        column.addView(tabBar, lp(height = 65))

        // All three tab contents are stacked in this one frame; selectTab makes exactly one of
        // them visible.
        val scroll = FrameLayout(this)
        listOf(
            "Anlage" to buildPlantInputs(),
            "Muster" to buildPatternInputs(),
            "Prüfung" to buildChecklist()
        ).forEach { (title, content) ->
            tabBar.addView(
                compactButton(title).also { button ->
                    button.setOnClickListener { selectTab(title) }
                    tabs[title] = button to content
                }, LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(ui.u(3), 0, ui.u(3), 0) }
            )
            scroll.addView(content, FrameLayout.LayoutParams(-1, -1))
        }
        column.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        return column
    }

    /**
     * Wraps each tab's inputs in a ScrollView so long forms can scroll inside the fixed panel
     * height.
     */
    private fun form(content: LinearLayout.() -> Unit): View =
        ScrollView(this).apply {
            addView(
                ui.column().apply {
                    setPadding(ui.u(17), ui.u(5), ui.u(17), ui.u(20))
                    content()
                }
            )
        }

    private fun LinearLayout.input(
        key: String, title: String, numeric: Boolean = true, multiline: Boolean = false
    ) {
        addView(
            ui.text(title, 18, true, De24Palette.muted),
            lp().apply { topMargin = ui.u(14); bottomMargin = ui.u(7) }
        )
        val edit = ui.field(title).apply {
            // Numeric fields accept signed decimals, which covers negative longitudes or bearings.
            // readNumber also turns a comma into a point.
            inputType = if (numeric)
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                    InputType.TYPE_NUMBER_FLAG_SIGNED
            else InputType.TYPE_CLASS_TEXT
            // Set after the numeric choice, so a multiline field always ends up as plain text
            // whatever `numeric` says.
            if (multiline) {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                setSingleLine(false)
                gravity = Gravity.TOP
                setPadding(ui.u(12), ui.u(12), ui.u(12), ui.u(12))
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.u(22).toFloat())
            contentDescription = title
        }
        // Registering the same key twice keeps only the last field, and the earlier field is then
        // never read.
        fields[key] = edit
        addView(edit, lp(height = if (multiline) 150 else 49))
    }

    private fun buildPlantInputs(): View = form {
        addView(ui.text("ANLAGENDATEN", 22, true, De24Palette.lime))
        input("project", "Projektname", false)
        input("id", "Anlagenkennung", false)
        input("lat", "Breitengrad")
        input("lng", "Längengrad")
        input("hub", "Nabenhöhe (m)")
        input("blade", "Blattlänge (m)")
        input("bearing", "Gondelausrichtung (°)")
        input("rotor", "Rotorstellung (°)")
        addView(
            ui.text(
                "Gondel: 0° = Nord. Rotor: Blatt 1 oben bei 0°, von vorne im Uhrzeigersinn.",
                16, false, De24Palette.muted
            ), lp().apply { topMargin = ui.u(10) }
        )
        input("diamBase", "Turmdurchmesser unten (m)")
        input("diamTop", "Turmdurchmesser oben (m)")
        // The chosen model goes straight into current.droneModel without calling readPlan. Edits
        // still pending in the text fields stay in the widgets and are picked up on the next
        // readPlan.
        modelButton = compactButton("DJI Matrice 4T").also { button ->
            button.setOnClickListener {
                val models = arrayOf(
                    "DJI Matrice 4T", "DJI Matrice 30T", "DJI Matrice 350 RTK"
                )
                AlertDialog.Builder(this@WindPlanningActivity)
                    .setTitle("Drohnenmodell im Prüfplan")
                    .setItems(models) { _, which ->
                        current = current.copy(droneModel = models[which])
                        // The button label doubles as the display of the selected model; populate
                        // overwrites it from the plan.
                        button.text = models[which]
                    }.show()
            }
        }
        addView(modelButton, lp(height = 58).apply { topMargin = ui.u(20) })
        addView(
            ui.text("Vorgabemaße sind Beispiele. Anlagendaten vor Verwendung ersetzen.", 16, false, De24Palette.amber),
            lp().apply { topMargin = ui.u(15) }
        )
    }

    private fun buildPatternInputs(): View = form {
        addView(ui.text("TURM RUNDUM", 22, true, De24Palette.lime))
        // Each pattern button first reads all fields, so typed values are not lost when the
        // pattern changes, then re-renders so the highlight follows current.towerPattern.
        WindTowerPattern.entries.forEach { pattern ->
            addView(
                compactButton(pattern.displayName).also { button ->
                    button.setOnClickListener { current = readPlan().copy(towerPattern = pattern); renderCurrent() }
                    patterns[pattern] = button
                }, lp(height = 50).apply { topMargin = ui.u(8) }
            )
        }
        input("min", "Turm-Untergrenze (m)")
        input("max", "Turm-Obergrenze (m)")
        input("heightStep", "Vertikaler Abstand (m)")
        input("lanes", "Anzahl senkrechter Bahnen")

        addView(ui.text("ROTORSTERN", 22, true, De24Palette.lime), lp().apply { topMargin = ui.u(24) })
        // Same read-then-render order as the tower pattern buttons, here for
        // current.rotorCoverage.
        WindRotorCoverage.entries.forEach { coverage ->
            addView(
                compactButton(coverage.displayName).also { button ->
                    button.setOnClickListener { current = readPlan().copy(rotorCoverage = coverage); renderCurrent() }
                    coverages[coverage] = button
                }, lp(height = 48).apply { topMargin = ui.u(8) }
            )
        }
        input("root", "Start ab Nabe entlang Blatt (m)")
        input("distance", "Aufnahmeabstand (m)")
        input("step", "Abstand der Aufnahmepunkte (m)")
        addView(
            ui.text(
                "Turmabstand ab Oberfläche. Rotorabstand ab schematischer Blattebene. Rückweg auf demselben Sternarm ohne zusätzliche Aufnahmen.",
                16, false, De24Palette.muted
            ), lp().apply { topMargin = ui.u(15) }
        )
    }

    private fun buildChecklist(): View = form {
        addView(ui.text("VOR ORT BESTÄTIGEN", 22, true, De24Palette.lime))
        // One checkbox per key of the default checklist. A key in a loaded plan that is not in
        // this set is never shown and is dropped by the next readPlan.
        defaultWindChecklist().keys.forEach { key ->
            addView(
                CheckBox(this@WindPlanningActivity).also { box ->
                    box.text = key.replace("bestaetigt", "bestätigt").replace("geprueft", "geprüft")
                    box.setTextColor(De24Palette.white)
                    box.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.u(20).toFloat())
                    box.buttonTintList = ColorStateList.valueOf(De24Palette.lime)
                    box.setPadding(0, ui.u(10), 0, ui.u(10))
                    checks[key] = box
                }, lp()
            )
        }
        // Plain multiline text, read with readText and not parsed as a number.
        input("notes", "Notizen", false, true)
        addView(
            ui.text("Die Checkliste dokumentiert die Prüfung. Sie erteilt keine Flugfreigabe.", 16, false, De24Palette.amber),
            lp().apply { topMargin = ui.u(12) }
        )
    }

    private fun previewPanel(): View {
        val column = ui.column()
        val stageBar = ui.row()
        // Each stage button reads the inputs before switching, so the preview shows the latest
        // values for the new stage.
        WindPreviewStage.entries.forEach { stage ->
            stageBar.addView(
                compactButton(stage.title).also { button ->
                    button.setOnClickListener { applyInputs(); selectStage(stage) }
                    stages[stage] = button
                }, LinearLayout.LayoutParams(0, ui.u(52), 1f).apply { setMargins(ui.u(3), 0, ui.u(3), 0) }
            )
        }
        column.addView(stageBar)
        preview = WindTurbinePlanView(this)
        val frame = FrameLayout(this)
        frame.addView(preview, FrameLayout.LayoutParams(-1, -1))
        // Border drawn over the preview as a separate view and hidden from accessibility services,
        // since it is decoration only.
        val border = View(this).apply {
            setBackground(ui.panel(De24Palette.lime, 0))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        frame.addView(border, FrameLayout.LayoutParams(-1, -1))
        column.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ui.u(10) })
        // Shared message line: renderCurrent, validateAndPreview and the import/export results all
        // write here. Two to four lines fit, and at most three errors are shown.
        status = ui.text("", 18, false, De24Palette.muted).apply {
            setPadding(ui.u(12), ui.u(9), ui.u(12), ui.u(9))
            minLines = 2
            maxLines = 4
        }
        column.addView(status, lp())
        return column
    }

    private fun rightPanel(): View {
        val scroll = ScrollView(this)
        val column = ui.column().apply {
            setPadding(ui.u(18), ui.u(18), ui.u(18), ui.u(18))
            setBackground(ui.panel())
        }
        column.addView(ui.text("INSPEKTIONSABLAUF", 21, true))
        column.addView(
            ui.text("Turm → vorne → hinten", 17, false, De24Palette.muted),
            lp().apply { topMargin = ui.u(8); bottomMargin = ui.u(14) }
        )
        listOf(
            Triple("01  TURM RUNDUM", "360° · Ringe oder Bahnen", WindPreviewStage.TOWER),
            Triple("02  ROTOR VORNE", "Drei Sternarme · hin + zurück", WindPreviewStage.FRONT),
            Triple("03  ROTOR HINTEN", "Drei Sternarme · hin + zurück", WindPreviewStage.REAR)
        ).forEach { (title, body, stage) ->
            val color = if (stage == WindPreviewStage.REAR) Color.rgb(82, 202, 227) else De24Palette.lime
            // Each card behaves like the matching stage button: apply the inputs, then select the
            // stage.
            val card = ui.column().apply {
                setPadding(ui.u(13), ui.u(14), ui.u(13), ui.u(14))
                setBackground(ui.panel(color))
                isClickable = true
                contentDescription = title
                setOnClickListener { applyInputs(); selectStage(stage) }
            }
            card.addView(ui.text(title, 22, true))
            card.addView(ui.text(body, 16, false, De24Palette.muted), lp().apply { topMargin = ui.u(9) })
            column.addView(card, lp(height = 94).apply { bottomMargin = ui.u(12) })
        }
        summary = ui.text("", 19, false, De24Palette.muted)
        column.addView(summary, lp().apply { topMargin = ui.u(10) })
        column.addView(
            ui.text(
                "Abstände sind Planungswerte. Bildabdeckung und Übergänge vor Ort prüfen.",
                17, false, De24Palette.amber
            ), lp().apply { topMargin = ui.u(20) }
        )
        column.addView(
            ui.text(
                "Kein Flugstart in dieser Version", 16, false, De24Palette.muted
            ), lp().apply { topMargin = ui.u(18) }
        )
        // Lets the column fill the viewport height when its content is shorter than the screen.
        scroll.setFillViewport(true)
        scroll.addView(column)
        return scroll
    }

    private fun footer(): View {
        val row = ui.row().apply { setPadding(ui.u(18), ui.u(9), ui.u(18), ui.u(14)) }
        row.addView(
            ui.button("‹  Zurück").also { it.setOnClickListener { finish() } },
            lp(150, -1).apply { rightMargin = ui.u(12) }
        )
        row.addView(
            ui.button("Plan öffnen").also { it.setOnClickListener { showSavedPlans() } },
            lp(200, -1).apply { rightMargin = ui.u(12) }
        )
        row.addView(
            ui.button("Datei / Neu").also { it.setOnClickListener { showFileMenu() } },
            lp(200, -1)
        )
        // Zero-width spacer with weight 1 pushes the last two buttons to the right end of the
        // footer.
        row.addView(android.view.View(this), LinearLayout.LayoutParams(0, 1, 1f))
        row.addView(
            ui.button("Vorschau prüfen").also { it.setOnClickListener { validateAndPreview() } },
            lp(245, -1).apply { rightMargin = ui.u(12) }
        )
        row.addView(
            ui.button("Lokal speichern", true).also { it.setOnClickListener { saveLocal() } },
            lp(245, -1)
        )
        return row
    }

    /**
     * Both visibility and button styling follow the same name comparison, so the highlighted tab
     * is always the visible one.
     */
    private fun selectTab(title: String) {
        tabs.forEach { (name, pair) ->
            pair.second.visibility = if (name == title) View.VISIBLE else View.GONE
            ui.styleButton(pair.first, name == title)
        }
    }

    /**
     * Does not read the inputs itself; the click handlers call applyInputs first, and populate has
     * already set current.
     */
    private fun selectStage(stage: WindPreviewStage) {
        selectedStage = stage
        preview.setStage(stage)
        stages.forEach { (candidate, button) -> ui.styleButton(button, candidate == stage) }
    }

    private fun applyInputs() {
        if (loading) return
        current = readPlan()
        renderCurrent()
    }

    /**
     * The preview always receives the plan, even an invalid one; only the summary and status
     * depend on validation.
     */
    private fun renderCurrent() {
        preview.showPlan(current)
        patterns.forEach { (pattern, button) -> ui.styleButton(button, pattern == current.towerPattern) }
        coverages.forEach { (coverage, button) -> ui.styleButton(button, coverage == current.rotorCoverage) }

        // Geometry errors end the method early, so WindGeometryCalculator.calculate only ever
        // receives plans without geometry errors.
        val errors = WindPlanValidator.geometryErrors(current)
        if (errors.isNotEmpty()) {
            status.text = errors.take(3).joinToString("\n")
            status.setTextColor(De24Palette.red)
            summary.text = "Geometrie unvollständig"
            return
        }
        val geometry = WindGeometryCalculator.calculate(current)
        // Segments on the TOWER face count as tower lanes or rings; every other face counts as a
        // rotor star arm.
        val tower = geometry.segments.count { it.face == WindFace.TOWER }
        val blades = geometry.segments.count { it.face != WindFace.TOWER }
        // The label follows the tower pattern: RINGS gives "Höhenringe", every other pattern gives
        // "Vertikalbahnen".
        val towerLaneLabel = if (current.towerPattern == WindTowerPattern.RINGS) "Höhenringe" else "Vertikalbahnen"
        summary.text =
            "$tower $towerLaneLabel\n$blades Sternarme\n${geometry.capturePoints.size} Aufnahmepunkte"
        status.text =
            "Entwurf · ${current.towerPattern.displayName} · ${current.rotorCoverage.displayName}\n" +
                "Blattwurzel → Spitze → Blattwurzel. Übergänge separat planen."
        status.setTextColor(De24Palette.muted)
    }

    /**
     * Runs the full validation, which goes further than the geometry check in renderCurrent.
     * Errors are shown in amber with a toast of the first one. saveLocal and the export use the
     * returned flag as a gate.
     */
    private fun validateAndPreview(): Boolean {
        // Refreshes current first, so the plan being validated is exactly the one saveLocal or the
        // export will use next.
        applyInputs()
        val result = WindPlanValidator.validate(current)
        if (!result.valid) {
            status.text = result.errors.take(3).joinToString("\n")
            status.setTextColor(De24Palette.amber)
            toast(result.errors.first())
        } else {
            status.text =
                "Eingaben plausibel · Entwurf speicherbar. Keine Flugfreigabe.\nÜbergänge und reale Hindernisse sind noch nicht berechnet."
            status.setTextColor(De24Palette.green)
        }
        return result.valid
    }

    /**
     * Blank or unparsable text becomes NaN rather than throwing, so the validators see an invalid
     * value. For example "12,5" becomes 12.5 and "" becomes NaN.
     */
    private fun readNumber(key: String): Double =
        fields.getValue(key).text.toString().trim().replace(',', '.').toDoubleOrNull() ?: Double.NaN

    private fun readText(key: String): String = fields.getValue(key).text.toString().trim()

    private fun readPlan(): WindInspectionPlan {
        // Only whole numbers count as a lane count: "4" gives 4, while "4.5" and a blank field
        // give -1, which the validators can then reject.
        val lanes = readNumber("lanes").takeIf { it.isFinite() && it == floor(it) }?.toInt() ?: -1
        // copy keeps fields that have no input here, such as the drone model, the tower pattern
        // and the rotor coverage. Every read also stamps a new update time.
        return current.copy(
            projectName = readText("project"), turbineId = readText("id"),
            latitude = readNumber("lat"), longitude = readNumber("lng"),
            hubHeightM = readNumber("hub"), bladeLengthM = readNumber("blade"),
            nacelleBearingDeg = readNumber("bearing"), rotorPositionDeg = readNumber("rotor"),
            towerBaseDiameterM = readNumber("diamBase"), towerTopDiameterM = readNumber("diamTop"),
            towerMinHeightM = readNumber("min"), towerMaxHeightM = readNumber("max"),
            towerVerticalStepM = readNumber("heightStep"), towerLaneCount = lanes,
            bladeRootRadiusM = readNumber("root"), captureDistanceM = readNumber("distance"),
            captureStepM = readNumber("step"), notes = readText("notes"),
            checklist = checks.mapValues { (_, box) -> box.isChecked },
            updatedAtEpochMs = System.currentTimeMillis()
        )
    }

    /**
     * Inverse of readPlan: writes each plan value into its field, then re-renders and restores the
     * selected stage.
     */
    private fun populate(plan: WindInspectionPlan) {
        loading = true
        current = plan
        // Doubles are formatted with six decimals in US locale, then trailing zeros and the point
        // are trimmed: 12.5 gives "12.500000" and then "12.5", and 120.0 gives "120". The format
        // always contains a point, so the trimming never eats integer digits.
        mapOf(
            "project" to plan.projectName, "id" to plan.turbineId,
            "lat" to plan.latitude, "lng" to plan.longitude,
            "hub" to plan.hubHeightM, "blade" to plan.bladeLengthM,
            "bearing" to plan.nacelleBearingDeg, "rotor" to plan.rotorPositionDeg,
            "diamBase" to plan.towerBaseDiameterM, "diamTop" to plan.towerTopDiameterM,
            "min" to plan.towerMinHeightM, "max" to plan.towerMaxHeightM,
            "heightStep" to plan.towerVerticalStepM, "lanes" to plan.towerLaneCount,
            "root" to plan.bladeRootRadiusM, "distance" to plan.captureDistanceM,
            "step" to plan.captureStepM, "notes" to plan.notes
        ).forEach { (key, value) ->
            fields.getValue(key).setText(
                if (value is Double) "%.6f".format(Locale.US, value).trimEnd('0').trimEnd('.')
                else value.toString()
            )
        }
        // A key missing from the plan's checklist leaves its box unchecked.
        checks.forEach { (key, box) -> box.isChecked = plan.checklist[key] == true }
        modelButton.text = plan.droneModel
        loading = false
        // Called after loading is cleared, so the summary and status reflect the newly loaded
        // plan.
        renderCurrent()
        selectStage(selectedStage)
    }

    /**
     * Saves nothing unless validation passes. A repository exception becomes a toast with its
     * message instead of crashing.
     */
    private fun saveLocal() {
        if (!validateAndPreview()) return
        runCatching { repository.save(current) }
            .onSuccess { toast("Prüfplan lokal gespeichert.") }
            .onFailure { toast(it.message ?: "Speichern fehlgeschlagen.") }
    }

    private fun showSavedPlans() {
        val plans = repository.list()
        // With no saved plans only a toast is shown; toast returns Unit, so `return toast(...)`
        // simply ends the method.
        if (plans.isEmpty()) return toast("Noch keine lokalen Windkraft-Prüfpläne.")
        val labels = plans.map { "${it.projectName} · ${it.turbineId}" }.toTypedArray()
        AlertDialog.Builder(this).setTitle("Gespeicherte Prüfpläne")
            .setItems(labels) { _, index -> populate(plans[index]) }
            .setNegativeButton("Abbrechen", null).show()
    }

    private fun showFileMenu() {
        AlertDialog.Builder(this).setTitle("Prüfplan")
            .setItems(arrayOf("JSON importieren", "JSON exportieren", "Neuer Plan")) { _, which ->
                when (which) {
                    0 -> {
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "application/json"
                        }
                        startActivityForResult(intent, REQUEST_IMPORT)
                    }
                    // Export opens the picker only after validation passes, and snapshots the plan
                    // so later edits do not change what is written.
                    1 -> if (validateAndPreview()) {
                        exportedPlan = current
                        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "application/json"
                            // Characters outside letters, digits, underscore and hyphen are
                            // replaced: turbine id "WEA 07/B" gives the name
                            // "DE24_Wind_WEA-07-B.json".
                            putExtra(
                                Intent.EXTRA_TITLE,
                                "DE24_Wind_${current.turbineId.replace(Regex("[^A-Za-z0-9_-]"), "-")}.json"
                            )
                        }
                        startActivityForResult(intent, REQUEST_EXPORT)
                    }
                    // Loads a default plan into the widgets; the selected preview stage is kept.
                    2 -> populate(WindInspectionPlan())
                }
            }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result without a URI is ignored without any message.
        if (resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        when (requestCode) {
            REQUEST_IMPORT -> runCatching {
                // Reads in chunks and checks the size before each write, so the buffer never goes
                // past 1,048,576 bytes. For example, 1,045,000 bytes already buffered plus a
                // further 8,192 bytes throws.
                val bytes = contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArrayOutputStream(); val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        if (buffer.size() + read > 1_048_576) {
                            throw IllegalArgumentException("Planungsdatei ist zu groß.")
                        }
                        buffer.write(chunk, 0, read)
                    }
                    buffer.toByteArray()
                } ?: throw IllegalStateException("Datei nicht lesbar.")
                // Decoding errors surface as a toast through onFailure, and the current plan is
                // left unchanged.
                WindPlanJsonCodec.decode(String(bytes, Charsets.UTF_8))
            }.onSuccess {
                populate(it); toast("Prüfplan importiert. Neue Maße und Muster bitte prüfen.")
            }.onFailure { toast(it.message ?: "Import fehlgeschlagen.") }

            REQUEST_EXPORT -> runCatching {
                // Null when this is the first result after recreation, because the snapshot is not
                // restored.
                val plan = exportedPlan ?: throw IllegalStateException("Export bitte erneut starten.")
                // Mode "wt" truncates the target, so a shorter JSON leaves no old bytes behind. A
                // null stream makes the whole chain null, which the elvis operator turns into an
                // error.
                contentResolver.openOutputStream(uri, "wt")?.bufferedWriter(Charsets.UTF_8).use {
                    it?.write(WindPlanJsonCodec.encode(plan))
                } ?: throw IllegalStateException("Datei nicht beschreibbar.")
            }.onSuccess { toast("Prüfplan exportiert.") }
                .onFailure { toast(it.message ?: "Export fehlgeschlagen.") }
        }
    }

    // Positive sizes are design units scaled by the UI helper; zero and negative values are layout constants.
    private fun lp(width: Int = LinearLayout.LayoutParams.MATCH_PARENT, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(
            if (width > 0) ui.u(width) else width,
            if (height > 0) ui.u(height) else height
        )

    /**
     * Long duration, because the import and export messages carry instructions.
     */
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private companion object {
        // Bundle key under which onSaveInstanceState stores the plan JSON and onCreate reads it.
        const val STATE_PLAN = "plan"
        // The two request codes tell onActivityResult which document picker returned.
        const val REQUEST_IMPORT = 7101
        const val REQUEST_EXPORT = 7102
    }
}
