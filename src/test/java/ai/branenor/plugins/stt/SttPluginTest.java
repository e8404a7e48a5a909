/*
 * Tests the Stt plugin's recognition methods through the page bridge under Robolectric. Requests
 * are posted as JSON, permission prompts are answered through the bridge, and recognizer callbacks
 * are fired on Robolectric's ShadowSpeechRecognizer. Results and errors reach the page as "result"
 * and "error" events, read through the listener ids made in setUp. Timing is checked by advancing
 * the main looper clock, while PageBridge.Recognizer.starts counts how often listening began.
 * Continuous sessions also start and stop SttForegroundService, and the tests check this through
 * the application's queues of started and stopped services.
 */
package ai.branenor.plugins.stt;

import static android.Manifest.permission.*;
import static android.os.Looper.getMainLooper;
import static android.speech.SpeechRecognizer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ai.branenor.mobile.PageBridge;
import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.*;
import java.time.Duration;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SttPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PageBridge page;
    private String results, errors;
    /**
     * The data of a successful call that carries no other result.
     */
    private static final String OK = "{\"ok\":true}";

    @Before
    public void setUp() throws Exception {
        page = PageBridge.open();
        results = page.listen("Stt", "result");
        errors = page.listen("Stt", "error");
    }

    @After
    public void tearDown() {
        page.close();
    }

    /** Installs a recognition service and grants permissions. */
    private void recognizerInstalled(String... granted) {
        // Without an installed recognizer, start answers "unsupported", as the one-shot test
        // shows.
        PageBridge.installRecognizer();
        shadowOf(app).grantPermissions(granted);
    }

    /** Waits for the system's permission prompt. */
    private Intent prompt() throws Exception {
        Intent[] prompt = new Intent[1];
        // The one-element array lets the lambda hand out what page.prompt() returned; polling runs
        // for up to 10 s because the prompt appears only after the request is handled.
        assertTrue("no prompt", PageBridge.until(() -> (prompt[0] = page.prompt()) != null, 10_000));
        return prompt[0];
    }

    /** A reply's data, or its error message. */
    private String reply(String id) throws Exception {
        JSONObject r = page.reply(id);
        // Folds success data and error messages into one string, e.g. "{\"granted\":true}" or
        // "Voice start cancelled".
        return r.getBoolean("success") ? r.getString("data") : r.getJSONObject("error").getString("message");
    }

    private String post(String method, String options) throws Exception {
        // post returns a request id without waiting, so a test can answer a prompt before
        // collecting the reply.
        return page.post("Stt", method, options);
    }

    private String call(String method, String options) throws Exception {
        return reply(post(method, options));
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle said(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    /** A field (null: all) of each event a listener got. */
    private List<String> events(String listener, String key) {
        // Idling first delivers any events still queued on the main looper.
        shadowOf(getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (JSONObject e : page.events(listener)) out.add(key == null ? e.toString() : e.optString(key));
        return out;
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Listening starts once more after exactly ms. */
    private static void restartsAfter(long ms) {
        int starts = PageBridge.Recognizer.starts;
        // The restart must not come at ms - 1 but must come by ms, so 300 checks 299 and then 300.
        idle(ms - 1);
        assertEquals(starts, PageBridge.Recognizer.starts);
        idle(1);
        assertEquals(starts + 1, PageBridge.Recognizer.starts);
    }

    private void serviceStopped() {
        // Pops one recorded stop, so each call checks exactly one stop.
        assertEquals(SttForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void permissionsReportRecordAudioAsTheHostAnswers() throws Exception {
        assertEquals("{\"granted\":false}", call("checkPermissions", "{}"));
        for (boolean grant : new boolean[] {false, true}) {
            String id = post("requestPermissions", "{}");
            Intent prompt = prompt();
            assertArrayEquals(new String[] {RECORD_AUDIO}, prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            page.answer(prompt, grant);
            assertEquals("{\"granted\":" + grant + "}", reply(id));
        }
        assertEquals("{\"granted\":true}", call("checkPermissions", "{}"));
    }

    @Test
    public void oneShotStartPassesLocaleAndOptionsAndEndsAfterTheFirstFinal() throws Exception {
        String id = post("start", "{}");
        page.answer(prompt(), false);
        assertEquals("permission-denied", reply(id));
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // With the permission granted but no recognition service installed, start fails with
        // "unsupported".
        assertEquals("unsupported", call("start", "{}"));
        recognizerInstalled();
        assertEquals(OK, call("start", "{\"locale\":\"de-DE\",\"partialResults\":true}"));
        Intent intent = recognizer().getLastRecognizerIntent();
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        recognizer().triggerOnPartialResults(said("hal"));
        Bundle last = said("hallo");
        last.putFloatArray(CONFIDENCE_SCORES, new float[] {0.5f});
        recognizer().triggerOnResults(last);
        // A one-shot turn ends after its first final: "later" is dropped, the 0.5 confidence is
        // carried into the final event, and listening starts once with no service.
        recognizer().triggerOnResults(said("later"));
        idle(1000);
        assertEquals(List.of("{\"text\":\"hal\",\"isFinal\":false}", "{\"text\":\"hallo\",\"isFinal\":true,\"confidence\":0.5}"),
            events(results, null));
        assertEquals(List.of("permission-denied", "unsupported"), events(errors, "code"));
        assertEquals(1, PageBridge.Recognizer.starts);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void continuousStartRunsTheServiceAndRestartsAfterResultsAndRoutineErrors() throws Exception {
        recognizerInstalled(RECORD_AUDIO);
        String id = post("start", "{\"continuous\":true}");
        // RECORD_AUDIO is already granted, so the one prompt a continuous start raises is for
        // POST_NOTIFICATIONS.
        page.answer(prompt(), true); // POST_NOTIFICATIONS
        assertEquals(OK, reply(id));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SttForegroundService.class.getName(), started.getComponent().getClassName());
        ShadowService service = shadowOf(Robolectric.buildService(SttForegroundService.class, started).create().startCommand(0, 1).get());
        Notification n = service.getLastForegroundNotification();
        assertEquals(4711, service.getLastForegroundNotificationId());
        assertEquals("stt_listening", n.getChannelId());
        assertEquals("Listening", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        recognizer().triggerOnResults(said("one"));
        recognizer().triggerOnError(ERROR_NO_MATCH); // replaces the pending restart
        restartsAfter(300);
        recognizer().triggerOnError(ERROR_SPEECH_TIMEOUT);
        restartsAfter(300);
        recognizer().triggerOnError(ERROR_CLIENT);
        restartsAfter(300);
        recognizer().triggerOnResults(said("two"));
        restartsAfter(300);
        recognizer().triggerOnError(ERROR_NETWORK); // any other error ends the session
        idle(1000);
        // One first start plus four 300 ms restarts makes 5; the network error then stops the
        // service and emits "network".
        assertEquals(5, PageBridge.Recognizer.starts);
        serviceStopped();
        assertEquals(List.of("one", "two"), events(results, "text"));
        assertEquals(List.of("network"), events(errors, "code"));
    }

    @Test
    public void stopIsIdempotentAndEndsListeningAndTheService() throws Exception {
        assertEquals(OK, call("stop", "{}"));
        // Pops whatever stop the first call recorded, so serviceStopped later sees the one from
        // the second stop.
        shadowOf(app).getNextStoppedService();
        recognizerInstalled(RECORD_AUDIO, POST_NOTIFICATIONS);
        call("start", "{\"continuous\":true}");
        recognizer().triggerOnResults(said("heard")); // a restart is pending
        // Stopping cancels the pending restart and drops later callbacks: starts stays 1 and
        // "late" never arrives.
        assertEquals(OK, call("stop", "{}"));
        serviceStopped();
        recognizer().triggerOnResults(said("late"));
        idle(1000);
        assertEquals(1, PageBridge.Recognizer.starts);
        assertEquals(List.of("heard"), events(results, "text"));
    }

    @Test
    public void errorCodesAreMappedOncePerOneShotTurn() throws Exception {
        recognizerInstalled(RECORD_AUDIO);
        for (int code : new int[] {ERROR_AUDIO, ERROR_CLIENT, ERROR_INSUFFICIENT_PERMISSIONS, ERROR_NETWORK, ERROR_SERVER,
                ERROR_NETWORK_TIMEOUT, ERROR_NO_MATCH, ERROR_SPEECH_TIMEOUT, ERROR_RECOGNIZER_BUSY, ERROR_SERVER_DISCONNECTED}) {
            call("start", "{}");
            recognizer().triggerOnError(code);
            // Each error fires twice, but only the first of each one-shot turn yields an event.
            recognizer().triggerOnError(code);
        }
        call("start", "{}");
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        recognizer().triggerOnError(ERROR_INSUFFICIENT_PERMISSIONS);
        // Traced in order: audio gives audio, client unknown, insufficient permissions audio while
        // the permission is held, network, server and network timeout all network, no match and
        // speech timeout no-match, busy recognizer-busy, server disconnected unknown; once the
        // permission is denied, insufficient permissions gives permission-denied.
        assertEquals(List.of("audio", "unknown", "audio", "network", "network", "network", "no-match", "no-match",
            "recognizer-busy", "unknown", "permission-denied"), events(errors, "code"));
    }

    @Test
    public void busyRecognizerIsRetriedThreeTimesOneSecondApartThenEnds() throws Exception {
        recognizerInstalled(RECORD_AUDIO, POST_NOTIFICATIONS);
        call("start", "{\"continuous\":true}");
        for (int turn = 1; turn <= 6; turn++) {
            // Turns 1 to 3 use three retries, ready resets the count, and turns 4 to 6 use three
            // more; the seventh busy error is the fourth since the reset and ends the session,
            // giving 1 + 6 = 7 starts.
            if (turn == 4) recognizer().triggerOnReadyForSpeech(new Bundle()); // ready resets the count
            recognizer().triggerOnError(ERROR_RECOGNIZER_BUSY);
            restartsAfter(1000);
        }
        assertEquals(List.of(), events(errors, null));
        recognizer().triggerOnError(ERROR_RECOGNIZER_BUSY);
        idle(2000);
        assertEquals(7, PageBridge.Recognizer.starts);
        assertEquals(List.of("recognizer-busy"), events(errors, "code"));
        serviceStopped();
    }

    @Test
    public void callbacksFromAReplacedRecognizerAreIgnored() throws Exception {
        recognizerInstalled(RECORD_AUDIO);
        call("start", "{}");
        ShadowSpeechRecognizer first = recognizer();
        first.triggerOnResults(said("first"));
        call("start", "{}");
        // Starting again destroys the previous recognizer, and neither its result nor its error
        // reaches the page afterwards.
        assertTrue(first.isDestroyed());
        first.triggerOnResults(said("stale"));
        first.triggerOnError(ERROR_NETWORK);
        recognizer().triggerOnResults(said("second"));
        assertEquals(List.of("first", "second"), events(results, "text"));
        assertEquals(List.of(), events(errors, null));
    }

    @Test
    public void stopDuringAPermissionPromptCancelsTheStart() throws Exception {
        recognizerInstalled();
        String id = post("start", "{}");
        Intent prompt = prompt();
        assertEquals(OK, call("stop", "{}"));
        // Granting after the stop still rejects the start, with no recognizer start and no
        // service.
        page.answer(prompt, true);
        assertEquals("Voice start cancelled", reply(id));
        assertEquals(0, PageBridge.Recognizer.starts);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
