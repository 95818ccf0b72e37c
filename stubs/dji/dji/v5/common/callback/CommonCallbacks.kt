// Stand-in for the DJI SDK's callback types.
package dji.v5.common.callback

import dji.v5.common.error.IDJIError

interface CommonCallbacks {
    interface CompletionCallback {
        fun onSuccess()
        fun onFailure(error: IDJIError)
    }

    interface CompletionCallbackWithProgress<T> {
        fun onProgressUpdate(progress: T)
        fun onSuccess()
        fun onFailure(error: IDJIError)
    }

    fun interface KeyListener<T> {
        fun onValueChange(oldValue: T?, newValue: T?)
    }
}
