/*
 * Forwards each bluetooth broadcast it receives to SayMyTextService as an ACTION_MANAGE_BT_DEVICE
 * start, carrying the device from the broadcast and a flag for whether it was added.
 */
package org.lorrerel.android.saymytexts;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the connections and disconnections of bluetooth devices to SayMyTextService.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, SayMyTextService.class);
        serviceIntent.setAction(SayMyTextService.ACTION_MANAGE_BT_DEVICE);
        serviceIntent.putExtra(SayMyTextService.INTENT_EXTRA_BT_DEVICE,
                intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        // The flag is true only for ACTION_ACL_CONNECTED, so any other action this receiver gets,
        // such as a disconnection, is sent as a removal.
        serviceIntent.putExtra(SayMyTextService.INTENT_EXTRA_ADD_BT_DEVICE,
                BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()));
        context.startService(serviceIntent);
    }
}
