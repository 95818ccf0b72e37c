// Stand-in for the DJI SDK's registration callback and init events: only what SDKManager calls.
package dji.v5.manager.interfaces

enum class SDKInitEvent { INITIALIZE_COMPLETE }

interface SDKManagerCallback {
    fun onInitProcess(event: SDKInitEvent, totalProcess: Int)
    fun onRegisterSuccess()
}
