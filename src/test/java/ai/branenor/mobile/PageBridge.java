package ai.branenor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the app under Robolectric, doing only the host's part: MainActivity opens as Android
 * would start it, the page's calls go to window.androidBridge, and every window.Capacitor.fromNative(...)
 * reply or event is collected. Its two shadows are named in robolectric.properties.
 */
public final class PageBridge {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /** Every reply and event the page received, in order. */
    public static final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public final ActivityController<MainActivity> controller;
    public final Bridge bridge;
    private final Object androidBridge;
    private int nextCallbackId = 1;

    private PageBridge() throws Exception {
        // Capacitor's Bridge reads the WebView package; Robolectric has none.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "137.0.7151.61";
        ShadowWebView.setCurrentWebViewPackage(webView);
        received.clear();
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

    public JSONObject reply(String callbackId) {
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
    public JSONObject await(Predicate<JSONObject> match, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject m : received) if (match.test(m)) return m;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    public void close() {
        controller.pause().stop().destroy();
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
