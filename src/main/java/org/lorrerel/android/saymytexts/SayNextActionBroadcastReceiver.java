/*
 * Runs one voice turn for the SMS in the request: it creates a speech recognizer, listens once
 * with the free-form model and maps the recognized words to the next step. A matching word either
 * starts SayMyTextService with a new action (dictate, or read next) or places a call. No match, no
 * results or a recognizer error plays a NACK tone and restarts the service with the request's
 * fallback action, attempt number and any dictated message. Whether a message extra is present
 * picks which word set applies. A request without an SMS does nothing.
 */
package org.lorrerel.android.saymytexts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.List;

/**
 * Receives the request to ask for the next action, listens to the user's answer and acts on it:
 * after a reading, answer, call or quit; while a dictated reply waits, confirm, modify or cancel.
 */
public class SayNextActionBroadcastReceiver extends BroadcastReceiver {

    /** Log tag. */
    private static final String TAG = "SayNextActionBroadcastReceiver";

    // Extras
    public static final String INTENT_EXTRA_SMS = "sms";
    /**
     * Passed back unchanged when the answer is not understood; this receiver never counts attempts
     * itself.
     */
    public static final String INTENT_EXTRA_ATTEMPT_NUMBER = "attemptNumber";
    /** Service action to start again when the answer is not understood. */
    public static final String INTENT_EXTRA_FALLBACK_ACTION = "fallbackAction";
    /** Dictated message waiting for confirmation; absent after a reading. */
    public static final String INTENT_EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "next action ?");

        // Without an SMS there is no number to call or reply to, so no recognizer is created at
        // all.
        final SMS sms = (SMS)intent.getSerializableExtra(INTENT_EXTRA_SMS);
        if (sms != null) {
            // A fresh recognizer for each request; every path that ends the turn, whether results
            // or an error, destroys it through release().
            final SpeechRecognizer sr = SpeechRecognizer.createSpeechRecognizer(context);
            RecognitionListener listener = new RecognitionListener() {

                // One tone generator per turn, used only for the NACK beep on failure.
                private ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);

                /** Frees the recognizer, and the tone generator once its beep has played. */
                private void release() {
                    sr.destroy();
                    // The Handler binds to the looper of the thread running onReceive. Freeing the
                    // generator 1000 ms later lets a NACK started right after release() still
                    // play.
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
                    release();
                    // Starting the tone after release() works because only the recognizer is freed
                    // at once; the generator lives on for another second.
                    tg.startTone(ToneGenerator.TONE_PROP_NACK);
                    reaskAction(context, intent, sms);
                }

                @Override
                public void onResults(Bundle data) {
                    List<String> results = data.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    Log.d(TAG, "results " + results);
                    release();
                    // A null list is treated like an answer with no action word: a beep, then the
                    // question is asked again.
                    if (results == null || !doAction(context, intent, sms, results)) {
                        tg.startTone(ToneGenerator.TONE_PROP_NACK);
                        reaskAction(context, intent, sms);
                    }
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            };
            sr.setRecognitionListener(listener);
            final Intent recognizeIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizeIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            sr.startListening(recognizeIntent);
        }
    }

    /**
     * Acts on the first recognized answer word.
     *
     * @return false when no result is an answer word
     */
    protected boolean doAction(final Context context, final Intent intent, final SMS sms, final List<String> results) {
        final String message = intent.getStringExtra(INTENT_EXTRA_MESSAGE);
        for (String result : results) {
            // Trimmed and lowercased before an exact comparison with the resource string, so "
            // Answer " matches an "answer" resource, but an uppercase resource would never match.
            final String word = result.trim().toLowerCase();
            String action = null;
            // Results are tried in order and the first one that is an action word wins. For
            // example, ["banana", "answer"] skips banana and dictates.
            if (message == null) {
                // after a reading
                if (word.equals(context.getString(R.string.answer_action))) {
                    // ACTION_DICTATE_SMS asks the service to take a reply to this same SMS.
                    action = SayMyTextService.ACTION_DICTATE_SMS;
                } else if (word.equals(context.getString(R.string.call_action))) {
                    // reading goes on when the call ends, through the service's call state listener
                    final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sms.getSenderNumber()));
                    // A receiver's context is not an activity, so the call must open in a new
                    // task.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callIntent);
                    // Returns without starting the service, so no read-next is sent from here.
                    return true;
                } else if (word.equals(context.getString(R.string.quit_action))) {
                    action = SayMyTextService.ACTION_READ_NEXT_SMS;
                }
            } else {
                // while the dictated message waits for confirmation
                if (word.equals(context.getString(R.string.confirm_action))) {
                    // Sends the confirmed text to the original sender in a single part, with no
                    // delivery or sent callbacks.
                    SmsManager.getDefault().sendTextMessage(sms.getSenderNumber(), null, message, null, null);
                    action = SayMyTextService.ACTION_READ_NEXT_SMS;
                } else if (word.equals(context.getString(R.string.modifiy_action))) {
                    // Modify dictates again; the old message is not carried, so the new dictation
                    // replaces it.
                    action = SayMyTextService.ACTION_DICTATE_SMS;
                } else if (word.equals(context.getString(R.string.cancel_action))) {
                    action = SayMyTextService.ACTION_READ_NEXT_SMS;
                }
            }
            // A word outside the current set, for example "call" while a reply waits, leaves
            // action null and the loop goes on to the next result.
            if (action != null) {
                context.startService(serviceIntent(context, action, sms));
                return true;
            }
        }
        // Reached when no result matched, and also for an empty result list.
        return false;
    }

    /**
     * Asks SayMyTextService again with the fallback action, the same SMS, the current attempt
     * number and the dictated message if any.
     */
    protected void reaskAction(final Context context, final Intent intent, final SMS sms) {
        // The service receives whatever action the request named as its fallback, so the service,
        // not this receiver, decides what is asked again.
        final Intent saymytextsServiceIntent = serviceIntent(context,
                intent.getStringExtra(INTENT_EXTRA_FALLBACK_ACTION), sms);
        // Defaults to 1 when the request had no attempt number.
        saymytextsServiceIntent.putExtra(INTENT_EXTRA_ATTEMPT_NUMBER, intent.getIntExtra(INTENT_EXTRA_ATTEMPT_NUMBER, 1));
        // Null after a reading; during a confirmation it returns the dictated text so the service
        // can ask about it again.
        saymytextsServiceIntent.putExtra(SayMyTextService.INTENT_EXTRA_DICTATED_MESSAGE,
                intent.getStringExtra(INTENT_EXTRA_MESSAGE));
        context.startService(saymytextsServiceIntent);
    }

    /**
     * Every service intent built here carries the same SMS, so the service keeps working on the
     * text that was read.
     */
    private static Intent serviceIntent(final Context context, final String action, final SMS sms) {
        final Intent saymytextsServiceIntent = new Intent(context, SayMyTextService.class);
        saymytextsServiceIntent.setAction(action);
        saymytextsServiceIntent.putExtra(INTENT_EXTRA_SMS, sms);
        return saymytextsServiceIntent;
    }
}
