/*
 * Sets the shared App.deviceinuse flag to false whenever this receiver gets a broadcast, whatever
 * the intent holds.
 */
package com.sellario.resQ.GcmNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellario.resQ.app.App;

public class NotificationDismissedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        App.deviceinuse =false;
    }
}
