/*
 * Turns a dictate request for an SMS into a spoken reply through the platform speech recognizer.
 * onReceive reads the SMS from the intent, creates one recognizer and one listener that share that
 * SMS and the original intent, and starts free-form listening. If a transcript comes back, the
 * first one goes to SayMyTextService for confirmation. If recognition errors or yields no results,
 * the listener beeps and reaskToDictate asks the service to dictate again.
 */
package org.lorrerel.android.saymytexts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.List;

/**
 * Receives the request to dictate an sms and listens to the user's speech,
 * then sends the dictated message to SayMyTextService for confirmation.
 */
public class DictateSmsBroadcastReceiver extends BroadcastReceiver {

    /** Log tag. */
    private static final String TAG = "DictateSmsBroadcastReceiver";

    /** Action to dictate an sms. */
    public static final String ACTION_DICTATE_SMS = "org.lorrerel.android.saymytexts.DICTATE_SMS";

    // Extras
    public static final String INTENT_EXTRA_ATTEMPT_NUMBER = "attemptNumber";
    public static final String INTENT_EXTRA_SMS = "sms";


    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "next action ?");

        // Retrieves the SMS from Intent extras
        final SMS sms = (SMS)intent.getSerializableExtra(INTENT_EXTRA_SMS);
        // Without an SMS extra the broadcast is ignored: no recognizer is created and nothing is
        // sent.
        if (sms != null) {
            // Creates the SpeechRecognizer that will retrieve the dictated message
            final SpeechRecognizer sr = SpeechRecognizer.createSpeechRecognizer(context);
            RecognitionListener listener = new RecognitionListener() {

                // One tone generator per received request, on the voice-call stream at full volume,
                // used to beep when recognition fails.
                private ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);

                /** Frees the recognizer, and the tone generator once its beep has played. */
                private void release() {
                    sr.destroy();
                    // The tone generator is freed one second later on this thread's looper, so a
                    // beep started right after release() still plays.
                    new Handler().postDelayed(tg::release, 1000);
                }
                
                @Override
                public void onReadyForSpeech(Bundle params) {
                }
    
                @Override
                public void onBeginningOfSpeech() {
                }
    
                @Override
                public void onRmsChanged(float rmsdB) {
                }
    
                @Override
                public void onBufferReceived(byte[] buffer) {
                }
    
                @Override
                public void onEndOfSpeech() {
                }
    
                @Override
                public void onError(int error) {
                    Log.d(TAG, "onError " + error);
                    // release() runs before the beep on purpose: the recognizer is freed at once,
                    // while the delayed release keeps tg usable for the NACK tone.
                    release();
                    tg.startTone(ToneGenerator.TONE_PROP_NACK);
                    reaskToDictate(context, intent, sms);
                }
    
                @Override
                public void onResults(Bundle data) {
                    // results may be null, which the branch below treats like a recognition error.
                    List<String> results = data.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    Log.d(TAG, "results " + results);
                    release();
                    if (results != null) {
                        // Sends the dictated message to SayMyTextService to ask for confirmation
                        final String dictatedMessage = results.get(0);
                        final Intent saymytextsServiceIntent = new Intent(context, SayMyTextService.class);
                        // The confirm action is a literal here, not a constant, so it must match
                        // the action the service checks.
                        saymytextsServiceIntent.setAction("org.lorrerel.android.saymytexts.CONFIRM_SMS_SENDING");
                        saymytextsServiceIntent.putExtra(INTENT_EXTRA_SMS, sms);
                        saymytextsServiceIntent.putExtra("dictatedMessage", dictatedMessage);
                        context.startService(saymytextsServiceIntent);
                    } else {
                        tg.startTone(ToneGenerator.TONE_PROP_NACK);
                        reaskToDictate(context, intent, sms);
                    }
                }
    
                @Override
                public void onPartialResults(Bundle partialResults) {
                }
    
                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            };
            // The listener must be set before startListening, or the results and error callbacks
            // would not reach it.
            sr.setRecognitionListener(listener);
            // Starts the SpeechRecognizer Intent
            final Intent recognizeIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Free-form language model, since the dictated text is arbitrary rather than a web
            // search.
            recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            sr.startListening(recognizeIntent);
        }
    }

    /**
     * Sends the same SMS back to SayMyTextService with the dictate action, so the service decides
     * whether to prompt again.
     */
    protected void reaskToDictate(final Context context, final Intent intent, final SMS sms) {
        // The attempt number comes from the incoming intent, defaulting to 1 when the extra is
        // absent. It is forwarded as read, so a first request with no extra is passed on as
        // attempt 1.
        final int attemptNumber = intent.getIntExtra(INTENT_EXTRA_ATTEMPT_NUMBER, 1);
        final Intent saymytextsServiceIntent = new Intent(context, SayMyTextService.class);
        saymytextsServiceIntent.setAction(ACTION_DICTATE_SMS);
        saymytextsServiceIntent.putExtra(INTENT_EXTRA_SMS, sms);
        saymytextsServiceIntent.putExtra(INTENT_EXTRA_ATTEMPT_NUMBER, attemptNumber);
        context.startService(saymytextsServiceIntent);
    }

}
