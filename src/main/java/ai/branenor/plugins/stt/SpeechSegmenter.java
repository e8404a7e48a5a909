/*
 * Each accept call buffers a private copy of the frame and updates the speech and silence
 * counters. While idle, the buffer is trimmed to the pre-roll window. While speaking, the
 * utterance closes after enough trailing silence or once the buffer reaches the length cap. When
 * it closes, it goes to onEnd as one concatenated array if it held enough speech, otherwise
 * onMisfire fires. Either way reset clears all state. Frames with probability from 0.45 up to 0.6
 * leave both counters unchanged.
 */
package ai.branenor.plugins.stt;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Buffers 16 kHz PCM frames together with their speech probabilities and
 * cuts them into utterances: a frame at or above 0.6 starts or continues
 * speech, a frame below 0.45 counts as silence while speaking.
 */
public final class SpeechSegmenter {

    /**
     * Trailing silence needed to close an utterance: 650 ms gives 10,400 samples.
     */
    private static final int   SILENCE_BREAK_MS          = 650;
    /**
     * The cap counts every buffered sample, including pre-roll, so a closed utterance holds at
     * most about 480,000 samples.
     */
    private static final int   MAX_UTTERANCE_MS          = 30_000;
    private static final int   MIN_UTTERANCE_MS_DEFAULT  = 500;
    private static final int   PRE_ROLL_MS               = 300;

    private static final int SAMPLE_RATE = 16_000;

    private final int minSpeechMs;
    private final Function0 onStart;
    private final Function1 onEnd;
    private final Function0 onMisfire;

    // Buffered frames; while idle only the pre-roll window is kept.
    private final ArrayDeque frames;
    /**
     * Sum of the lengths of the buffered frames, kept in step on every add and remove.
     */
    private int totalSamples;

    // Active utterance state.
    private boolean speaking;
    /**
     * Counts only low-probability frames seen while speaking, and goes back to zero on any speech
     * frame.
     */
    private int silenceSamples;
    /**
     * Counts speech-frame samples across the whole utterance, including those after a pause.
     */
    private int speechSamples;

    /**
     * The callbacks run synchronously inside accept, so they should not call accept again.
     */
    public SpeechSegmenter(int minSpeechMs, Function0 onStart, Function1 onEnd, Function0 onMisfire) {
        this.minSpeechMs = minSpeechMs;
        this.onStart = onStart;
        this.onEnd = onEnd;
        this.onMisfire = onMisfire;
        this.frames = new ArrayDeque();
    }

    // Bit 0 of defaultsMask selects the default minimum speech length.
    public SpeechSegmenter(int minSpeechMs, Function0 onStart, Function1 onEnd, Function0 onMisfire, int defaultsMask, DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? MIN_UTTERANCE_MS_DEFAULT : minSpeechMs, onStart, onEnd, onMisfire);
    }

    public final void accept(short[] frame, float prob) {
        // Always buffer the frame.
        frames.addLast(Arrays.copyOf(frame, frame.length));
        totalSamples += frame.length;

        if (prob >= 0.6f) {
            speechSamples += frame.length;
            silenceSamples = 0;
            if (!speaking) {
                speaking = true;
                onStart.invoke();
            }
        } else if (prob < 0.45f) {
            if (speaking) silenceSamples += frame.length;
        }

        if (!speaking) {
            // Idle: drop the oldest frames as long as the rest still
            // covers the pre-roll window.
            while (true) {
                if (frames.isEmpty()) {
                    throw new NoSuchElementException("ArrayDeque is empty.");
                }
                // The pre-roll is 4,800 samples. With 512-sample frames and 5,120 buffered,
                // dropping one would leave 4,608, so the loop stops and keeps ten frames.
                if (totalSamples - ((short[]) frames.first()).length < PRE_ROLL_MS * SAMPLE_RATE / 1000) {
                    break;
                }
                totalSamples -= ((short[]) frames.removeFirst()).length;
            }
            return;
        }

        int maxSamples = MAX_UTTERANCE_MS * SAMPLE_RATE / 1000;
        int silenceBreakSamples = SILENCE_BREAK_MS * SAMPLE_RATE / 1000;

        if (silenceSamples >= silenceBreakSamples || totalSamples >= maxSamples) {
            // With the default 500 ms, an utterance needs 8,000 speech samples to reach onEnd.
            int minSpeechSamples = minSpeechMs * (SAMPLE_RATE / 1000);
            if (speechSamples >= minSpeechSamples) {
                // The emitted array includes the pre-roll frames and any trailing silence, in
                // arrival order.
                short[] utt = new short[totalSamples];
                Iterator iterator = frames.iterator();
                int offset = 0;
                while (iterator.hasNext()) {
                    short[] f = (short[]) iterator.next();
                    System.arraycopy(f, 0, utt, offset, f.length);
                    offset += f.length;
                }
                onEnd.invoke(utt);
            } else {
                onMisfire.invoke();
            }
            // Clearing the buffer means the next utterance starts with no pre-roll audio.
            reset();
        }
    }

    public final void reset() {
        frames.clear();
        speaking = false;
        speechSamples = 0;
        silenceSamples = 0;
        totalSamples = 0;
    }
}
