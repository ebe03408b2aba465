/*
 * Posts a notification asking the user to turn Bluetooth back on when the adapter reports it is
 * off, and removes that notification when the adapter reports it is on. Adapter state changes and
 * A2DP connection changes both lead here, and each reads the same state extra. The turning-on and
 * turning-off states are only logged. Posting and cancelling both use notification id 5, so the on
 * case clears the notice that the off case posted.
 */
package com.sellario.resQ.reciever;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sellario.resQ.R;
import com.sellario.resQ.app.AppConfig;

public class BlueToothReceiver extends BroadcastReceiver {

    NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d("BlueToothReceiver","Bt receiver invoked "+action);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) || action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
        {
            Log.d("BluetoothReceiver","Action_State_Change");

            // If the extra is absent the value is BluetoothAdapter.ERROR, which matches no case
            // and falls through to the default branch without doing anything.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);

            Log.d("BluetoothReceiver","Action = " + state);
            switch (state) {

                case BluetoothAdapter.STATE_OFF: {

                    Intent notificationIntent = new Intent();
                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher);
                    // Auto-cancel removes the notice when it is tapped. DEFAULT_ALL turns on the
                    // default sound, vibration and lights alongside the custom sound set above.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setLargeIcon(bm)
                            .setSound(AppConfig.NOTIFICATION_URI)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setColor(context.getResources().getColor(R.color.colorAccent))
                            .setContentTitle("SafeAlert")
                            .setContentText("Your Bluetooth is turned off. SafeAlert requires you to turn On the Bluetooth in order to work")
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true);

                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Big-text style shows the long message in full when the notification is
                    // expanded, instead of one truncated line of content text.
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText("Your Bluetooth is turned off. SafeAlert requires you to turn On the Bluetooth in order to work");

                    mBuilder.setStyle(style);
                    mBuilder.setContentIntent(contentIntent);

                    Log.d("BluetoothReceiver","Throwing notification");

                    int notificationId = 5;
                    // Channel ids exist only from Android O; on older releases the call is
                    // skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder.setChannelId("resQ_channel_01");
                    }
                    mNotificationManager.notify(notificationId,mBuilder.build());
                    break;
                }

                case BluetoothAdapter.STATE_ON: {

                    int notificationId = 5;
                    Log.d("BluetoothReceiver","State no");
                    // Cancelling id 5 removes the off notice posted earlier; if none is showing,
                    // the call has no visible effect.
                    mNotificationManager.cancel(notificationId);
                    break;
                }

                case BluetoothAdapter.STATE_TURNING_OFF: {
                    Log.d("BluetoothReceiver","State Turning off");
                    break;
                }

                case BluetoothAdapter.STATE_TURNING_ON: {
                    Log.d("BluetoothReceiver","State Turning on");
                    break;
                }
                default:{
                    break;
                }
            }

        }

    }
}
