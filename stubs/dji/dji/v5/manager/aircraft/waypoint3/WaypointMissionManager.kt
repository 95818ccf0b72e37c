// Stand-in for the DJI SDK's waypoint mission upload: it reads the KMZ in chunks, reports the
// progress as a 0..1 fraction and succeeds only while the simulated aircraft is connected.
package dji.v5.manager.aircraft.waypoint3

import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.KeyManager
import java.io.File

class WaypointMissionManager private constructor() {
    /**
     * Everything, onSuccess included, happens on the caller's thread before this returns, whereas
     * the DJI SDK uploads to the aircraft asynchronously.
     */
    fun pushKMZFileToAircraft(path: String, callback: CommonCallbacks.CompletionCallbackWithProgress<Double>) {
        val file = File(path)
        if (KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyConnection), false) != true) {
            return callback.onFailure(UploadError("Aircraft not connected."))
        }
        if (!file.isFile) return callback.onFailure(UploadError("KMZ file not found."))
        val total = file.length().coerceAtLeast(1L)
        var sent = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sent += read
                callback.onProgressUpdate(sent.toDouble() / total)
            }
        }
        callback.onSuccess()
    }

    private data class UploadError(val text: String) : IDJIError {
        override fun description(): String = text
        override fun hint(): String? = null
        override fun errorCode(): String = "UPLOAD_FAILED"
        override fun innerCode(): String? = null
    }

    companion object {
        private val instance = WaypointMissionManager()

        @JvmStatic
        fun getInstance(): WaypointMissionManager = instance
    }
}
