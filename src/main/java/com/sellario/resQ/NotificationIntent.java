/*
 * Activity that cancels the notification posted with id 10 as soon as it is created, then finishes
 * at once without setting any layout.
 */
package com.sellario.resQ;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class NotificationIntent extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(10);
        finish();
    }
}
