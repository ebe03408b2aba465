package com.sellario.resQ.reciever;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Tells whether the alert SMS that ResQWatchService sent when offline was delivered.
 */
public class SmsDeliveredReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String text = getResultCode() == Activity.RESULT_OK ? "Alert SMS delivered" : "Alert SMS not delivered";
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
