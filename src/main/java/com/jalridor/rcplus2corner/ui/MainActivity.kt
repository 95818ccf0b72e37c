/*
 * Runs the whole app flow in one activity: it restores a stored session or asks for a login, lists
 * released projects, then opens the on-site corner capture, preplanned or hybrid mission screen by
 * replacing the content view. showLogin, showProjects and showCapture call leaveScreen first,
 * which bumps loadIndex and stops the capture refresh loop, the C2 key listener and the camera
 * stream. On the capture screen a 250 ms loop, the buttons and the controller's C2 key each get a
 * CaptureUiState from CornerCaptureViewModel and hand it to render, which copies it into the
 * views, the map overlay and the copilot. Background work runs on one single-thread executor, and
 * its results come back through mainHandler.
 */
package com.jalridor.rcplus2corner.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.jalridor.rcplus2corner.BuildConfig
import com.jalridor.rcplus2corner.auth.AuthResult
import com.jalridor.rcplus2corner.auth.AuthService
import com.jalridor.rcplus2corner.auth.AuthSession
import com.jalridor.rcplus2corner.auth.MockAuthService
import com.jalridor.rcplus2corner.auth.SessionStore
import com.jalridor.rcplus2corner.auth.SupabaseAuthService
import com.jalridor.rcplus2corner.backend.BackendClient
import com.jalridor.rcplus2corner.backend.MockProjectService
import com.jalridor.rcplus2corner.backend.ProjectAssignment
import com.jalridor.rcplus2corner.backend.ProjectService
import com.jalridor.rcplus2corner.backend.ProjectStatus
import com.jalridor.rcplus2corner.backend.SecureRcPlusProjectService
import com.jalridor.rcplus2corner.backend.SupabaseProjectService
import com.jalridor.rcplus2corner.camera.CameraMode
import com.jalridor.rcplus2corner.camera.CameraModeController
import com.jalridor.rcplus2corner.copilot.DroneCopilot
import com.jalridor.rcplus2corner.copilot.MissionCopilotManager
import com.jalridor.rcplus2corner.data.CornerPoint
import com.jalridor.rcplus2corner.dji.AircraftPositionProvider
import com.jalridor.rcplus2corner.dji.DjiCameraStreamView
import com.jalridor.rcplus2corner.dji.DjiConnectionManager
import com.jalridor.rcplus2corner.dji.DjiMissionBuilder
import com.jalridor.rcplus2corner.dji.DjiMissionUploadState
import com.jalridor.rcplus2corner.dji.DjiMissionUploader
import com.jalridor.rcplus2corner.dji.DjiPilot2MissionBridge
import com.jalridor.rcplus2corner.dji.MissionBridgeResult
import com.jalridor.rcplus2corner.dji.RtkStatusProvider
import com.jalridor.rcplus2corner.map.GeoPoint
import com.jalridor.rcplus2corner.map.MapMode
import com.jalridor.rcplus2corner.map.MissionMapState
import com.jalridor.rcplus2corner.mission.MissionModel
import com.jalridor.rcplus2corner.mission.MissionRouter
import com.jalridor.rcplus2corner.mission.MissionSurface
import com.jalridor.rcplus2corner.mission.MissionType
import com.jalridor.rcplus2corner.mission.OnSitePolygonValidator
import com.jalridor.rcplus2corner.mission.PvMissionProfile
import com.jalridor.rcplus2corner.storage.CornerJsonWriter
import com.jalridor.rcplus2corner.update.UpdateCheckResult
import com.jalridor.rcplus2corner.update.UpdateChecker
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.v5.manager.KeyManager
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Starts the app: login, project list and the mission screens, all built in code. Network calls
 * run on one background thread and their results come back on the main thread.
 */
class MainActivity : Activity() {
    private val ui by lazy { De24Ui(this) }
    private val connectionManager = DjiConnectionManager()
    /**
     * A single thread, so login, update checks and project loads run one after another in submit
     * order; onDestroy ends it with shutdownNow.
     */
    private val background = Executors.newSingleThreadExecutor()
    /**
     * Posts background results back to the main thread and drives both the capture refresh loop
     * and the C2 badge fade.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val cameraModeController = CameraModeController()
    /**
     * The lateinit fields below are set in onCreate before the first screen is shown; reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var sessionStore: SessionStore
    private lateinit var authService: AuthService
    private lateinit var projectService: ProjectService
    private lateinit var captureViewModel: CornerCaptureViewModel
    private lateinit var copilotManager: MissionCopilotManager

    // A newer project load or another screen makes older load results stale.
    private var loadIndex = 0
    /**
     * Written by the background load and read by applyLayoutUpdate; a failed load leaves an empty
     * list here and its message in loadError.
     */
    private var loadedProjects: List<ProjectAssignment> = emptyList()
    private var loadError: String? = null
    /**
     * Kept so onActivityResult can hand a picked KMZ to the screen that asked for it; leaveScreen
     * clears it.
     */
    private var preplannedScreen: PreplannedMissionScreen? = null

    /**
     * The three views are set by showCapture and cleared by leaveScreen; render and onC2Button
     * return early while they are null.
     */
    private var captureView: De24CaptureView? = null
    private var cameraView: DjiCameraStreamView? = null
    private var mapView: CornerMapView? = null
    /**
     * leaveScreen does not clear this; saveMission reads the project's order code and site name
     * from it.
     */
    private var captureProject: ProjectAssignment? = null
    /**
     * The last state passed to render, kept even when no capture view exists; onCaptureButton and
     * the fallback toggle decide from it.
     */
    private var latestCaptureState: CaptureUiState? = null
    /**
     * Set only from the uploader's callback and never reset, so after a new save the previous
     * upload's state shows until the new callback arrives.
     */
    private var uploadState: DjiMissionUploadState? = null
    /**
     * Summary lines of the last saveMission, repeated in the full status text on every render.
     */
    private var flowMessage: String? = null
    /**
     * Time of the last accepted C2 press, where the debounce window starts.
     */
    private var lastC2CaptureMillis = 0L
    /**
     * Only an identity token: the same object registers the C2 listener and lets leaveScreen
     * cancel it.
     */
    private val c2ListenerHolder = Any()
    /**
     * Re-posts itself every CAPTURE_REFRESH_MS, so the capture screen refreshes four times a
     * second until leaveScreen removes the pending callback.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            render(captureViewModel.refresh())
            mainHandler.postDelayed(this, CAPTURE_REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connectionManager.initialize(this)
        sessionStore = SessionStore(this)
        // A blank Supabase URL puts both auth and projects on the mock services.
        val supabaseConfigured = BuildConfig.SUPABASE_URL.isNotBlank()
        authService = if (supabaseConfigured) {
            SupabaseAuthService(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY)
        } else {
            MockAuthService()
        }
        // Project service choice: no Supabase URL gives the mock; a Supabase URL plus an RC-Plus
        // API base gives SecureRcPlusProjectService, which also gets the activity; a Supabase URL
        // alone gives SupabaseProjectService.
        projectService = when {
            !supabaseConfigured -> MockProjectService()
            BuildConfig.RCPLUS_API_BASE.isNotBlank() ->
                SecureRcPlusProjectService(this, BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY, BuildConfig.RCPLUS_API_BASE)
            else -> SupabaseProjectService(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY)
        }
        // The view model and both providers share the activity's single connection manager.
        captureViewModel = CornerCaptureViewModel(connectionManager, AircraftPositionProvider(connectionManager), RtkStatusProvider(connectionManager))
        copilotManager = MissionCopilotManager(DroneCopilot(this))
        copilotManager.announceStartupWelcomeOnce()
        // A stored session skips the login and opens the project list; showProjects returns Unit,
        // so the elvis branch runs only when load() gives null.
        sessionStore.load()?.let(::showProjects) ?: showLogin()
    }

    override fun onDestroy() {
        // Stops the refresh loop, the C2 listener and the camera before the copilot and the
        // executor are shut down.
        leaveScreen()
        copilotManager.shutdown()
        // shutdownNow drops queued tasks and interrupts the running one; results already posted to
        // mainHandler can still run.
        background.shutdownNow()
        super.onDestroy()
    }

    private fun showLogin() {
        leaveScreen()
        val login = De24LoginView(this)
        login.submit.setOnClickListener {
            // The button stays disabled while the request runs, so repeated taps do not queue more
            // logins; it is enabled again only on failure.
            login.submit.isEnabled = false
            ui.styleButton(login.submit, true)
            // Read on the main thread before the hand-off, since views must be touched only from
            // the main thread.
            val email = login.email.text.toString()
            val password = login.password.text.toString()
            runInBackground({ authService.login(email, password) }) { result ->
                when (result) {
                    is AuthResult.Success -> {
                        // The session is saved before the screen switch, so the next start skips
                        // the login.
                        sessionStore.save(result.session)
                        showProjects(result.session)
                    }
                    is AuthResult.Failure -> {
                        toast(result.message)
                        login.submit.isEnabled = true
                        ui.styleButton(login.submit, true)
                    }
                }
            }
        }
        setContentView(login)
    }

    private fun showProjects(session: AuthSession) {
        leaveScreen()
        val logout = ui.button("Abmelden").apply {
            setOnClickListener {
                // Clearing the stored session makes the next app start show the login as well.
                sessionStore.clear()
                showLogin()
            }
        }
        val tiles = ui.column()
        val status = ui.column()
        val body = ui.column().apply {
            setPadding(ui.u(30), ui.u(20), ui.u(30), ui.u(20))
            addView(ui.text("Angemeldet als ${session.userEmail}", 21, color = De24Palette.muted))
            addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.u(10) })
            addView(tiles, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.u(10) })
            addView(ui.button("Windkraft-Planung").apply {
                setOnClickListener { startActivity(Intent(this@MainActivity, WindPlanningActivity::class.java)) }
            }, LinearLayout.LayoutParams(-1, ui.u(66)).apply { topMargin = ui.u(18) })
        }
        if (BuildConfig.VERSION_JSON_URL.isNotBlank()) {
            val updateText = ui.text("Update wird geprüft …", 19, color = De24Palette.muted)
            // Index 1 places the update line directly under the signed-in line and above the
            // status column.
            body.addView(updateText, 1)
            // The check runs only when a version URL is built in; the text view is filled in when
            // the result comes back.
            runInBackground({ UpdateChecker(this, BuildConfig.VERSION_JSON_URL).check() }) { updateText.text = updateMessage(it) }
        }
        // The screen appears at once with a loading line; the background load fills the tiles in
        // later.
        showScreen(ui.header("Projekte", logout), ScrollView(this).apply { addView(body) })
        status.addView(ui.text("Projekte werden geladen …", 21, color = De24Palette.muted))
        // Captures this load's number; leaveScreen above already raised loadIndex, so any earlier
        // load still running now holds a stale index.
        val index = ++loadIndex
        background.execute {
            // An exception becomes an empty list and an error text: its message, or the simple
            // class name when the message is null, so a SocketTimeoutException without a message
            // shows as "SocketTimeoutException".
            val result = runCatching { projectService.loadReleasedProjects(session) }
            loadedProjects = result.getOrDefault(emptyList())
            loadError = result.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
            // The posted runnable is given the same session, index and containers that
            // applyLayoutUpdate takes.
            mainHandler.post(MainActivityLayoutUpdateRunnable(this, session, index, tiles, status))
        }
    }

    /**
     * Fills tiles with the project tiles and status with the device state and load error, unless a
     * newer load has started since.
     */
    fun applyLayoutUpdate(session: AuthSession, index: Int, tiles: LinearLayout, status: LinearLayout) {
        // A mismatch means a newer load or a screen change has raised loadIndex, so these
        // containers are out of date and are left untouched.
        if (index != loadIndex) return
        val device = projectService.deviceStatus()
        status.removeAllViews()
        // Blank or null parts drop out before joining: an empty pairing code and a null message
        // leave only the device state line.
        status.addView(ui.text(
            listOf("RC-Plus-Gerät: ${device.state.name}", device.pairingCode.takeIf { it.isNotBlank() }?.let { "Kopplungscode $it" }, device.message)
                .filter { !it.isNullOrBlank() }.joinToString("  ·  "),
            20, color = De24Palette.muted,
        ))
        loadError?.let { status.addView(ui.text("Projekte nicht geladen: $it", 21, color = De24Palette.red)) }
        tiles.removeAllViews()
        // The empty hint appears only when there is no error, so a failed load shows just the
        // error line.
        if (loadedProjects.isEmpty() && loadError == null) tiles.addView(ui.text("Keine freigegebenen Projekte.", 22))
        loadedProjects.forEach { project ->
            val tile = ui.column().apply {
                setPadding(ui.u(22), ui.u(16), ui.u(22), ui.u(16))
                background = ui.panel(De24Palette.lime)
                addView(ui.text("${project.orderCode}  ·  ${project.projectName}", 25, bold = true))
                addView(ui.text("${project.siteName}  ·  ${project.location}  ·  ${project.customerName}", 20, color = De24Palette.muted))
                addView(ui.text(ProjectStatus.label(project.status), 19, color = De24Palette.green))
                // Each tile opens the mission-type dialog for its own project; the session is
                // passed on so the back buttons can rebuild this list.
                setOnClickListener { chooseMissionType(session, project) }
            }
            tiles.addView(tile, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.u(12) })
        }
    }

    private fun chooseMissionType(session: AuthSession, project: ProjectAssignment) {
        // The label order must follow MissionType.entries, because the picked index is used
        // directly as the enum ordinal.
        val labels = arrayOf("Vor-Ort-Erfassung (Rechteck)", "Vorgeplante KMZ-Mission", "Hybrid-Mission")
        AlertDialog.Builder(this)
            .setTitle("${project.projectName}: Missionsart wählen")
            .setItems(labels) { _, which ->
                val mission = MissionModel(project.projectId, project.projectName, MissionType.entries[which], project.status)
                // Only the on-site rectangle goes through showCapture and its leaveScreen cleanup;
                // the other two surfaces just replace the content view.
                when (MissionRouter.route(mission)) {
                    MissionSurface.ON_SITE_RECTANGLE -> showCapture(session, project)
                    // The screen is stored in preplannedScreen so that a KMZ picked via
                    // pickKmzFile is delivered back to it.
                    MissionSurface.PREPLANNED_KMZ -> showWithBack(session, mission.missionName, PreplannedMissionScreen(
                        this, { captureViewModel.refresh() }, onPickKmzFile = ::pickKmzFile,
                    ).also { preplannedScreen = it })
                    MissionSurface.HYBRID -> showWithBack(session, mission.missionName, HybridMissionScreen(this))
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun showWithBack(session: AuthSession, title: String, content: View) {
        // Back rebuilds the project list, which also starts a fresh project load.
        val back = ui.button("‹  Zurück").apply { setOnClickListener { showProjects(session) } }
        showScreen(ui.header(title, back), content)
    }

    private fun showScreen(header: View, content: View) {
        val root = ui.column().apply { setBackgroundColor(De24Palette.navy) }
        root.addView(header, LinearLayout.LayoutParams(-1, ui.u(78)))
        // Height 0 with weight 1 gives the content all the space left under the fixed-height
        // header.
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    private fun pickKmzFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        // Any MIME type is accepted; the result returns through onActivityResult and is matched by
        // REQUEST_KMZ.
        startActivityForResult(intent, REQUEST_KMZ)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick reaches the screen as null, which it reports as cancelled.
        if (requestCode == REQUEST_KMZ) preplannedScreen?.onKmzDocumentSelected(if (resultCode == RESULT_OK) data?.data else null)
    }

    private fun showCapture(session: AuthSession, project: ProjectAssignment) {
        leaveScreen()
        val camera = DjiCameraStreamView(this)
        val map = CornerMapView(this).apply { setViewMode("Live View") }
        // The capture view reports its panel height through this callback, so the map overlay fits
        // above the instrument panel.
        val view = De24CaptureView(this, camera, map, { map.setOverlayBottomInset(it) })
        captureView = view
        cameraView = camera
        mapView = map
        captureProject = project
        view.back.setOnClickListener { showProjects(session) }
        // Setting the module-edge reference renders the new state and also toasts its message when
        // one is set.
        view.reference.setOnClickListener { captureViewModel.captureModuleEdgeReference().let { render(it); it.moduleEdgeReferenceMessage?.let(::toast) } }
        view.capture.setOnClickListener { onCaptureButton() }
        view.takeover.setOnClickListener { render(captureViewModel.takeOverRtk()) }
        // With no state yet, != true turns the fallback on; otherwise it flips the current
        // setting.
        view.fallback.setOnClickListener { render(captureViewModel.setFallbackEnabled(latestCaptureState?.fallbackEnabled != true)) }
        view.thermal.setOnClickListener {
            // The stream gets the toggled mode at once; render then re-applies whatever mode the
            // controller allows for the current connection.
            camera.setDesiredCameraMode(cameraModeController.toggleThermal().activeMode)
            render(captureViewModel.refresh())
        }
        (view.detailPanel.getChildAt(0) as LinearLayout).apply {
            // These buttons go into the detail panel's first child, which must be a LinearLayout
            // or the cast throws.
            addView(ui.button("Letzten Punkt löschen").apply { setOnClickListener { render(captureViewModel.deleteLastCorner()) } },
                LinearLayout.LayoutParams(-1, ui.u(56)).apply { topMargin = ui.u(20) })
            addView(ui.button("Erfassung zurücksetzen").apply { setOnClickListener { render(captureViewModel.resetJob()) } },
                LinearLayout.LayoutParams(-1, ui.u(56)).apply { topMargin = ui.u(10) })
        }
        // The controller's C2 button captures the active corner manually on its rising edge.
        KeyManager.getInstance().listen(KeyTools.createKey(RemoteControllerKey.KeyCustomButton2Down), c2ListenerHolder, false) { old: Boolean?, new: Boolean? ->
            runOnUiThread { onC2Button(old, new) }
        }
        setContentView(view)
        // Starts the refresh loop straight away; each run renders and schedules the next.
        mainHandler.post(refreshRunnable)
    }

    private fun leaveScreen() {
        // Raising loadIndex makes a project load that is still running drop its result when it
        // returns.
        loadIndex++
        preplannedScreen = null
        mainHandler.removeCallbacks(refreshRunnable)
        // Cancels every key listener registered under c2ListenerHolder.
        KeyManager.getInstance().cancelListen(c2ListenerHolder)
        // The camera stream is released before the view references are dropped; captureProject and
        // latestCaptureState stay as they are.
        cameraView?.release()
        captureView = null
        cameraView = null
        mapView = null
    }

    private fun onC2Button(old: Boolean?, new: Boolean?) {
        // C2 presses do nothing unless the capture screen is up.
        val view = captureView ?: return
        val now = System.currentTimeMillis()
        // Both gates must pass: a press that is not a rising edge, or one the debounce check
        // rejects against the last accepted press and C2_DEBOUNCE_MS, is ignored.
        if (!C2ButtonCaptureGate.isRisingEdge(old, new) || !C2ButtonCaptureGate.debounceAllows(now, lastC2CaptureMillis, C2_DEBOUNCE_MS)) return
        lastC2CaptureMillis = now
        // The state before the capture lets the badge compare corner counts: 2 before and 3 after
        // reports the corner that was active before as captured; equal counts report failure.
        val before = captureViewModel.refresh(now)
        val after = captureViewModel.captureActiveCornerManually()
        view.c2.text = if (after.capturedCorners.size > before.capturedCorners.size) "C2 · Punkt ${before.activeCorner} erfasst" else "C2 · nicht möglich"
        view.c2.alpha = 1f
        // The badge is shown fully, then hidden again after C2_BADGE_MS.
        mainHandler.postDelayed({ view.c2.alpha = 0f }, C2_BADGE_MS)
        render(after)
    }

    private fun onCaptureButton() {
        val state = latestCaptureState ?: return
        // Same order as the capture button label in render: a planned mission is saved, a savable
        // set of corners opens the parameters, otherwise the active corner is captured.
        when {
            state.localMission != null -> saveMission(state)
            state.canSave -> showParameterDialog(state.missionProfile)
            else -> render(captureViewModel.captureActiveCorner())
        }
    }

    private fun showParameterDialog(profile: PvMissionProfile) {
        val inputs = listOf(
            ParameterInput(this, "Flughöhe (m)", profile.altitudeM),
            ParameterInput(this, "Geschwindigkeit (m/s)", profile.speedMetersPerSecond),
            ParameterInput(this, "Gimbal-Neigung (°)", profile.gimbalPitchDegrees),
            ParameterInput(this, "Frontüberlappung (0–1)", profile.frontOverlap),
            ParameterInput(this, "Seitenüberlappung (0–1)", profile.sideOverlap),
            ParameterInput(this, "Randabstand (m)", profile.edgeOffsetM),
            ParameterInput(this, "Bildbreite am Boden (m)", profile.assumedGroundWidthM),
            ParameterInput(this, "Bildlänge am Boden (m)", profile.assumedGroundLengthM),
            ParameterInput(this, "Auslösung", profile.captureMode),
            ParameterInput(this, "Kameramodus", profile.cameraMode),
            ParameterInput(this, "Startpunkt", profile.startPointMode),
        )
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.u(30), ui.u(10), ui.u(30), ui.u(10))
            inputs.forEach { addView(it.row) }
        }
        // The positive button's listener gets inputs[0], the profile, then inputs[1] to
        // inputs[10], the same order as the parameters of onParameterDialogConfirm; the trailing
        // lambda recalculates the mission after a confirmed update.
        AlertDialog.Builder(this)
            .setTitle("Missionsparameter")
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("Mission berechnen", MainActivityParameterDialogListener(
                inputs[0], profile, inputs[1], inputs[2], inputs[3], inputs[4], inputs[5], inputs[6],
                inputs[7], inputs[8], inputs[9], inputs[10], this,
            ) { render(captureViewModel.calculateMission()) })
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun saveMission(state: CaptureUiState) {
        // Returns quietly without a project or a planned mission.
        val project = captureProject ?: return
        val plan = state.localMission ?: return
        // This job feeds all four export steps below, each of which adds one line to the summary.
        val job = captureViewModel.buildJob(project.orderCode, project.siteName)
        val lines = mutableListOf<String>()
        // A failed write is caught and reported as a line, so the other steps still run.
        lines += runCatching { CornerJsonWriter().write(this, job) }
            .fold({ "corners.json gespeichert: ${it.absolutePath}" }, { "corners.json nicht gespeichert: ${it.message}" })
        lines += when (val bridge = DjiPilot2MissionBridge().prepareAreaRouteBasis(job)) {
            is MissionBridgeResult.Prepared -> "DJI Pilot 2: ${bridge.message}"
            is MissionBridgeResult.NotAvailable -> "DJI Pilot 2: ${bridge.reason}"
        }
        // sendCorners returns a Boolean, which becomes a success or failure line.
        lines += if (BackendClient().sendCorners(job.jobId, job.corners)) {
            "Backend: Eckpunkte übergeben."
        } else {
            "Backend: Eckpunkte nicht übergeben."
        }
        // Missions go under JalriDor/missions in the app's external files directory, or in
        // internal files when getExternalFilesDir returns null.
        val build = DjiMissionBuilder(File(getExternalFilesDir(null) ?: filesDir, "JalriDor/missions")).build(plan, job.jobId)
        // The KMZ file name is appended only when the build produced a model.
        lines += "DJI-Mission: ${build.validation.message}" + (build.model?.let { " (${it.kmzFile.name})" } ?: "")
        // Upload runs only for a built model; the callback switches to the main thread with
        // runOnUiThread and re-renders only while the capture screen is still shown.
        build.model?.let { model ->
            DjiMissionUploader().upload(model) { upload ->
                runOnUiThread {
                    uploadState = upload
                    captureView?.let { render(captureViewModel.refresh()) }
                }
            }
        }
        // Kept in flowMessage, so every later render still shows the summary in the full status
        // text.
        flowMessage = lines.joinToString("\n")
        AlertDialog.Builder(this)
            .setTitle("Mission gespeichert")
            .setMessage(listOfNotNull(flowMessage, uploadText()).joinToString("\n"))
            .setPositiveButton("OK", null)
            .show()
        // A fresh render puts the summary into the status panel at once.
        render(captureViewModel.refresh())
    }

    /**
     * Null until the uploader has reported once, so listOfNotNull drops the line.
     */
    private fun uploadText(): String? = uploadState?.let { "DJI-Upload: ${it.status.name} – ${it.message}" }

    private fun render(state: CaptureUiState) {
        // Stored before the view check, so the latest state is kept even when the capture screen
        // is gone.
        latestCaptureState = state
        val view = captureView ?: return
        val camera = cameraView ?: return
        // The controller decides which camera mode is possible for the current registration and
        // connection, and the stream follows that mode rather than the one last requested.
        val capability = cameraModeController.refresh(state.djiSdkRegistered, state.connected)
        camera.updateConnection(state.djiSdkRegistered, state.connected)
        camera.setDesiredCameraMode(capability.activeMode)
        view.thermal.text = if (capability.activeMode == CameraMode.RGB) "THERMAL AUS" else "THERMAL AN"
        // The capture button is enabled when a corner can be captured or the job can be saved;
        // Locale.GERMANY gives a decimal comma, so 3.24 shows as "3,2 m", and no value shows as "—
        // m".
        view.showStatus(
            if (state.connected) "${state.technicalMode.uppercase()}  ·  RTK ${state.rtkStatus.name}  ·  ${state.position?.satellites ?: "–"} SAT" else "DROHNE NICHT VERBUNDEN",
            state.heightAboveModuleEdge?.let { String.format(Locale.GERMANY, "%.1f m", it) } ?: "— m",
            state.captureQuality.message,
            if (state.moduleEdgeReferenceAltitude == null) "Referenz fehlt" else "Quelle: ${state.activeHeightSource.name}",
            state.canCapture || state.canSave,
        )
        view.showCorners(state.cornerCaptureStatuses, state.activeCorner)
        view.instruction.text = state.statusMessage
        // Must stay in step with onCaptureButton, which acts in the same order.
        view.capture.text = when {
            state.localMission != null -> "Speichern · DJI-Mission"
            state.canSave -> "Missionsparameter"
            else -> "Punkt ${state.activeCorner} übernehmen   ·   C2"
        }
        view.reference.text = if (state.moduleEdgeReferenceAltitude == null) "Modulkante als Referenz übernehmen" else "Modulkanten-Referenz neu setzen"
        view.fallback.text = if (state.fallbackEnabled) "GPS/Fallback AN" else "GPS/Fallback AUS"
        // Only the takeover button's enabled state follows the state; styleButton runs again so
        // its look matches.
        view.takeover.isEnabled = state.canTakeOverRtk
        ui.styleButton(view.takeover)
        // Null parts drop out; the mission line takes precedence, so the planning error appears
        // only when there is no mission.
        view.fullStatus.text = listOfNotNull(
            state.statusMessage,
            state.livePositionText,
            "Höhenquelle: ${state.activeHeightSource.name}",
            state.rtkTakeoverMessage,
            state.localMission?.let {
                "Mission: ${it.flightLines.size} Fluglinien · ${it.totalDistanceMeters.toInt()} m · ${it.estimatedImageCount} Bilder"
            } ?: state.missionPlanningError?.let { "Missionsberechnung: $it" },
            flowMessage,
            uploadText(),
        ).joinToString("\n")
        // One line per check with a tick or a cross, plus ": detail" when a detail is present.
        view.diagnostics.text = state.cornerDiagnostics.joinToString("\n") { diagnostic ->
            "${if (diagnostic.ok) "✓" else "✗"}  ${diagnostic.label}" + (diagnostic.detail?.let { ": $it" } ?: "")
        }
        // The map keeps its own map mode; every other part of the overlay state is replaced from
        // the capture state.
        mapView?.let { map ->
            map.setMapState(MissionMapState(
                state.polygonResult,
                state.localMission,
                state.activeCorner,
                state.position?.let { GeoPoint(it.lat, it.lng) },
                cameraModeController.currentMode(),
                map.state.mapMode,
            ))
        }
        // The copilot sees every rendered state together with the last upload state.
        copilotManager.onStateChanged(state, uploadState)
    }

    /**
     * Release notes are appended after a dash only when present.
     */
    private fun updateMessage(result: UpdateCheckResult): String = when (result) {
        is UpdateCheckResult.UpdateAvailable ->
            "Update verfügbar: ${result.remoteInfo.latestVersionName} (${result.remoteInfo.latestVersionCode})" +
                (result.remoteInfo.releaseNotes?.let { " – $it" } ?: "")
        is UpdateCheckResult.UpToDate -> "App ist aktuell (Version ${result.currentVersionCode})."
        is UpdateCheckResult.Failed -> "Update-Prüfung fehlgeschlagen: ${result.message}"
    }

    /**
     * Work runs on the single background thread and onResult always on the main thread, so callers
     * touch views only in onResult.
     */
    private fun <T> runInBackground(work: () -> T, onResult: (T) -> Unit) {
        background.execute {
            val result = work()
            mainHandler.post { onResult(result) }
        }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * One labelled row of the mission parameter dialog.
     */
    class ParameterInput(context: Context, val label: String, value: Any) {
        // Each value starts as its toString; only Double values get the signed decimal number
        // keyboard, all others stay free text.
        val field = EditText(context).apply {
            setText(value.toString())
            isSingleLine = true
            if (value is Double) {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            }
        }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = label })
            addView(field)
        }

        // Trims spaces and accepts a comma as the decimal separator: " 1,5 " gives 1.5, while
        // "abc", an empty field or a text that parses to infinity or NaN gives null.
        fun number(): Double? = field.text.toString().trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }

        // Trimmed text; onParameterDialogConfirm rejects a blank value.
        fun text(): String = field.text.toString().trim()
    }

    /**
     * Overlay over the live camera: captured corners, their polygon, planned flight lines and the
     * drone, fitted into the area above the instrument panel.
     */
    class CornerMapView(context: Context) : View(context) {
        /**
         * Starts empty in live view with the RGB camera; only setMapState replaces it, and each
         * change redraws.
         */
        var state = MissionMapState(null, null, null, null, CameraMode.RGB, MapMode.LIVE_VIEW)
            private set
        /**
         * Pixels at the bottom kept free for the instrument panel; negative values are clamped to
         * 0.
         */
        private var bottomInset = 0
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = 4f
            textSize = 26f
        }

        fun setViewMode(label: String) {
            // Matches the label against enum names with underscores read as spaces and case
            // ignored: "Live View" finds LIVE_VIEW, and an unknown label keeps the current mode.
            val mode = MapMode.entries.firstOrNull { it.name.replace('_', ' ').equals(label.trim(), ignoreCase = true) }
            setMapState(state.copy(mapMode = mode ?: state.mapMode))
        }

        fun setCorners(corners: List<CornerPoint>) {
            // Corners are keyed by name, so for a repeated name the last point wins before
            // validation.
            setMapState(state.copy(polygon = OnSitePolygonValidator().validate(corners.associateBy { it.corner })))
        }

        fun setMapState(value: MissionMapState) {
            state = value
            invalidate()
        }

        fun setOverlayBottomInset(inset: Int) {
            bottomInset = inset.coerceAtLeast(0)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Only non-live modes paint a solid background; in live view the overlay stays
            // transparent over the camera.
            if (state.mapMode != MapMode.LIVE_VIEW) canvas.drawColor(De24Palette.navy)
            val corners = state.polygon?.orderedCorners.orEmpty()
            val lines = state.missionPlan?.flightLines.orEmpty()
            // Corners, both ends of every flight line and the drone all take part in the fit, so
            // none of them falls outside the view.
            val points = corners.map { it.lat to it.lng } +
                lines.flatMap { listOf(it.start.lat to it.start.lng, it.end.lat to it.end.lng) } +
                listOfNotNull(state.dronePosition?.let { it.lat to it.lng })
            // Without any point there is nothing to fit or draw.
            if (points.isEmpty()) return
            // Equirectangular around the mean point, one scale for both axes so shapes keep their
            // proportions.
            val lat0 = points.map { it.first }.average()
            val lng0 = points.map { it.second }.average()
            val lngScale = cos(Math.toRadians(lat0))
            val xs = points.map { (it.second - lng0) * lngScale }
            val ys = points.map { it.first - lat0 }
            // The larger of the two extents sets the scale; the 1e-6 floor keeps a single point
            // from dividing by zero and puts it at the centre.
            val span = max(xs.max() - xs.min(), ys.max() - ys.min()).coerceAtLeast(1e-6)
            val padding = 48f
            // Side of the square fit area, inside a 48 px margin and above the inset, at least 1
            // px.
            val size = min(width - 2 * padding, height - bottomInset - 2 * padding).coerceAtLeast(1f)
            val centerX = width / 2f
            val centerY = (height - bottomInset) / 2f
            val midX = (xs.max() + xs.min()) / 2
            val midY = (ys.max() + ys.min()) / 2
            // Example: points 50.000°/8.000° and 50.001°/8.001° in a 1000×800 view with no inset
            // give lat0 50.0005, lngScale ≈ 0.643, span 0.001 from latitude and size 704, so the
            // second point lands near x 726, y 48, at the top of the padded area.
            fun x(lng: Double) = centerX + (((lng - lng0) * lngScale - midX) / span * size).toFloat()
            // Screen y grows downwards, hence the minus for north.
            fun y(lat: Double) = centerY - (((lat - lat0) - midY) / span * size).toFloat()

            paint.color = De24Palette.lime
            // The ring closes back to the first corner only for a complete polygon; an open one is
            // drawn as a chain.
            val ring = if (state.polygon?.isComplete == true) corners + corners.first() else corners
            ring.zipWithNext().forEach { (a, b) -> canvas.drawLine(x(a.lng), y(a.lat), x(b.lng), y(b.lat), paint) }
            paint.color = De24Palette.amber
            lines.forEach { canvas.drawLine(x(it.start.lng), y(it.start.lat), x(it.end.lng), y(it.end.lat), paint) }
            // The active corner is drawn lime and the others green, each with its name to the
            // upper right.
            corners.forEach { corner ->
                paint.color = if (corner.corner == state.activeCorner) De24Palette.lime else De24Palette.green
                canvas.drawCircle(x(corner.lng), y(corner.lat), 12f, paint)
                paint.color = De24Palette.white
                canvas.drawText(corner.corner, x(corner.lng) + 16f, y(corner.lat) - 12f, paint)
            }
            state.dronePosition?.let { drone ->
                paint.color = De24Palette.white
                canvas.drawCircle(x(drone.lng), y(drone.lat), 9f, paint)
            }
        }
    }

    companion object {
        /**
         * Request code matched in onActivityResult for the KMZ picker.
         */
        private const val REQUEST_KMZ = 7201
        private const val CAPTURE_REFRESH_MS = 250L
        private const val C2_DEBOUNCE_MS = 800L
        private const val C2_BADGE_MS = 1_500L

        /**
         * Confirms the parameter dialog: every number must parse and every text must be set,
         * otherwise the error is shown and the old profile stays. The argument order is the one
         * MainActivityParameterDialogListener passes.
         */
        @JvmStatic
        fun onParameterDialogConfirm(
            altitude: ParameterInput,
            profile: PvMissionProfile,
            speed: ParameterInput,
            gimbalPitch: ParameterInput,
            frontOverlap: ParameterInput,
            sideOverlap: ParameterInput,
            edgeOffset: ParameterInput,
            groundWidth: ParameterInput,
            groundLength: ParameterInput,
            captureMode: ParameterInput,
            cameraMode: ParameterInput,
            startPointMode: ParameterInput,
            activity: MainActivity,
            onConfirmed: () -> Unit,
            dialog: DialogInterface?,
            which: Int,
        ) {
            // A null number makes the non-local return leave the whole function with a toast
            // naming the first bad field in this order; no value is applied then.
            val numbers = listOf(altitude, speed, gimbalPitch, frontOverlap, sideOverlap, edgeOffset, groundWidth, groundLength)
                .map { it.number() ?: return activity.toast("Ungültiger Wert: ${it.label}. Parameter nicht übernommen.") }
            // Blank texts are rejected the same way, but only after all numbers have passed.
            val texts = listOf(captureMode, cameraMode, startPointMode)
                .map { input -> input.text().ifBlank { return activity.toast("Ungültiger Wert: ${input.label}. Parameter nicht übernommen.") } }
            // Indices follow the two lists above: numbers[0] is altitude through numbers[7] ground
            // length, and texts[0] to texts[2] are capture mode, camera mode and start point.
            val updated = profile.copy(
                altitudeM = numbers[0],
                speedMetersPerSecond = numbers[1],
                gimbalPitchDegrees = numbers[2],
                frontOverlap = numbers[3],
                sideOverlap = numbers[4],
                edgeOffsetM = numbers[5],
                assumedGroundWidthM = numbers[6],
                assumedGroundLengthM = numbers[7],
                captureMode = texts[0],
                cameraMode = texts[1],
                startPointMode = texts[2],
            )
            // The new profile is stored and rendered before onConfirmed runs, so a calculation it
            // starts uses the new values.
            activity.render(activity.captureViewModel.updateMissionProfile(updated))
            onConfirmed()
        }
    }
}
