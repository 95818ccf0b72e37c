// Stand-in for the DJI SDK manager: init reports INITIALIZE_COMPLETE at once, registerApp always
// succeeds, and isRegistered tells whether it ran. The app reaches it by reflection.
package dji.v5.manager

import android.content.Context
import dji.v5.manager.interfaces.SDKInitEvent
import dji.v5.manager.interfaces.SDKManagerCallback

class SDKManager private constructor() {
    private var callback: SDKManagerCallback? = null
    private var registered = false

    fun init(context: Context, callback: SDKManagerCallback) {
        this.callback = callback
        callback.onInitProcess(SDKInitEvent.INITIALIZE_COMPLETE, 100)
    }

    fun registerApp() {
        registered = true
        callback?.onRegisterSuccess()
    }

    fun isRegistered(): Boolean = registered

    companion object {
        private val instance = SDKManager()

        @JvmStatic
        fun getInstance(): SDKManager = instance
    }
}
