/*
 * Decides, once per launch, between clearing a notification and forwarding to the next screen, and
 * finishes itself in both cases so it does not stay on the back stack. Push registration starts on
 * its own thread and is not awaited, so the next screen opens before any registration id is
 * stored.
 */
package com.sellario.resQ.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sellario.resQ.GcmNotification.Config;
import com.sellario.resQ.app.App;

import java.io.IOException;

/**
 * The launcher: registers for push messages, then opens the main screen for a user who is set up, or sign-in otherwise.
 * The "Ignore" action of a shared-place notification comes here too, and only clears that notification.
 */
public class SplashScreen extends AppCompatActivity {

    private static final String TAG = SplashScreen.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The Ignore path returns before registration and forwarding; a missing "notificationId"
        // cancels id 0.
        if (intent.hasExtra("ignore")) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(intent.getIntExtra("notificationId", 0));
            finish();
            return;
        }
        registerForPush();
        // Any non-empty value counts as set up.
        String setup = App.myPref.getString("IsSETUP", "");
        Intent next = new Intent(this, setup.isEmpty() ? SignInUser.class : SettingsNewDesign.class);
        if (intent.getExtras() != null) {
            // Forwarded so notification data reaches the next screen.
            next.putExtras(intent.getExtras());
        }
        startActivity(next);
        finish();
    }

    private void registerForPush() {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // register blocks on the network, hence the thread; on failure "regId" keeps
                    // whatever value it had.
                    String regId = gcm.register(Config.GOOGLE_PROJECT_ID);
                    App.myPref.edit().putString("regId", regId).apply();
                } catch (IOException e) {
                    Log.e(TAG, "Push registration failed: " + e.getMessage());
                }
            }
        }).start();
    }
}
