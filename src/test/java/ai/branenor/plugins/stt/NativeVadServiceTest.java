/*
 * Drives NativeVadService end to end through the page bridge under Robolectric. Each test sends
 * Stt calls such as startVad, renewVadOwnership and stopVad as JSON, runs the service start that
 * startVad queued, and then watches two things: the "vad" listener's events and the shared
 * microphone position. Fake microphone audio goes into PageBridge.mic, and speech() builds real
 * speech with espeak-ng and sox, so the tests that use it need both tools. setUp grants the
 * permissions and opens the bridge before any call, and tearDown stops any session before closing
 * it.
 */
package ai.branenor.plugins.stt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ai.branenor.mobile.PageBridge;
import android.app.Application;
import android.media.AudioManager;
import java.nio.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class NativeVadServiceTest {
    /**
     * Static and shared with PageBridge: tests reset it to 0 and read any growth as the service
     * having read from the fake microphone.
     */
    private static final AtomicInteger pos = PageBridge.micPosition;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private PageBridge page;
    private String vad;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
        page = PageBridge.open();
        vad = page.listen("Stt", "vad");
    }

    @After
    public void tearDown() {
        NativeVadService.Companion.stopSession(null);
        page.close();
    }

    private JSONObject call(String method, String sessionId, String more) throws Exception {
        // The JSON is built by concatenation, so more must begin with a comma:
        // ",\"ownershipRequired\":true" gives {"sessionId":"s1","ownershipRequired":true}, and an
        // empty more leaves only the sessionId.
        return page.call("Stt", method, "{\"sessionId\":\"" + sessionId + "\"" + more + "}");
    }

    /** The next start that startVad asked for, run as Android would run it. */
    private NativeVadService startService() {
        // getNextStartedService pops the oldest queued start, startCommand(0, 1) delivers it with
        // start id 1, and get() returns that service instance.
        return Robolectric.buildService(NativeVadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    private NativeVadService startVad(String sessionId, String more) throws Exception {
        // startVad answers success before any capture; capture begins only once startService
        // delivers the queued intent.
        assertTrue(call("startVad", sessionId, more).getBoolean("success"));
        return startService();
    }

    private List<String> types() {
        List<String> types = new ArrayList<>();
        // Each event becomes "sessionId:type", e.g. "s1:segment", so one list comparison checks
        // both order and session.
        for (JSONObject e : page.events(vad)) types.add(e.optString("sessionId") + ":" + e.optString("type"));
        return types;
    }

    private static void until(PageBridge.Check done) throws Exception {
        assertTrue(PageBridge.until(done, 20_000));
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, firing scheduled work such as lease expiry without
        // real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean stopped(NativeVadService service) {
        return shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped();
    }

    /** A sentence from espeak-ng as 16 kHz mono 16-bit PCM, 0.5 s of silence before and 1 s after. */
    private static short[] speech() throws Exception {
        // sox turns espeak-ng's WAV into raw signed 16-bit little-endian 16 kHz mono and pads it
        // with 0.5 s of silence before and 1 s after.
        Process p = new ProcessBuilder("sh", "-c", "espeak-ng --stdout 'hello there, this is a test'"
            + " | sox -t wav - -t raw -r 16000 -e signed -b 16 -c 1 -L - pad 0.5 1")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] raw = p.getInputStream().readAllBytes();
        // A nonzero exit, e.g. from a missing tool, fails the test here instead of yielding empty
        // audio.
        assertEquals(0, p.waitFor());
        short[] pcm = new short[raw.length / 2];
        ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        return pcm;
    }

    @Test
    public void speechBecomesSpeechStartThenASegmentUntilStopVad() throws Exception {
        // mic keeps the very array the fake microphone plays, so the segment can be searched for
        // in it later.
        short[] mic = PageBridge.mic = speech();
        var service = startVad("s1", ",\"ownershipRequired\":true");
        assertTrue(call("renewVadOwnership", "s1", "").getBoolean("success"));
        until(() -> types().contains("s1:segment"));
        assertTrue(call("stopVad", "s1", "").getBoolean("success"));
        assertTrue(stopped(service));
        assertEquals(List.of("s1:speech-start", "s1:segment"), types());

        JSONObject segment = page.events(vad).get(1);
        ByteBuffer wav = ByteBuffer.wrap(Base64.getDecoder().decode(segment.getString("audioBase64"))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // Offsets in the 44-byte WAV header: 20 is the format (1 is PCM), 22 the channels, 24 the
        // sample rate and 34 the bits per sample; 40 holds the data size in bytes.
        assertEquals(List.of(1, 1, 16000, 16), List.of((int) wav.getShort(20), (int) wav.getShort(22), wav.getInt(24), (int) wav.getShort(34)));
        short[] pcm = new short[wav.getInt(40) / 2];
        wav.position(44).asShortBuffer().get(pcm);
        // At 16 samples per millisecond, 24000 samples must report 1500 ms.
        assertEquals(pcm.length / 16, segment.getInt("durationMs"));
        // The WAV is a frame-aligned stretch of the microphone stream holding all the speech's loud samples.
        int first = -1, last = 0, start = -1;
        for (int i = 0; i < mic.length; i++) if (Math.abs(mic[i]) > 1000) { last = i; if (first < 0) first = i; }
        // Tries only offsets on 512-sample frame boundaries; copyOfRange pads with zeros past the
        // end, so a tail offset can never match.
        for (int s = 0; s < mic.length && start < 0; s += 512) if (Arrays.equals(pcm, Arrays.copyOfRange(mic, s, s + pcm.length))) start = s;
        assertTrue(start >= 0 && start <= first && start + pcm.length > last);

        // Nothing is read or reported after stopVad.
        pos.set(0);
        // A check that is never true makes await a plain 500 ms wait, which gives any leftover
        // capture a chance to read or emit.
        page.await(m -> false, 500);
        assertEquals(0, pos.get());
        assertEquals(2, page.events(vad).size());
    }

    @Test
    public void cancelledOrReplacedSessionNeverCaptures() throws Exception {
        // a is stopped, and b replaced by c, before the service gets their starts.
        for (String id : new String[] {"a", "b", "c"}) {
            call("startVad", id, "");
            if (id.equals("a")) call("stopVad", "a", "");
        }
        var service = startService();
        // The second and third queued starts go to the same instance with start ids 2 and 3; until
        // the third, nothing may be read.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        page.await(m -> false, 300);
        assertEquals(0, pos.get());
        assertTrue(stopped(service));
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        until(() -> pos.get() > 0);
    }

    @Test
    public void lapsedLeaseEndsTheSession() throws Exception {
        var service = startVad("s1", ",\"ownershipRequired\":true");
        // No event after 14 s, but an error after 16 s without renewal, so the lease lapses after
        // 14 s and by 16 s.
        idleFor(14);
        assertEquals(List.of(), types());
        idleFor(2);
        until(() -> types().equals(List.of("s1:error")));
        assertTrue(page.events(vad).get(0).getString("message").contains("lease"));
        assertTrue(stopped(service));
        // Each renewal grants a new lease.
        startVad("s2", ",\"ownershipRequired\":true");
        idleFor(10);
        call("renewVadOwnership", "s2", "");
        // s2 is renewed at 10 s, so at 20 s it is past the first lease but still alive and adds no
        // event.
        idleFor(10);
        page.await(m -> false, 100);
        assertEquals(List.of("s1:error"), types());
    }

    @Test
    public void staleRouteGenerationDropsEventsAndRouteFailureEndsTheSession() throws Exception {
        // Refused focus fails start() and leaves the route startable.
        var route = new VoiceAudioRoute(app, e -> null);
        // 0 is AUDIOFOCUS_REQUEST_FAILED and 1 AUDIOFOCUS_REQUEST_GRANTED: the refused start must
        // leave the route able to start on the next try.
        shadowOf(audio).setNextFocusRequestResponse(0);
        assertThrows(IllegalStateException.class, route::start);
        shadowOf(audio).setNextFocusRequestResponse(1);
        route.start();
        route.close();
        var service = startVad("s1", "");
        until(() -> pos.get() > 0);
        // The device drops and comes back: the route is ready again, in a newer generation.
        audio.clearCommunicationDevice();
        shadowOf(audio).callOnCommunicationDeviceChangedListeners(null);
        // Idling runs the route's reaction to the device change on the main looper.
        shadowOf(getMainLooper()).idle();
        short[] speech = speech();
        PageBridge.mic = speech;
        pos.set(0);
        // The read must pass the whole speech plus 16000 samples (1 s), yet no event may appear
        // from it.
        until(() -> pos.get() > speech.length + 16000);
        page.await(m -> false, 300);
        assertEquals(List.of(), types());
        // Another app takes the audio mode: the route fails.
        audio.setMode(AudioManager.MODE_IN_CALL);
        // MODE_IN_CALL stands for another application holding the audio mode; notifying the
        // listeners makes the route fail and the session end.
        shadowOf(audio).callOnCommunicationDeviceChangedListeners(null);
        until(() -> types().equals(List.of("s1:error")));
        assertEquals("Voice audio was interrupted by another application", page.events(vad).get(0).getString("message"));
        assertTrue(stopped(service));
    }
}
