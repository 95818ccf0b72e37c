/*
 * Builds a scrollable, German-language preflight screen for a preplanned mission. A KMZ file
 * chosen through the host is validated and parsed by the view model, and its file facts, metadata,
 * route preview and plausibility result are shown beside manual checklist boxes, flight-condition
 * pickers and polled automatic system checks. The four state fields hold all mutable inputs. Each
 * spinner, checkbox, file callback and the one-second status poll replaces one of them with a new
 * value and then calls updateUiState, which recomputes readiness and rewrites every row. Row views
 * are created once in init; after that only their text, colour, visibility and enablement change,
 * while the nested MissionPreviewView draws the waylines onto a grid scaled to the mission's
 * bounds.
 */
package com.jalridor.rcplus2corner.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.jalridor.rcplus2corner.mission.AutomaticPreflightItem
import com.jalridor.rcplus2corner.mission.FlightConditionsState
import com.jalridor.rcplus2corner.mission.IrradianceRange
import com.jalridor.rcplus2corner.mission.MissionFileValidationStatus
import com.jalridor.rcplus2corner.mission.MissionGeometryParseStatus
import com.jalridor.rcplus2corner.mission.MissionMetadataParseStatus
import com.jalridor.rcplus2corner.mission.MissionPlausibilityStatus
import com.jalridor.rcplus2corner.mission.MissionWaypoint
import com.jalridor.rcplus2corner.mission.PreflightChecklistState
import com.jalridor.rcplus2corner.mission.PreflightSystemCheckState
import com.jalridor.rcplus2corner.mission.PreflightSystemStatus
import com.jalridor.rcplus2corner.mission.PreplannedMissionGeometry
import com.jalridor.rcplus2corner.mission.PreplannedMissionMetadata
import com.jalridor.rcplus2corner.mission.WindRange
import com.jalridor.rcplus2corner.mission.calculatePreflightReadiness

import java.util.Locale

/**
 * The screen's whole content sits inside one ScrollView. captureStateProvider is read on every
 * status poll and may return null. fileViewModel does the file work and reports new states through
 * callbacks. onPickKmzFile is only invoked to ask for a document, and a chosen Uri enters the
 * screen through onKmzDocumentSelected.
 */
class PreplannedMissionScreen(
    context: Context,
    private val captureStateProvider: () -> CaptureUiState? = PreplannedMissionScreenNoOp,
    private val fileViewModel: PreplannedMissionViewModel =
        PreplannedMissionViewModel(context.contentResolver),
    private val onPickKmzFile: () -> Unit = {}
) : LinearLayout(context) {

    // The four state fields below are the only inputs to readiness. They are replaced with copies,
    // never mutated, so every change must be followed by updateUiState before the views show it.
    private var checklistState = PreflightChecklistState()
    private var conditionsState = FlightConditionsState()
    private var systemStatus = PreflightSystemStatus()
    // Starts from whatever state the view model reports, so the first updateUiState in init shows
    // that state and not an empty one.
    private var missionFileState = fileViewModel.currentState()

    // Bound to the main looper, so the polling runnable runs on the UI thread and may touch views
    // directly.
    private val refreshHandler = Handler(Looper.getMainLooper())
    // Maps each automatic check label to its row view. It is filled once in
    // automaticSystemChecksSection from the initial systemStatus, and later updates touch only
    // labels present then. If a label repeats, only its last row stays in the map, so the earlier
    // row stops updating.
    private val automaticCheckRows = linkedMapOf<String, TextView>()

    // The lateinit view fields are assigned inside the section builders called from init.
    // updateUiState reads all of them, so it must not run before every section has been built.
    private lateinit var flightConditionsStatus: TextView
    private lateinit var manualChecklistStatus: TextView
    private lateinit var automaticChecksStatus: TextView
    private lateinit var missionStartStatus: TextView
    private lateinit var blockingReasonsStatus: TextView
    private lateinit var windWarning: TextView
    private lateinit var startMissionButton: Button

    private lateinit var projectNameInfo: TextView
    private lateinit var projectAddressInfo: TextView
    private lateinit var projectAreaInfo: TextView
    private lateinit var projectHeightInfo: TextView
    private lateinit var projectWaylinesInfo: TextView
    private lateinit var projectFlightTimeInfo: TextView

    private lateinit var fileStatus: TextView
    private lateinit var fileName: TextView
    private lateinit var fileSize: TextView
    private lateinit var fileMimeType: TextView
    private lateinit var fileArchiveEntries: TextView
    private lateinit var fileTemplateKml: TextView
    private lateinit var fileWaylinesWpml: TextView
    private lateinit var fileValidationMessage: TextView
    private lateinit var fileProgress: ProgressBar
    private lateinit var pickFileButton: Button
    private lateinit var clearFileButton: Button

    private lateinit var metadataStatus: TextView
    private lateinit var metadataMissionName: TextView
    private lateinit var metadataDescription: TextView
    private lateinit var metadataAuthor: TextView
    private lateinit var metadataWaylines: TextView
    private lateinit var metadataWaypoints: TextView
    private lateinit var metadataCoordinates: TextView
    private lateinit var metadataDefaultAltitude: TextView
    private lateinit var metadataMinAltitude: TextView
    private lateinit var metadataMaxAltitude: TextView
    private lateinit var metadataDefaultSpeed: TextView
    private lateinit var metadataMinSpeed: TextView
    private lateinit var metadataMaxSpeed: TextView
    private lateinit var metadataDistance: TextView
    private lateinit var metadataFlightTime: TextView
    private lateinit var metadataCoordinateRange: TextView
    private lateinit var metadataPayload: TextView
    private lateinit var metadataWarnings: TextView

    private lateinit var missionPreviewStatus: TextView
    private lateinit var missionPreviewView: MissionPreviewView
    private lateinit var missionPreviewLegend: TextView

    private lateinit var plausibilityStatus: TextView
    private lateinit var plausibilityWaylines: TextView
    private lateinit var plausibilityWaypoints: TextView
    private lateinit var plausibilityDistance: TextView
    private lateinit var plausibilityAltitudeRange: TextView
    private lateinit var plausibilitySpeedRange: TextView
    private lateinit var plausibilityStart: TextView
    private lateinit var plausibilityEnd: TextView
    private lateinit var plausibilityErrors: TextView
    private lateinit var plausibilityWarnings: TextView

    // Polls the capture state once per SYSTEM_STATUS_REFRESH_INTERVAL_MS. Each run rebuilds
    // systemStatus and the whole UI, then schedules itself again. It keeps running until
    // removeCallbacks in onDetachedFromWindow, the only place that stops it.
    private val refreshSystemStatusRunnable: Runnable = object : Runnable {
        override fun run() {
            refreshSystemStatus()
            refreshHandler.postDelayed(this, SYSTEM_STATUS_REFRESH_INTERVAL_MS)
        }
    }

    // Builds all sections top to bottom in display order. Each builder assigns its lateinit
    // fields, which is why updateUiState comes last.
    init {
        orientation = VERTICAL
        setBackgroundColor(COLOR_BG)

        val scroll = ScrollView(context).apply {
            setBackgroundColor(COLOR_BG)
            setPadding(22, 18, 22, 18)
        }
        val content = LinearLayout(context).apply { orientation = VERTICAL }
        scroll.addView(content)
        content.addView(title("Vorgeplante Mission"))
        content.addView(subtitle("Diese Funktion wird vorbereitet."))
        content.addView(projectInformationSection())
        content.addView(missionFileSection())
        content.addView(metadataSection())
        content.addView(missionPreviewSection())
        content.addView(plausibilitySection())
        content.addView(statusSection())
        content.addView(flightConditionsSection())
        content.addView(manualChecklistSection())
        content.addView(automaticSystemChecksSection())
        // The start button is created disabled and dimmed to 45 percent alpha, the same look
        // updateUiState gives it on every refresh.
        startMissionButton = actionButton("Mission starten").apply {
            isEnabled = false
            alpha = 0.45f
        }
        content.addView(
            startMissionButton,
            LayoutParams(LayoutParams.MATCH_PARENT, 72).apply {
                setMargins(0, 10, 0, 20)
            }
        )
        // The ScrollView fills this layout and holds the single content column, so the page
        // scrolls when the sections exceed the screen.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // First render: replaces the placeholder texts set by the builders with values derived
        // from the initial state.
        updateUiState()
    }

    // Entry point for the result of a document pick. A null Uri counts as a cancelled pick: it
    // only shows a toast and leaves the current file state untouched.
    fun onKmzDocumentSelected(uri: Uri?) {
        if (uri == null) {
            Toast.makeText(context, "Dateiauswahl abgebrochen.", Toast.LENGTH_SHORT).show()
            return
        }
        // A selection that arrives while validation or metadata parsing is running is dropped, not
        // queued. Only these two busy flags are checked here.
        if (missionFileState.isValidating || missionFileState.isMetadataParsing) {
            return
        }
        // The callback hands back a complete new file state, which replaces the old one wholesale
        // before the refresh.
        fileViewModel.validateSelection(uri) { resolvedState ->
            missionFileState = resolvedState
            updateUiState()
        }
    }

    // Posting at once gives a refresh right on attach instead of after the first one-second delay.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshHandler.post(refreshSystemStatusRunnable)
    }

    // Removes the pending poll, so a detached screen stops reading the capture state and updating
    // its views.
    override fun onDetachedFromWindow() {
        refreshHandler.removeCallbacks(refreshSystemStatusRunnable)
        super.onDetachedFromWindow()
    }

    // Every row starts as Nicht verfuegbar. updateProjectInformationUi later fills name, height,
    // line count and flight time from metadata, while address and area keep that value.
    private fun projectInformationSection(): View {
        val panel = section("Projektinformationen")
        projectNameInfo = infoRow("Projektname", NOT_AVAILABLE)
        projectAddressInfo = infoRow("Adresse", NOT_AVAILABLE)
        projectAreaInfo = infoRow("Flaeche", NOT_AVAILABLE)
        projectHeightInfo = infoRow("Flughoehe", NOT_AVAILABLE)
        projectWaylinesInfo = infoRow("Anzahl Fluglinien", NOT_AVAILABLE)
        projectFlightTimeInfo = infoRow("Geschaetzte Flugzeit", NOT_AVAILABLE)
        panel.addView(projectNameInfo)
        panel.addView(projectAddressInfo)
        panel.addView(projectAreaInfo)
        panel.addView(projectHeightInfo)
        panel.addView(projectWaylinesInfo)
        panel.addView(projectFlightTimeInfo)
        return panel
    }

    // Builds the file panel. The progress bar is indeterminate and stays hidden until
    // updateMissionFileUi sees one of the four busy flags.
    private fun missionFileSection(): View {
        val panel = section("Missionsdatei")
        fileStatus = infoRow("Status", "-")
        fileName = infoRow("Dateiname", "-")
        fileSize = infoRow("Dateigroesse", "-")
        fileMimeType = infoRow("MIME-Type", "-")
        fileArchiveEntries = infoRow("ZIP-Eintraege", "-")
        fileTemplateKml = infoRow("template.kml", "-")
        fileWaylinesWpml = infoRow("waylines.wpml", "-")
        fileValidationMessage = infoRow("Validierung", "-")
        fileProgress = ProgressBar(panel.context).apply {
            isIndeterminate = true
            visibility = View.GONE
        }
        pickFileButton = actionButton("KMZ-Datei auswaehlen").apply {
            // The click handler checks only the validating and metadata-parsing flags.
            // updateMissionFileUi also disables the button while geometry parsing or plausibility
            // checking runs.
            setOnClickListener {
                if (!missionFileState.isValidating && !missionFileState.isMetadataParsing) {
                    onPickKmzFile()
                }
            }
        }
        clearFileButton = actionButton("Auswahl entfernen").apply {
            setOnClickListener {
                // Clearing goes through the view model, which returns the resulting state in the
                // callback; the screen keeps no file data of its own to reset.
                fileViewModel.clearSelection { resolvedState ->
                    missionFileState = resolvedState
                    updateUiState()
                }
            }
        }

        panel.addView(fileStatus)
        panel.addView(fileName)
        panel.addView(fileSize)
        panel.addView(fileMimeType)
        panel.addView(fileArchiveEntries)
        panel.addView(fileTemplateKml)
        panel.addView(fileWaylinesWpml)
        panel.addView(fileValidationMessage)
        panel.addView(
            fileProgress,
            LayoutParams(LayoutParams.MATCH_PARENT, 42).apply { setMargins(0, 10, 0, 0) }
        )
        panel.addView(
            pickFileButton,
            LayoutParams(LayoutParams.MATCH_PARENT, 66).apply { setMargins(0, 12, 0, 0) }
        )
        panel.addView(
            clearFileButton,
            LayoutParams(LayoutParams.MATCH_PARENT, 66).apply { setMargins(0, 8, 0, 0) }
        )
        return panel
    }

    // The initial texts are placeholders. updateMetadataUi rewrites every row from parsedMetadata,
    // the warnings row included.
    private fun metadataSection(): View {
        val panel = section("Missionsinformationen")
        metadataStatus = infoRow("Parsing-Status", "Nicht gelesen")
        metadataMissionName = infoRow("Missionsname", NOT_AVAILABLE)
        metadataDescription = infoRow("Beschreibung", NOT_AVAILABLE)
        metadataAuthor = infoRow("Autor", NOT_AVAILABLE)
        metadataWaylines = infoRow("Anzahl Waylines", NOT_AVAILABLE)
        metadataWaypoints = infoRow("Anzahl Wegpunkte", NOT_AVAILABLE)
        metadataCoordinates = infoRow("Anzahl Koordinaten", NOT_AVAILABLE)
        metadataDefaultAltitude = infoRow("Standardflughoehe", NOT_AVAILABLE)
        metadataMinAltitude = infoRow("Minimale Flughoehe", NOT_AVAILABLE)
        metadataMaxAltitude = infoRow("Maximale Flughoehe", NOT_AVAILABLE)
        metadataDefaultSpeed = infoRow("Standardgeschwindigkeit", NOT_AVAILABLE)
        metadataMinSpeed = infoRow("Minimale Geschwindigkeit", NOT_AVAILABLE)
        metadataMaxSpeed = infoRow("Maximale Geschwindigkeit", NOT_AVAILABLE)
        metadataDistance = infoRow("Geschaetzte Distanz", NOT_AVAILABLE)
        metadataFlightTime = infoRow("Geschaetzte Flugzeit", NOT_AVAILABLE)
        metadataCoordinateRange = infoRow("Koordinatenbereich", NOT_AVAILABLE)
        metadataPayload = infoRow("Payload", NOT_AVAILABLE)
        metadataWarnings = infoRow("Warnungen", "-")

        panel.addView(metadataStatus)
        panel.addView(metadataMissionName)
        panel.addView(metadataDescription)
        panel.addView(metadataAuthor)
        panel.addView(metadataWaylines)
        panel.addView(metadataWaypoints)
        panel.addView(metadataCoordinates)
        panel.addView(metadataDefaultAltitude)
        panel.addView(metadataMinAltitude)
        panel.addView(metadataMaxAltitude)
        panel.addView(metadataDefaultSpeed)
        panel.addView(metadataMinSpeed)
        panel.addView(metadataMaxSpeed)
        panel.addView(metadataDistance)
        panel.addView(metadataFlightTime)
        panel.addView(metadataCoordinateRange)
        panel.addView(metadataPayload)
        panel.addView(metadataWarnings)
        return panel
    }

    // The preview canvas gets full width and a fixed height of 360 px. The projection in
    // MissionPreviewView scales the route into that box minus its padding.
    private fun missionPreviewSection(): View {
        val panel = section("Missionsvorschau")
        missionPreviewStatus = infoRow("Vorschau", "Keine gueltige Missionsdatei")
        missionPreviewView = MissionPreviewView(panel.context)
        missionPreviewLegend =
            infoRow("Legende", "Waylines werden nach Nummer und Linienmuster getrennt dargestellt.")

        panel.addView(missionPreviewStatus)
        panel.addView(
            missionPreviewView,
            LayoutParams(LayoutParams.MATCH_PARENT, 360).apply { setMargins(0, 12, 0, 10) }
        )
        panel.addView(missionPreviewLegend)
        return panel
    }

    // In this panel, counts, distance and endpoints later come from the parsed geometry, while the
    // altitude and speed ranges come from the parsed metadata.
    private fun plausibilitySection(): View {
        val panel = section("Plausibilitaetspruefung")
        plausibilityStatus = statusRow("Gesamtstatus", "nicht geprueft")
        plausibilityWaylines = infoRow("Waylines", NOT_AVAILABLE)
        plausibilityWaypoints = infoRow("Gueltige Wegpunkte", NOT_AVAILABLE)
        plausibilityDistance = infoRow("Gesamtdistanz", NOT_AVAILABLE)
        plausibilityAltitudeRange = infoRow("Hoehenbereich", NOT_AVAILABLE)
        plausibilitySpeedRange = infoRow("Geschwindigkeitsbereich", NOT_AVAILABLE)
        plausibilityStart = infoRow("Startpunkt", "Nicht bestimmbar")
        plausibilityEnd = infoRow("Endpunkt", "Nicht bestimmbar")
        plausibilityErrors = infoRow("Fehler", "-")
        plausibilityWarnings = infoRow("Warnungen", "-")

        panel.addView(plausibilityStatus)
        panel.addView(plausibilityWaylines)
        panel.addView(plausibilityWaypoints)
        panel.addView(plausibilityDistance)
        panel.addView(plausibilityAltitudeRange)
        panel.addView(plausibilitySpeedRange)
        panel.addView(plausibilityStart)
        panel.addView(plausibilityEnd)
        panel.addView(plausibilityErrors)
        panel.addView(plausibilityWarnings)
        // The upload row is added without a field reference, so no update ever changes its text.
        panel.addView(infoRow("Upload-Status", "Mission zur Drohne uebertragen: Noch nicht implementiert"))
        return panel
    }

    // Rows are built bold and white with statusRow. updateUiState rewrites each whole text
    // including its name prefix, so a renamed label must be changed in both places.
    private fun statusSection(): View {
        val panel = section("Status")
        flightConditionsStatus = statusRow("Flugbedingungen", "unvollstaendig")
        manualChecklistStatus = statusRow("Manueller Vorflug-Check", "unvollstaendig")
        automaticChecksStatus = statusRow("Automatische Systempruefungen", "noch nicht angebunden")
        missionStartStatus = statusRow("Missionsstart", "gesperrt")
        blockingReasonsStatus = statusRow("Sperrgruende", "-")

        panel.addView(flightConditionsStatus)
        panel.addView(manualChecklistStatus)
        panel.addView(automaticChecksStatus)
        panel.addView(missionStartStatus)
        panel.addView(blockingReasonsStatus)
        return panel
    }

    // Each spinner and the RTK box write a copy of conditionsState and refresh. The spinner
    // callback's value is nullable, and a null selection clears that field in the copy.
    private fun flightConditionsSection(): View {
        val panel = section("Flugbedingungen")
        panel.addView(label("Sonneneinstrahlung", 15f, true, COLOR_TEXT, Gravity.START))
        panel.addView(
            enumSpinner(
                hint = "Bitte auswaehlen",
                values = IrradianceRange.entries,
                labelProvider = { it.label },
                onSelected = { selected ->
                    conditionsState = conditionsState.copy(irradianceRange = selected)
                    updateUiState()
                }
            )
        )

        panel.addView(
            label("Windstaerke", 15f, true, COLOR_TEXT, Gravity.START).apply {
                // The top margin separates the wind picker from the irradiance picker. The params
                // are set before addView, so the panel keeps them.
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 14, 0, 0) }
            }
        )
        panel.addView(
            enumSpinner(
                hint = "Bitte auswaehlen",
                values = WindRange.entries,
                labelProvider = { it.label },
                onSelected = { selected ->
                    conditionsState = conditionsState.copy(windRange = selected)
                    updateUiState()
                }
            )
        )

        // Hidden at first. updateUiState shows it only when the chosen wind range has
        // highWindWarning set.
        windWarning = warningLabel(
            "Warnung: Die Windgeschwindigkeit liegt ueber dem vorgesehenen Arbeitsbereich."
        ).apply { visibility = View.GONE }
        panel.addView(windWarning)

        // The box starts from conditionsState.rtkAvailable. This planned RTK use stays separate
        // from the RTK system status produced by the polled capture state, as the hint row in the
        // automatic checks panel states.
        panel.addView(
            checkBox("RTK vorhanden", conditionsState.rtkAvailable) { checked ->
                conditionsState = conditionsState.copy(rtkAvailable = checked)
                updateUiState()
            }.apply {
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 14, 0, 0) }
            }
        )
        return panel
    }

    // Ten checkboxes, each bound to one flag of checklistState. Every toggle copies the state with
    // that flag changed and recomputes readiness.
    private fun manualChecklistSection(): View {
        val panel = section("Manueller Vorflug-Check")
        panel.addView(checkBox("Luftraum geprueft", checklistState.airspaceChecked) {
            checklistState = checklistState.copy(airspaceChecked = it)
            updateUiState()
        })
        panel.addView(checkBox("Startbereich frei", checklistState.takeoffAreaClear) {
            checklistState = checklistState.copy(takeoffAreaClear = it)
            updateUiState()
        })
        panel.addView(checkBox("Hindernisse kontrolliert", checklistState.obstaclesChecked) {
            checklistState = checklistState.copy(obstaclesChecked = it)
            updateUiState()
        })
        panel.addView(checkBox("Akkus ausreichend geladen", checklistState.batteriesChecked) {
            checklistState = checklistState.copy(batteriesChecked = it)
            updateUiState()
        })
        panel.addView(checkBox("Kamera sauber", checklistState.cameraClean) {
            checklistState = checklistState.copy(cameraClean = it)
            updateUiState()
        })
        panel.addView(checkBox("SD-Karte vorhanden", checklistState.sdCardAvailable) {
            checklistState = checklistState.copy(sdCardAvailable = it)
            updateUiState()
        })
        panel.addView(checkBox("Homepoint geprueft", checklistState.homePointConfirmed) {
            checklistState = checklistState.copy(homePointConfirmed = it)
            updateUiState()
        })
        panel.addView(checkBox("GNSS ausreichend", checklistState.gnssConfirmed) {
            checklistState = checklistState.copy(gnssConfirmed = it)
            updateUiState()
        })
        panel.addView(checkBox("Kompass ohne Warnung", checklistState.compassChecked) {
            checklistState = checklistState.copy(compassChecked = it)
            updateUiState()
        })
        panel.addView(checkBox("RTK geprueft, falls genutzt", checklistState.rtkChecked) {
            checklistState = checklistState.copy(rtkChecked = it)
            updateUiState()
        })
        return panel
    }

    // Rows are created from the system status present at construction, before any poll has run.
    // Their keys in automaticCheckRows decide which items updateAutomaticCheckRows can show later.
    private fun automaticSystemChecksSection(): View {
        val panel = section("Automatische Systempruefungen")
        systemStatus.displayItems().forEach { item ->
            val row = systemStatusRow(item)
            automaticCheckRows[item.label] = row
            panel.addView(row)
        }
        panel.addView(
            infoRow(
                "Hinweis",
                "RTK laut Einsatzplanung ist von tatsaechlichem RTK-Systemstatus getrennt."
            )
        )
        return panel
    }

    // Central refresh, called after every state change. Readiness is computed first from the three
    // input states plus the file, metadata, geometry and plausibility parts of missionFileState.
    // Each section then rewrites its rows, and the status panel shows the readiness flags and
    // blocking reasons.
    private fun updateUiState() {
        val readiness = calculatePreflightReadiness(
            checklist = checklistState,
            conditions = conditionsState,
            systemStatus = systemStatus,
            missionFile = missionFileState.file,
            missionMetadata = missionFileState.parsedMetadata,
            metadataParseStatus = missionFileState.metadataParseStatus,
            missionGeometry = missionFileState.missionGeometry,
            geometryParseStatus = missionFileState.geometryParseStatus,
            plausibilityResult = missionFileState.plausibilityResult
        )

        // These section updates only read state and write views, so their order does not change
        // what they show.
        updateMissionFileUi()
        updateMetadataUi()
        updateMissionPreviewUi()
        updatePlausibilityUi()
        updateProjectInformationUi()

        flightConditionsStatus.text =
            "Flugbedingungen: ${if (readiness.flightConditionsComplete) "vollstaendig" else "unvollstaendig"}"
        manualChecklistStatus.text =
            "Manueller Vorflug-Check: ${if (readiness.manualPreflightComplete) "vollstaendig" else "unvollstaendig"}"
        automaticChecksStatus.text =
            "Automatische Systempruefungen: ${if (readiness.automaticChecksComplete) "vollstaendig" else "nicht vollstaendig"}"
        missionStartStatus.text =
            "Missionsstart: ${if (readiness.isMissionStartPrepared) "vorbereitet" else "gesperrt"}"
        // An empty reasons list prints a dash. Otherwise the reasons are joined with semicolons:
        // two reasons A and B become Sperrgruende: A; B.
        blockingReasonsStatus.text = if (readiness.missionStartBlockingReasons.isEmpty()) {
            "Sperrgruende: -"
        } else {
            "Sperrgruende: ${readiness.missionStartBlockingReasons.joinToString("; ")}"
        }
        updateAutomaticCheckRows()
        // A null wind range, as after picking the hint entry, does not equal true, so the warning
        // is hidden.
        windWarning.visibility = if (conditionsState.windRange?.highWindWarning == true) {
            View.VISIBLE
        } else {
            View.GONE
        }

        startMissionButton.isEnabled = false
        startMissionButton.alpha = 0.45f
    }

    // Shows the file facts from missionFileState.file. A null size, MIME type or entry count
    // prints Nicht verfuegbar, and the message row is coloured through fileStatusColor and then
    // statusColor.
    private fun updateMissionFileUi() {
        val state = missionFileState.file
        fileStatus.text = "Status: ${validationStatusText(state.validationStatus)}"
        fileName.text = "Dateiname: ${state.displayName}"
        fileSize.text = "Dateigroesse: ${state.sizeBytes?.let { formatBytes(it) } ?: NOT_AVAILABLE}"
        fileMimeType.text = "MIME-Type: ${state.mimeType ?: NOT_AVAILABLE}"
        fileArchiveEntries.text =
            "ZIP-Eintraege: ${state.archiveEntryCount?.toString() ?: NOT_AVAILABLE}"
        fileTemplateKml.text =
            "template.kml: ${if (state.containsTemplateKml) "vorhanden" else "nicht vorhanden"}"
        fileWaylinesWpml.text =
            "waylines.wpml: ${if (state.containsWaylinesWpml) "vorhanden" else "nicht vorhanden"}"
        fileValidationMessage.text = "Validierung: ${state.validationMessage ?: "-"}"
        fileValidationMessage.setTextColor(statusColor(fileStatusColor(state.validationStatus)))

        // The spinner shows while any one of the four pipeline phases runs, so it stays visible
        // across consecutive phases.
        fileProgress.visibility = if (
            missionFileState.isValidating ||
            missionFileState.isMetadataParsing ||
            missionFileState.isGeometryParsing ||
            missionFileState.isPlausibilityChecking
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Both buttons are locked during any running phase. Clearing also needs a chosen file,
        // that is, any status other than NOT_SELECTED. A disabled button is dimmed to 0.45 alpha.
        pickFileButton.isEnabled = !missionFileState.isValidating &&
            !missionFileState.isMetadataParsing &&
            !missionFileState.isGeometryParsing &&
            !missionFileState.isPlausibilityChecking
        pickFileButton.alpha = if (pickFileButton.isEnabled) 1f else 0.45f
        clearFileButton.isEnabled = state.validationStatus != MissionFileValidationStatus.NOT_SELECTED &&
            !missionFileState.isValidating &&
            !missionFileState.isMetadataParsing &&
            !missionFileState.isGeometryParsing &&
            !missionFileState.isPlausibilityChecking
        clearFileButton.alpha = if (clearFileButton.isEnabled) 1f else 0.45f
    }

    // Every metadata field is read through metadata?., so a missing parse result or a missing
    // value prints Nicht verfuegbar or the formatter's fallback.
    private fun updateMetadataUi() {
        val metadata = missionFileState.parsedMetadata
        metadataStatus.text = "Parsing-Status: ${metadataStatusText(missionFileState.metadataParseStatus)}"
        metadataStatus.setTextColor(statusColor(metadataStatusColor(missionFileState.metadataParseStatus)))
        metadataMissionName.text = "Missionsname: ${metadata?.missionName ?: NOT_AVAILABLE}"
        metadataDescription.text = "Beschreibung: ${metadata?.description ?: NOT_AVAILABLE}"
        metadataAuthor.text = "Autor: ${metadata?.author ?: NOT_AVAILABLE}"
        metadataWaylines.text = "Anzahl Waylines: ${metadata?.waylineCount?.toString() ?: NOT_AVAILABLE}"
        metadataWaypoints.text =
            "Anzahl Wegpunkte: ${metadata?.waypointCount?.toString() ?: NOT_AVAILABLE}"
        metadataCoordinates.text =
            "Anzahl Koordinaten: ${metadata?.coordinateCount?.toString() ?: NOT_AVAILABLE}"
        metadataDefaultAltitude.text =
            "Standardflughoehe: ${formatMeters(metadata?.defaultAltitudeMeters)}"
        metadataMinAltitude.text =
            "Minimale Flughoehe: ${formatMeters(metadata?.minAltitudeMeters)}"
        metadataMaxAltitude.text =
            "Maximale Flughoehe: ${formatMeters(metadata?.maxAltitudeMeters)}"
        metadataDefaultSpeed.text =
            "Standardgeschwindigkeit: ${formatSpeed(metadata?.defaultSpeedMetersPerSecond)}"
        metadataMinSpeed.text =
            "Minimale Geschwindigkeit: ${formatSpeed(metadata?.minSpeedMetersPerSecond)}"
        metadataMaxSpeed.text =
            "Maximale Geschwindigkeit: ${formatSpeed(metadata?.maxSpeedMetersPerSecond)}"
        metadataDistance.text =
            "Geschaetzte Distanz: ${formatDistance(metadata?.estimatedDistanceMeters)}"
        metadataFlightTime.text =
            "Geschaetzte Flugzeit: ${formatDuration(metadata?.estimatedFlightTimeSeconds)}"
        metadataCoordinateRange.text =
            "Koordinatenbereich: ${formatCoordinateRange(metadata)}"
        metadataPayload.text = "Payload: ${metadata?.payloadSummary ?: NOT_AVAILABLE}"

        // State-level warnings come first, then those inside the metadata. distinct drops exact
        // repeats but keeps first-seen order, so [A, B] plus [B, C] prints A; B; C.
        val combinedWarnings = (missionFileState.metadataWarnings + (metadata?.warnings ?: emptyList()))
            .distinct()
        metadataWarnings.text =
            "Warnungen: ${if (combinedWarnings.isEmpty()) "-" else combinedWarnings.joinToString("; ")}"
    }

    // Project information comes from the same metadata as the metadata panel. Address and area
    // have no source here and always print Nicht verfuegbar.
    private fun updateProjectInformationUi() {
        val metadata = missionFileState.parsedMetadata
        projectNameInfo.text = "Projektname: ${metadata?.missionName ?: NOT_AVAILABLE}"
        projectAddressInfo.text = "Adresse: $NOT_AVAILABLE"
        projectAreaInfo.text = "Flaeche: $NOT_AVAILABLE"
        // Uses the default altitude and falls back to the minimum altitude. With neither present,
        // formatMeters prints Nicht verfuegbar.
        projectHeightInfo.text =
            "Flughoehe: ${formatMeters(metadata?.defaultAltitudeMeters ?: metadata?.minAltitudeMeters)}"
        projectWaylinesInfo.text =
            "Anzahl Fluglinien: ${metadata?.waylineCount?.toString() ?: NOT_AVAILABLE}"
        projectFlightTimeInfo.text =
            "Geschaetzte Flugzeit: ${formatDuration(metadata?.estimatedFlightTimeSeconds)}"
    }

    // Passes the geometry and the plausibility flag to the canvas, which decides for itself
    // whether to draw a route or the empty message.
    private fun updateMissionPreviewUi() {
        val geometry = missionFileState.missionGeometry
        val status = missionFileState.geometryParseStatus
        missionPreviewStatus.text = "Vorschau: ${geometryStatusText(status)}"
        missionPreviewStatus.setTextColor(statusColor(geometryStatusColor(status)))
        missionPreviewView.setGeometry(
            geometry = geometry,
            usableForPreview = missionFileState.plausibilityResult.isUsableForPreview
        )
        // The legend checks only whether waylines exist. The canvas also needs isUsableForPreview
        // and a nonzero waypoint count before it draws, so it can show the empty message under a
        // route legend.
        missionPreviewLegend.text = if (geometry?.waylines?.isNotEmpty() == true) {
            "Legende: S=Start, E=Ende, W1/W2=Wayline-Nummer. Linienmuster trennen mehrere Waylines."
        } else {
            "Legende: Keine darstellbare Route."
        }
    }

    // Combines three sources: counts, distance and endpoints from the geometry, ranges from the
    // metadata, and status, errors and warnings from the plausibility result.
    private fun updatePlausibilityUi() {
        val geometry = missionFileState.missionGeometry
        val result = missionFileState.plausibilityResult
        val metadata = missionFileState.parsedMetadata

        plausibilityStatus.text = "Gesamtstatus: ${plausibilityStatusText(result.status)}"
        plausibilityStatus.setTextColor(statusColor(plausibilityStatusColor(result.status)))
        plausibilityWaylines.text =
            "Waylines: ${geometry?.waylines?.size?.toString() ?: NOT_AVAILABLE}"
        plausibilityWaypoints.text =
            "Gueltige Wegpunkte: ${geometry?.totalWaypointCount?.toString() ?: NOT_AVAILABLE}"
        plausibilityDistance.text =
            "Gesamtdistanz: ${formatDistance(geometry?.totalDistanceMeters)}"
        plausibilityAltitudeRange.text =
            "Hoehenbereich: ${formatRange(metadata?.minAltitudeMeters, metadata?.maxAltitudeMeters, "m")}"
        plausibilitySpeedRange.text =
            "Geschwindigkeitsbereich: ${formatRange(metadata?.minSpeedMetersPerSecond, metadata?.maxSpeedMetersPerSecond, "m/s")}"
        plausibilityStart.text = "Startpunkt: ${formatWaypoint(geometry?.startPoint)}"
        plausibilityEnd.text = "Endpunkt: ${formatWaypoint(geometry?.endPoint)}"
        plausibilityErrors.text =
            "Fehler: ${if (result.errors.isEmpty()) "-" else result.errors.joinToString("; ")}"
        plausibilityWarnings.text =
            "Warnungen: ${if (result.warnings.isEmpty()) "-" else result.warnings.joinToString("; ")}"
    }

    // Runs on every poll tick. The provider's value, null included, is passed straight to the
    // mapper, and a full UI refresh follows so readiness reflects the new system status.
    private fun refreshSystemStatus() {
        systemStatus = PreflightSystemStatusMapper.fromCaptureState(captureStateProvider())
        updateUiState()
    }

    // Matches items to rows by label only. An item whose label had no row at construction is
    // skipped.
    private fun updateAutomaticCheckRows() {
        systemStatus.displayItems().forEach { item ->
            automaticCheckRows[item.label]?.apply {
                text = "${item.label}: ${item.check.message}"
                setTextColor(statusColor(item.check.state))
            }
        }
    }

    // Builds a spinner whose entries are the hint followed by one label per value, so entry i+1
    // stands for values[i]. With two values labelled A and B, the adapter shows [hint, A, B]. The
    // listener gets the value list to map positions back to values.
    private fun <T : Any> enumSpinner(
        hint: String,
        values: List<T>,
        labelProvider: (T) -> String,
        onSelected: (T?) -> Unit
    ): Spinner {
        val labels = listOf(hint) + values.map(labelProvider)
        return Spinner(context).apply {
            adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                labels
            )
            background = rounded(COLOR_FIELD, COLOR_BORDER_SOFT, 10f)
            // Position 0 is the hint entry and means "nothing chosen".
            onItemSelectedListener = EnumSpinnerSelectionListener(onSelected, values)
        }
    }

    // Styled checkbox. onChanged receives the new checked value on each toggle.
    private fun checkBox(
        text: String,
        checked: Boolean,
        onChanged: (Boolean) -> Unit
    ): CheckBox {
        return CheckBox(context).apply {
            this.text = text
            isChecked = checked
            textSize = 17f
            setTextColor(COLOR_TEXT)
            buttonTintList = ColorStateList.valueOf(COLOR_BORDER)
            // The listener is attached after isChecked is set, so building the box fires no
            // callback. That prevents a refresh during init, before later sections have assigned
            // their fields.
            setOnCheckedChangeListener { _, value -> onChanged(value) }
        }
    }

    // Palette and constants shared by the screen and the nested preview view.
    companion object {
        private val COLOR_BG = Color.rgb(31, 35, 40)
        private val COLOR_PANEL = Color.rgb(24, 38, 51)
        private val COLOR_FIELD = Color.rgb(18, 31, 42)
        private val COLOR_BORDER = Color.rgb(39, 194, 199)
        private val COLOR_BORDER_SOFT = Color.rgb(46, 87, 96)
        private val COLOR_TEXT = Color.rgb(244, 247, 251)
        private val COLOR_MUTED = Color.rgb(170, 180, 192)
        private val COLOR_OK = Color.rgb(94, 229, 157)
        private val COLOR_WARNING = Color.rgb(255, 180, 74)
        private val COLOR_ERROR = Color.rgb(255, 104, 104)

        private const val NOT_AVAILABLE = "Nicht verfuegbar"
        /**
         * Poll period for refreshSystemStatusRunnable, in milliseconds.
         */
        private const val SYSTEM_STATUS_REFRESH_INTERVAL_MS = 1000L
    }

    // Every section is a rounded panel with its title as first child and its own 14 px top margin,
    // so callers add it without layout params.
    private fun section(title: String): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(22, 18, 22, 18)
            background = rounded(COLOR_PANEL, COLOR_BORDER_SOFT, 14f)
            addView(label(title, 20f, true, COLOR_TEXT, Gravity.START))
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 14, 0, 0) }
        }
    }

    // Row text is built as name: value. Later updates replace the whole text, not just the value.
    private fun infoRow(name: String, value: String): TextView {
        return label("$name: $value", 16f, false, COLOR_MUTED, Gravity.START)
    }

    // The initial text and colour match what updateAutomaticCheckRows writes later for the same
    // item.
    private fun systemStatusRow(item: AutomaticPreflightItem): TextView {
        return label(
            "${item.label}: ${item.check.message}",
            16f,
            true,
            statusColor(item.check.state),
            Gravity.START
        )
    }

    private fun statusRow(name: String, value: String): TextView {
        return label("$name: $value", 16f, true, COLOR_TEXT, Gravity.START)
    }

    private fun title(value: String): TextView {
        return label(value, 30f, true, COLOR_TEXT, Gravity.START)
    }

    private fun subtitle(value: String): TextView {
        return label(value, 18f, false, COLOR_MUTED, Gravity.START)
    }

    private fun warningLabel(value: String): TextView {
        return label(value, 16f, true, COLOR_WARNING, Gravity.START)
            .apply { setPadding(0, 10, 0, 0) }
    }

    private fun actionButton(text: String): Button {
        return Button(context).apply {
            this.text = text
            textSize = 20f
            isAllCaps = false
            setTextColor(COLOR_TEXT)
            background = rounded(COLOR_FIELD, COLOR_BORDER, 12f)
        }
    }

    // Common TextView factory. The size goes through the float textSize setter, so it is in sp.
    private fun label(
        value: String,
        size: Float,
        bold: Boolean,
        color: Int,
        gravity: Int
    ): TextView {
        return TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            this.gravity = gravity
            includeFontPadding = true
            if (bold) {
                typeface = Typeface.DEFAULT_BOLD
            }
        }
    }

    // The 1 px stroke is skipped only for a transparent stroke colour; every caller here passes an
    // opaque border colour.
    private fun rounded(fill: Int, stroke: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radius
            if (stroke != Color.TRANSPARENT) {
                setStroke(1, stroke)
            }
        }
    }

    // The when over the enum is exhaustive, so adding a state without a colour stops compilation.
    // Unavailable, not connected and not implemented share the muted grey.
    private fun statusColor(state: PreflightSystemCheckState): Int {
        return when (state) {
            PreflightSystemCheckState.OK -> COLOR_OK
            PreflightSystemCheckState.WARNING -> COLOR_WARNING
            PreflightSystemCheckState.ERROR -> COLOR_ERROR
            PreflightSystemCheckState.UNAVAILABLE,
            PreflightSystemCheckState.NOT_CONNECTED,
            PreflightSystemCheckState.NOT_IMPLEMENTED -> COLOR_MUTED
        }
    }

    // The file, metadata, geometry and plausibility statuses are each mapped onto
    // PreflightSystemCheckState, leaving statusColor as the one place that picks colours. Success
    // maps to OK, running or partial results to WARNING, not yet started to UNAVAILABLE, and every
    // failure to ERROR.
    private fun fileStatusColor(status: MissionFileValidationStatus): PreflightSystemCheckState {
        return when (status) {
            MissionFileValidationStatus.VALID -> PreflightSystemCheckState.OK
            MissionFileValidationStatus.VALIDATING -> PreflightSystemCheckState.WARNING
            MissionFileValidationStatus.NOT_SELECTED -> PreflightSystemCheckState.UNAVAILABLE
            MissionFileValidationStatus.INVALID_EXTENSION,
            MissionFileValidationStatus.INVALID_MIME_TYPE,
            MissionFileValidationStatus.INVALID_ARCHIVE,
            MissionFileValidationStatus.REQUIRED_FILES_MISSING,
            MissionFileValidationStatus.FILE_NOT_ACCESSIBLE,
            MissionFileValidationStatus.SECURITY_LIMIT_EXCEEDED,
            MissionFileValidationStatus.VALIDATION_ERROR -> PreflightSystemCheckState.ERROR
        }
    }

    private fun metadataStatusColor(status: MissionMetadataParseStatus): PreflightSystemCheckState {
        return when (status) {
            MissionMetadataParseStatus.PARSED -> PreflightSystemCheckState.OK
            MissionMetadataParseStatus.PARTIALLY_PARSED,
            MissionMetadataParseStatus.PARSING -> PreflightSystemCheckState.WARNING
            MissionMetadataParseStatus.NOT_PARSED -> PreflightSystemCheckState.UNAVAILABLE
            MissionMetadataParseStatus.TEMPLATE_KML_INVALID,
            MissionMetadataParseStatus.WAYLINES_WPML_INVALID,
            MissionMetadataParseStatus.REQUIRED_XML_MISSING,
            MissionMetadataParseStatus.FILE_NOT_ACCESSIBLE,
            MissionMetadataParseStatus.UNSUPPORTED_STRUCTURE,
            MissionMetadataParseStatus.PARSE_ERROR -> PreflightSystemCheckState.ERROR
        }
    }

    // German display text for each validation status; the status row puts Status: in front of it.
    private fun validationStatusText(status: MissionFileValidationStatus): String {
        return when (status) {
            MissionFileValidationStatus.NOT_SELECTED -> "Nicht ausgewaehlt"
            MissionFileValidationStatus.VALIDATING -> "Wird geprueft"
            MissionFileValidationStatus.VALID -> "Gueltig"
            MissionFileValidationStatus.INVALID_EXTENSION -> "Ungueltige Dateiendung"
            MissionFileValidationStatus.INVALID_MIME_TYPE -> "Ungueltiger MIME-Type"
            MissionFileValidationStatus.INVALID_ARCHIVE -> "Ungueltiges Archiv"
            MissionFileValidationStatus.REQUIRED_FILES_MISSING -> "Erforderliche Dateien fehlen"
            MissionFileValidationStatus.FILE_NOT_ACCESSIBLE -> "Nicht lesbar"
            MissionFileValidationStatus.SECURITY_LIMIT_EXCEEDED -> "Sicherheitsgrenze ueberschritten"
            MissionFileValidationStatus.VALIDATION_ERROR -> "Validierungsfehler"
        }
    }

    private fun metadataStatusText(status: MissionMetadataParseStatus): String {
        return when (status) {
            MissionMetadataParseStatus.NOT_PARSED -> "Nicht gelesen"
            MissionMetadataParseStatus.PARSING -> "Wird gelesen"
            MissionMetadataParseStatus.PARSED -> "Gelesen"
            MissionMetadataParseStatus.PARTIALLY_PARSED -> "Teilweise gelesen"
            MissionMetadataParseStatus.TEMPLATE_KML_INVALID -> "template.kml ungueltig"
            MissionMetadataParseStatus.WAYLINES_WPML_INVALID -> "waylines.wpml ungueltig"
            MissionMetadataParseStatus.REQUIRED_XML_MISSING -> "XML fehlt"
            MissionMetadataParseStatus.FILE_NOT_ACCESSIBLE -> "Nicht lesbar"
            MissionMetadataParseStatus.UNSUPPORTED_STRUCTURE -> "Struktur nicht unterstuetzt"
            MissionMetadataParseStatus.PARSE_ERROR -> "Parse-Fehler"
        }
    }

    private fun geometryStatusColor(status: MissionGeometryParseStatus): PreflightSystemCheckState {
        return when (status) {
            MissionGeometryParseStatus.PARSED -> PreflightSystemCheckState.OK
            MissionGeometryParseStatus.PARTIALLY_PARSED,
            MissionGeometryParseStatus.PARSING -> PreflightSystemCheckState.WARNING
            MissionGeometryParseStatus.NOT_PARSED -> PreflightSystemCheckState.UNAVAILABLE
            MissionGeometryParseStatus.NO_WAYLINES,
            MissionGeometryParseStatus.NO_WAYPOINTS,
            MissionGeometryParseStatus.INVALID_COORDINATES,
            MissionGeometryParseStatus.UNSUPPORTED_STRUCTURE,
            MissionGeometryParseStatus.FILE_NOT_ACCESSIBLE,
            MissionGeometryParseStatus.PARSE_ERROR -> PreflightSystemCheckState.ERROR
        }
    }

    private fun plausibilityStatusColor(status: MissionPlausibilityStatus): PreflightSystemCheckState {
        return when (status) {
            MissionPlausibilityStatus.PLAUSIBLE -> PreflightSystemCheckState.OK
            MissionPlausibilityStatus.PLAUSIBLE_WITH_WARNINGS,
            MissionPlausibilityStatus.CHECKING -> PreflightSystemCheckState.WARNING
            MissionPlausibilityStatus.NOT_CHECKED -> PreflightSystemCheckState.UNAVAILABLE
            MissionPlausibilityStatus.IMPLAUSIBLE,
            MissionPlausibilityStatus.CHECK_ERROR -> PreflightSystemCheckState.ERROR
        }
    }

    private fun geometryStatusText(status: MissionGeometryParseStatus): String {
        return when (status) {
            MissionGeometryParseStatus.NOT_PARSED -> "Keine gueltige Missionsdatei"
            MissionGeometryParseStatus.PARSING -> "Geometrie wird gelesen"
            MissionGeometryParseStatus.PARSED -> "Vorschau verfuegbar"
            MissionGeometryParseStatus.PARTIALLY_PARSED -> "Vorschau mit Warnungen verfuegbar"
            MissionGeometryParseStatus.NO_WAYLINES -> "Vorschau nicht moeglich: keine Wayline"
            MissionGeometryParseStatus.NO_WAYPOINTS -> "Vorschau nicht moeglich: keine Wegpunkte"
            MissionGeometryParseStatus.INVALID_COORDINATES -> "Geometrie ungueltig"
            MissionGeometryParseStatus.UNSUPPORTED_STRUCTURE -> "Struktur nicht unterstuetzt"
            MissionGeometryParseStatus.FILE_NOT_ACCESSIBLE -> "Datei nicht lesbar"
            MissionGeometryParseStatus.PARSE_ERROR -> "Parse-Fehler"
        }
    }

    private fun plausibilityStatusText(status: MissionPlausibilityStatus): String {
        return when (status) {
            MissionPlausibilityStatus.PLAUSIBLE -> "plausibel"
            MissionPlausibilityStatus.PLAUSIBLE_WITH_WARNINGS -> "plausibel mit Warnungen"
            MissionPlausibilityStatus.CHECKING -> "Pruefung laeuft"
            MissionPlausibilityStatus.NOT_CHECKED -> "nicht geprueft"
            MissionPlausibilityStatus.IMPLAUSIBLE -> "technisch unplausibel"
            MissionPlausibilityStatus.CHECK_ERROR -> "Prueffehler"
        }
    }

    // Uses 1024-based units. Values below 1024 print as whole bytes, for example 1023 B; 1536
    // gives 1.5 KB, and 1572864 gives 1.5 MB. Anything larger stays in MB.
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024.0) return String.format(Locale.ROOT, "%.1f KB", kb)
        return String.format(Locale.ROOT, "%.1f MB", kb / 1024.0)
    }

    private fun formatMeters(value: Double?): String {
        return value?.let { "${formatDecimal(it)} m" } ?: NOT_AVAILABLE
    }

    private fun formatSpeed(value: Double?): String {
        return value?.let { "${formatDecimal(it)} m/s" } ?: NOT_AVAILABLE
    }

    // Switches to km at 1000 m: 1500 gives 1.5 km, and 850 gives 850.0 m. Rounding happens after
    // the unit is chosen, so 999.96 prints as 1000.0 m.
    private fun formatDistance(value: Double?): String {
        return value?.let { meters ->
            if (meters >= 1000.0) {
                "${formatDecimal(meters / 1000.0)} km"
            } else {
                "${formatDecimal(meters)} m"
            }
        } ?: NOT_AVAILABLE
    }

    // Switches to minutes at 60 s: 90 gives 1.5 min, and 45 gives 45.0 s.
    private fun formatDuration(value: Double?): String {
        return value?.let { seconds ->
            if (seconds >= 60.0) {
                "${formatDecimal(seconds / 60.0)} min"
            } else {
                "${formatDecimal(seconds)} s"
            }
        } ?: NOT_AVAILABLE
    }

    // Two bounds print as a bis b with the unit, one bound alone prints as that single value, and
    // no bound prints Nicht verfuegbar. For example, a null min with max 120 and unit m gives
    // 120.0 m.
    private fun formatRange(min: Double?, max: Double?, unit: String): String {
        if (min == null && max == null) return NOT_AVAILABLE
        if (min != null && max != null) {
            return "${formatDecimal(min)} bis ${formatDecimal(max)} $unit"
        }
        // max!! cannot fail here: the both-null case has already returned, so max is non-null
        // whenever min is null.
        return "${formatDecimal(min ?: max!!)} $unit"
    }

    private fun formatWaypoint(point: MissionWaypoint?): String {
        if (point == null) return "Nicht bestimmbar"
        return "${formatCoordinate(point.latitude)}, ${formatCoordinate(point.longitude)}"
    }

    // All four bounds are needed. One missing bound makes the whole range Nicht verfuegbar instead
    // of a partial box.
    private fun formatCoordinateRange(metadata: PreplannedMissionMetadata?): String {
        if (metadata == null) return NOT_AVAILABLE
        val latMin = metadata.minLatitude ?: return NOT_AVAILABLE
        val latMax = metadata.maxLatitude ?: return NOT_AVAILABLE
        val lonMin = metadata.minLongitude ?: return NOT_AVAILABLE
        val lonMax = metadata.maxLongitude ?: return NOT_AVAILABLE
        return "Lat ${formatCoordinate(latMin)} bis ${formatCoordinate(latMax)}, Lon ${formatCoordinate(lonMin)} bis ${formatCoordinate(lonMax)}"
    }

    // Locale.ROOT keeps a dot as the decimal separator whatever the device language, so 2.5 never
    // prints as 2,5.
    private fun formatDecimal(value: Double): String {
        return String.format(Locale.ROOT, "%.1f", value)
    }

    // Six decimals for latitude and longitude, with the same locale-independent dot.
    private fun formatCoordinate(value: Double): String {
        return String.format(Locale.ROOT, "%.6f", value)
    }

    // Canvas view for the route preview. State arrives only through setGeometry, and onDraw
    // repaints from that stored state on every redraw.
    private class MissionPreviewView(context: Context) : View(context) {
        private var geometry: PreplannedMissionGeometry? = null
        private var usableForPreview = false
        private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(42, 52, 60)
            style = Paint.Style.STROKE
            strokeWidth = 1.3f
        }
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_BORDER
            style = Paint.Style.STROKE
            strokeWidth = 4.5f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        /**
         * Copies linePaint, then changes colour and width and adds an 18 on, 12 off dash, so
         * neighbouring waylines differ in pattern as well as colour.
         */
        private val alternateLinePaint = Paint(linePaint).apply {
            color = Color.rgb(180, 210, 60)
            strokeWidth = 3.5f
            pathEffect = DashPathEffect(floatArrayOf(18f, 12f), 0f)
        }
        private val startPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_OK
            style = Paint.Style.FILL
        }
        private val endPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_ERROR
            style = Paint.Style.FILL
        }
        private val waypointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT
            style = Paint.Style.FILL
        }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_TEXT
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_MUTED
            textSize = 22f
            textAlign = Paint.Align.CENTER
        }

        /**
         * invalidate schedules a redraw, so even a call with unchanged arguments repaints the
         * view.
         */
        fun setGeometry(geometry: PreplannedMissionGeometry?, usableForPreview: Boolean) {
            this.geometry = geometry
            this.usableForPreview = usableForPreview
            invalidate()
        }

        /**
         * Background and grid are drawn first so they lie under the route. Within each wayline,
         * segments are drawn before the dots, so the markers stay on top.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawColor(COLOR_FIELD)
            drawGrid(canvas)

            val geometry = geometry
            // A route that is not usable, no geometry, or zero waypoints all lead to the centred
            // empty message, with the grid still behind it.
            if (!usableForPreview || geometry == null || geometry.totalWaypointCount == 0) {
                canvas.drawText(
                    "Keine Missionsvorschau verfuegbar",
                    width / 2f,
                    height / 2f,
                    emptyPaint
                )
                return
            }

            // Waylines are drawn in list order. Each one is projected with the mission-wide
            // bounds, so all of them share one scale.
            geometry.waylines.forEachIndexed { waylineIndex, wayline ->
                val projected = project(wayline.waypoints, geometry)
                // The paint alternates by list position: positions 0, 2, and so on are solid in
                // the border colour, and 1, 3, and so on are dashed green. The S and E labels use
                // wayline.index, which need not equal the list position.
                val paint = if (waylineIndex % 2 == 0) linePaint else alternateLinePaint
                // zipWithNext pairs consecutive points, so n points give n-1 segments and a single
                // point gives none.
                projected.zipWithNext().forEach { (from, to) ->
                    canvas.drawLine(from.first, from.second, to.first, to.second, paint)
                }
                projected.forEachIndexed { index, point ->
                    canvas.drawCircle(point.first, point.second, 5f, waypointPaint)
                    // The start marker is drawn after the small dot and covers it. For a one-point
                    // wayline, index 0 is also lastIndex, so the red end marker is painted over
                    // the green start.
                    if (index == 0) {
                        canvas.drawCircle(point.first, point.second, 13f, startPaint)
                        // S sits above the point and E below it, so on a one-point wayline both
                        // labels stay readable.
                        canvas.drawText(
                            "S${wayline.index}",
                            point.first,
                            point.second - 18f,
                            textPaint
                        )
                    }
                    if (index == projected.lastIndex) {
                        canvas.drawCircle(point.first, point.second, 13f, endPaint)
                        canvas.drawText(
                            "E${wayline.index}",
                            point.first,
                            point.second + 32f,
                            textPaint
                        )
                    }
                }
            }
        }

        /**
         * Draws grid lines every 70 px, starting at 70, so no line sits on the left or top edge. A
         * view narrower than 70 px gets no vertical lines.
         */
        private fun drawGrid(canvas: Canvas) {
            val step = 70f
            var x = step
            while (x < width) {
                canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
                x += step
            }
            var y = step
            while (y < height) {
                canvas.drawLine(0f, y, width.toFloat(), y, gridPaint)
                y += step
            }
        }

        /**
         * Maps latitude and longitude linearly into the view minus a 58 px margin. x and y are
         * scaled independently, so the route fills the box without keeping its aspect ratio.
         */
        private fun project(
            points: List<MissionWaypoint>,
            geometry: PreplannedMissionGeometry
        ): List<Pair<Float, Float>> {
            // An empty wayline gives no points and therefore nothing to draw.
            if (points.isEmpty()) return emptyList()
            // A mission's only point has no span to scale, so it is centred.
            if (points.size == 1 && geometry.totalWaypointCount <= 1) return listOf(width / 2f to height / 2f)

            // Mission-wide bounds come first. Only where the geometry lacks a bound does this
            // wayline's own extreme replace it, giving that wayline its own scale on that axis. A
            // single-point wayline in a larger mission reaches this code and is placed by these
            // bounds.
            val minLatitude = geometry.minLatitude ?: points.minOf { it.latitude }
            val maxLatitude = geometry.maxLatitude ?: points.maxOf { it.latitude }
            val minLongitude = geometry.minLongitude ?: points.minOf { it.longitude }
            val maxLongitude = geometry.maxLongitude ?: points.maxOf { it.longitude }
            val latitudeSpan = maxLatitude - minLatitude
            val longitudeSpan = maxLongitude - minLongitude
            // A zero span would divide by zero. With the tiny substitute, every point on that axis
            // lands on the padding edge; for example, points that all share one longitude are
            // drawn on the left margin line.
            val latitudeSafeSpan = if (latitudeSpan > 0.0) latitudeSpan else 0.000001
            val longitudeSafeSpan = if (longitudeSpan > 0.0) longitudeSpan else 0.000001
            val padding = 58f
            // Before layout, or in a view smaller than twice the padding, the remaining size would
            // be zero or negative. Coercing it to 1 keeps the scale positive.
            val drawableWidth = (width - padding * 2).coerceAtLeast(1f)
            val drawableHeight = (height - padding * 2).coerceAtLeast(1f)

            // Latitude is inverted so north is up. For example, width 1000, height 360, and bounds
            // lat 0..1 and lon 0..2: a point at lat 0.25, lon 1.0 gives x = 58 + 0.5 * 884 = 500
            // and y = 58 + 0.75 * 244 = 241.
            return points.map { point ->
                val x = padding + (((point.longitude - minLongitude) / longitudeSafeSpan).toFloat() * drawableWidth)
                val y = padding + (((maxLatitude - point.latitude) / latitudeSafeSpan).toFloat() * drawableHeight)
                x to y
            }
        }
    }
}
