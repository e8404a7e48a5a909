/*
 * Bridges Android speech recognition and a native voice-activity (VAD) capture service to
 * JavaScript as a Capacitor plugin. Each start call is posted to the main looper. It then passes a
 * microphone permission step and, for continuous or VAD starts on Android 13 and later, a
 * notification permission step. Every step rechecks that the call is still the current start and
 * otherwise rejects with "Voice start cancelled". Recognizer starts build a fresh SpeechRecognizer
 * whose listener emits "result" and "error" events, and in continuous mode it re-arms itself after
 * each turn. VAD starts launch NativeVadService, and its events come back as "vad" events.
 */
package ai.branenor.plugins.stt;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Unit;
import kotlin.text.StringsKt;

@CapacitorPlugin(
    name = "Stt",
    permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO}),
        // Notifications are only required for continuous and VAD starts.
        // The start handler requests this on demand.
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
    }
)
public final class SttPlugin extends Plugin {

    // Replaced on every recognizer start. Listeners compare against this field by identity so
    // callbacks from an older instance are ignored.
    private SpeechRecognizer recognizer;
    // Kept so continuous restarts reuse the locale and partial-results settings of the start that
    // created it.
    private Intent currentIntent;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // True from doStart until a single-shot result, a surfaced error or stopEverything. Listener
    // callbacks are dropped while it is false.
    private boolean running = false;
    private boolean continuous = false;
    // At most one pending restart. scheduleRestart removes the previous one before posting a new
    // one.
    private Runnable restart;
    // Consecutive busy errors in continuous mode. It is reset by a new start, by onReadyForSpeech
    // and by a result.
    private int busyRetries = 0;
    // Holds the session id of the latest startVad. stopVad and handleOnDestroy clear it, and every
    // VAD start step checks it.
    private final VadSessionGate vadRequests = NativeVadService.Companion.getRequests();
    // Written on the thread that delivers plugin calls and read on the main looper, hence
    // volatile. Comparison is by identity, so a newer start or a stop invalidates an older pending
    // call.
    private volatile PluginCall recognizerStart;

    @Override
    public void load() {
        super.load();
        // VAD events from the service are forwarded to JS on the main thread.
        NativeVadService.Companion.setListener(new SttSessionFunction(0, this));
        // Only logged here; doStart checks availability again and rejects with "unsupported".
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            Log.w("SttPlugin", "SpeechRecognizer not available on this device");
        }
    }

    // Static entry point that hops to the main looper before notifying JS. Unit.INSTANCE is
    // returned to fit a Kotlin Unit-returning signature.
    static Unit postVadEvent(SttPlugin plugin, JSObject event) {
        plugin.mainHandler.post(() -> plugin.emitVadEvent(event));
        return Unit.INSTANCE;
    }

    /** Report whether RECORD_AUDIO is granted. */
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // Reports only the microphone alias, as { granted }, not the full Capacitor permission
        // map.
        boolean granted = getPermissionState("microphone") == PermissionState.GRANTED;
        call.resolve(new JSObject().put("granted", granted));
    }

    /** Prompt for RECORD_AUDIO. Resolves with { granted: boolean }. */
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }
        // The callback is found by this name, so renaming onMicPermissionRequestResult requires
        // changing this string.
        requestPermissionForAlias("microphone", call, "onMicPermissionRequestResult");
    }

    @PermissionCallback
    private void onMicPermissionRequestResult(PluginCall call) {
        boolean granted = getPermissionState("microphone") == PermissionState.GRANTED;
        // Denial resolves with granted=false rather than rejecting.
        call.resolve(new JSObject().put("granted", granted));
    }

    /** Start native VAD capture for a session. */
    @PluginMethod
    public final void startVad(PluginCall call) {
        String sessionId = call.getString("sessionId");
        if (sessionId == null || StringsKt.isBlank(sessionId)) {
            call.reject("sessionId required");
            return;
        }
        // The id is recorded before the start is posted, so a stopVad for the same id that arrives
        // first cancels it. For example, startVad("a") followed by stopVad("a") leaves the gate
        // empty and doStart rejects.
        vadRequests.request(sessionId);
        start(call);
    }

    /** Start native speech recognition. Resolves on success. */
    @PluginMethod
    public final void start(PluginCall call) {
        // startVad reuses this method with its own call, so VAD starts never overwrite
        // recognizerStart. A VAD start therefore does not cancel a pending recognizer start.
        if (!"startVad".equals(call.getMethodName())) recognizerStart = call;
        // All start logic runs on the main looper in posting order.
        mainHandler.post(new SttPluginCallTask(this, call, 0));
    }

    // Static so code outside this class can reach the private startOnMain.
    static void startFromCall(SttPlugin plugin, PluginCall call) {
        plugin.startOnMain(call);
    }

    private void startOnMain(PluginCall call) {
        if (!currentStart(call)) {call.reject("Voice start cancelled");return;}
        // Request RECORD_AUDIO only when it is not granted yet.
        boolean alreadyGranted = getPermissionState("microphone") == PermissionState.GRANTED;
        Log.i("SttPlugin", "start requested; RECORD_AUDIO granted=" + alreadyGranted);
        if (!alreadyGranted) {
            // Processing continues in onMicPermissionResult once the user answers.
            requestPermissionForAlias("microphone", call, "onMicPermissionResult");
            return;
        }
        proceedAfterMic(call);
    }

    /** Move on after RECORD_AUDIO is confirmed granted. */
    private void proceedAfterMic(PluginCall call) {
        // Rechecked because this is also reached after a permission prompt, during which stop or a
        // newer start may have happened.
        if (!currentStart(call)) {
            call.reject("Voice start cancelled");
            return;
        }
        // VAD capture counts as continuous here, so it also requests notification permission.
        boolean continuous = "startVad".equals(call.getMethodName()) || Boolean.TRUE.equals(call.getBoolean("continuous", false));
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // prompt.
        if (continuous && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAlias("notifications", call, "onNotifPermissionResult");
                return;
            }
        }
        doStart(call);
    }

    @PermissionCallback
    private void onMicPermissionResult(PluginCall call) {
        if (!currentStart(call)) {
            call.reject("Voice start cancelled");
            return;
        }
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            proceedAfterMic(call);
        } else {
            // VAD starts are only rejected; no "error" event is emitted for them.
            if (!"startVad".equals(call.getMethodName())) emitError("permission-denied", "RECORD_AUDIO denied");
            call.reject("permission-denied");
        }
    }

    @PermissionCallback
    private void onNotifPermissionResult(PluginCall call) {
        // Notification permission denial is non-fatal; start anyway.
        doStart(call);
    }

    private void doStart(PluginCall call) {
        if (!currentStart(call)) {
            call.reject("Voice start cancelled");
            return;
        }
        if ("startVad".equals(call.getMethodName())) {
            String sessionId = call.getString("sessionId");
            if (sessionId == null || StringsKt.isBlank(sessionId)) {
                call.reject("sessionId required");
                return;
            }
            if (!vadRequests.isCurrent(sessionId)) {
                call.reject("Voice start cancelled");
                return;
            }
            try {
                // Defaults to 500 ms, and a null value falls back to 500 as well.
                Integer minSpeechMs = call.getInt("minSpeechMs", 500);
                Intent service = new Intent(getContext(), NativeVadService.class)
                    .putExtra("sessionId", sessionId)
                    .putExtra("minSpeechMs", minSpeechMs != null ? minSpeechMs : 500)
                    .putExtra("ownershipRequired", Boolean.TRUE.equals(call.getBoolean("ownershipRequired", false)));
                getContext().startForegroundService(service);
                call.resolve(new JSObject().put("ok", true));
            } catch (Exception error) {
                String message = error.getMessage();
                call.reject(message == null ? "Microphone service start failed" : message);
            }
            // VAD starts return here and never touch running, continuous or the recognizer.
            return;
        }
        // A second start while running resolves immediately, and its locale and other options are
        // ignored.
        if (running) {
            call.resolve(new JSObject().put("ok", true));
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            emitError("unsupported", "No on-device speech recognizer");
            call.reject("unsupported");
            return;
        }
        // The old recognizer is destroyed before the field changes, so its listener's active()
        // check fails from then on.
        if (recognizer != null) recognizer.destroy();
        recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(buildListener(recognizer));

        // Defaults to the device locale as a BCP 47 tag, e.g. "en-US".
        String locale = call.getString("locale", Locale.getDefault().toLanguageTag());
        boolean partial = Boolean.TRUE.equals(call.getBoolean("partialResults", true));
        continuous = Boolean.TRUE.equals(call.getBoolean("continuous", false));

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partial);
        intent.putExtra("calling_package", getContext().getPackageName());
        currentIntent = intent;

        // Set before startListening is posted so the first callbacks pass active().
        running = true;
        busyRetries = 0;
        if (continuous) {
            // Only continuous sessions start the foreground service; stopEverything stops it
            // either way.
            SttForegroundService.Companion.start(getContext().getApplicationContext());
        }
        // The local copy ensures the posted lambda starts the instance created here even if the
        // field is replaced first.
        SpeechRecognizer targetRecognizer = recognizer;
        getActivity().runOnUiThread(() -> {
            targetRecognizer.startListening(intent);
            Log.i("SttPlugin", "SpeechRecognizer start requested");
        });
        // Resolves once listening is requested; later failures arrive only as "error" events.
        call.resolve(new JSObject().put("ok", true));
    }

    private boolean currentStart(PluginCall call) {
        if ("startVad".equals(call.getMethodName())) {
            String sessionId = call.getString("sessionId");
            // A missing session id is compared as "" instead of null.
            return vadRequests.isCurrent(sessionId == null ? "" : sessionId);
        }
        return recognizerStart == call;
    }

    private void emitVadEvent(JSObject detail) {
        this.notifyListeners("vad", detail);
    }

    /** Emit an `error` event. */
    private void emitError(String code, String message) {
        JSObject payload = new JSObject().put("code", code).put("message", message);
        notifyListeners("error", payload);
    }

    private RecognitionListener buildListener(SpeechRecognizer expected) {
        return new RecognitionListener() {
            // Ignore callbacks from a recognizer that has since been replaced.
            private boolean active() {
                // Both conditions are needed: a stop clears running, and a restart replaces
                // recognizer.
                return running && recognizer == expected;
            }

            @Override
            public void onReadyForSpeech(Bundle params) {if (!active()) return; busyRetries = 0;}
            @Override
            public void onBeginningOfSpeech() {}
            @Override
            public void onRmsChanged(float rmsdB) {}
            @Override
            public void onBufferReceived(byte[] buffer) {}
            @Override
            public void onEndOfSpeech() {}
            @Override
            public void onPartialResults(Bundle partialResults) {if (!active()) return;emitTranscript(partialResults, false);}
            @Override
            public void onEvent(int eventType, Bundle params) {}

            @Override
            public void onResults(Bundle results) {
                if (!active()) return;
                emitTranscript(results, true);
                if (continuous && running) {
                    busyRetries = 0; // a successful result clears any busy backoff
                    // Re-arms after 300 ms with the saved intent.
                    scheduleRestart(300L);
                } else {
                    // In single-shot mode a final result ends the turn, so the next start creates
                    // a new recognizer.
                    running = false;
                }
            }

            @Override
            public void onError(int error) {
                if (!active()) return;
                if (continuous && running) {
                    switch (error) {
                        case SpeechRecognizer.ERROR_NO_MATCH:
                        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        // In continuous mode these three errors only restart the loop and emit
                        // nothing.
                        case SpeechRecognizer.ERROR_CLIENT:
                            // Restart quietly without surfacing a listener error.
                            scheduleRestart(300L);
                            return;
                        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                            // Three consecutive busy errors each retry after 1000 ms. On the
                            // fourth, busyRetries is 3, so the error is emitted and everything
                            // stops.
                            if (busyRetries < 3) {
                                busyRetries++;
                                scheduleRestart(1000L);
                            } else {
                                emitError(mapErrorCode(error), "SpeechRecognizer error " + error);
                                stopEverything();
                            }
                            return;
                        default: {
                            emitError(mapErrorCode(error), "SpeechRecognizer error " + error);
                            stopEverything();
                            return;
                        }
                    }
                }
                // Non-continuous: surface the error and end the turn.
                if (running) {
                    running = false;
                    emitError(mapErrorCode(error), "SpeechRecognizer error " + error);
                }
            }
        };
    }

    private void emitTranscript(Bundle bundle, boolean isFinal) {
        if (bundle == null) return;
        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A missing bundle or an empty match list emits nothing.
        if (matches == null || matches.isEmpty()) return;
        float[] confidences = bundle.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        JSObject payload = new JSObject()
                .put("text", matches.get(0))
                .put("isFinal", isFinal);
        // Confidence is included only when the recognizer supplied scores.
        if (confidences != null && confidences.length > 0) {
            payload.put("confidence", confidences[0]);
        }
        notifyListeners("result", payload);
    }

    private void scheduleRestart(long delayMillis) {
        if (restart != null) mainHandler.removeCallbacks(restart);
        restart = new SttPluginTask(this, 1);
        mainHandler.postDelayed(restart, delayMillis);
    }

    static void restartRecognizer(SttPlugin plugin) {
        plugin.restartListeningIfActive();
    }

    /** Re-arm the recognizer for the next auto-loop turn. */
    private void restartListeningIfActive() {
        // Rechecked because stop or a single-shot end can happen during the restart delay.
        if (!running || !continuous) return;
        if (recognizer == null || currentIntent == null) return;
        recognizer.startListening(currentIntent);
    }

    /**
     * Map an Android SpeechRecognizer error code to the plugin's error code
     * string.
     */
    private String mapErrorCode(int err) {
        switch (err) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio";
            case SpeechRecognizer.ERROR_CLIENT:
                return "unknown";
            // ERROR_INSUFFICIENT_PERMISSIONS maps to "audio" when the microphone is already
            // granted, and to "permission-denied" otherwise.
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                // Only a permission issue when the microphone is not granted.
                return getPermissionState("microphone") == PermissionState.GRANTED
                    ? "audio"
                    : "permission-denied";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_SERVER:
                return "network";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "network";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "no-match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "recognizer-busy";
            default:
                return "unknown";
        }
    }

    @PluginMethod
    public final void renewVadOwnership(PluginCall call) {
        String sessionId = call.getString("sessionId");
        if (sessionId == null || StringsKt.isBlank(sessionId)) {
            call.reject("sessionId required");
            return;
        }
        // Ownership renewal runs on the main looper, ordered after earlier posted starts and
        // stops.
        mainHandler.post(new SttPluginCallStringTask(sessionId, call, 0));
    }

    static void renewOwnershipAndResolve(PluginCall call, String sessionId) {
        NativeVadService.Companion.renewOwnership(sessionId);
        call.resolve(new JSObject().put("ok", true));
    }

    /** Stop continuous capture. Idempotent. */
    @PluginMethod
    public final void stop(PluginCall call) {
        // Cleared before posting, so any start still waiting on a permission prompt fails its
        // currentStart check.
        recognizerStart = null;
        mainHandler.post(new SttPluginCallTask(this, call, 1));
    }

    @PluginMethod
    public final void stopVad(PluginCall call) {
        String sessionId = call.getString("sessionId");
        // Clears the gate only if it holds this id; a missing id clears whatever is pending.
        vadRequests.cancel(sessionId);
        mainHandler.post(new SttPluginCallStringTask(sessionId, call, 1));
    }

    static void stopVadSession(PluginCall call, String sessionId) {
        NativeVadService.Companion.stopSession(sessionId);
        call.resolve(new JSObject().put("ok", true));
    }

    static void stopAndResolve(SttPlugin plugin, PluginCall call) {
        plugin.stopEverythingAndResolve(call);
    }

    private void stopEverythingAndResolve(PluginCall call) {
        stopEverything();
        call.resolve(new JSObject().put("ok", true));
    }

    // Resets the loop state synchronously and cancels the pending restart. The recognizer is asked
    // to stop on the UI thread but is not destroyed here.
    private void stopEverything() {
        running = false;
        continuous = false;
        if (restart != null) mainHandler.removeCallbacks(restart);
        restart = null;
        SttForegroundService.Companion.stop(getContext().getApplicationContext());
        getActivity().runOnUiThread(new SttPluginTask(this, 0));
    }

    static void stopRecognizerListening(SttPlugin plugin) {
        plugin.stopListeningNow();
    }

    private void stopListeningNow() { if (recognizer != null) recognizer.stopListening(); }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        // A null id clears any pending VAD session.
        vadRequests.cancel(null);
        recognizerStart = null;
        // The listener is detached before the service is stopped.
        NativeVadService.Companion.setListener(null);
        getContext().stopService(new Intent(getContext(), NativeVadService.class));
        stopEverything();
        if (recognizer != null) recognizer.destroy();
        recognizer = null;
    }
}
