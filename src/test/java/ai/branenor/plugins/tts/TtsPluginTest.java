/*
 * Exercises the Tts plugin through PageBridge under Robolectric, with the shadow speech engine and
 * shadow media players standing in for the device. setUp captures the engine the plugin created
 * and records every MediaPlayer shadow as it is made, so tests can drive the engine's init,
 * progress and error callbacks and the players' listeners directly. Nothing runs until a test
 * calls start, which reports the engine's init status. Because replies and events cross the bridge
 * thread and the main looper, afterCalls and playing sequence the test behind the plugin's pending
 * work before anything is asserted.
 */
package ai.branenor.plugins.tts;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ai.branenor.mobile.PageBridge;
import android.media.*;
import android.os.*;
import android.speech.tts.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TtsPluginTest {
    /**
     * Base64 of a short byte string shaped like a RIFF/WAVE header; only its decodability and
     * non-emptiness matter to playAudio.
     */
    private static final String WAV = Base64.getEncoder().encodeToString("RIFF\0\0\0\0WAVEfmt data".getBytes());
    /** The shadow player's key for any MediaDataSource. */
    private final DataSource memoryClip = DataSource.toDataSource(new MemoryAudioDataSource(new MemoryAudio(new byte[0])));
    private PageBridge page;
    private TextToSpeech tts;
    private ShadowTextToSpeech engine;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        page = PageBridge.open();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        engine = shadowOf(tts);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        // Players are appended in creation order, so players.get(0) is the first clip the plugin
        // opened in a test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        page.close();
    }

    private void start(int status) {
        // Invoking the captured init listener again replaces the earlier status, which lets one
        // test go from ERROR to SUCCESS.
        engine.getOnInitListener().onInit(status);
    }

    /** Queues r on the main looper behind every call the plugin thread has posted. */
    private void afterCalls(Runnable r) throws Exception {
        // The latch task is submitted behind every call already handed to the bridge, so the await
        // returns only after those calls have run, and fails the test after 10 seconds.
        CountDownLatch latch = new CountDownLatch(1);
        page.bridge.execute(latch::countDown);
        assertTrue(latch.await(10, SECONDS));
        // Posting r only now puts it behind whatever main-looper work those calls posted.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String speech(String id) {
        // The locale de-DE resolves to Locale.GERMANY, which setUp registered as available, so
        // these requests get past the language check.
        return "{\"text\":\"Hallo\",\"locale\":\"de-DE\",\"utteranceId\":\"" + id + "\"}";
    }

    private JSONObject speak(String id) throws Exception {
        return page.call("Tts", "speak", speech(id));
    }

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private String playing(int ms) throws Exception {
        // The shadow player needs MediaInfo for its data source to prepare; the duration ms
        // decides when completion fires as the main looper's clock advances.
        ShadowMediaPlayer.addMediaInfo(memoryClip, new MediaInfo(ms, 0));
        // post, not call, because playAudio replies only when the clip completes, stops or fails.
        String id = page.post("Tts", "playAudio", "{\"audioBase64\":\"" + WAV + "\"}");
        afterCalls(() -> {});
        // Idling the main looper lets the plugin's posted work prepare and start the player before
        // the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    @Test
    public void speakGivesTheEngineTextLanguageRateAndPitchAndResolvesWhenItFinishes() throws Exception {
        start(TextToSpeech.SUCCESS);
        String done = page.listen("Tts", "done");
        JSONObject reply = page.call("Tts", "speak",
                "{\"text\":\"Hallo\",\"locale\":\"de-DE\",\"rate\":1.5,\"pitch\":0.8,\"utteranceId\":\"u1\"}");
        assertEquals("u1", reply.getJSONObject("data").getString("utteranceId"));
        assertEquals("Hallo", engine.getLastSpokenText());
        assertEquals(Locale.GERMANY, engine.getCurrentLanguage());
        // The engine keeps speech settings in its private mParams bundle, scaled by 100: rate 1.5
        // becomes 150 and pitch 0.8 becomes 80.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt("rate"));
        assertEquals(80, params.getInt("pitch"));
        AudioAttributes attributes = params.getParcelable("audioAttributes", AudioAttributes.class);
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, attributes.getContentType());
        assertEquals(AudioAttributes.USAGE_MEDIA, attributes.getUsage());
        // The engine's onDone sends "done" first; only then is the call resolved.
        List<JSONObject> events = page.events(done);
        assertEquals(1, events.size());
        assertEquals("{\"utteranceId\":\"u1\",\"cancelled\":false}", events.get(0).toString());
        List<String> order = new ArrayList<>();
        // PageBridge.received holds every message in arrival order, so comparing callback-id
        // positions proves the done event came before the speak reply.
        for (JSONObject m : PageBridge.received) order.add(m.optString("callbackId"));
        assertTrue(order.indexOf(done) < order.indexOf(reply.getString("callbackId")));
    }

    @Test
    public void speakRejectsWithoutTextOrStartedEngineAndOnEngineRefusalOrError() throws Exception {
        // No engine status has been reported yet, so this proves the text check comes before the
        // init check.
        assertEquals("text required", error(page.call("Tts", "speak", "{}")));
        start(TextToSpeech.ERROR);
        assertEquals("tts engine init failed", error(speak("a")));
        start(TextToSpeech.SUCCESS);
        String done = page.listen("Tts", "done");
        String id = page.post("Tts", "speak", speech("e"));
        // The error is raised only after the speak call has registered utterance e, so the plugin
        // both rejects the call and sends done with cancelled true.
        afterCalls(() -> engine.getUtteranceProgressListener().onError("e", TextToSpeech.ERROR_SYNTHESIS));
        assertEquals("Speech playback failed", error(page.reply(id)));
        assertEquals("[{\"utteranceId\":\"e\",\"cancelled\":true}]", page.events(done).toString());
        tts.shutdown();
        // With the engine shut down, its speak call fails and the plugin reports that as a
        // refusal.
        assertEquals("Speech engine rejected the utterance", error(speak("r")));
    }

    @Test
    public void speakRejectsAnUtteranceIdStillPending() throws Exception {
        start(TextToSpeech.SUCCESS);
        // Both requests are posted before either runs, so the second finds id d still pending.
        String first = page.post("Tts", "speak", speech("d")), second = page.post("Tts", "speak", speech("d"));
        afterCalls(() -> {});
        assertEquals("Utterance id is already playing", error(page.reply(second)));
        assertEquals("d", page.reply(first).getJSONObject("data").getString("utteranceId"));
        // Once the first utterance has resolved, the id d is free to be used again.
        assertEquals("d", speak("d").getJSONObject("data").getString("utteranceId"));
    }

    @Test
    public void speakRejectsAnUnavailableLanguage() throws Exception {
        start(TextToSpeech.SUCCESS);
        assertEquals("Speech language is unavailable: fr-FR",
                error(page.call("Tts", "speak", "{\"text\":\"Bonjour\",\"locale\":\"fr-FR\"}")));
        // Null spoken text proves the unavailable language is rejected before anything reaches the
        // engine.
        assertNull(engine.getLastSpokenText());
    }

    @Test
    public void playAudioPlaysTheClipFromMemoryAndResolvesWhenItCompletes() throws Exception {
        String id = playing(500);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(memoryClip, player.getDataSource());
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, player.getAudioAttributes().getContentType());
        // A zero timeout checks that no reply for the clip exists yet: the 500 ms clip has not
        // finished.
        assertNull(page.await(m -> id.equals(m.optString("callbackId")), 0));
        // Advancing one second passes the 500 ms duration, so completion fires, the call resolves
        // and the player is released (State.END).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.reply(id).getBoolean("success"));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void playAudioRejectsASecondEmptyOrOversizedClipAndAPlayerError() throws Exception {
        // A 60-second clip stays playing for the whole test, so the second request finds audio
        // already playing.
        String id = playing(60_000);
        assertEquals("Speech audio is already playing",
                error(page.call("Tts", "playAudio", "{\"audioBase64\":\"" + WAV + "\"}")));
        // The error's what and extra values (1 and -1004) appear in the rejection message as
        // "(1/-1004)".
        players.get(0).invokeErrorListener(1, -1004);
        assertEquals("Speech playback failed (1/-1004)", error(page.reply(id)));
        assertEquals("Speech audio is empty", error(page.call("Tts", "playAudio", "{\"audioBase64\":\"\"}")));
        // A base64 payload of 25_165_825 'A' characters, which the plugin must refuse as too
        // large.
        String big = new String(new char[25_165_825]).replace('\0', 'A');
        assertEquals("Speech audio is too large",
                error(page.call("Tts", "playAudio", "{\"audioBase64\":\"" + big + "\"}")));
    }

    @Test
    public void stopEndsPlaybackAndSpeechAndCancelsPendingUtterances() throws Exception {
        start(TextToSpeech.SUCCESS);
        String done = page.listen("Tts", "done");
        String clip = playing(60_000);
        String speech = page.post("Tts", "speak", speech("s"));
        String stop = page.post("Tts", "stop", "{}");
        afterCalls(() -> {});
        assertTrue(page.reply(stop).getBoolean("success"));
        // Stopping resolves the pending playAudio call as a success rather than an error, and
        // releases its player.
        assertTrue(page.reply(clip).getBoolean("success"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(engine.isStopped());
        // The interrupted speak call still resolves with its id, while the done event marks it
        // cancelled.
        assertEquals("s", page.reply(speech).getJSONObject("data").getString("utteranceId"));
        assertEquals("[{\"utteranceId\":\"s\",\"cancelled\":true}]", page.events(done).toString());
    }

    @Test
    public void voicesListsTheEngineVoicesOnceItStarted() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("de-de-x-a", Locale.GERMANY, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL,
                false, Collections.emptySet()));
        // Before init the list is empty even though the engine already holds a voice.
        assertEquals("[]", page.call("Tts", "voices", "{}").getJSONObject("data").getJSONArray("voices").toString());
        start(TextToSpeech.SUCCESS);
        // Each voice maps to its name as id, its locale as a language tag, and its name again.
        assertEquals("[{\"id\":\"de-de-x-a\",\"locale\":\"de-DE\",\"name\":\"de-de-x-a\"}]",
                page.call("Tts", "voices", "{}").getJSONObject("data").getJSONArray("voices").toString());
    }

    @Test
    public void memoryAudioReadsWithinItsBounds() throws Exception {
        MediaDataSource source = new MemoryAudioDataSource(new MemoryAudio(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}));
        byte[] buffer = new byte[5];
        assertEquals(10, source.getSize());
        // Copies bytes 2..4 into buffer[1..3]; the buffer becomes {0,2,3,4,0}.
        assertEquals(3, source.readAt(2, buffer, 1, 3));
        // Only bytes 8 and 9 remain, so 2 is returned and buffer[0..1] becomes {8,9}.
        assertEquals(2, source.readAt(8, buffer, 0, 5));
        assertArrayEquals(new byte[] {8, 9, 3, 4, 0}, buffer);
        // A position at or past the end gives -1, but a zero-length read gives 0 even far past the
        // end.
        assertEquals(-1, source.readAt(10, buffer, 0, 5));
        assertEquals(-1, source.readAt(99, buffer, 0, 1));
        assertEquals(0, source.readAt(99, buffer, 0, 0));
        // Each row is {position, offset, size}: negative position, offset or size, offset plus
        // size beyond the 5-byte buffer (3+3), and a size whose sum with offset 1 overflows int.
        long[][] bad = {{-1, 0, 1}, {0, -1, 1}, {0, 0, -1}, {0, 3, 3}, {0, 1, Integer.MAX_VALUE}};
        for (long[] b : bad) {
            assertThrows(IllegalArgumentException.class, () -> source.readAt(b[0], buffer, (int) b[1], (int) b[2]));
        }
    }
}
