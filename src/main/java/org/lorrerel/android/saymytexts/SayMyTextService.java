/*
 * A started service that reads incoming texts aloud with text-to-speech and can then lead a spoken
 * reply dialogue. Each start intent picks an action in onStartCommand. Read requests are filtered
 * by the reading profile and by whether a headset is connected, then either spoken at once or
 * queued. The canSpeak gate is set by text-to-speech initialisation, by the call-state listener
 * and by utterance callbacks; setCanSpeak(true) reads the next queued text or, when the queue is
 * empty, restores the audio settings captured before reading. Each dialogue step speaks a prompt
 * and, when it finishes, broadcasts SAY_NEXT_ACTION or DICTATE_SMS carrying the text and its
 * attempt number, until the attempt limit ends the dialogue.
 */
package org.lorrerel.android.saymytexts;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Speaks text messages aloud and offers to reply.
 */
public class SayMyTextService extends Service
        implements TextToSpeech.OnInitListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SayMyTextService";

    /**
     * Start actions handled by onStartCommand; any other or unknown action falls into the read
     * branch. The bluetooth action covers both adding and removing a device, chosen by
     * INTENT_EXTRA_ADD_BT_DEVICE.
     */
    public static final String ACTION_READ_SMS = "org.lorrerel.android.saymytexts.READ_SMS";
    public static final String ACTION_DICTATE_SMS = "org.lorrerel.android.saymytexts.DICTATE_SMS";
    public static final String ACTION_CONFIRM_SMS_SENDING = "org.lorrerel.android.saymytexts.CONFIRM_SMS_SENDING";
    public static final String ACTION_REASK_ACTION = "org.lorrerel.android.saymytexts.REASK_ACTION";
    public static final String ACTION_READ_NEXT_SMS = "org.lorrerel.android.saymytexts.READ_NEXT_SMS";
    public static final String ACTION_MANAGE_BT_DEVICE = "org.lorrerel.android.saymytexts.ADD_BT_DEVICE";

    /**
     * Extra keys shared by the start intents and by the broadcasts this service sends back to its
     * own receivers.
     */
    public static final String INTENT_EXTRA_SMS = "sms";
    public static final String INTENT_EXTRA_DICTATED_MESSAGE = "dictatedMessage";
    public static final String INTENT_EXTRA_ATTEMPT_NUMBER = "attemptNumber";
    public static final String INTENT_EXTRA_BT_DEVICE= "btDevice";
    public static final String INTENT_EXTRA_ADD_BT_DEVICE= "addBtDevice";

    /** TTS. */
    protected TextToSpeech textToSpeech;

    /**
     * Highest attempt a dialogue step may reach; it falls back to 3 when the preference is missing
     * or not a number.
     */
    protected int maxAttemptNumber;
    /**
     * Compared with entries 0 to 2 of the reading-profile values array to decide whether a text is
     * read at all.
     */
    protected String readingProfile;
    protected boolean heisendroidModeEnabled;
    protected boolean interactionEnabled;
    protected AudioManager audioManager;
    /**
     * Audio state captured before the first text of a reading run, then restored by setCanSpeak
     * once the queue is empty.
     */
    protected boolean musicWasActive;
    protected boolean speakerWasOn;

    /**
     * Whether reading is allowed, depending on the phone state:
     * <ul>
     *  <li>null: not initialized or error</li>
     *  <li>false: phone ringing or off hook</li>
     *  <li>true: OK to read</li>
     * </ul>
     */
    protected Boolean canSpeak = null;

    /** SMS waiting for reading. */
    protected List<SMS> awaitingTexts = new ArrayList<>();

    /** Receivers of the voice answers, registered while the service lives. */
    protected final BroadcastReceiver sayNextActionReceiver = new SayNextActionBroadcastReceiver();
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy, so they exist only
     * while the service does.
     */
    protected final BroadcastReceiver dictateSmsReceiver = new DictateSmsBroadcastReceiver();

    /** Connected bluetooth devices with their device class. */
    protected Map<BluetoothDevice, Integer> bluetoothDevices = new HashMap<>();

    /**
     * Text-to-speech starts asynchronously, so canSpeak stays null until onInit runs and texts
     * that arrive before then are queued.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // TTS
        textToSpeech = new TextToSpeech(this, this);

        // Audio
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // listen phone state changes
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The listener ignores call changes while canSpeak is null, so the first state comes from
        // onInit rather than from this registration.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // register for next action announce
        IntentFilter intentFilter = new IntentFilter(
                "org.lorrerel.android.saymytexts.SAY_NEXT_ACTION");
        // These receivers are unregistered in onDestroy.
        registerReceiver(sayNextActionReceiver, intentFilter);

        // register for SMS dictating
        intentFilter = new IntentFilter(
                "org.lorrerel.android.saymytexts.DICTATE_SMS");
        registerReceiver(dictateSmsReceiver, intentFilter);

        // read preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // max input rec attempt number
        String strVal = sharedPref.getString(
                getString(R.string.preference_voice_recognizer_max_attempt_number_key), null);
        // A missing preference yields null, and parseInt(null) throws NumberFormatException, so
        // both cases reach the fallback.
        try {
            maxAttemptNumber = Integer.parseInt(strVal);
        } catch (NumberFormatException nfe) {
            maxAttemptNumber = 3;
        }

        String[] profiles = getResources().getStringArray(R.array.preferences_reading_profile_values);
        // Without a stored value, the first profile (read always) is used.
        readingProfile = sharedPref.getString(getString(R.string.preference_reading_profile_key), profiles[0]);

        // enable Heisendroid Mode ?
        heisendroidModeEnabled = sharedPref.getBoolean(getString(R.string.preference_enable_heisendroid_mode_key), true);
        // enable reading interaction ?
        interactionEnabled = sharedPref.getBoolean(getString(R.string.preference_enable_interaction_key), true);

        // watch for change in value of key above
        sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Undoes everything onCreate set up. The text-to-speech engine is shut down here, so nothing
     * queued is spoken after the service is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // free all our listeners and services
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        textToSpeech.shutdown();
        unregisterReceiver(sayNextActionReceiver);
        unregisterReceiver(dictateSmsReceiver);

        // unregister preference listener
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only through start intents.
        return null;
    }

    /**
     * Synchronized with setCanSpeak so queue and audio-state changes from intents do not
     * interleave with utterance callbacks on the engine thread.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        int flag = super.onStartCommand(intent, flags, startId);

        // Turning the preference off goes through the change listener registered in onCreate,
        // which then clears interactionEnabled.
        if (!SayMyTextsUtils.checkVoiceRecognition(this)) {
            // if no voice recognition available, ensure to disable interaction
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPref.edit().putBoolean(getString(R.string.preference_enable_interaction_key), false).commit();
        }

        // A sticky restart delivers a null intent; the flag from super is then returned unchanged.
        if (intent != null) {

            String action = intent.getAction();
            Log.d(TAG, "action " + action);

            SMS sms = (SMS)intent.getSerializableExtra(INTENT_EXTRA_SMS);
            // A missing extra gives 0, so the first dialogue step started by an intent runs as
            // attempt 1.
            int attemptNumber = intent.getIntExtra(INTENT_EXTRA_ATTEMPT_NUMBER, 0);

            switch (action) {
                case ACTION_READ_SMS:
                default:
                    boolean willRead = false;
                    String[] profiles = getResources().getStringArray(R.array.preferences_reading_profile_values);
                    // Example: profile 1 with one bluetooth device connected and no wired headset
                    // gives willRead true; profile 2 in the same case gives false. A profile
                    // matching none of the three values drops the text.
                    if (profiles[0].equals(readingProfile)) {
                        // always read
                        willRead = true;
                    } else if (profiles[1].equals(readingProfile)) {
                        // if wired or bluetooth headset
                        willRead = audioManager.isWiredHeadsetOn() || !bluetoothDevices.isEmpty();
                    } else if (profiles[2].equals(readingProfile)) {
                        // if wired headset
                        willRead = audioManager.isWiredHeadsetOn();
                    }

                    if (willRead) {
                        // reading must be done
                        // mute the media stream if needed; texts queued while text-to-speech
                        // starts keep the first text's snapshot
                        if (!Boolean.FALSE.equals(canSpeak) && awaitingTexts.isEmpty()) {
                            musicWasActive = audioManager.isMusicActive();
                            speakerWasOn = audioManager.isSpeakerphoneOn();

                            if (musicWasActive) {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, musicWasActive);
                            }

                            // Forcing in-call mode with the speakerphone is done only for the
                            // read-always profile with no headset of either kind.
                            if (profiles[0].equals(readingProfile) &&
                                    !audioManager.isWiredHeadsetOn() &&
                                    bluetoothDevices.isEmpty()) {
                                audioManager.setMode(AudioManager.MODE_IN_CALL);
                                audioManager.setSpeakerphoneOn(true);
                            }
                        }

                        // Only TRUE reads now; null (engine starting) and false (call or reading
                        // in progress) both queue the text for setCanSpeak to pick up.
                        if (Boolean.TRUE.equals(canSpeak)) {
                            requestReading(sms);
                        } else {
                            awaitingTexts.add(sms);
                        }
                    }
                    break;
                case ACTION_DICTATE_SMS:
                    // The intent carries the number of the attempt that just ran, so each step is
                    // re-entered with the next number and is checked against maxAttemptNumber.
                    dictateSMS(sms, attemptNumber + 1);
                    break;
                case ACTION_CONFIRM_SMS_SENDING:
                    String message = intent.getStringExtra(INTENT_EXTRA_DICTATED_MESSAGE);
                    askSendingConfirmation(message, sms, attemptNumber + 1);
                    break;
                case ACTION_REASK_ACTION:
                    // Bluetooth use is read fresh from the device map, so a headset that
                    // disconnected since reading is no longer assumed.
                    boolean btConnected = !bluetoothDevices.isEmpty();
                    askForActionAfterReading(sms, btConnected, attemptNumber + 1);
                    break;
                case ACTION_READ_NEXT_SMS:
                    // notification 'read next' on pressed
                    setCanSpeak(true);
                    break;
                case ACTION_MANAGE_BT_DEVICE:
                    BluetoothDevice btDevice = intent.getParcelableExtra(INTENT_EXTRA_BT_DEVICE);
                    if (btDevice != null) {
                        boolean addBtDevice = intent.getBooleanExtra(INTENT_EXTRA_ADD_BT_DEVICE, false);
                        if (addBtDevice) {
                            // put on an already known device only replaces its stored class, so
                            // repeated connect events leave one entry.
                            bluetoothDevices.put(btDevice, btDevice.getBluetoothClass().getDeviceClass());
                        } else {
                            bluetoothDevices.remove(btDevice);
                        }
                    }
                    break;
            }

            // keep the service running
            flag = START_STICKY;
        }
        return flag;
    }

    @Override
    public void onInit(int status) {
        // Once the engine is ready, the gate opens only if the phone is idle; opening it reads any
        // texts queued while the engine was starting.
        if (status == TextToSpeech.SUCCESS) {

            // allow speaking only if no call is in progress
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            setCanSpeak(tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);

        } else {
            // notify error to user
            setCanSpeak(null);
            Toast.makeText(this, R.string.texttospeech_init_error, Toast.LENGTH_LONG).show();
            // On failure the gate stays null, so the call listener no longer changes it, and the
            // service stops with any queued texts unread.
            stopSelf();
        }
    }

    /**
     * Passing true is what moves the queue along: one queued text is read per call, and readText
     * sets canSpeak back to false until its utterance finishes. Utterance callbacks call it from
     * the engine's thread, hence the lock shared with onStartCommand.
     */
    protected synchronized void setCanSpeak(Boolean canSpeak) {
        // null and false only store the value; the queue is touched only on TRUE.
        this.canSpeak = canSpeak;
        if (Boolean.TRUE.equals(canSpeak)) {
            if (! awaitingTexts.isEmpty()) {
                // read it
                SMS textToRead = awaitingTexts.remove(0);
                requestReading(textToRead);
            } else {
                // reading is done

                // stop bluetooth sco if needed
                if (!bluetoothDevices.isEmpty()) {
                    audioManager.stopBluetoothSco();
                }

                // unmute the stream if needed
                if (musicWasActive) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }

                // Undoes the in-call mode set in onStartCommand or by
                // requestBluetoothSpeakingActivation and restores the speakerphone as captured
                // before reading.
                audioManager.setSpeakerphoneOn(speakerWasOn);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    /**
     * With no bluetooth device the text is spoken at once; otherwise the SCO link is brought up
     * first and reading waits for its callback.
     */
    protected void requestReading(SMS textToRead) {
        if (bluetoothDevices.isEmpty()) {
            readText(textToRead, false);
        } else {
            requestBluetoothSpeakingActivation(() -> { readText(textToRead, true); });
        }
    }

    /**
     * The callback may run on the main thread after this method returns, so reading through
     * bluetooth completes asynchronously.
     */
    protected void requestBluetoothSpeakingActivation(Function callback) {
        // initialize bluetooth headset, callback runs once SCO audio is connected
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself on the first CONNECTED state, or on DISCONNECTED when
                // the connection fails (the text is then read all the same), so the callback runs
                // at most once per request; the sticky state sent on registering and other states
                // such as connecting are ignored.
                int state = intent.getExtras().getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED || (!isInitialStickyBroadcast()
                        && state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)) {
                    context.unregisterReceiver(this);
                    callback.apply();
                }
            }
        }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

        // The receiver is registered before SCO is started so the CONNECTED update cannot arrive
        // before anything is listening.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.startBluetoothSco();
    }

    /**
     * Reads a text.
     *
     * @param sms to be read
     * @param btConnected whether a bluetooth device is used for speaking
     */
    protected void readText(SMS sms, boolean btConnected) {
        // Closing the gate makes texts arriving during this reading queue up until an utterance
        // callback reopens it.
        setCanSpeak(false);
        final String message = sms.getMessage();
        // The message is trimmed and lower-cased before comparison, so surrounding spaces and
        // letter case do not matter. No utterance is queued in this branch, so the gate is
        // reopened directly to move the queue along.
        if (message.trim().toLowerCase().equals(getString(R.string.konami_code))) {
            // konami code action
            SayMyTextsUtils.playFSSong();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.fs_song_url)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            setCanSpeak(true);
        } else {

            // reading events
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onError(String utteranceId) {
                    Log.e(TAG, "Error speaking: " + utteranceId);
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d(TAG, "done");
                    setCanSpeak(true);
                }
            });

            HashMap<String, String> params = new HashMap<>();

            // play the received message
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));

            // The opening phrase carries no utterance id, so it triggers no completion callback.
            if (heisendroidModeEnabled) {
                textToSpeech.setLanguage(Locale.US);
                textToSpeech.setSpeechRate(0.30f);
                textToSpeech.setPitch(0.1f);
                textToSpeech.speak("Say my text.", TextToSpeech.QUEUE_ADD, params);
            }

            // When nothing follows the text itself, the text carries the id, so its completion
            // reopens the gate through onDone. Example: interaction and the special mode both off
            // means the text's end reads the next queued text.
            if (!interactionEnabled && !heisendroidModeEnabled) {
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, OTHER_UTTERANCE_ID);
            }

            // Voice settings are reset after the opening phrase so the text itself uses the
            // default locale, rate and pitch; QUEUE_ADD keeps all phrases in order.
            textToSpeech.setLanguage(Locale.getDefault());
            textToSpeech.setSpeechRate(1.0f);
            textToSpeech.setPitch(1.0f);
            String toSay = getString(R.string.sms_received, sms.getSenderName(), message);
            textToSpeech.speak(toSay, TextToSpeech.QUEUE_ADD, params);

            if (heisendroidModeEnabled) {

                // With the special mode on, the id is set only before the closing phrase is
                // queued, so that phrase is the one whose completion is reported.
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, OTHER_UTTERANCE_ID);

                textToSpeech.setLanguage(Locale.US);
                textToSpeech.setSpeechRate(0.30f);
                textToSpeech.setPitch(0.1f);

                textToSpeech.speak("You're goddamn right.", TextToSpeech.QUEUE_ADD, params);

            }

            // announce the offer to act
            if (interactionEnabled) {
                // Starts the dialogue at attempt 1, so no "not recognized" phrase is spoken first.
                askForActionAfterReading(sms, btConnected, 1);
            }
        }
    }

    /**
     * Say "reply or nothing".
     *
     * ask for action
     * @param sms message to respond
     * @param attemptNumber current attempt number
     * @param btConnected whether a bluetooth device is used for speaking
     */
    protected void askForActionAfterReading(SMS sms, boolean btConnected, int attemptNumber) {
        // after each job, ask directly for next action

        // listen reader events
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
                Log.e(TAG, "Error speaking: " + utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
                // Only the prompt carries one of these ids; the "not recognized" prefix has none,
                // and OTHER_UTTERANCE_ID from readText is ignored here. The broadcast names
                // ACTION_REASK_ACTION as its fallback and carries the current attempt number,
                // which onStartCommand increments when that action comes back.
                if (ASK_NEXT_ACTION_UTTERANCE_ID.equals(utteranceId) ||
                        BT_ASK_NEXT_ACTION_UTTERANCE_ID.equals(utteranceId)) {
                    // request action
                    Intent sayaction = new Intent("org.lorrerel.android.saymytexts.SAY_NEXT_ACTION");
                    sayaction.putExtra(INTENT_EXTRA_SMS, sms);
                    sayaction.putExtra(INTENT_EXTRA_ATTEMPT_NUMBER, attemptNumber);
                    sayaction.putExtra("fallbackAction", ACTION_REASK_ACTION);
                    sendBroadcast(sayaction);
                }
            }
        });

        // you can answer it, baby!
        HashMap<String, String> params = new HashMap<>();

        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
        textToSpeech.setLanguage(Locale.getDefault());
        textToSpeech.setSpeechRate(1.0f);
        textToSpeech.setPitch(1.0f);

        // Example with maxAttemptNumber 3: attempts 2 and 3 are preceded by "not recognized";
        // attempt 4 speaks only that phrase and then ends the dialogue.
        if (attemptNumber > 1) {
            textToSpeech.speak(getString(R.string.voice_not_recognized), TextToSpeech.QUEUE_ADD, params);
        }

        // The bluetooth flag only selects which of the two prompt ids is used; both are handled
        // alike by the listener above.
        if (attemptNumber <= maxAttemptNumber) {
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                    btConnected ?
                            BT_ASK_NEXT_ACTION_UTTERANCE_ID :
                            ASK_NEXT_ACTION_UTTERANCE_ID);
            textToSpeech.speak(getString(R.string.ask_next_action), TextToSpeech.QUEUE_ADD, params);
        } else {
            // Giving up reopens the gate, so the next queued text is read or audio is restored.
            setCanSpeak(true);
        }
    }

    /**
     * Ask user to dictate a message.
     *
     * @param sms message to respond
     * @param attemptNumber current attempt number
     */
    protected void dictateSMS(SMS sms, int attemptNumber) {
        // Same attempt scheme as askForActionAfterReading: the prefix for a retry, then the
        // prompt, or the end of the dialogue beyond maxAttemptNumber.
        Log.d(TAG, "dictateSMS ");

        // ask for sms dictating
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
                Log.e(TAG, "Error speaking: " + utteranceId);
            }

            // Any reported utterance triggers the broadcast; only the prompt carries an id, so it
            // fires once, after the prompt.
            @Override
            public void onDone(String utteranceId) {
                // request speech recognition of the dictated text
                Intent dictateAction = new Intent("org.lorrerel.android.saymytexts.DICTATE_SMS");
                // Sent as a broadcast with the same action string as ACTION_DICTATE_SMS; it
                // reaches dictateSmsReceiver, which was registered for that action in onCreate.
                dictateAction.putExtra(INTENT_EXTRA_SMS, sms);
                dictateAction.putExtra(INTENT_EXTRA_ATTEMPT_NUMBER, attemptNumber);
                sendBroadcast(dictateAction);
            }
        });

        HashMap<String, String> params = new HashMap<>();

        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));

        if (attemptNumber > 1) {
            textToSpeech.speak(getString(R.string.voice_not_recognized), TextToSpeech.QUEUE_ADD, params);
        }

        if (attemptNumber <= maxAttemptNumber) {
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, OTHER_UTTERANCE_ID);
            textToSpeech.setLanguage(Locale.getDefault());
            textToSpeech.setSpeechRate(1.0f);
            textToSpeech.setPitch(1.0f);
            textToSpeech.speak(getString(R.string.dictate_sms), TextToSpeech.QUEUE_ADD, params);
        } else {
            setCanSpeak(true);
        }
    }

    /**
     * Wait a confirmation from user regarding message created from dictated message.
     *
     * @param message dictated message
     * @param originSms message to respond
     * @param attemptNumber current attempt number
     */
    protected void askSendingConfirmation(String message, SMS originSms, int attemptNumber) {
        // The dictated message is spoken back in the confirmation prompt and travels in the
        // broadcast under the key "message".
        Log.d(TAG, "askSendingConfirmation " + message);

        // listen reader events
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
                Log.e(TAG, "Error speaking: " + utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
                // Fires once, after the confirmation prompt, the only utterance here with an id;
                // ACTION_CONFIRM_SMS_SENDING is named as the fallback for a retry.
                Intent sayaction = new Intent("org.lorrerel.android.saymytexts.SAY_NEXT_ACTION");
                sayaction.putExtra(INTENT_EXTRA_SMS, originSms);
                sayaction.putExtra("message", message);
                sayaction.putExtra(INTENT_EXTRA_ATTEMPT_NUMBER, attemptNumber);
                sayaction.putExtra("fallbackAction", ACTION_CONFIRM_SMS_SENDING);
                sendBroadcast(sayaction);
            }
        });

        HashMap<String, String> params = new HashMap<>();

        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
        textToSpeech.setLanguage(Locale.getDefault());
        textToSpeech.setSpeechRate(1.0f);
        textToSpeech.setPitch(1.0f);

        if (attemptNumber > 1) {
            textToSpeech.speak(getString(R.string.voice_not_recognized), TextToSpeech.QUEUE_ADD, params);
        }

        // Past the limit the dialogue ends by reopening the gate, as in the other two steps.
        if (attemptNumber <= maxAttemptNumber) {

            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, OTHER_UTTERANCE_ID);
            String text = this.getString(R.string.send_sms_confirmation, message);
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params);
        } else {
            setCanSpeak(true);
        }
    }

    /**
     * Keeps the cached fields in step with the stored preferences, using the same defaults and
     * fallback as onCreate. Changes apply to the next decision; a text already queued keeps its
     * original reading decision.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.preference_voice_recognizer_max_attempt_number_key))) {
            String strVal = sharedPreferences.getString(key, null);
            try {
                maxAttemptNumber = Integer.parseInt(strVal);
            } catch (NumberFormatException nfe) {
                maxAttemptNumber = 3;
            }
        } else if (key.equals(getString(R.string.preference_reading_profile_key))) {
            String[] profiles = getResources().getStringArray(R.array.preferences_reading_profile_values);
            // Reread with the first profile as default, as onCreate does.
            readingProfile = sharedPreferences.getString(key, profiles[0]);
        } else if (key.equals(getString(R.string.preference_enable_heisendroid_mode_key))) {
            heisendroidModeEnabled = sharedPreferences.getBoolean(key, true);
        } else if (key.equals(getString(R.string.preference_enable_interaction_key))) {
            interactionEnabled = sharedPreferences.getBoolean(key, true);
        }
    }

    /**
     * Prevents speaking during calls and resumes reading once the call has ended.
     */
    protected final PhoneStateListener callStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Ringing or off-hook closes the gate; a return to idle reopens it and resumes reading
            // the queue. Example: a text arriving during a call is queued, then read when the call
            // ends.
            if (canSpeak != null) {
                setCanSpeak(state == TelephonyManager.CALL_STATE_IDLE);
            }
        }
    };

    /** Ids to use in bundle for utterance progress listeners. */
    protected static final String ASK_NEXT_ACTION_UTTERANCE_ID = "askNextActionUtteranceId";
    /**
     * Dialogue-step listeners check these ids to tell their prompt apart from other utterances.
     */
    protected static final String BT_ASK_NEXT_ACTION_UTTERANCE_ID = "btAskNextActionUtteranceId";
    protected static final String OTHER_UTTERANCE_ID = "oherUtteranceId";

    /**
     * Argument-less callback, used as a lambda that runs reading once the bluetooth audio link is
     * ready.
     */
    public interface Function {
        void apply();
    }
}
