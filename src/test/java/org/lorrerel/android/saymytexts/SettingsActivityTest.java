/*
 * Robolectric tests that start the app's Application and its settings screen, then drive that
 * screen the way a user would. Before each test, setUp fetches the running application and builds
 * a fresh SettingsActivity. Tests that check what reaches the reading service build and create
 * their own SayMyTextService next to the activity. Taps go through the private click helper, which
 * finds a preference's row in the screen's list.
 */
package org.lorrerel.android.saymytexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.widget.ListAdapter;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as the phone starts it: its Application, then its launcher, the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.setupActivity(SettingsActivity.class);
    }

    @Test
    public void applicationStartsCrashReportingWithItsDialog() {
        // Reads ACRA's global configuration, so this passes only if app startup configured ACRA
        // with dialog mode and this dialog text.
        assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
        assertEquals(R.string.crash_dialog_text, ACRA.getConfig().resDialogText());
        // resolveActivity returns null when no such activity is declared, so this checks that the
        // crash dialog is registered with the package.
        assertNotNull(app.getPackageManager().resolveActivity(
                new Intent().setComponent(new ComponentName(app, "org.acra.CrashReportDialog")), 0));
    }

    @Test
    public void launcherShowsEverySettingAndTheVersion() {
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        // Each entry is a string resource holding a preference key; the key text doubles as the
        // failure message, naming the missing preference.
        int[] keys = {R.string.preference_reading_profile_key, R.string.preference_enable_interaction_key,
                R.string.preference_enable_heisendroid_mode_key, R.string.preference_block_equals_sms_key,
                R.string.preference_voice_recognizer_max_attempt_number_key, R.string.preference_test_sms_key,
                R.string.preference_documentation_key, R.string.preference_issue_tracker_key};
        for (int key : keys) {
            assertNotNull(activity.getString(key), activity.findPreference(activity.getString(key)));
        }
        assertEquals("1.0", activity.findPreference(activity.getString(R.string.preference_version_key)).getSummary());
    }

    @Test
    public void changedSettingReachesTheRunningService() {
        SayMyTextService service = Robolectric.buildService(SayMyTextService.class).create().get();
        // Index 2 of the values array is taken as the wired-headset-only profile; reordering that
        // array changes which value the test sets.
        String wiredHeadsetOnly = app.getResources().getStringArray(R.array.preferences_reading_profile_values)[2];

        ((ListPreference) activity.findPreference(activity.getString(R.string.preference_reading_profile_key)))
                .setValue(wiredHeadsetOnly);

        // No looper idle separates setValue from this check, so the service's field must already
        // change during that call.
        assertEquals(wiredHeadsetOnly, service.readingProfile);
    }

    @Test
    public void testSmsIsReadAloudFromTheNumberGiven() {
        SayMyTextService service = Robolectric.buildService(SayMyTextService.class).create().get();
        // Calls the service's TextToSpeech init listener by hand with SUCCESS before the test SMS
        // is sent.
        shadowOf(service.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        click(R.string.preference_test_sms_key);
        EditTextPreference testSms = (EditTextPreference) activity.findPreference(activity.getString(R.string.preference_test_sms_key));
        testSms.getEditText().setText("0612345678");
        ((AlertDialog) testSms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs tasks posted to the main looper after the OK click, so any service start they make
        // is recorded before it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow application only records the started intent, so it is handed to the already
        // created service by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        // Index 1 is the second spoken text, so at least one utterance comes before the message
        // itself.
        assertEquals(app.getString(R.string.sms_received, "0612345678", app.getString(R.string.test_sms_content)),
                shadowOf(service.textToSpeech).getSpokenTextList().get(1));
    }

    @Test
    public void documentationAndIssueTrackerOpenInABrowser() {
        click(R.string.preference_documentation_key);
        assertEquals(app.getString(R.string.preference_documentation_url),
                shadowOf(app).getNextStartedActivity().getDataString());

        click(R.string.preference_issue_tracker_key);
        // getNextStartedActivity removes what it returns; the documentation intent was consumed
        // above, so this is the issue tracker's.
        Intent issueTracker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, issueTracker.getAction());
        assertEquals(app.getString(R.string.preference_issue_tracker_url), issueTracker.getDataString());
    }

    /** Clicks the preference's line in the screen's list. */
    private void click(int key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            // getItem yields the Preference objects in list order, so identity with the one the
            // screen finds gives that preference's row.
            if (adapter.getItem(position) == screen.findPreference(activity.getString(key))) {
                // The same number serves as position and id. There is no break, so every matching
                // row would be clicked.
                activity.getListView().performItemClick(null, position, position);
            }
        }
    }
}
