/*
 * Bridges two speech outputs to the web layer: playAudio decodes base64 audio and plays it through
 * one MediaPlayer at a time, while speak queues text on the platform TextToSpeech engine.
 * playAudio, speak and stop each post a TtsPluginCallTask to the main looper. A play call stays
 * open until its clip completes, fails or is stopped. Each speak call waits in pending under its
 * utterance id until a progress callback, stop or destroy removes it, and that removal settles it
 * exactly once.
 */
package ai.branenor.plugins.tts

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * TtsPlugin — text-to-speech bridge.
 *
 * `playAudio` plays base64-encoded audio from memory through MediaPlayer;
 * `speak` uses the platform TextToSpeech engine.
 */
@CapacitorPlugin(name = "Tts")
class TtsPlugin : Plugin() {
    companion object {
        @JvmStatic
        fun runPlayAudio(plugin: TtsPlugin, call: PluginCall) = plugin.playAudioOnMain(call)

        @JvmStatic
        fun runStop(plugin: TtsPlugin, call: PluginCall) = plugin.stopOnMain(call)

        @JvmStatic
        fun runSpeak(plugin: TtsPlugin, call: PluginCall) = plugin.speakOnMain(call)
    }

    private var tts: TextToSpeech? = null
    /**
     * Set from the engine's init callback; until it reports SUCCESS, speak rejects and voices
     * returns an empty list.
     */
    private var initialized = false
    private var player: MediaPlayer? = null
    private var playbackCall: PluginCall? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Concurrent because both posted tasks and the engine's progress callbacks touch it.
     */
    private val pending = ConcurrentHashMap<String, PluginCall>()
    private var destroyed = false

    override fun load() {
        super.load()
        // The listener is attached right after construction, before init finishes. onDone settles
        // an utterance as not cancelled, onStop settles it as cancelled, and both error callbacks
        // reject it.
        TextToSpeech(context) { status ->
            initialized = (status == TextToSpeech.SUCCESS)
        }.also { tts = it }.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) { }
            override fun onDone(utteranceId: String?) = finish(utteranceId, cancelled = false)
            override fun onStop(utteranceId: String?, interrupted: Boolean) =
                finish(utteranceId, cancelled = true)

            @Deprecated("Platform callback")
            override fun onError(utteranceId: String?) = fail(utteranceId)
            override fun onError(utteranceId: String?, errorCode: Int) = fail(utteranceId)
        })
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        destroyed = true
        finishPlayback()
        // Keys are copied first because finish removes entries during the loop; each outstanding
        // speak call resolves with cancelled set.
        pending.keys.toList().forEach { finish(it, cancelled = true) }
        tts?.shutdown()
        tts = null
    }

    @PluginMethod
    fun playAudio(call: PluginCall) {
        mainHandler.post(TtsPluginCallTask(this, call, 0))
    }

    private fun playAudioOnMain(call: PluginCall) {
        if (destroyed) {
            call.reject("Speech plugin has been destroyed")
            return
        }
        if (player != null) {
            call.reject("Speech audio is already playing")
            return
        }
        try {
            val b64 = call.getString("audioBase64")
                ?: throw IllegalStateException("audioBase64 required")
            // The limit counts base64 characters: 25,165,824 (24 × 1024 × 1024) characters decode
            // to about 18 MiB, since four characters carry three bytes.
            if (b64.length > 25165824) {
                throw IllegalArgumentException("Speech audio is too large")
            }
            val wav = Base64.decode(b64, Base64.DEFAULT)
            val audio = MemoryAudio(wav)
            if (audio.size <= 0L) {
                throw IllegalArgumentException("Speech audio is empty")
            }
            val clip = MediaPlayer()
            // Registered before setup, so any later exception reaches the catch with playbackCall
            // set, and finishPlayback then releases the clip.
            player = clip
            playbackCall = call
            clip.setAudioAttributes(speechAttributes())
            clip.setDataSource(MemoryAudioDataSource(audio))
            clip.setOnPreparedListener {
                // Identity checks drop callbacks from a clip that has already been released or
                // replaced.
                if (player !== clip) return@setOnPreparedListener
                try {
                    clip.start()
                } catch (e: Exception) {
                    finishPlayback(e.message ?: "Speech playback failed")
                }
            }
            clip.setOnCompletionListener {
                if (player === clip) finishPlayback()
            }
            clip.setOnErrorListener { _, what, extra ->
                if (player === clip) {
                    finishPlayback("Speech playback failed ($what/$extra)")
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            clip.prepareAsync()
        } catch (e: Exception) {
            if (playbackCall === call) {
                finishPlayback(e.message ?: "Speech audio could not be loaded")
            } else {
                call.reject(e.message ?: "Speech audio could not be loaded")
            }
        }
    }

    @PluginMethod
    fun speak(call: PluginCall) {
        mainHandler.post(TtsPluginCallTask(this, call, 2))
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        mainHandler.post(TtsPluginCallTask(this, call, 1))
    }

    private fun stopOnMain(call: PluginCall) {
        // An active play call is resolved, not rejected. Speak calls are settled as cancelled
        // here, so later onStop callbacks find nothing left in pending.
        finishPlayback()
        tts?.stop()
        pending.keys.toList().forEach { finish(it, cancelled = true) }
        call.resolve()
    }

    @PluginMethod
    fun voices(call: PluginCall) {
        // Runs on the calling thread without posting. Each voice's name fills both id and name.
        val out = JSArray()
        val t = tts
        if (t != null && initialized) {
            for (v in t.voices ?: emptySet()) {
                out.put(
                    JSObject()
                        .put("id", v.name)
                        .put("locale", v.locale.toLanguageTag())
                        .put("name", v.name)
                )
            }
        }
        call.resolve(JSObject().put("voices", out))
    }

    private fun speakOnMain(call: PluginCall) {
        if (destroyed) {
            call.reject("Speech plugin has been destroyed")
            return
        }
        val text = call.getString("text") ?: run { call.reject("text required"); return }
        if (!initialized) { call.reject("tts engine init failed"); return }
        val engine = tts ?: run { call.reject("tts engine missing"); return }

        val locale = call.getString("locale") ?: Locale.getDefault().toLanguageTag()
        val lang = Locale.forLanguageTag(locale)
        // setLanguage returns LANG_MISSING_DATA(-1) / LANG_NOT_SUPPORTED(-2)
        // rather than throwing.
        val ok = engine.setLanguage(lang)
        // Any other result, such as a match on language alone, lets speech go ahead.
        if (ok == TextToSpeech.LANG_NOT_SUPPORTED || ok == TextToSpeech.LANG_MISSING_DATA) {
            call.reject("Speech language is unavailable: $locale")
            return
        }

        engine.setSpeechRate(call.getFloat("rate") ?: 1.0f)
        engine.setPitch(call.getFloat("pitch") ?: 1.0f)
        engine.setAudioAttributes(speechAttributes())

        // Without a caller id, one is built from System.nanoTime, e.g. "utt-123456789". A caller
        // id already in pending is rejected, so two calls never share an entry.
        val utteranceId = call.getString("utteranceId") ?: "utt-${System.nanoTime()}"
        if (pending.containsKey(utteranceId)) {
            call.reject("Utterance id is already playing")
            return
        }
        pending[utteranceId] = call

        // QUEUE_ADD appends after speech already queued. If the engine refuses, the entry is taken
        // back and the call is rejected.
        if (engine.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId) ==
            TextToSpeech.ERROR
        ) {
            pending.remove(utteranceId)?.reject("Speech engine rejected the utterance")
        }
    }

    /**
     * Voice-communication usage while the audio mode is MODE_IN_COMMUNICATION,
     * media usage otherwise.
     */
    private fun speechAttributes(): AudioAttributes {
        // Read on each call, so the usage follows the audio mode at the moment playback or speech
        // is set up.
        val communicationActive =
            context.getSystemService(AudioManager::class.java)
                .mode == AudioManager.MODE_IN_COMMUNICATION
        return AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(
                if (communicationActive) AudioAttributes.USAGE_VOICE_COMMUNICATION
                else AudioAttributes.USAGE_MEDIA
            )
            .build()
    }

    private fun finishPlayback(error: String? = null) {
        val clip = player
        val call = playbackCall
        // Fields are cleared before release and settling, so listeners firing meanwhile fail their
        // identity checks; with no active clip nothing is settled.
        player = null
        playbackCall = null
        clip?.release()
        if (error != null) {
            call?.reject(error)
        } else {
            call?.resolve()
        }
    }

    private fun finish(utteranceId: String?, cancelled: Boolean) {
        if (utteranceId == null) return
        // remove hands out the call once, so a repeated onDone or onStop for the same id emits no
        // second done event.
        pending.remove(utteranceId)?.let { call ->
            notifyListeners(
                "done",
                JSObject().put("utteranceId", utteranceId).put("cancelled", cancelled)
            )
            call.resolve(JSObject().put("utteranceId", utteranceId))
        }
    }

    private fun fail(utteranceId: String?) {
        if (utteranceId == null) return
        pending.remove(utteranceId)?.reject("Speech playback failed")
        // Unlike finish, the done event is sent even when no call was pending for the id.
        notifyListeners(
            "done",
            JSObject().put("utteranceId", utteranceId).put("cancelled", true)
        )
    }
}
