package org.lorrerel.android.saymytexts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Receives incoming texts and hands each one to SayMyTextService for reading.
 */
public class SmsReceivedBroadcastReceiver extends BroadcastReceiver {

    /** Log tag. */
    private static final String TAG = "SmsReceivedBroadcastReceiver";

    /** Last text handed on, against which equal texts are blocked. */
    private static SMS lastSms;

    @Override
    public void onReceive(Context context, Intent intent) {
        // One SmsMessage per PDU carried by the intent.
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);

        // the parts of a long text arrive together, in order
        StringBuilder message = new StringBuilder();
        for (SmsMessage part : parts) {
            message.append(part.getMessageBody());
        }
        // All parts come from the same sender, so the first one gives the number.
        String number = parts[0].getOriginatingAddress();
        Log.d(TAG, "received from " + number);

        // Off by default: equal texts are then read each time.
        boolean blockEqualSms = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.preference_block_equals_sms_key), false);
        // Only the text just before counts: A, B, A reads all three, A, A reads the first only.
        if (blockEqualSms && lastSms != null && lastSms.getSenderNumber().equals(number)
                && lastSms.getMessage().equals(message.toString())) {
            return;
        }
        SMS sms = new SMS(number, findContactName(context, number), message.toString());
        // Kept even while blocking is off, so switching it on compares against the latest text.
        lastSms = sms;

        Intent serviceIntent = new Intent(context, SayMyTextService.class);
        serviceIntent.setAction(SayMyTextService.ACTION_READ_SMS);
        serviceIntent.putExtra(SayMyTextService.INTENT_EXTRA_SMS, sms);
        context.startService(serviceIntent);
    }

    /**
     * @return the contact's name for this number, or the number when there is none
     */
    protected String findContactName(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // try-with-resources closes the cursor and skips the close when the query returns null.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        // Also when the query gives no row or no cursor, so the name read aloud is never null.
        return number;
    }
}
