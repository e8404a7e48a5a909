package ai.branenor.mobile;

import static android.content.pm.PackageInstaller.*;
import static android.content.pm.PackageManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.media.*;
import android.os.*;
import android.speech.*;
import android.util.Pair;
import android.webkit.*;
import com.getcapacitor.Bridge;
import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's side of the app under Robolectric, doing only the host's part: MainActivity opens as Android
 * would start it, the page's calls go to window.androidBridge, and every window.Capacitor.fromNative(...)
 * reply or event is collected. It also plays the device parts that tests and the launcher share: the
 * permission prompt, the speech recognizer, the microphone, the download service and the package installer.
 * Its three shadows are named in robolectric.properties.
 */
public final class PageBridge {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /** Every reply and event the page received, in order. */
    public static final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** The microphone plays mic from sample micPosition, in real time, then silence. */
    public static volatile short[] mic;
    public static final AtomicInteger micPosition = new AtomicInteger();

    public final ActivityController<MainActivity> controller;
    public final Bridge bridge;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Object androidBridge;
    private int nextCallbackId = 1, downloaded;

    private PageBridge() throws Exception {
        // Capacitor's Bridge reads the WebView package; Robolectric has none.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "137.0.7151.61";
        ShadowWebView.setCurrentWebViewPackage(webView);
        received.clear();
        Recognizer.starts = 0;
        Recognizer.heard.clear();
        mic = new short[0];
        micPosition.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long started;

            @Override
            public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
                short[] clip = mic;
                int p = micPosition.getAndAdd(size);
                if (p == 0) started = System.nanoTime();
                for (int i = 0; i < size; i++) out[offset + i] = p + i < clip.length ? clip[p + i] : 0;
                LockSupport.parkNanos(started + (p + size) * 62_500L - System.nanoTime()); // 16 kHz
                return size;
            }
        });
        shadowOf(app.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(
            List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        androidBridge = shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    public static PageBridge open() throws Exception {
        return new PageBridge();
    }

    /** Posts a call as the page does and returns its callbackId. */
    public String post(String pluginId, String methodName, String optionsJson) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        send(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", new JSONObject(optionsJson)).toString());
        return callbackId;
    }

    /** Posts one message, as the page's JavaScript does: window.androidBridge.postMessage(json). */
    public void send(String message) throws Exception {
        Method postMessage = androidBridge.getClass().getMethod("postMessage", String.class);
        postMessage.invoke(androidBridge, message);
    }

    /** Posts a call and waits for its reply: {success, data} or {success: false, error: {message}}. */
    public JSONObject call(String pluginId, String methodName, String optionsJson) throws Exception {
        return reply(post(pluginId, methodName, optionsJson));
    }

    /** Adds a page listener for an event; its events come back under the returned callbackId. */
    public String listen(String pluginId, String eventName) throws Exception {
        return post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    public JSONObject reply(String callbackId) throws Exception {
        return await(m -> callbackId.equals(m.optString("callbackId")), 10_000);
    }

    /** The data of every message received so far under a listener's callbackId. */
    public List<JSONObject> events(String listenerId) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject m : received) {
            if (listenerId.equals(m.optString("callbackId"))) events.add(m.optJSONObject("data"));
        }
        return events;
    }

    /** Runs the main looper until a received message matches, or returns null after timeoutMs. */
    public JSONObject await(Predicate<JSONObject> match, long timeoutMs) throws Exception {
        JSONObject[] found = new JSONObject[1];
        until(() -> received.stream().filter(match).findFirst().map(m -> found[0] = m).isPresent(), timeoutMs);
        return found[0];
    }

    public interface Check {
        boolean done() throws Exception;
    }

    /** Runs the main looper until done, or returns false after timeoutMs. */
    public static boolean until(Check done, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.done()) return true;
            LockSupport.parkNanos(10_000_000);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    /** The activity the app started last, such as the system's permission prompt, or null. */
    public Intent prompt() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Answers a permission prompt as the user would: grants or denies, then the activity gets the result. */
    public void answer(Intent prompt, boolean grant) {
        String[] asked = prompt.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] grants = new int[asked.length];
        if (grant) shadowOf(app).grantPermissions(asked);
        else shadowOf(app).denyPermissions(asked);
        Arrays.fill(grants, grant ? PERMISSION_GRANTED : PERMISSION_DENIED);
        shadowOf(controller.get()).receiveResult(prompt, Activity.RESULT_OK, new Intent()
            .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
    }

    /** Installs a speech recognition service. */
    public static void installRecognizer() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
    }

    /** The data chunk of a WAV file, little-endian. */
    public static ByteBuffer wavData(byte[] wav) {
        int data = new String(wav, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("data") + 4;
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // A WAV written to a pipe gives no true length: its data runs to the end.
        int end = (int) Math.min(wav.length, data + 4 + Integer.toUnsignedLong(buffer.getInt(data)));
        return buffer.position(data + 4).limit(end).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Plays Android's download service: fetches the next request's URL, with its headers, into its destination,
     * then reports its size and success. Returns false while there is no new request.
     */
    public boolean download() throws Exception {
        ShadowDownloadManager manager = shadowOf(app.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request;
        synchronized (ShadowDownloadManager.class) {
            DownloadManager.Request next = manager.getRequest(downloaded);
            if (next == null) return false;
            request = shadowOf(next);
            downloaded++;
        }
        File destination = new File(request.getDestination().getPath());
        URLConnection connection = new URL(request.getUri().toString()).openConnection();
        for (Pair<String, String> header : request.getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        synchronized (ShadowDownloadManager.class) {
            request.setTotalSize(destination.length());
            request.setBytesSoFar(destination.length());
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        return true;
    }

    /**
     * Plays the PackageInstaller: reports status (and message) for the next committed session through the status
     * receiver it was committed with. Returns false while no session is newly committed.
     */
    public boolean install(int status, String message) throws Exception {
        Map<Integer, Object> sessions = ReflectionHelpers.getField(shadowOf(app.getPackageManager().getPackageInstaller()), "sessions");
        for (Map.Entry<Integer, Object> session : Map.copyOf(sessions).entrySet()) {
            Object shadow = Shadow.extract(session.getValue());
            IntentSender receiver = ReflectionHelpers.getField(shadow, "statusReceiver");
            if (receiver == null) continue;
            ReflectionHelpers.setField(shadow, "statusReceiver", null);
            receiver.sendIntent(app, 0, new Intent().putExtra(EXTRA_SESSION_ID, session.getKey()).putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_STATUS_MESSAGE, message), null, null);
            return true;
        }
        return false;
    }

    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * The platform speech recognizer. It counts how often listening starts, and each start hears the next
     * phrase, if any, reported as a partial result (when asked for) and then as the final one.
     */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
    public static class Recognizer extends ShadowSpeechRecognizerImpl {
        public static int starts;
        public static final Queue<String> heard = new ArrayDeque<>();

        @Implementation
        @Override
        protected void startListening(Intent intent) {
            starts++;
            super.startListening(intent);
            String phrase = heard.poll();
            if (phrase == null) return;
            Bundle said = new Bundle();
            said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase)));
            new Handler(Looper.getMainLooper()).post(() -> {
                if (intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)) triggerOnPartialResults(said);
                triggerOnResults(said);
            });
        }
    }

    /** Records each script that Capacitor evaluates in the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (script != null && script.startsWith(FROM_NATIVE)) {
                try {
                    received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(script, e);
                }
            }
        }
    }

    /** Robolectric has no WebView provider, so the real getInstance() throws; Capacitor calls it at start. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
