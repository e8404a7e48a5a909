package ai.branenor.plugins.stt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Foreground service that captures the microphone for one VAD session at a time: once the
 * session's VoiceAudioRoute is ready, 16 kHz mono PCM is read in 512-sample frames, scored by
 * SileroVad and cut into utterances by SpeechSegmenter; events go to the listener as JSObjects.
 * Session state is touched on the main thread only, apart from the capture thread's own work.
 */
public final class NativeVadService extends Service {
    public static final Companion Companion = new Companion();
    private static final int NOTIFICATION_ID = 4712;
    private static final String CHANNEL = "native_vad";
    private static final long OWNERSHIP_LEASE_MS = 15_000L;
    private static final long ROUTE_RETRY_MS = 100L;
    private static final int SAMPLE_RATE = 16_000;
    private static final int FRAME_SAMPLES = 512;
    private static final VadSessionGate requests = new VadSessionGate();
    private static volatile Function1<JSObject, Unit> listener;
    // The running instance, so the Companion's calls (on the main thread) reach its session.
    private static NativeVadService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String sessionId;
    private int minSpeechMs;
    private int lastStartId;
    private Runnable lease;
    private VoiceAudioRoute route;
    private Thread capture;
    private volatile boolean capturing;
    // Created on the capture thread; released on the main thread after it is joined.
    private volatile AudioRecord record;
    private volatile SileroVad vad;

    public static final class Companion {
        private Companion() {
        }

        public final VadSessionGate getRequests() {
            return requests;
        }

        public final void setListener(Function1<JSObject, Unit> value) {
            listener = value;
        }

        public final void renewOwnership(String sessionId) {
            NativeVadService service = instance;
            if (service != null && service.lease != null && sessionId.equals(service.sessionId)) {
                service.handler.removeCallbacks(service.lease);
                service.handler.postDelayed(service.lease, OWNERSHIP_LEASE_MS);
            }
        }

        // A null id stops whatever session is running.
        public final void stopSession(String sessionId) {
            NativeVadService service = instance;
            if (service != null && service.sessionId != null && (sessionId == null || sessionId.equals(service.sessionId))) {
                service.finish();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Every startForegroundService obliges a startForeground, even for a start that is dropped.
        goForeground();
        String id = intent == null ? null : intent.getStringExtra("sessionId");
        // A system restart (null intent) or a session that a stopVad or newer startVad has
        // already superseded does not capture; a running session is left as it is.
        if (id == null || !requests.isCurrent(id)) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // A newer session replaces the running one.
        endSession();
        sessionId = id;
        minSpeechMs = intent.getIntExtra("minSpeechMs", 500);
        if (intent.getBooleanExtra("ownershipRequired", false)) {
            lease = () -> fail(id, "VAD ownership lease expired: not renewed within 15 s");
            handler.postDelayed(lease, OWNERSHIP_LEASE_MS);
        }
        VoiceAudioRoute opened = new VoiceAudioRoute(this, new SttFunctionAdapter(this, id, 0));
        route = opened;
        try {
            opened.start();
        } catch (Exception e) {
            fail(id, e.getMessage() == null ? "Voice audio routing failed" : e.getMessage());
            return START_NOT_STICKY;
        }
        handler.post(new NetworkRetryTask(this, id, 0, opened, 0));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        endSession();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void goForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Voice activity", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Listening for speech")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PlatformCompat.startNativeForeground(this, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** Capture starts once the route is ready for the session that is still current. */
    public static void startCaptureFromRoute(NativeVadService service, String sessionId, int attempt, VoiceAudioRoute route) {
        if (service.route != route || !sessionId.equals(service.sessionId) || !requests.isCurrent(sessionId) || service.capture != null) {
            return;
        }
        VoiceRouteState state = route.getState();
        VoiceRouteState.Snapshot snapshot = state.getSnapshot();
        if (!snapshot.getReady()) {
            // The route's own 10 s timeout ends a route that never gets ready.
            service.handler.postDelayed(new NetworkRetryTask(service, sessionId, attempt + 1, route, 0), ROUTE_RETRY_MS);
            return;
        }
        Ref.ObjectRef started = new Ref.ObjectRef();
        started.element = snapshot;
        SpeechSegmenter segmenter = new SpeechSegmenter(service.minSpeechMs,
            new ServiceSupplier(sessionId, service, state, started, 0),
            new SttCallback(sessionId, service, state, started),
            new ServiceSupplier(sessionId, service, state, started, 1));
        service.capturing = true;
        service.capture = new Thread(() -> service.captureLoop(sessionId, segmenter), "NativeVadCapture");
        service.capture.start();
    }

    private void captureLoop(String id, SpeechSegmenter segmenter) {
        try {
            vad = new SileroVad(readModel());
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_SAMPLES * 2 * 4);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Microphone is unavailable");
            }
            record.startRecording();
            short[] frame = new short[FRAME_SAMPLES];
            while (capturing) {
                int filled = 0;
                while (filled < FRAME_SAMPLES && capturing) {
                    int read = record.read(frame, filled, FRAME_SAMPLES - filled);
                    if (read < 0) throw new IllegalStateException("Microphone read failed (" + read + ")");
                    filled += read;
                }
                if (filled == FRAME_SAMPLES) segmenter.accept(frame, vad.probability(frame));
            }
        } catch (Exception | LinkageError e) {
            // A LinkageError is ONNX Runtime's native library failing to load on this device.
            if (capturing) handler.post(new SttCallbackTask(this, id, e instanceof Exception ? e : new IllegalStateException(e), 0));
        }
    }

    private byte[] readModel() throws Exception {
        try (InputStream in = getAssets().open("silero_vad.onnx")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    public static void reportCaptureError(NativeVadService service, String sessionId, Exception exception) {
        service.fail(sessionId, exception.getMessage() == null ? "Microphone capture failed" : exception.getMessage());
    }

    public static Unit reportRouteFailure(NativeVadService service, String sessionId, String message) {
        service.fail(sessionId, message);
        return Unit.INSTANCE;
    }

    public static Unit emitSpeechStart(String sessionId, NativeVadService service, VoiceRouteState state, Ref.ObjectRef snapshot) {
        if (state.accepts((VoiceRouteState.Snapshot) snapshot.element)) emit(event(sessionId, "speech-start"));
        return Unit.INSTANCE;
    }

    public static Unit emitMisfire(String sessionId, NativeVadService service, VoiceRouteState state, Ref.ObjectRef snapshot) {
        if (state.accepts((VoiceRouteState.Snapshot) snapshot.element)) emit(event(sessionId, "misfire"));
        return Unit.INSTANCE;
    }

    public static Unit emitSegment(String sessionId, NativeVadService service, VoiceRouteState state, Ref.ObjectRef snapshot, short[] pcm) {
        if (state.accepts((VoiceRouteState.Snapshot) snapshot.element)) {
            emit(event(sessionId, "segment")
                .put("audioBase64", Base64.encodeToString(wav(pcm), Base64.NO_WRAP))
                .put("durationMs", pcm.length * 1000 / SAMPLE_RATE));
        }
        return Unit.INSTANCE;
    }

    /** A 16 kHz mono 16-bit PCM WAV file. */
    private static byte[] wav(short[] pcm) {
        ByteBuffer out = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes())
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length * 2);
        out.asShortBuffer().put(pcm);
        return out.array();
    }

    private static JSObject event(String sessionId, String type) {
        return new JSObject().put("sessionId", sessionId).put("type", type);
    }

    private static void emit(JSObject event) {
        Function1<JSObject, Unit> target = listener;
        if (target != null) target.invoke(event);
    }

    /** Reports an error for the running session, which then ends. */
    private void fail(String id, String message) {
        if (!id.equals(sessionId)) return;
        // The capture thread is joined first, so no speech event follows the error.
        finish();
        emit(event(id, "error").put("message", message));
    }

    private void finish() {
        endSession();
        stopIfIdle();
    }

    private void stopIfIdle() {
        if (sessionId != null) return;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(lastStartId);
    }

    private void endSession() {
        String id = sessionId;
        if (id == null) return;
        sessionId = null;
        // A redelivered start of an ended session must not capture again.
        requests.cancel(id);
        if (lease != null) handler.removeCallbacks(lease);
        lease = null;
        capturing = false;
        Thread thread = capture;
        capture = null;
        if (thread != null) {
            // Each read returns within a frame (32 ms), so the loop sees the flag promptly.
            boolean interrupted = false;
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        if (record != null) record.release();
        record = null;
        if (vad != null) vad.close();
        vad = null;
        if (route != null) route.close();
        route = null;
    }
}
