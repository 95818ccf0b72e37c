// Stand-in for the DJI SDK key manager: it holds the simulated aircraft's values per key and
// component index. A run sets them with setValue; listeners hear every change.
package dji.v5.manager

import dji.sdk.keyvalue.key.DJIKey
import dji.v5.common.callback.CommonCallbacks

class KeyManager private constructor() {
    private val values = HashMap<DJIKey<*>, Any?>()
    private val listeners = mutableListOf<Triple<DJIKey<*>, Any, CommonCallbacks.KeyListener<Any?>>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: DJIKey<T>): T? = synchronized(this) { values[key] as T? }

    fun <T> getValue(key: DJIKey<T>, defaultValue: T): T = getValue(key) ?: defaultValue

    /**
     * Stores the value and reports onSuccess every time, on the calling thread; the DJI SDK sends
     * the value to the aircraft and can answer with onFailure.
     */
    fun <T> setValue(key: DJIKey<T>, value: T?, callback: CommonCallbacks.CompletionCallback?) {
        val (oldValue, targets) = synchronized(this) {
            values.put(key, value) to listeners.filter { it.first == key }.map { it.third }
        }
        targets.forEach { it.onValueChange(oldValue, value) }
        callback?.onSuccess()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> listen(key: DJIKey<T>, holder: Any, getOnce: Boolean, listener: CommonCallbacks.KeyListener<T>) {
        synchronized(this) { listeners += Triple(key, holder, listener as CommonCallbacks.KeyListener<Any?>) }
        if (getOnce) listener.onValueChange(null, getValue(key))
    }

    fun cancelListen(holder: Any) {
        synchronized(this) { listeners.removeAll { it.second === holder } }
    }

    companion object {
        private val instance = KeyManager()

        @JvmStatic
        fun getInstance(): KeyManager = instance
    }
}
