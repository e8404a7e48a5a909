package ai.branenor.plugins.stt;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;

public class SpeechSegmenterTest {
    private final List<String> events = new ArrayList<>();
    private final List<short[]> segments = new ArrayList<>();
    private final SpeechSegmenter segmenter = new SpeechSegmenter(500,
        () -> { events.add("start"); return Unit.INSTANCE; },
        pcm -> { events.add("segment"); segments.add((short[]) pcm); return Unit.INSTANCE; },
        () -> { events.add("misfire"); return Unit.INSTANCE; });
    private int frameNo;

    /** Feeds 32 ms frames, each filled with its number. */
    private void feed(int frames, float prob) {
        for (int i = 0; i < frames; i++) {
            short[] frame = new short[512];
            Arrays.fill(frame, (short) ++frameNo);
            segmenter.accept(frame, prob);
        }
    }

    @Test
    public void cutsUtterancesWithPreRollBreakCapAndMisfire() {
        // 300 ms pre-roll: of 40 idle frames the last 10 (320 ms) lead the utterance.
        feed(40, 0f);
        feed(20, 0.9f);
        // 0.45 to 0.6 neither resets nor extends silence: 20 silent frames (640 ms) do not break.
        feed(10, 0.1f);
        feed(5, 0.5f);
        feed(10, 0.1f);
        assertEquals(List.of("start"), events);
        // The 21st makes 650 ms: the utterance ends, pre-roll to break.
        feed(1, 0.1f);
        assertEquals(List.of("start", "segment"), events);
        short[] utt = segments.get(0);
        assertEquals((10 + 20 + 5 + 21) * 512, utt.length);
        assertEquals(31, utt[0]);
        assertEquals(86, utt[utt.length - 1]);

        // Speech under minSpeechMs (480 ms < 500 ms) is a misfire.
        feed(15, 0.9f);
        feed(21, 0.1f);
        assertEquals(List.of("start", "segment", "start", "misfire"), events);

        // Unbroken speech is cut at 30 s, pre-roll included.
        feed(10, 0f);
        feed(927, 0.9f);
        assertEquals(5, events.size());
        feed(1, 0.9f);
        assertEquals(List.of("start", "segment", "start", "misfire", "start", "segment"), events);
        assertEquals(938 * 512, segments.get(1).length);
    }
}
