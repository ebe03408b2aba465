/*
 * Exercises the switch details screen reached by tapping SW-1 in the device grid. Each test seeds
 * the switch with MyDevices.addSwitch and opens the grid, and most wait in open until the fetched
 * name shows. The tests cover every displayed field, deleting with the grid refreshing to empty,
 * the change-owner input check and the server's unknown-user reply, dialogs closing while offline,
 * and the details fetch passing the phone's current push id to the server.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResQSwitchDetailsTest extends ServerBacked {

    @Test
    public void showsEveryFieldOfTheSwitch() throws Exception {
        MyDevices.addSwitch(server, Run.signedInAs(server, "ann@example.com"), "SW-1", "Porch switch");
        Activity screen = open(MyDevices.open().get());

        assertEquals("Front door", text(screen, R.id.switch_location_description));
        assertEquals("G-7", text(screen, R.id.switch_group_no));
        // No heartbeat was ever reported for the seeded switch, so the screen shows Never.
        assertEquals("Never", text(screen, R.id.hartbeattime));
        assertEquals("HomeNet", text(screen, R.id.switch_wifi_ssid_1));
        // The secondary SSID was seeded empty, so its section is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.switch_wifi_secondary_title).getVisibility());
        // Seeded as 15550003 with no plus; the screen shows it with one.
        assertEquals("+15550003", text(screen, R.id.switch_siren_contact_number));
        assertEquals("cat@example.com", text(screen, R.id.switch_notify_email_1));
        // The second notify entry holds a mobile number, shown in the second notify slot.
        assertEquals("+15550004", text(screen, R.id.switch_notify_email_2));
        assertEquals(Arrays.asList("Dan Fox", "+15550005", "dan@example.com"), Arrays.asList(text(screen, R.id.device_emergency_name),
                text(screen, R.id.device_emergency_phone), text(screen, R.id.device_emergency_email)));
    }

    @Test
    public void deleteRemovesTheSwitchFromTheGrid() throws Exception {
        MyDevices.addSwitch(server, Run.signedInAs(server, "ann@example.com"), "SW-1", "Porch switch");
        ActivityController<ResQbuttonsGridView> grid = MyDevices.open();
        Activity screen = open(grid.get());

        shadowOf(screen).clickMenuItem(R.id.profile_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits for the details screen to finish, which follows the server's reply to the delete.
        Run.until(screen::isFinishing);
        assertEquals("ResQ Button is removed from your account.", ShadowToast.getTextOfLatestToast());
        // Cycles the grid through pause and resume, then waits for an empty list rather than null.
        // This shows a new fetch ran and returned no devices.
        grid.pause().resume();
        Run.until(() -> Collections.emptyList().equals(MyDevices.serials(grid.get())));
    }

    @Test
    public void changeOwnerTakesAnEmailOrPhoneAndShowsTheServersMessageForAnUnknownUser() throws Exception {
        MyDevices.addSwitch(server, Run.signedInAs(server, "ann@example.com"), "SW-1", "Porch switch");
        Activity screen = open(MyDevices.open().get());

        shadowOf(screen).clickMenuItem(R.id.profile_owner);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText owner = (EditText) dialog.findViewById(R.id.tell_friend_email);
        // A bare word is neither an email nor a phone number, so the field gets the error below.
        owner.setText("zed");
        dialog.findViewById(R.id.tell_friend_submit).performClick();
        assertEquals("Please Enter Valid Email/Phone no.", String.valueOf(owner.getError()));
        owner.setText("zed@example.com");
        dialog.findViewById(R.id.tell_friend_submit).performClick();

        // Waits for the server's answer, which appears as an AlertDialog.
        Run.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("There is no ResQ user with zed@example.com.", message.getText().toString());
        // An unknown owner leaves the details screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void offlineTheFetchDeleteAndChangeOwnerCloseTheirDialogs() throws Exception {
        MyDevices.addSwitch(server, Run.signedInAs(server, "ann@example.com"), "SW-1", "Porch switch");
        Activity grid = MyDevices.open().get();
        // Only taps here; the details screen is built inside the offline block, so its fetch also
        // runs without the network.
        MyDevices.tap(grid, "SW-1");
        AddSafePlaceTest.offline(() -> TrackerButtonDetailsTest.deleteAndChangeOwner(Run.follow(grid)));
    }

    @Test
    public void theFetchGivesTheServerThisPhonesNewPushId() throws Exception {
        MyDevices.addSwitch(server, Run.signedInAs(server, "ann@example.com"), "SW-1", "Porch switch");
        Activity grid = MyDevices.open().get();
        // Changes the stored push id after the grid has loaded but before the details screen
        // opens, so only the details fetch can carry the new id.
        App.myPref.edit().putString("regId", "regid-new").commit();
        open(grid);

        // A second user registers and shares a safe place with the signed-in user. The share's
        // push must reach the new id, which shows the server recorded it from the fetch.
        String bob = Run.register(server, "bob@example.com").getString("UserID");
        String place = Run.post(server, "ResQ_AddSafePlace", new JSONObject().put("UserID", bob).put("LocationName", "Home")
                .put("Message", "Bob is home").put("ResQEmails", new JSONArray().put(new JSONObject().put("Mobile", "+15550100")))
                .put("WiFiInfo", new JSONArray().put(new JSONObject().put("SSID", "BobNet")))).getJSONObject("Data").getString("Identifier");
        Run.post(server, "ResQ_ShareSafePlace", new JSONObject().put("UserID", bob).put("Identifier", place)
                .put("ShareList", new JSONArray().put(new JSONObject().put("Email", "ann@example.com"))));
        // Exactly one push is queued for regid-new: the one from the share.
        assertEquals(1, server.takePushes("regid-new").size());
    }

    /** The grid's switch, once the server's reply has filled its details screen. */
    private static Activity open(Activity grid) {
        MyDevices.tap(grid, "SW-1");
        Activity screen = Run.follow(grid);
        // The switch name is filled from the fetch reply, so its text marks the screen as loaded.
        Run.until(() -> text(screen, R.id.switch_name).equals("Porch switch"));
        return screen;
    }

    /**
     * Returns the text of the TextView with this id as a plain String.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
