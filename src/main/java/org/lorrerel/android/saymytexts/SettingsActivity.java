package org.lorrerel.android.saymytexts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

/**
 * The app's launcher: shows the settings, and sends a test text to SayMyTextService.
 */
public class SettingsActivity extends PreferenceActivity {

    /** Log tag. */
    private static final String TAG = "SettingsActivity";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the documentation and issue tracker preferences open their links through their intents
        addPreferencesFromResource(R.xml.preferences);

        try {
            // Shows the installed version name; on NameNotFoundException the summary is left
            // unset.
            findPreference(getString(R.string.preference_version_key)).setSummary(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no version", e);
        }

        // test SMS: reads a text from the number given, as if it was received
        findPreference(getString(R.string.preference_test_sms_key)).setOnPreferenceChangeListener(
                (preference, number) -> {
                    // The number entered is used as both sender number and name, so no contact
                    // lookup happens and it is read as typed.
                    Intent intent = new Intent(this, SayMyTextService.class);
                    intent.setAction(SayMyTextService.ACTION_READ_SMS);
                    intent.putExtra(SayMyTextService.INTENT_EXTRA_SMS,
                            new SMS((String) number, (String) number, getString(R.string.test_sms_content)));
                    startService(intent);
                    // Returning true lets the preference keep the number entered.
                    return true;
                });
    }
}
