package ai.branenor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.media.MediaDataSource;
import android.os.Looper;
import android.speech.tts.*;
import java.nio.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app: MainActivity in Robolectric, which stands in for the device. Each line of the file named
 * by -Dcalls is one message the page posts to window.androidBridge, or {"waitMs":N}; every reply and event is
 * printed as it comes back, and the run ends once the last line has been answered. The launcher plays the
 * device's part (TTS engine, permission prompts, services, recognizer, microphone, media player, download
 * service, package installer) and lets the app's clock run with real time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private PageBridge page;
    private int shown, startId;
    private long clock = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("debuggable")) app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        page = PageBridge.open();
        System.out.println("started " + page.bridge.getWebView().getUrl() + " with " + page.bridge.getPlugin("Stt").getId()
            + ", " + page.bridge.getPlugin("Tts").getId() + ", " + page.bridge.getPlugin("AppUpdater").getId());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("en-US", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Set.of()));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        PageBridge.installRecognizer();
        PageBridge.Recognizer.heard.addAll(List.of(System.getProperty("heard", "").split("\\|")));
        PageBridge.Recognizer.heard.remove("");
        if (System.getProperty("mic") != null) {
            ShortBuffer pcm = PageBridge.wavData(Files.readAllBytes(Paths.get(System.getProperty("mic")))).asShortBuffer();
            pcm.get(PageBridge.mic = new short[pcm.remaining()]);
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject message = new JSONObject(line);
            System.out.println("> " + line);
            if (message.has("waitMs")) {
                pass(message.getLong("waitMs"), () -> false);
                continue;
            }
            JSONObject options = message.optJSONObject("options");
            if (options != null && options.optString("audioBase64").length() > 0) playerPlays(options.getString("audioBase64"));
            page.send(line);
            String id = message.getString("callbackId");
            boolean listener = "addListener".equals(message.optString("methodName"));
            if (!pass(10_000, () -> listener || PageBridge.received.stream().anyMatch(m -> id.equals(m.optString("callbackId"))))) {
                System.out.println("no answer for callback " + id);
            }
        }
        page.close();
    }

    /** The media player plays an in-memory clip to its end, in the time its WAV header gives. */
    private static void playerPlays(String base64) {
        byte[] wav = Base64.getDecoder().decode(base64);
        int byteRate = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
        int ms = (int) (PageBridge.wavData(wav).remaining() * 1000L / byteRate);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((MediaDataSource) null), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** Lets up to ms pass, on the app's clock and in real time together, while the device does its part. */
    private boolean pass(long ms, PageBridge.Check done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            Intent prompt = page.prompt();
            if (prompt != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.getAction())) {
                page.answer(prompt, !"deny".equals(System.getProperty("permissions")));
            }
            runServices();
            page.download();
            page.install(Integer.getInteger("install", PackageInstaller.STATUS_SUCCESS), null);
            boolean finished = done.done();
            List<JSONObject> received = PageBridge.received;
            while (shown < received.size()) System.out.println("< " + received.get(shown++));
            if (finished) return true;
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Runs each service as Android does: the first start creates it, later starts reach it, a stop destroys it. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) destroy(stop.getComponent().getClassName());
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), start).create());
            }
            lastStartIds.put(name, ++startId);
            services.get(name).get().onStartCommand(start, 0, startId);
        }
        for (String name : List.copyOf(services.keySet())) {
            ShadowService service = shadowOf(services.get(name).get());
            if (service.isStoppedBySelf() && service.getStopSelfId() == lastStartIds.get(name)) destroy(name);
        }
    }

    private void destroy(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) service.destroy();
    }
}
