package org.lorrerel.android.saymytexts;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;

/**
 * Helpers of SayMyTextService.
 */
public final class SayMyTextsUtils {

    /** Notes of the konami-code tune, played one after the other. */
    private static final int[] FS_SONG_TONES = {
            ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_9,
            ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_D
    };
    /**
     * Length and spacing of each note: with six notes the tune lasts 6 × 250 = 1500 ms.
     */
    private static final int FS_SONG_NOTE_MS = 250;

    private SayMyTextsUtils() {
    }

    /**
     * @return true when the phone has a speech recognition service
     */
    public static boolean checkVoiceRecognition(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    /**
     * Plays a short tune, the konami-code easter egg.
     */
    public static void playFSSong() {
        final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        // Posts on the main looper, so the tune can be started from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < FS_SONG_TONES.length; i++) {
            final int tone = FS_SONG_TONES[i];
            // Note i starts at i × 250 ms and lasts 250 ms, so the notes follow without gap or
            // overlap.
            handler.postDelayed(() -> tg.startTone(tone, FS_SONG_NOTE_MS), i * FS_SONG_NOTE_MS);
        }
        // Released at 1500 ms, when the last note, started at 1250 ms, has ended.
        handler.postDelayed(tg::release, FS_SONG_TONES.length * FS_SONG_NOTE_MS);
    }
}
