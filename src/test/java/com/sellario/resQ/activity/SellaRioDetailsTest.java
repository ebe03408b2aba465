/*
 * Robolectric tests of a ResQ button's details screen, which opens when the button's cell is
 * tapped in the My devices grid. Each test first registers buttons on the server and then uses the
 * screen's menu. Edit opens a form whose done item saves and finishes it. Delete asks for
 * confirmation, and owner asks for an email in a dialog; both finish the screen, and the tests
 * follow it to the grid to see which serials remain. Another test removes the network before the
 * screen starts and checks the offline message. The private open waits until the server's reply
 * has filled the serial field.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Switch;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SellaRioDetailsTest extends ServerBacked {

    @Test
    public void showsTheButtonAndEditSendsAnUpdate() throws Exception {
        MyDevices.addButton(server, Run.signedInAs(server, "ann@example.com"), "RB-1", "Handbag");
        ActivityController<SellaRioDetails> details = open("RB-1");
        Activity screen = details.get();
        // None of the values checked here is set in this test; they reach the screen through the
        // server's reply for RB-1.
        assertEquals("Handbag", text(screen, R.id.device_nickname));
        assertEquals("+15550001", text(screen, R.id.device_phone));
        assertEquals("Bob Ray", text(screen, R.id.device_emergency_name));
        assertEquals("+15550002", text(screen, R.id.device_emergency_phone));
        assertTrue(((Switch) screen.findViewById(R.id.device_notify_switch)).isChecked());

        shadowOf(screen).clickMenuItem(R.id.profile_edit);
        // The form starts with the current values, so only the three fields set below change.
        Activity form = Run.follow(screen);
        assertEquals("RB-1", text(form, R.id.device_serialno));
        assertEquals("+15550001", text(form, R.id.device_phone));
        assertEquals("bob@example.com", text(form, R.id.device_emergency_email));
        ((EditText) form.findViewById(R.id.device_nickname)).setText("Work bag");
        ((EditText) form.findViewById(R.id.device_emergency_alarm_code)).setText("1234");
        ((EditText) form.findViewById(R.id.device_alarm_code)).setText("5678");
        // The done item sends the update. Afterwards the nickname shows the change, and the phone
        // shows that a field left alone keeps its value.
        shadowOf(form).clickMenuItem(R.id.profile_done);

        Run.until(form::isFinishing);
        // The details controller is stopped and started so that the screen shows the saved data
        // again. Run.until then waits until the new nickname appears.
        details.stop().start();
        Run.until(() -> text(screen, R.id.device_nickname).equals("Work bag"));
        assertEquals("+15550001", text(screen, R.id.device_phone));
    }

    @Test
    public void deleteRemovesTheButtonFromTheGrid() throws Exception {
        String userId = Run.signedInAs(server, "ann@example.com");
        MyDevices.addButton(server, userId, "RB-1", "Handbag");
        // A second button is registered so that the grid check can show that only the deleted
        // serial is removed.
        MyDevices.addButton(server, userId, "RB-2", "Car keys");
        Activity screen = open("RB-1").get();

        shadowOf(screen).clickMenuItem(R.id.profile_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Run.until(screen::isFinishing);
        assertEquals("ResQ Button is removed from your account.", ShadowToast.getTextOfLatestToast());
        Activity grid = Run.follow(screen);
        // The grid is polled because its list only changes after the server has answered.
        Run.until(() -> Arrays.asList("RB-2").equals(MyDevices.serials(grid)));
    }

    @Test
    public void changeOwnerMovesTheButtonToTheUserNamed() throws Exception {
        // The new owner's account is created first so the owner dialog can name it. Signing in
        // afterwards makes the other user the phone's user.
        String bob = Run.signedInAs(server, "bob@example.com");
        MyDevices.addButton(server, Run.signedInAs(server, "ann@example.com"), "RB-1", "Handbag");
        Activity screen = open("RB-1").get();

        shadowOf(screen).clickMenuItem(R.id.profile_owner);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tell_friend_email)).setText("bob@example.com");
        dialog.findViewById(R.id.tell_friend_submit).performClick();

        Run.until(screen::isFinishing);
        assertEquals("Handbag now belongs to bob@example.com.", ShadowToast.getTextOfLatestToast());
        Activity grid = Run.follow(screen);
        // After the move the button leaves the phone user's grid entirely, and the server lists it
        // under the new owner's UserID.
        Run.until(() -> Collections.emptyList().equals(MyDevices.serials(grid)));
        JSONObject bobs = Run.post(server, "GetMyResQButtons", new JSONObject().put("UserID", bob));
        assertEquals("RB-1", bobs.getJSONObject("Data").getJSONArray("SmlDevs").getJSONObject(0).getString("SerialNo"));
    }

    @Test
    public void offlineItSaysSoAndDropsTheWaitDialog() throws Exception {
        MyDevices.addButton(server, Run.signedInAs(server, "ann@example.com"), "RB-1", "Handbag");
        Activity grid = MyDevices.open().get();
        MyDevices.tap(grid, "RB-1");
        // The network is removed after the tap but before the details activity is built, so the
        // screen's first request runs with no connection.
        shadowOf((ConnectivityManager) grid.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Activity screen = Robolectric.buildActivity(SellaRioDetails.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        assertEquals("No Internet Connection", SignInUserTest.snackbar(screen));
        // The wait dialog shown for that request must have been dismissed, not left open behind
        // the message.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The button's details screen, opened from the grid, once the server's reply has filled it. */
    private static ActivityController<SellaRioDetails> open(String serialNo) {
        // The tap only records an intent. The activity is built from it, and the helper polls
        // until the serial field shows the requested serial, which means the reply has been
        // applied.
        Activity grid = MyDevices.open().get();
        MyDevices.tap(grid, serialNo);
        ActivityController<SellaRioDetails> details =
                Robolectric.buildActivity(SellaRioDetails.class, shadowOf(grid).getNextStartedActivity()).setup();
        Run.until(() -> text(details.get(), R.id.device_serialno).equals(serialNo));
        return details;
    }

    /**
     * Every field read here, on the details screen and on the edit form, is an EditText.
     */
    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }
}
