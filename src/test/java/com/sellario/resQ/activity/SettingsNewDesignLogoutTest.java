/*
 * Robolectric test that a confirmed logout finishes the main screen, opens sign-in and clears the
 * IsSETUP preference. It also checks that the next start of the app lands on sign-in.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsNewDesignLogoutTest extends ServerBacked {

    @Test
    public void logsOutAfterConfirmingAndTheNextStartOpensSignIn() throws Exception {
        Activity main = Run.signedIn(server);

        main.findViewById(R.id.logout_icon).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the confirmation dialog is what triggers the logout.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Run.until(main::isFinishing);
        assertEquals(SignInUser.class, Run.follow(main).getClass());
        assertEquals("", App.myPref.getString("IsSETUP", ""));
        // The last check starts the app again from scratch, so it shows that the cleared state was
        // kept.
        assertEquals(SignInUser.class, SignInUserTest.signInScreen().getClass());
    }
}
