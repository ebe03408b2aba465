/*
 * Robolectric tests of a tracker's details screen, opened from the device grid for a tracker
 * "TR-1" named "Backpack" that MyDevices.addTracker registers for a signed-in user. open taps the
 * grid and waits, through shown, until the server's reply has filled the screen. The tests then
 * check the filled fields, and that the location field opens nothing while the tracker has no
 * location. They also cover deleting the tracker and handing it to another user through the
 * profile_owner menu, both online and offline. The expected texts are the tracker's details as
 * addTracker stores them.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackerButtonDetailsTest extends ServerBacked {

    @Test
    public void showsEveryFieldAndThatTheTrackerHasNoLocationYet() throws Exception {
        // The tracker belongs to the user Run.signedInAs creates, and MyDevices.open then shows
        // that user's grid.
        MyDevices.addTracker(server, Run.signedInAs(server, "ann@example.com"), "TR-1", "Backpack");
        Activity screen = open(MyDevices.open().get());

        // Values are read in the order of the ids passed, so each expected text lines up with one
        // view; the last one is the location field's placeholder.
        assertEquals(Arrays.asList("Ms.", "Blue backpack", "cat@example.com", "+15550004", "Car", "G-1", "car@example.com",
                "Dan Fox", "+15550005", "dan@example.com", "No location yet"), LocationButtonDetailsTest.texts(screen,
                R.id.tracker_spinner, R.id.tracker_description, R.id.tracker_notify_email_1, R.id.tracker_notify_email_2,
                R.id.tracker_location_device_name1, R.id.tracker_location_device_group_no1, R.id.tracker_location_device_email_1,
                R.id.device_emergency_name, R.id.device_emergency_phone, R.id.device_emergency_email, R.id.tracker_currentLocation));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.inrangelay).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.notifcontentlayout).getVisibility());

        // The location view is held before the queue of started screens is emptied, so the
        // assertion below sees only what the touch starts.
        View location = screen.findViewById(R.id.tracker_currentLocation);
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // screens the app started before: the Bluetooth request of the main screen, the grid and this one
        }
        // An ACTION_UP one pixel inside the right edge, at y 1; with no location yet, the touch
        // may start no screen.
        location.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, location.getRight() - 1, 1, 0));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesTheTrackerFromTheGrid() throws Exception {
        MyDevices.addTracker(server, Run.signedInAs(server, "ann@example.com"), "TR-1", "Backpack");
        Activity screen = open(MyDevices.open().get());

        // The deletion is asked for and confirmed through the same steps the safe-place test uses.
        SafePlacesDetailsTest.askToDelete(screen);

        // The screen closes only after the server confirmed. The grid it returns to must then drop
        // TR-1, leaving it with no serials at all.
        Run.until(screen::isFinishing);
        assertEquals("ResQ Button is removed from your account.", ShadowToast.getTextOfLatestToast());
        Activity grid = Run.follow(screen);
        Run.until(() -> Collections.emptyList().equals(MyDevices.serials(grid)));
    }

    @Test
    public void changeOwnerHandsTheTrackerToAnotherUser() throws Exception {
        // The second user is registered first so that his UserID is at hand for the server query
        // below.
        String bob = Run.register(server, "bob@example.com").getString("UserID");
        MyDevices.addTracker(server, Run.signedInAs(server, "ann@example.com"), "TR-1", "Backpack");
        Activity screen = open(MyDevices.open().get());

        shadowOf(screen).clickMenuItem(R.id.profile_owner);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tell_friend_email)).setText("bob@example.com");
        dialog.findViewById(R.id.tell_friend_submit).performClick();

        Run.until(screen::isFinishing);
        assertEquals("Backpack now belongs to bob@example.com.", ShadowToast.getTextOfLatestToast());
        // The server, not the app, is asked for the new owner's buttons, so the first SmlDevs
        // entry must now be TR-1.
        JSONObject bobs = Run.post(server, "GetMyResQButtons", new JSONObject().put("UserID", bob)).getJSONObject("Data");
        assertEquals("TR-1", bobs.getJSONArray("SmlDevs").getJSONObject(0).getString("SerialNo"));
    }

    @Test
    public void offlineDeleteAndChangeOwnerCloseTheirDialogs() throws Exception {
        MyDevices.addTracker(server, Run.signedInAs(server, "ann@example.com"), "TR-1", "Backpack");
        Activity screen = open(MyDevices.open().get());
        // Both actions run inside AddSafePlaceTest.offline, on a screen filled while the server
        // could still be reached.
        AddSafePlaceTest.offline(() -> deleteAndChangeOwner(screen));
    }

    /** Deletes the device, then hands it to Bob. */
    static void deleteAndChangeOwner(Activity screen) {
        // The deletion comes first, and the owner dialog is then opened on the same, still open
        // screen.
        SafePlacesDetailsTest.askToDelete(screen);
        shadowOf(screen).clickMenuItem(R.id.profile_owner);
        // getLatestDialog is the dialog the menu click just opened; its email field and submit
        // button are the same views the owner-change test uses.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tell_friend_email)).setText("bob@example.com");
        dialog.findViewById(R.id.tell_friend_submit).performClick();
    }

    /** The grid's tracker, once the server's reply has filled its details screen. */
    private static Activity open(Activity grid) {
        // Run.follow returns the details screen the tap started.
        MyDevices.tap(grid, "TR-1");
        return shown(Run.follow(grid), "Backpack");
    }

    /** The tracker's details screen once the server's reply has filled it. */
    static Activity shown(Activity details, String name) {
        // get(0) is the one name field asked for; the wait ends once it shows the tracker's name,
        // which only the server's reply fills in.
        Run.until(() -> LocationButtonDetailsTest.texts(details, R.id.tracker_name_first).get(0).equals(name));
        return details;
    }
}
