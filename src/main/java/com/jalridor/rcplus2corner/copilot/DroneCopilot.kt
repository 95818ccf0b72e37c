/*
 * Speaks copilot messages in German through Android's TextToSpeech engine and reports progress to
 * an optional listener. The engine initialises asynchronously, so speak calls made before onInit
 * succeeds only remember the latest message, which onInit speaks once the engine is configured.
 * Each spoken message gets a random utterance id mapped to it in messagesById, which turns engine
 * callbacks back into message events. Entries leave the map on done, error, stop or shutdown.
 * After shutdown, speak returns false and stop does nothing.
 */
package com.jalridor.rcplus2corner.copilot

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class DroneCopilot @JvmOverloads constructor(
    context: Context,
    private val listener: Listener? = null
) : TextToSpeech.OnInitListener {
    private companion object {
        const val DEFAULT_SPEECH_RATE = 0.92f
        const val DEFAULT_PITCH = 1.0f
    }

    interface Listener {
        fun onReady()
        fun onSpeakingStarted(message: CopilotMessage) = Unit
        fun onSpeakingFinished(message: CopilotMessage) = Unit
        fun onError(message: CopilotMessage?, errorCode: Int?) = Unit
    }

    private val appContext = context.applicationContext
    /**
     * Set only after onInit has fully configured the engine, and cleared by shutdown.
     */
    private val ready = AtomicBoolean(false)
    private var released = false
    // Message requested before the engine finished initialising; spoken once ready.
    private var pendingMessage: CopilotMessage? = null
    // The speech engine reports start and done on its own thread, so the map is synchronized.
    private val messagesById: MutableMap<String, CopilotMessage> = Collections.synchronizedMap(LinkedHashMap())
    private var speechRate: Float = DEFAULT_SPEECH_RATE
    private var pitch: Float = DEFAULT_PITCH
    /**
     * Declared after the fields onInit reads, so they are already initialised when the engine
     * calls back.
     */
    private val textToSpeech: TextToSpeech = TextToSpeech(appContext, this)

    override fun onInit(status: Int) {
        if (released) return
        // On failure ready stays false, so later speak calls keep overwriting pendingMessage and
        // nothing is spoken.
        if (status != TextToSpeech.SUCCESS) {
            listener?.onError(null, status)
            return
        }
        val engine = textToSpeech
        val languageResult = engine.setLanguage(Locale.GERMANY)
        if (languageResult == TextToSpeech.LANG_MISSING_DATA ||
            languageResult == TextToSpeech.LANG_NOT_SUPPORTED
        ) {
            listener?.onError(null, languageResult)
            return
        }
        // Applies values stored by setSpeechRate or setPitch before readiness, so those earlier
        // calls are not lost.
        engine.setSpeechRate(speechRate)
        engine.setPitch(pitch)
        engine.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                // An id missing from the map, for example after stop cleared it, produces no
                // listener call.
                messagesById[utteranceId]?.let { listener?.onSpeakingStarted(it) }
            }

            override fun onDone(utteranceId: String) {
                messagesById.remove(utteranceId)?.let { listener?.onSpeakingFinished(it) }
            }

            @Deprecated("Deprecated in Android API")
            override fun onError(utteranceId: String) {
                // This older callback has no error code, so the listener receives null.
                val message = messagesById.remove(utteranceId)
                listener?.onError(message, null)
            }

            override fun onError(utteranceId: String, errorCode: Int) {
                val message = messagesById.remove(utteranceId)
                listener?.onError(message, errorCode)
            }
        })
        // Must precede speaking the pending message; otherwise speak would see ready as false and
        // store it as pending again.
        ready.set(true)
        listener?.onReady()
        pendingMessage?.let {
            pendingMessage = null
            speak(it)
        }
    }

    /**
     * CRITICAL messages interrupt current speech unless the two-argument overload is used.
     */
    fun speak(message: CopilotMessage): Boolean = speak(message, message.priority == CopilotPriority.CRITICAL)

    fun speak(message: CopilotMessage, interruptCurrent: Boolean): Boolean {
        if (released) return false
        // Only one message is held; a second early call replaces the first, and false is returned
        // even though it may be spoken later.
        if (!ready.get()) {
            pendingMessage = message
            return false
        }
        val utteranceId = UUID.randomUUID().toString()
        // Registered before speaking so an onStart arriving on the engine's thread can find the
        // message.
        messagesById[utteranceId] = message
        val queueMode = when (CopilotSpeechPolicy.queueModeFor(message, interruptCurrent)) {
            CopilotQueueMode.FLUSH -> TextToSpeech.QUEUE_FLUSH
            CopilotQueueMode.ADD -> TextToSpeech.QUEUE_ADD
        }
        val params = Bundle().apply {
            putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
        }
        val result = textToSpeech.speak(message.text, queueMode, params, utteranceId)
        // A rejected request never gets engine callbacks, so its map entry is dropped here and the
        // error is reported directly.
        if (result == TextToSpeech.ERROR) {
            messagesById.remove(utteranceId)
            listener?.onError(message, result)
            return false
        }
        return true
    }

    fun setSpeechRate(rate: Float) {
        // Out-of-range input is clamped, for example 2.0 becomes 1.5 and 0.1 becomes 0.5.
        speechRate = rate.coerceIn(0.5f, 1.5f)
        if (isReady()) {
            textToSpeech.setSpeechRate(speechRate)
        }
    }

    fun setPitch(pitch: Float) {
        // Clamped to 0.5 to 2.0 before it is stored or applied.
        this.pitch = pitch.coerceIn(0.5f, 2.0f)
        if (isReady()) {
            textToSpeech.setPitch(this.pitch)
        }
    }

    fun stop() {
        if (released) return
        textToSpeech.stop()
        // Clearing the map silences the listener for any callbacks from the stopped utterances.
        messagesById.clear()
    }

    fun isReady(): Boolean = ready.get() && !released

    fun shutdown() {
        if (released) return
        // Marked first so a late onInit or speak call returns early instead of using the engine
        // being shut down.
        released = true
        ready.set(false)
        pendingMessage = null
        messagesById.clear()
        textToSpeech.stop()
        textToSpeech.shutdown()
    }
}
