/*
 * Tests where SplashScreen sends a user: to sign-in when no setup is stored, registering for push
 * meanwhile, or to the main screen when setup is stored as done.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sellario.resQ.Run;
import com.sellario.resQ.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void newUserSignsInAndIsRegisteredForPush() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignInUser.class.getName(), next.getComponent().getClassName());
        // Push registration finishes after the splash has moved on, so the stored regId is polled
        // for.
        Run.until(() -> !App.myPref.getString("regId", "").isEmpty());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void setUpUserOpensTheMainScreen() {
        // commit writes the flag synchronously, so it is stored before the splash is built and
        // reads it.
        App.myPref.edit().putString("IsSETUP", "Done").commit();

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SettingsNewDesign.class.getName(), next.getComponent().getClassName());
    }
}
