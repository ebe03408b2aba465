/*
 * Posts a reminder notification eight hours after setAlarm is called. Its text says volunteer
 * notifications were turned off, and tapping it opens SettingsNewDesign. setAlarm schedules a
 * one-shot broadcast back to this receiver, onReceive posts notification 25, and cancelAlarm
 * cancels the pending broadcast and that notification. Both setAlarm and cancelAlarm build the
 * PendingIntent from this receiver class with request code 0, which lets the cancel match the
 * scheduled alarm.
 */
package com.sellario.resQ.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.sellario.resQ.R;
import com.sellario.resQ.activity.SettingsNewDesign;

import java.util.Calendar;

public class NotificationAlarmReceiver extends WakefulBroadcastReceiver {

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent intent1 = new Intent(context,SettingsNewDesign.class);
        NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap mbitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        // setAutoCancel(false) keeps the notification shown after it is tapped.
        NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(context)
                .setLargeIcon(mbitmap)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("ResQ Button")
                .setContentText("")
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(false);

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with request code 0 and refreshes
        // its extras.
        PendingIntent pendingIntent =PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        // The content text is empty, so the message appears through the expanded big-text style.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText
                ("You have turned off your Volunteer notification since 8 Hours")).setContentIntent(pendingIntent);

        // Id 25 is shared with cancelAlarm, and posting again replaces the notification instead of
        // adding a second one.
        mNotificationManager.notify(25, mBuilder.build());


    }

    public void setAlarm(Context context) {

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        // Used below with ELAPSED_REALTIME_WAKEUP. 8 * 3600000 is 28,800,000 ms, counted on a
        // clock that keeps running while the device sleeps, and the device wakes to deliver the
        // alarm.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 30);

        // Fire once, 8 hours from now
        alarmMgr.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 8 * 3600000, alarmIntent);

    }


    public void cancelAlarm(Context context) {
        // If the alarm has been set, cancel it.

        NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationAlarmReceiver.class), 0);
        if (alarmMgr!= null) {
            // An equal PendingIntent removes the alarm that setAlarm scheduled, and notification
            // 25 is cleared along with it.
            alarmMgr.cancel(alarmIntent);
            mNotificationManager.cancel(25);
        }

    }

}
