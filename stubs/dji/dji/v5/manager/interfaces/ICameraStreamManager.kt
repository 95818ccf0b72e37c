// Stand-in for the DJI SDK's camera stream manager interface.
package dji.v5.manager.interfaces

import android.view.Surface
import dji.sdk.keyvalue.value.common.ComponentIndexType

interface ICameraStreamManager {
    /**
     * Only CENTER_CROP exists here; the DJI SDK's ScaleType has more modes.
     */
    enum class ScaleType { CENTER_CROP }

    interface AvailableCameraUpdatedListener {
        fun onAvailableCameraUpdated(cameraIndexes: MutableList<ComponentIndexType>)
        fun onCameraStreamEnableUpdate(enableMap: MutableMap<ComponentIndexType, Boolean>)
    }

    fun addAvailableCameraUpdatedListener(listener: AvailableCameraUpdatedListener)
    fun removeAvailableCameraUpdatedListener(listener: AvailableCameraUpdatedListener)
    fun setKeepAliveDecoding(enabled: Boolean)
    fun enableStream(cameraIndex: ComponentIndexType, enabled: Boolean)
    fun putCameraStreamSurface(cameraIndex: ComponentIndexType, surface: Surface, width: Int, height: Int, scaleType: ScaleType)
    fun removeCameraStreamSurface(surface: Surface)
}
