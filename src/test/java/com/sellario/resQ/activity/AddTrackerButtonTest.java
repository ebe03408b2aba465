/*
 * Tests the add-tracker form opened from the devices grid for serials TR-1 and TR-2. Each test
 * first passes the type dialog the form opens with: a choice, lay or lay1, must be tapped before
 * Next closes it. The test then fills fields and saves through the done menu item. The first test
 * follows the saved tracker through its details and edit screens and checks the server's record,
 * and the others check validation, the offline save, the contacts prompt and Cancel.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddTrackerButtonTest extends ServerBacked {

    @Test
    public void addsATrackerOfTheChosenTypeThenEditKeepsTheTypeAndSavesTheChange() throws Exception {
        String userId = Run.signedInAs(server, "ann@example.com");
        // addForm opens the add form for serial TR-1 from the devices grid; the form first shows
        // the type dialog.
        Activity form = MyDevices.addForm(MyDevices.open().get(), R.id.add_tracker_button, "TR-1");
        Dialog type = ShadowDialog.getLatestDialog();
        // Next with no type chosen leaves the dialog open.
        type.findViewById(R.id.nextbutton).performClick();
        assertTrue(type.isShowing());
        // With lay chosen Next closes it; the server record checked at the end has LocationButton
        // set.
        type.findViewById(R.id.lay).performClick();
        type.findViewById(R.id.nextbutton).performClick();
        assertFalse(type.isShowing());
        // fields and values are parallel arrays: values[i] goes into fields[i], and the details
        // and edit screens are later read in the same order and compared with values.
        int[] fields = {R.id.tracker_name_first, R.id.tracker_description, R.id.tracker_notify_email_1, R.id.tracker_location_device_name1,
                R.id.tracker_location_device_group_no1, R.id.device_emergency_name, R.id.device_emergency_phone};
        String[] values = {"Backpack", "Blue backpack", "+15550004", "Car", "G-1", "Dan Fox", "+15550005"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        ((Spinner) form.findViewById(R.id.tracker_spinner)).setSelection(1);
        shadowOf(form).clickMenuItem(R.id.profile_done);

        Run.until(form::isFinishing);
        // shown checks that the screen the form started displays the tracker named Backpack.
        Activity details = TrackerButtonDetailsTest.shown(Run.follow(form), "Backpack");
        assertEquals("Ms.", LocationButtonDetailsTest.texts(details, R.id.tracker_spinner).get(0));
        assertEquals(Arrays.asList(values), LocationButtonDetailsTest.texts(details, fields));

        shadowOf(details).clickMenuItem(R.id.profile_edit);
        Activity edit = Run.follow(details);
        assertEquals(Arrays.asList(values), LocationButtonDetailsTest.texts(edit, fields));
        assertEquals("Ms.", ((Spinner) edit.findViewById(R.id.tracker_spinner)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.tracker_description)).setText("Red backpack");
        shadowOf(edit).clickMenuItem(R.id.profile_done);

        Run.until(edit::isFinishing);
        Activity changed = TrackerButtonDetailsTest.shown(Run.follow(edit), "Backpack");
        assertEquals("Red backpack", LocationButtonDetailsTest.texts(changed, R.id.tracker_description).get(0));
        // The tracker sits under Data, SmlDev, SmlDevUser and Tracker in the server's reply.
        JSONObject tracker = Run.post(server, "GetSmlDeviceInfo", new JSONObject().put("UserID", userId).put("SerialNo", "TR-1"))
                .getJSONObject("Data").getJSONObject("SmlDev").getJSONObject("SmlDevUser").getJSONObject("Tracker");
        assertTrue(tracker.getBoolean("LocationButton"));
    }

    @Test
    public void aPartlyFilledNotificationIsNotSentOfflineSaveClosesItsDialogAndContactsAreAskedForAgain() {
        Run.signedInAs(server, "ann@example.com");
        Activity form = MyDevices.addForm(MyDevices.open().get(), R.id.add_tracker_button, "TR-1");
        Dialog type = ShadowDialog.getLatestDialog();
        // This test picks lay1 and then fills the entrytitle field.
        type.findViewById(R.id.lay1).performClick();
        type.findViewById(R.id.nextbutton).performClick();
        ((EditText) form.findViewById(R.id.tracker_name_first)).setText("Backpack");
        ((EditText) form.findViewById(R.id.tracker_description)).setText("Blue backpack");
        ((EditText) form.findViewById(R.id.entrytitle)).setText("Welcome");

        shadowOf(form).clickMenuItem(R.id.profile_done);
        // A title without a message is refused on the message field; String.valueOf turns a
        // missing error into "null" so the comparison fails instead of throwing.
        assertEquals("Entry Massage is required.", String.valueOf(((EditText) form.findViewById(R.id.entrymassage)).getError()));
        // The refused save opened no new dialog, so the latest one is still the type dialog.
        assertSame(type, ShadowDialog.getLatestDialog());
        ((EditText) form.findViewById(R.id.entrymassage)).setText("Backpack is back");
        ((EditText) form.findViewById(R.id.entryclick)).setText("http://acme.example");
        // With the message filled the save runs offline, and offline checks that no progress
        // dialog stays showing.
        AddSafePlaceTest.offline(() -> shadowOf(form).clickMenuItem(R.id.profile_done));
        // The emergency contact field's icon must ask for READ_CONTACTS again.
        AddSafePlaceTest.asksForContactsAgain(form, form.findViewById(R.id.emergencyContact_title_clear));
    }

    @Test
    public void aNamedInRangeDeviceNeedsAGroupNoOrAnEmailOrMobileAndCancelLeavesTheForm() {
        Run.signedInAs(server, "ann@example.com");
        Activity grid = MyDevices.open().get();
        Activity form = MyDevices.addForm(grid, R.id.add_tracker_button, "TR-1");
        Dialog type = ShadowDialog.getLatestDialog();
        type.findViewById(R.id.lay1).performClick();
        type.findViewById(R.id.nextbutton).performClick();
        ((EditText) form.findViewById(R.id.tracker_name_first)).setText("Backpack");
        ((EditText) form.findViewById(R.id.tracker_description)).setText("Blue backpack");
        ((EditText) form.findViewById(R.id.tracker_location_device_name1)).setText("Car");

        // A named device with neither a group no. nor a contact is refused with a toast.
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Please Enter Group No. or Email.", ShadowToast.getTextOfLatestToast());
        EditText contact = (EditText) form.findViewById(R.id.tracker_location_device_email_1);
        // "car park" is neither an email nor a mobile number, so the field gets an error.
        contact.setText("car park");
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Enter correct Mobile or Email.", String.valueOf(contact.getError()));
        // Neither refusal closed the form.
        assertFalse(form.isFinishing());

        // A second form from the same grid; Cancel in its type dialog finishes it.
        Activity another = MyDevices.addForm(grid, R.id.add_tracker_button, "TR-2");
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbutton).performClick();
        assertTrue(another.isFinishing());
    }
}
