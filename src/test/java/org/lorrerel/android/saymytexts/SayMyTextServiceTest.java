/*
 * Drives SayMyTextService end to end, with text-to-speech ready or failing, calls, reading
 * profiles, wired and bluetooth headsets, the konami code and voice replies. The tests check what
 * is spoken, what is started and the audio state. Each test builds one service in setUp and feeds
 * it intents directly through onStartCommand. The helpers stand in for the phone's events:
 * broadcasts, the engine's utterance completions and the recognizer's answers. Intents that the
 * receivers start are handed to the same service instance through startNextService, so the order
 * of helper calls is the order of events the service sees.
 */
package org.lorrerel.android.saymytexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reading texts aloud and the voice replies, through the receivers and the service as the app
 * joins them; Robolectric plays the phone, text-to-speech and the speech recognizer.
 */
@RunWith(RobolectricTestRunner.class)
public class SayMyTextServiceTest {

    /** GSM SMS-DELIVER PDU: "Hello" from +33612345678. */
    private static final byte[] HELLO_PDU = new byte[25];
    static {
        String hex = "00040B913316325476F800006221125100004005C8329BFD06";
        for (int i = 0; i < HELLO_PDU.length; i++) {
            // Each pair of hex digits becomes one byte, so filling 25 bytes reads the first 50
            // characters of the string.
            HELLO_PDU[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }
    /**
     * Sender number of HELLO_PDU, also used by read() and by the contacts provider.
     */
    private static final String NUMBER = "+33612345678";
    /**
     * A recognizer service registered under RecognitionService.SERVICE_INTERFACE is what makes
     * SpeechRecognizer.isRecognitionAvailable return true.
     */
    private static final ComponentName RECOGNIZER =
            new ComponentName("org.example.recognizer", "org.example.recognizer.RecognizerService");

    private Application app;
    private SayMyTextService service;
    private ShadowTextToSpeech tts;
    private AudioManager audioManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the phone has a speech recognition service
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(RECOGNIZER);
        shadowOf(app.getPackageManager()).addIntentFilterForService(RECOGNIZER,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // create() runs the service's onCreate, which builds its text-to-speech and audio manager
        // fields read below.
        service = Robolectric.buildService(SayMyTextService.class).create().get();
        tts = shadowOf(service.textToSpeech);
        // The same AudioManager the service uses, so mute, speakerphone and mode changes can be
        // checked on it.
        audioManager = service.audioManager;
    }

    // --- reading

    @Test
    public void incomingSmsIsReadAloudWithTheContactsName() {
        // Registers Contacts under the contacts authority so the receiver's PhoneLookup query
        // reaches it and finds Walter.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ttsReady();

        receiveSms(HELLO_PDU);

        // Heisendroid mode and interaction are on unless set otherwise, so the reading comes
        // between the intro and the outro, and then the question follows.
        assertEquals(Arrays.asList("Say my text.", app.getString(R.string.sms_received, "Walter", "Hello"),
                "You're goddamn right.", app.getString(R.string.ask_next_action)), tts.getSpokenTextList());
    }

    @Test
    public void senderWithoutContactIsReadAsItsNumberAndTheMessagePartsAreJoined() {
        setPreference(R.string.preference_enable_heisendroid_mode_key, false);
        ttsReady();

        // Two PDUs in one broadcast are one long text in two parts, joined in order.
        receiveSms(HELLO_PDU, HELLO_PDU);

        // No contacts provider is set up here, so the receiver falls back to the number as the
        // name.
        assertEquals(app.getString(R.string.sms_received, NUMBER, "HelloHello"), tts.getSpokenTextList().get(0));
    }

    @Test
    public void blockEqualSmsReadsTheSameTextTwiceOnlyWhenOff() {
        setPreference(R.string.preference_enable_interaction_key, false);
        ttsReady();
        // Interaction is off and heisendroid mode stays on, so this reading speaks three entries.
        receiveSms(HELLO_PDU);
        finishSpeaking();

        setPreference(R.string.preference_block_equals_sms_key, true);
        // Same number and same text as the receiver's last SMS with blocking on, so no service is
        // started.
        broadcast(smsReceived(HELLO_PDU));
        assertNull(shadowOf(app).getNextStartedService());

        setPreference(R.string.preference_block_equals_sms_key, false);
        receiveSms(HELLO_PDU);
        // 3 entries for the first reading, none for the blocked one and 3 for the repeat.
        assertEquals(6, tts.getSpokenTextList().size());
    }

    @Test
    public void textsArrivingWhileTtsStartsDuringACallOrWhileReadingAreReadInTurn() {
        setPreference(R.string.preference_enable_interaction_key, false);
        setPreference(R.string.preference_enable_heisendroid_mode_key, false);
        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // While the phone rings the service queues texts instead of speaking.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        read("first");
        // Text-to-speech becomes ready during the call, and still nothing is read.
        ttsReady();
        assertTrue(tts.getSpokenTextList().isEmpty());

        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // A new text after the call ends starts the reading of the queue from its head, so "first"
        // is spoken and "second" waits.
        read("second");
        assertEquals(Arrays.asList(said("first")), tts.getSpokenTextList());

        // The end of "first" lets the service go on to "second".
        finishSpeaking();
        assertEquals(Arrays.asList(said("first"), said("second")), tts.getSpokenTextList());
    }

    /** Heisendroid mode without interaction: its outro must end the reading, or the queue stalls. */
    @Test
    public void heisendroidModeReadsTheQueueAndUnmutesTheMusicAfterwards() {
        setPreference(R.string.preference_enable_interaction_key, false);
        // Music is playing, so the service mutes it for the reading.
        shadowOf(audioManager).setIsMusicActive(true);
        ttsReady();
        read("first");
        read("second");
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));

        // Two completions, one for each text: each reading with its outro ends before the next
        // starts.
        finishSpeaking();
        finishSpeaking();

        assertEquals(Arrays.asList("Say my text.", said("first"), "You're goddamn right.",
                "Say my text.", said("second"), "You're goddamn right."), tts.getSpokenTextList());
        // The music is unmuted once the queue is empty.
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void readingProfilesReadAlwaysWithAnyHeadsetOrWithAWiredHeadsetOnly() {
        // By the test name, index 0 reads always, 1 reads with any headset and 2 reads with a
        // wired headset only.
        String[] profiles = app.getResources().getStringArray(R.array.preferences_reading_profile_values);
        setPreference(R.string.preference_enable_interaction_key, false);
        setPreference(R.string.preference_enable_heisendroid_mode_key, false);
        ttsReady();

        setPreference(R.string.preference_reading_profile_key, profiles[1]);
        // Neither headset profile can read without a headset, so this text and the next are
        // expected to be skipped, not queued.
        read("headset, none plugged");
        setPreference(R.string.preference_reading_profile_key, profiles[2]);
        read("wired headset, none plugged");
        audioManager.setWiredHeadsetOn(true);
        read("wired headset");
        // Ends the wired-headset reading so that "always" is spoken next.
        finishSpeaking();
        audioManager.setWiredHeadsetOn(false);
        setPreference(R.string.preference_reading_profile_key, profiles[0]);
        read("always");

        // Only the two texts read with a suitable output are spoken.
        assertEquals(Arrays.asList(said("wired headset"), said("always")), tts.getSpokenTextList());
        // without a headset, the call stream is played on the loudspeaker, until the queue is empty
        assertTrue(audioManager.isSpeakerphoneOn());
        finishSpeaking();
        // The end of the last reading restores the loudspeaker and the normal audio mode.
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    /** A bluetooth headset connects, is spoken through, then disconnects. */
    @Test
    public void bluetoothHeadsetIsSpokenThroughOnceScoIsConnected() {
        setPreference(R.string.preference_reading_profile_key,
                app.getResources().getStringArray(R.array.preferences_reading_profile_values)[1]);
        setPreference(R.string.preference_enable_heisendroid_mode_key, false);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The parcel holds just the device class int, which BluetoothClass.CREATOR reads back so
        // the headset reports itself as a wearable headset.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        parcel.setDataPosition(0);
        shadowOf(headset).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        ttsReady();
        // the phone keeps the last SCO state as a sticky broadcast
        app.sendStickyBroadcast(scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));

        // The connection goes through BluetoothBroadcastReceiver as a manage-device start with the
        // add flag true.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        read("Hello");
        // With a bluetooth headset connected, reading waits until SCO audio is up.
        assertTrue(tts.getSpokenTextList().isEmpty());
        broadcast(scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertEquals(Arrays.asList(said("Hello"), app.getString(R.string.ask_next_action)), tts.getSpokenTextList());
        // The question is sent with the bluetooth utterance id, which finishSpeaking below hands
        // back to the service.
        assertEquals(SayMyTextService.BT_ASK_NEXT_ACTION_UTTERANCE_ID,
                ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        finishSpeaking();
        // Quit starts read-next; with the queue empty, the service leaves bluetooth audio and
        // returns to the normal mode.
        answer(app.getString(R.string.quit_action));
        startNextService();
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());

        // SCO fails to connect: the text is read all the same
        read("Again");
        broadcast(scoState(AudioManager.SCO_AUDIO_STATE_CONNECTING));
        // SCO goes from connecting to disconnected without connecting, and the service then reads
        // anyway.
        broadcast(scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        assertEquals(said("Again"), tts.getSpokenTextList().get(2));

        // A disconnection goes through the same receiver with the add flag false.
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        read("Bye");
        // After the disconnection no new entry is expected: the any-headset profile has no headset
        // left for "Bye".
        assertEquals(4, tts.getSpokenTextList().size());
    }

    // --- konami code, text-to-speech failure, settings

    @Test
    public void konamiCodePlaysTheTuneAndOpensTheSongInsteadOfBeingRead() {
        ttsReady();

        // Surrounding spaces and uppercase still match, so the comparison ignores both.
        read(" " + app.getString(R.string.konami_code).toUpperCase() + " ");
        // Five seconds of main-looper time covers every delayed note of the tune and the
        // generator's release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(tts.getSpokenTextList().isEmpty());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        Intent song = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, song.getAction());
        assertEquals(app.getString(R.string.fs_song_url), song.getDataString());
    }

    @Test
    public void textToSpeechThatFailsToStartIsToldAndStopsTheService() {
        // A failed start of the engine makes the service show a toast and stop itself.
        tts.getOnInitListener().onInit(TextToSpeech.ERROR);

        assertEquals(app.getString(R.string.texttospeech_init_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutSpeechRecognitionInteractionIsSwitchedOffAndSettingsReachTheService() {
        // Without a registered recognizer, speech recognition is unavailable.
        shadowOf(app.getPackageManager()).clearIntentFilterForService(RECOGNIZER);
        setPreference(R.string.preference_enable_heisendroid_mode_key, false);
        ttsReady();

        read("Hello");

        assertEquals(Arrays.asList(said("Hello")), tts.getSpokenTextList());
        // Interaction is switched off even though its preference was never set false, so no
        // question follows the reading.
        assertFalse(service.interactionEnabled);
        assertFalse(service.heisendroidModeEnabled);
        // The preference listener parses the value as soon as it is committed.
        setPreference(R.string.preference_voice_recognizer_max_attempt_number_key, "5");
        assertEquals(5, service.maxAttemptNumber);
        setPreference(R.string.preference_voice_recognizer_max_attempt_number_key, "five");
        // An unparseable value leaves the maximum at 3.
        assertEquals(3, service.maxAttemptNumber);
    }

    // --- voice replies

    @Test
    public void replyIsDictatedConfirmedAndSentToTheSender() {
        ttsReady();
        read("Hello");
        finishSpeaking();

        // Capitalized on purpose, since the receiver lowercases before it compares.
        answer("Answer");
        startNextService();
        assertEquals(app.getString(R.string.dictate_sms), tts.getLastSpokenText());
        finishSpeaking();
        // The second recognizer hears the reply itself, which the service then reads back for
        // confirmation.
        answer("See you soon");
        startNextService();
        assertEquals(app.getString(R.string.send_sms_confirmation, "See you soon"), tts.getLastSpokenText());
        finishSpeaking();
        // Confirming sends the SMS directly from the receiver, so no startNextService call is
        // needed before the checks.
        answer(app.getString(R.string.confirm_action));

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(NUMBER, sent.getDestinationAddress());
        assertEquals("See you soon", sent.getText());
        assertEquals(SayMyTextService.ACTION_READ_NEXT_SMS, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void modifyDictatesAgainAndCancelDropsTheReply() {
        setPreference(R.string.preference_enable_heisendroid_mode_key, false);
        ttsReady();
        read("Hello");
        // A second text queued behind the first shows that cancel moves on to the next reading.
        read("Next");
        finishSpeaking();
        answer(app.getString(R.string.answer_action));
        startNextService();
        finishSpeaking();
        answer("See you");
        startNextService();
        finishSpeaking();

        answer(app.getString(R.string.modifiy_action));
        startNextService();
        assertEquals(app.getString(R.string.dictate_sms), tts.getLastSpokenText());
        finishSpeaking();
        answer("See you soon");
        startNextService();
        finishSpeaking();
        answer(app.getString(R.string.cancel_action));
        startNextService();

        // Neither the modified nor the cancelled reply was ever sent.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // Second to last because the question about "Next" follows its reading.
        assertEquals(said("Next"), tts.getSpokenTextList().get(tts.getSpokenTextList().size() - 2));
    }

    @Test
    public void callCallsTheSender() {
        ttsReady();
        read("Hello");
        finishSpeaking();

        // Expected to match the call_action resource string once lowercased.
        answer("call");

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + NUMBER, call.getDataString());
    }

    @Test
    public void answerNotUnderstoodIsAskedAgainUpToTheMaxAttemptNumberThenReadingGoesOn() {
        // Only two attempts are allowed before reading goes on.
        setPreference(R.string.preference_voice_recognizer_max_attempt_number_key, "2");
        setPreference(R.string.preference_enable_heisendroid_mode_key, false);
        ttsReady();
        read("Hello");
        read("Next");
        finishSpeaking();

        // Not an action word: the receiver beeps and restarts the service with the fallback
        // action.
        answer("banana");
        startNextService();
        assertEquals(Arrays.asList(said("Hello"), app.getString(R.string.ask_next_action),
                app.getString(R.string.voice_not_recognized), app.getString(R.string.ask_next_action)),
                tts.getSpokenTextList());
        finishSpeaking();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // An error counts as a failed attempt just like a wrong word does.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(shadowOf(recognizer).isDestroyed());
        // With the second failure the limit of 2 is reached, so the service gives up and reads
        // "Next".
        startNextService();

        // One NACK tone for each failure: the wrong word and the error.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(Arrays.asList(app.getString(R.string.voice_not_recognized), said("Next")),
                tts.getSpokenTextList().subList(4, 6));
    }

    // --- helpers: the phone and its engines

    private void read(String text) {
        Intent intent = new Intent(app, SayMyTextService.class).setAction(SayMyTextService.ACTION_READ_SMS);
        // Start id 1 for every call; the tests never check which start id stops the service.
        service.onStartCommand(intent.putExtra(SayMyTextService.INTENT_EXTRA_SMS, new SMS(NUMBER, NUMBER, text)), 0, 1);
    }

    private String said(String text) {
        return app.getString(R.string.sms_received, NUMBER, text);
    }

    private void setPreference(int key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            // commit() writes synchronously, so the service's preference listener has run when
            // this returns.
            editor.putBoolean(app.getString(key), (Boolean) value).commit();
        } else {
            editor.putString(app.getString(key), (String) value).commit();
        }
    }

    private void ttsReady() {
        // The service speaks nothing before its engine reports success.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Delivers SMS_RECEIVED to the manifest's receiver, then the intent that it starts to the service. */
    private void receiveSms(byte[]... pdus) {
        broadcast(smsReceived(pdus));
        startNextService();
    }

    /** Sends a broadcast and lets the receivers that it reaches run. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the receivers before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent smsReceived(byte[]... pdus) {
        // The "pdus" and "format" extras are what Telephony.Sms.Intents.getMessagesFromIntent
        // reads the parts from.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", (Object[]) pdus)
                .putExtra("format", "3gpp");
    }

    /** Delivers a bluetooth connection change to the manifest's receiver, then to the service. */
    private void bluetooth(String action, BluetoothDevice device) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        startNextService();
    }

    private static Intent scoState(int state) {
        return new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state);
    }

    private void startNextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Hands the receiver's intent to the test's service instance, since Robolectric only
        // records started services.
        service.onStartCommand(intent, 0, 1);
    }

    /** Plays the engine's end of the last utterance, which it reports only when it has an id. */
    private void finishSpeaking() {
        String id = ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
        if (id != null) {
            // Without an id the engine gives no completion, so the service is expected to need
            // none for that utterance.
            tts.getUtteranceProgressListener().onDone(id);
        }
        // Runs whatever the service posted in reaction to the completion, such as creating the
        // recognizer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the user's answer to the latest speech recognizer. */
    private void answer(String... words) {
        Bundle results = new Bundle();
        // Each word is one alternative, in the same order the receiver tries them.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnResults(results);
        // Runs the service starts and tones posted by the receiver's callback.
        shadowOf(Looper.getMainLooper()).idle();
        // every answer frees the recognizer that heard it
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    /** The contacts: one, Walter, at NUMBER. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are the projection asked for, so column 0 is the display name
            // the receiver reads.
            MatrixCursor cursor = new MatrixCursor(projection);
            // getLastPathSegment decodes the Uri.encode form of the number, so it compares with
            // NUMBER as plain text.
            if (NUMBER.equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] {"Walter"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The lookup only queries, so the other operations return nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
