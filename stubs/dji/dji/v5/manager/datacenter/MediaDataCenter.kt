// Stand-in for the DJI SDK's media data center: its stream manager keeps listeners and surfaces
// and draws nothing, since there is no video from an aircraft here.
package dji.v5.manager.datacenter

import android.view.Surface
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.manager.interfaces.ICameraStreamManager

class MediaDataCenter private constructor() {
    val cameraStreamManager: ICameraStreamManager = object : ICameraStreamManager {
        private val listeners = mutableListOf<ICameraStreamManager.AvailableCameraUpdatedListener>()
        private val surfaces = mutableMapOf<Surface, ComponentIndexType>()

        // Listeners are stored but never called, so no camera list reaches them; the DJI SDK
        // reports connected cameras through them.
        override fun addAvailableCameraUpdatedListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) {
            listeners += listener
        }

        override fun removeAvailableCameraUpdatedListener(listener: ICameraStreamManager.AvailableCameraUpdatedListener) {
            listeners -= listener
        }

        override fun setKeepAliveDecoding(enabled: Boolean) = Unit

        override fun enableStream(cameraIndex: ComponentIndexType, enabled: Boolean) = Unit

        override fun putCameraStreamSurface(cameraIndex: ComponentIndexType, surface: Surface, width: Int, height: Int, scaleType: ICameraStreamManager.ScaleType) {
            surfaces[surface] = cameraIndex
        }

        override fun removeCameraStreamSurface(surface: Surface) {
            surfaces -= surface
        }
    }

    companion object {
        private val instance = MediaDataCenter()

        @JvmStatic
        fun getInstance(): MediaDataCenter = instance
    }
}
