/*
 * Tracks DJI SDK registration and aircraft link state. It reaches the SDK manager by reflection
 * and the key manager directly. initialize starts registration once. The proxy callback and the
 * key listener then update the volatile fields from SDK callbacks, while callers read them through
 * the getters. Connection is reported true only while registration is REGISTERED, so
 * refreshTechnicalState and the listener both check that state. Caught failures set ERROR or
 * false, and some record a German message in lastError.
 */
package com.jalridor.rcplus2corner.dji

import android.content.Context
import android.util.Log
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.manager.KeyManager
import java.lang.reflect.Proxy

class DjiConnectionManager {
    private companion object {
        const val TAG = "DE24_DJI"
    }

    @Volatile
    private var initialized: Boolean = false

    @Volatile
    private var connected: Boolean = false

    @Volatile
    private var registrationState: DjiRegistrationState = DjiRegistrationState.NOT_REGISTERED

    @Volatile
    private var lastError: String? = null

    @Volatile
    private var connectionListenerInstalled: Boolean = false

    private val connectionListenerOwner = Any()

    fun initialize(context: Context) {
        if (initialized) return
        // The flag is set before any work, so a second call returns at once even after a failed
        // first attempt; an ERROR state is never retried by this instance.
        initialized = true
        registrationState = DjiRegistrationState.REGISTERING

        // SDKManager is reached via reflection; a missing runtime ends up in the error path below.
        val result = runCatching {
            val sdkManagerClass = Class.forName("dji.v5.manager.SDKManager")
            val sdkManager = sdkManagerClass.getMethod("getInstance").invoke(null)
            val callbackClass = Class.forName("dji.v5.manager.interfaces.SDKManagerCallback")
            // The dynamic proxy implements the callback interface and returns null from every
            // method it receives, including names not matched below.
            val callback = Proxy.newProxyInstance(
                callbackClass.classLoader,
                arrayOf(callbackClass)
            ) { _, method, args ->
                when (method.name) {
                    "onRegisterSuccess" -> {
                        registrationState = DjiRegistrationState.REGISTERED
                        lastError = null
                        Log.i(TAG, "DJI SDK registered")
                        installAircraftConnectionListener()
                        refreshTechnicalState()
                    }
                    "onRegisterFailure" -> {
                        registrationState = DjiRegistrationState.ERROR
                        lastError = "DJI Registrierung fehlgeschlagen: ${args?.firstOrNull()?.toString().orEmpty()}"
                        connected = false
                        Log.e(TAG, lastError.orEmpty())
                    }
                    "onProductConnect" -> {
                        refreshTechnicalState()
                        Log.i(TAG, "DJI product connected: ${args?.firstOrNull()}")
                    }
                    "onProductDisconnect" -> {
                        connected = false
                        Log.i(TAG, "DJI product disconnected: ${args?.firstOrNull()}")
                    }
                    "onProductChanged" -> {
                        Log.i(TAG, "DJI product changed: ${args?.firstOrNull()}")
                        refreshTechnicalState()
                    }
                    "onInitProcess" -> {
                        Log.i(TAG, "DJI init process: ${args?.getOrNull(0)} ${args?.getOrNull(1)}")
                        // Registration is requested only when the first argument of the init
                        // progress callback reads INITIALIZE_COMPLETE.
                        if (args?.getOrNull(0)?.toString() == "INITIALIZE_COMPLETE") {
                            sdkManagerClass.getMethod("registerApp").invoke(sdkManager)
                        }
                    }
                }
                null
            }
            sdkManagerClass
                .getMethod("init", Context::class.java, callbackClass)
                .invoke(sdkManager, context.applicationContext, callback)

            // A non-Boolean or null result counts as false, which leaves the state REGISTERING
            // until a callback reports success or failure.
            val registered = sdkManagerClass.getMethod("isRegistered").invoke(sdkManager) as? Boolean ?: false
            if (registered) {
                registrationState = DjiRegistrationState.REGISTERED
                lastError = null
                installAircraftConnectionListener()
            }
            Log.i(TAG, "DJI runtime present, registered=$registered")
        }

        // Any exception in the block, such as a missing SDK class or method, lands here; only the
        // exception's simple class name goes into the message.
        result.exceptionOrNull()?.let { error ->
            registrationState = DjiRegistrationState.ERROR
            connected = false
            lastError = "DJI SDK Runtime nicht verfuegbar: ${error.javaClass.simpleName}"
            Log.e(TAG, lastError, error)
        }
        // Runs on both paths; after an error it only forces connected to false.
        refreshTechnicalState()
    }

    fun refreshTechnicalState() {
        // Without registration the key manager is not queried at all.
        if (registrationState != DjiRegistrationState.REGISTERED) {
            connected = false
            return
        }
        connected = readAircraftConnection()
    }

    fun disconnect() {
        // Only the local flag is cleared; the next refresh or listener event can set it true
        // again.
        connected = false
    }

    fun isConnected(): Boolean = connected

    fun registrationState(): DjiRegistrationState = registrationState

    fun isSdkRegistered(): Boolean = registrationState == DjiRegistrationState.REGISTERED

    fun lastError(): String? = lastError

    private fun installAircraftConnectionListener() {
        // Both the success callback and the isRegistered path in initialize call this, so the
        // guard keeps a single listener.
        if (connectionListenerInstalled) return
        val result = runCatching {
            val connectionKey = KeyTools.createKey(FlightControllerKey.KeyConnection)
            // The same owner object is passed on every call to identify this instance's listener.
            KeyManager.getInstance().listen(
                connectionKey,
                connectionListenerOwner,
                true
            ) { _: Boolean?, newValue: Boolean? ->
                connected = newValue == true && registrationState == DjiRegistrationState.REGISTERED
                Log.i(TAG, "DJI aircraft connection changed: $connected")
            }
            connectionListenerInstalled = true
        }
        result.exceptionOrNull()?.let { error ->
            connectionListenerInstalled = false
            connected = false
            Log.e(TAG, "DJI aircraft connection listener failed", error)
        }
    }

    private fun readAircraftConnection(): Boolean {
        return runCatching {
            // Comparing with true maps a null read to false; any exception is logged and also
            // treated as disconnected.
            KeyManager.getInstance().getValue(
                KeyTools.createKey(FlightControllerKey.KeyConnection),
                false
            ) == true
        }.getOrElse { error ->
            Log.e(TAG, "DJI aircraft connection read failed", error)
            false
        }
    }
}
