/*
 * Tests adding and editing an Alexa-enabled device from its list screen. The list starts each form
 * for a result: form starts the intent the list last asked for. done then saves the form, checks
 * the STATUS extra it set (1 for an add, 2 for an update here) and hands the result back to the
 * list. setUp stores a last phone position in preferences before each test, and one test removes
 * it to check a save still completes. pickAddress waits three seconds, then answers the place
 * picker with a fixed place at the given address.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddMyAlexaEnabledTest extends ServerBacked {

    /**
     * Runs after the inherited startServer, since JUnit runs a superclass's Before methods first.
     */
    @Before
    public void setUp() {
        // The phone's last position, as the main screen keeps it.
        App.getPref().put("prevLatitude", "40.0");
        App.getPref().put("prevLongitude", "-75.0");
    }

    @Test
    public void addsADeviceAtThePickedAddressAndUpdatesIt() throws Exception {
        MyAlexaEnabled list = MyAlexaEnabledTest.open(Run.mainScreenAs(server, "ann@example.com"));
        ListView devices = list.findViewById(R.id.my_alexa_list);
        ((EditText) list.findViewById(R.id.my_alexa_pin)).setText("4821");
        list.findViewById(R.id.add_my_alexa).performClick();
        Activity form = form(list);
        // Name and mobile come prefilled for the signed-in user before any field is set.
        assertEquals("Ann Lee", text(form, R.id.nametext));
        assertEquals("+15555550123", text(form, R.id.mobiletext));
        set(form, R.id.nicknametext, "Kitchen");
        set(form, R.id.myfamilymname, "Bob Ray");
        set(form, R.id.myfamilymmobile, "+15550002");
        pickAddress(form, "1 Main St");
        assertEquals("1 Main St", text(form, R.id.editAddresstext));
        done(form, list, 1);
        assertEquals("Kitchen has been added.", ShadowToast.getTextOfLatestToast());
        // The list fills from the server after it receives the result, so the test waits for one
        // row.
        Run.until(() -> devices.getCount() == 1);
        assertTrue(Run.visibleTexts(list).contains("1 Main St"));

        // Clicking row 0 opens the same form again, now for editing that device.
        devices.performItemClick(null, 0, 0);
        Activity edit = form(list);
        assertEquals("Kitchen", text(edit, R.id.nicknametext));
        assertEquals("+15555550123", text(edit, R.id.mobiletext));
        assertEquals("+15550002", text(edit, R.id.myfamilymmobile));
        set(edit, R.id.nicknametext, "Kitchen Echo");
        done(edit, list, 2);
        assertEquals("Kitchen Echo has been updated.", ShadowToast.getTextOfLatestToast());
        Run.until(() -> Run.visibleTexts(list).contains("Kitchen Echo"));
        // The update replaced the entry instead of adding one, so the count stays 1.
        assertEquals(1, devices.getCount());
        JSONObject stored = Run.post(server, "ResQ_GetMyAlexaDevices", new JSONObject().put("UserID", App.myPref.getString("UserID", "")))
                .getJSONObject("Data").getJSONArray("AlexaDevices").getJSONObject(0);
        assertEquals("Bob Ray", stored.getJSONArray("FindMyPhone").getJSONObject(0).getString("Name"));
        // The stored latitude is the picked place's 40.0005, not the saved phone position 40.0.
        // The delta of 0 demands an exact match.
        assertEquals(40.0005, stored.getJSONObject("Address").getDouble("Latitude"), 0);
    }

    @Test
    public void refusesAMobileWithLettersAndShowsTheServersRefusalOfAMissingPin() {
        MyAlexaEnabled list = MyAlexaEnabledTest.open(Run.mainScreenAs(server, "ann@example.com"));
        list.findViewById(R.id.add_my_alexa).performClick();
        Activity form = form(list);
        set(form, R.id.nicknametext, "Kitchen");
        pickAddress(form, "1 Main St");
        set(form, R.id.mobiletext, "+1555CALLME");
        // Keeps the latest dialog from before the save. assertSame then shows the letter check
        // stopped the save before any dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Owner mobile number is required", ((EditText) form.findViewById(R.id.mobiletext)).getError().toString());
        assertSame(before, ShadowDialog.getLatestDialog());

        set(form, R.id.mobiletext, "+15550001");
        shadowOf(form).clickMenuItem(R.id.profile_done);
        // With a valid mobile but no PIN, the save reaches the server, whose refusal shows as an
        // AlertDialog message.
        Run.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please enter the PIN your Alexa device gave you.", message.getText().toString());
        assertFalse(form.isFinishing());
    }

    @Test
    public void offlineSaveClosesItsDialogAndAPhoneWithoutASavedPositionStillSaves() {
        MyAlexaEnabled list = MyAlexaEnabledTest.open(Run.mainScreenAs(server, "ann@example.com"));
        ((EditText) list.findViewById(R.id.my_alexa_pin)).setText("4821");
        list.findViewById(R.id.add_my_alexa).performClick();
        Activity form = form(list);
        set(form, R.id.nicknametext, "Kitchen");
        pickAddress(form, "1 Main St");
        // The saved position is removed after the address pick, and the save below still finishes
        // with STATUS 1.
        App.getPref().remove("prevLatitude");
        App.getPref().remove("prevLongitude");
        AddSafePlaceTest.offline(() -> shadowOf(form).clickMenuItem(R.id.profile_done));
        done(form, list, 1);
        assertEquals("Kitchen has been added.", ShadowToast.getTextOfLatestToast());
    }

    /** The form the list opened last, shown as Android would. */
    private static Activity form(Activity list) {
        // peek leaves the intent queued, so done can still take it with
        // getNextStartedActivityForResult when passing back the result.
        return Run.start(shadowOf(list).peekNextStartedActivityForResult().intent);
    }

    /** Saves the form and hands its result to the list, as Android would. */
    private static void done(Activity form, Activity list, int status) {
        shadowOf(form).clickMenuItem(R.id.profile_done);
        Run.until(form::isFinishing);
        // getIntExtra yields 0 when STATUS is missing, which matches neither 1 nor 2.
        assertEquals(status, shadowOf(form).getResultIntent().getIntExtra("STATUS", 0));
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /** Picks a place on the place picker stand-in, a while after the form opened (it ignores quick taps). */
    private static void pickAddress(Activity form, String address) {
        // Moves the main looper clock three seconds ahead so the form does not ignore the click as
        // too soon after opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        form.findViewById(R.id.editAddresstext).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // Only the address varies between calls; the name "Home" and coordinates 40.0005, -75.0
        // are fixed.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("place_name", "Home")
                .putExtra("place_address", address).putExtra("place_latitude", 40.0005).putExtra("place_longitude", -75.0));
    }

    private static void set(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static String text(Activity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }
}
