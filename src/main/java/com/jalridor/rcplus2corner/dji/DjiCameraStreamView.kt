/*
 * Shows a DJI camera live feed as a full-size SurfaceView, with a centered status text when no
 * picture is shown and a small top-left label naming the active source. Three inputs decide when
 * the stream is attached. updateConnection reports SDK and aircraft state, the SurfaceHolder
 * callbacks report the surface lifecycle, and the available-camera listener together with
 * setDesiredCameraMode decides which camera and source to show. Every path goes through
 * attachStreamIfReady, which proceeds only when registered, connected, the surface is valid and
 * nothing is attached yet. Switching camera or mode while attached is a detach followed by a
 * reattach, and release must be called to drop the listener added in init.
 */
package com.jalridor.rcplus2corner.dji

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.jalridor.rcplus2corner.camera.CameraMode
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.interfaces.ICameraStreamManager

class DjiCameraStreamView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), SurfaceHolder.Callback {

    /**
     * Starts GONE and is made visible while loading or attached.
     */
    private val surfaceView = SurfaceView(context)
    /**
     * Full-size overlay holding the loading or error text; its initial text matches the
     * not-connected message of updateConnection.
     */
    private val statusText = TextView(context).apply {
        text = "Livebild nicht verfuegbar\nDrohne nicht verbunden"
        gravity = Gravity.CENTER
        textSize = 18f
        setTextColor(Color.rgb(244, 247, 251))
        includeFontPadding = true
    }
    /**
     * Top-start badge whose text is rewritten on each successful attach with the requested source.
     */
    private val label = TextView(context).apply {
        text = "DJI Livebild"
        gravity = Gravity.CENTER
        textSize = 13f
        setTextColor(Color.rgb(170, 180, 192))
        setPadding(14, 8, 14, 8)
        background = rounded(Color.argb(190, 23, 26, 31), Color.argb(80, 39, 194, 199), 8f)
    }

    /**
     * The exact surface handed to the stream manager, kept so detachStream can remove that one; it
     * is non-null only while attached.
     */
    private var attachedSurface: Surface? = null
    /**
     * Set only after putCameraStreamSurface returns without throwing; it blocks a second attach
     * onto the same surface.
     */
    private var attached = false
    /**
     * Last values from updateConnection; both must be true before attachStreamIfReady does
     * anything.
     */
    private var sdkRegistered = false
    private var aircraftConnected = false
    /**
     * Recomputed at every attach from availableCameraIndexes, so this starting value only matters
     * until the first attach.
     */
    private var selectedCameraIndex: ComponentIndexType = DEFAULT_GIMBAL_CAMERA_INDEX
    private var desiredCameraMode: CameraMode = CameraMode.RGB
    /**
     * Empty until the SDK's first update, in which case selection falls back to the default index.
     */
    private var availableCameraIndexes: List<ComponentIndexType> = emptyList()

    private val availableCameraListener =
        object : ICameraStreamManager.AvailableCameraUpdatedListener {
            // Only a different choice restarts the stream: with LEFT_OR_MAIN selected, an update
            // [FPV, LEFT_OR_MAIN] picks LEFT_OR_MAIN again and nothing happens.
            override fun onAvailableCameraUpdated(cameraIndexes: MutableList<ComponentIndexType>) {
                availableCameraIndexes = cameraIndexes
                val nextCamera = selectGimbalCameraIndex(cameraIndexes)
                if (nextCamera != selectedCameraIndex) {
                    Log.i(
                        TAG,
                        "DJI camera stream source changed: $selectedCameraIndex -> $nextCamera available=$cameraIndexes"
                    )
                    selectedCameraIndex = nextCamera
                    // When not attached, the new index is only stored and the next attach uses it.
                    if (attached) {
                        detachStream()
                        attachStreamIfReady()
                    }
                }
            }

            // Enable-state updates are only logged and do not change attachment.
            override fun onCameraStreamEnableUpdate(enableMap: MutableMap<ComponentIndexType, Boolean>) {
                Log.i(TAG, "DJI camera stream enable update: $enableMap")
            }
        }

    init {
        setBackgroundColor(Color.rgb(11, 18, 24))
        surfaceView.visibility = View.GONE
        surfaceView.holder.addCallback(this)
        // Add order sets stacking, because FrameLayout draws later children on top: surface at the
        // bottom, status text over it, label above both.
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(statusText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            label,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                setMargins(16, 14, 16, 14)
            }
        )
        // Registered for the view's whole life and removed only in release.
        MediaDataCenter.getInstance().cameraStreamManager.addAvailableCameraUpdatedListener(availableCameraListener)
    }

    fun updateConnection(isSdkRegistered: Boolean, isAircraftConnected: Boolean) {
        sdkRegistered = isSdkRegistered
        aircraftConnected = isAircraftConnected
        // The SDK check runs first, so its message wins when both flags are false; each failing
        // case also drops any running stream.
        if (!sdkRegistered) {
            detachStream()
            showMessage("Livebild nicht verfuegbar\nDJI SDK nicht registriert")
            return
        }
        if (!aircraftConnected) {
            detachStream()
            showMessage("Livebild nicht verfuegbar\nDrohne nicht verbunden")
            return
        }
        if (attached) {
            surfaceView.visibility = View.VISIBLE
            statusText.visibility = View.GONE
        } else {
            // showLoading makes the SurfaceView visible so its surface can be created; if the
            // surface is not valid yet, surfaceCreated retries the attach.
            showLoading()
            attachStreamIfReady()
        }
    }

    /**
     * An unchanged mode is a no-op; when not attached, the new mode is stored for the next attach.
     */
    fun setDesiredCameraMode(mode: CameraMode) {
        if (desiredCameraMode == mode) return
        desiredCameraMode = mode
        if (attached) {
            detachStream()
            attachStreamIfReady()
        }
    }

    fun release() {
        detachStream()
        try {
            MediaDataCenter.getInstance().cameraStreamManager.removeAvailableCameraUpdatedListener(availableCameraListener)
        } catch (error: Throwable) {
            Log.w(TAG, "Could not remove available camera listener", error)
        }
        // The callback is removed after detaching so later surface events cannot reattach a
        // released view.
        surfaceView.holder.removeCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        attachStreamIfReady()
    }

    /**
     * Retries only while unattached; an existing stream is not resized to the new width and
     * height.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (!attached) {
            attachStreamIfReady()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        detachStream()
    }

    private fun attachStreamIfReady() {
        val holder = surfaceView.holder
        val surface = holder.surface
        // Guard order means repeated calls from the surface callbacks, the listener and
        // updateConnection cannot attach twice.
        if (!sdkRegistered || !aircraftConnected || !surface.isValid || attached) return

        try {
            // Size falls back from the SurfaceView to this layout to a fixed value: a 0-wide
            // SurfaceView in a 1920-wide layout gives 1920, and both at 0 give 1280x720.
            val width = surfaceView.width.takeIf { it > 0 } ?: this.width.takeIf { it > 0 } ?: 1280
            val height = surfaceView.height.takeIf { it > 0 } ?: this.height.takeIf { it > 0 } ?: 720
            val streamManager = MediaDataCenter.getInstance().cameraStreamManager
            selectedCameraIndex = selectGimbalCameraIndex(availableCameraIndexes)
            // The source is requested before the stream is enabled; the returned value is what was
            // asked for, since the setValue outcome is only logged.
            val selectedCameraSource = configureCameraSource(selectedCameraIndex, desiredCameraMode)
            streamManager.setKeepAliveDecoding(true)
            streamManager.enableStream(selectedCameraIndex, true)
            streamManager.putCameraStreamSurface(
                selectedCameraIndex,
                surface,
                width,
                height,
                ICameraStreamManager.ScaleType.CENTER_CROP
            )
            attachedSurface = surface
            attached = true
            surfaceView.visibility = View.VISIBLE
            statusText.visibility = View.GONE
            label.text = "DJI Livebild: ${cameraModeLabel(selectedCameraSource)}"
            Log.i(TAG, "DJI camera stream attached: ${width}x$height camera=$selectedCameraIndex source=$selectedCameraSource")
        } catch (error: Throwable) {
            attached = false
            attachedSurface = null
            Log.e(TAG, "Could not attach DJI camera stream", error)
            showMessage("Livebild nicht verfuegbar\nKamerastream konnte nicht geladen werden")
        }
    }

    /**
     * With no stored surface it only resets the flags and hides the SurfaceView; it never touches
     * statusText, so callers show their own message.
     */
    private fun detachStream() {
        val surface = attachedSurface
        if (surface != null) {
            try {
                MediaDataCenter.getInstance().cameraStreamManager.removeCameraStreamSurface(surface)
            } catch (error: Throwable) {
                Log.w(TAG, "Could not detach DJI camera stream", error)
            }
        }
        attachedSurface = null
        attached = false
        surfaceView.visibility = View.GONE
    }

    /**
     * FPV and UNKNOWN are dropped, then the first priority entry present wins, else the first
     * remaining index: [FPV, PORT_2, RIGHT] gives RIGHT, [FPV] gives LEFT_OR_MAIN.
     */
    private fun selectGimbalCameraIndex(cameraIndexes: List<ComponentIndexType>): ComponentIndexType {
        val candidates = cameraIndexes.filter { cameraIndex ->
            cameraIndex != ComponentIndexType.FPV && cameraIndex != ComponentIndexType.UNKNOWN
        }
        if (candidates.isEmpty()) return DEFAULT_GIMBAL_CAMERA_INDEX
        return GIMBAL_CAMERA_PRIORITY.firstOrNull { it in candidates } ?: candidates.first()
    }

    /**
     * Picks a source from the camera's supported range and requests it asynchronously. THERMAL or
     * SPLIT with INFRARED_CAMERA supported gives infrared; otherwise WIDE_CAMERA, then RGB_CAMERA,
     * then WIDE_CAMERA by default. For example, RGB mode with range [RGB_CAMERA] gives RGB_CAMERA,
     * and an unreadable range gives WIDE_CAMERA.
     */
    private fun configureCameraSource(
        cameraIndex: ComponentIndexType,
        mode: CameraMode
    ): CameraVideoStreamSourceType {
        try {
            val sourceKey = KeyTools.createKey(CameraKey.KeyCameraVideoStreamSource, cameraIndex)
            val supportedKey = KeyTools.createKey(CameraKey.KeyCameraVideoStreamSourceRange, cameraIndex)
            // A read failure or a value that is not a list becomes null, which makes every
            // contains check below false.
            val supportedSources = runCatching {
                @Suppress("UNCHECKED_CAST")
                KeyManager.getInstance().getValue(supportedKey) as? List<CameraVideoStreamSourceType>
            }.getOrNull()

            val targetSource = when {
                mode == CameraMode.THERMAL &&
                    supportedSources?.contains(CameraVideoStreamSourceType.INFRARED_CAMERA) == true ->
                    CameraVideoStreamSourceType.INFRARED_CAMERA
                // SPLIT gets the same infrared source as THERMAL; no combined source is requested
                // here.
                mode == CameraMode.SPLIT &&
                    supportedSources?.contains(CameraVideoStreamSourceType.INFRARED_CAMERA) == true ->
                    CameraVideoStreamSourceType.INFRARED_CAMERA
                supportedSources?.contains(CameraVideoStreamSourceType.WIDE_CAMERA) == true ->
                    CameraVideoStreamSourceType.WIDE_CAMERA
                supportedSources?.contains(CameraVideoStreamSourceType.RGB_CAMERA) == true ->
                    CameraVideoStreamSourceType.RGB_CAMERA
                else -> CameraVideoStreamSourceType.WIDE_CAMERA
            }
            KeyManager.getInstance().setValue(
                sourceKey,
                targetSource,
                object : CommonCallbacks.CompletionCallback {
                    override fun onSuccess() {
                        Log.i(TAG, "DJI camera source set: camera=$cameraIndex source=$targetSource supported=$supportedSources")
                    }

                    override fun onFailure(error: IDJIError) {
                        Log.w(TAG, "Could not set DJI camera source: camera=$cameraIndex source=$targetSource error=$error supported=$supportedSources")
                    }
                }
            )
            return targetSource
        } catch (error: Throwable) {
            Log.w(TAG, "Could not configure DJI camera source for $cameraIndex", error)
            return CameraVideoStreamSourceType.WIDE_CAMERA
        }
    }

    /**
     * Sources outside the three named cases are shown by their enum name.
     */
    private fun cameraModeLabel(source: CameraVideoStreamSourceType): String =
        when (source) {
            CameraVideoStreamSourceType.RGB_CAMERA -> "RGB"
            CameraVideoStreamSourceType.INFRARED_CAMERA -> "Thermal"
            CameraVideoStreamSourceType.WIDE_CAMERA -> "Gimbal Weitwinkel"
            else -> source.name
        }

    /**
     * Both views stay visible so the surface can be created underneath the loading text.
     */
    private fun showLoading() {
        surfaceView.visibility = View.VISIBLE
        statusText.visibility = View.VISIBLE
        statusText.text = "Livebild wird geladen ..."
    }

    private fun showMessage(message: String) {
        surfaceView.visibility = View.GONE
        statusText.visibility = View.VISIBLE
        statusText.text = message
    }

    /**
     * A stroke of 0 skips the border; otherwise the border is 1 pixel wide.
     */
    private fun rounded(fill: Int, stroke: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radius
            if (stroke != 0) setStroke(1, stroke)
        }
    }

    private companion object {
        private const val TAG = "DE24_CAMERA"

        /**
         * Used when no usable camera index has been reported.
         */
        private val DEFAULT_GIMBAL_CAMERA_INDEX = ComponentIndexType.LEFT_OR_MAIN

        // Gimbal camera indexes in order of preference.
        private val GIMBAL_CAMERA_PRIORITY = listOf(
            ComponentIndexType.LEFT_OR_MAIN,
            ComponentIndexType.PORT_1,
            ComponentIndexType.RIGHT,
            ComponentIndexType.UP,
            ComponentIndexType.PORT_2,
            ComponentIndexType.PORT_3,
            ComponentIndexType.INDEX_3,
            ComponentIndexType.UP_TYPE_C,
            ComponentIndexType.UP_TYPE_C_EXT_ONE,
            ComponentIndexType.INDEX_6,
            ComponentIndexType.INDEX_8,
            ComponentIndexType.INDEX_9,
            ComponentIndexType.INDEX_10,
            ComponentIndexType.INDEX_11,
            ComponentIndexType.INDEX_12
        )
    }
}
