/*
 * Tests the form that adds a button device. It covers a full add through the device grid, the PIN
 * checks that keep the form open, and the refusal of a serial another user already holds. It also
 * covers an offline save with the GPS listener count after repeated resumes, and the contacts
 * permission path of the emergency contact icon. Each test signs in against the server first, and
 * fill and pins set the form's text fields. The stored record is read back with a GetSmlDeviceInfo
 * post to check what the save sent.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.widget.EditText;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddButtonTest extends ServerBacked {

    @Test
    public void addsAButtonWithHashedPinsThatThenShowsInTheGrid() throws Exception {
        // The returned user id is sent later in the GetSmlDeviceInfo post that reads back the
        // stored button.
        String userId = Run.signedInAs(server, "ann@example.com");
        ActivityController<ResQbuttonsGridView> grid = MyDevices.open();
        shadowOf(grid.get()).clickMenuItem(R.id.add_resq_button);
        Activity form = Run.follow(grid.get());
        // The first name field already holds "Ann" before fill sets anything, so the form opens
        // prefilled for the signed-in user.
        assertEquals("Ann", text(form, R.id.device_firstname));

        fill(form, "RB-1");
        pins(form, "1234", "5678");
        shadowOf(form).clickMenuItem(R.id.profile_done);

        Run.until(form::isFinishing);
        // Cycles the grid through pause and resume after the form closes, then waits until RB-1
        // appears among its serials.
        grid.pause().resume();
        Run.until(() -> MyDevices.serials(grid.get()).contains("RB-1"));
        JSONObject button = Run.post(server, "GetSmlDeviceInfo", new JSONObject().put("UserID", userId).put("SerialNo", "RB-1"))
                .getJSONObject("Data").getJSONObject("SmlDev").getJSONObject("SmlDevUser");
        // The server holds each PIN as Run.hash of the typed digits, so comparing with "1234"
        // directly would fail.
        assertEquals(Run.hash("1234"), button.getString("EmergencyPin"));
        assertEquals(Run.hash("5678"), button.getString("DisablePin"));
        assertEquals("Bob Ray", button.getJSONArray("EmergencyContacts").getJSONObject(0).getString("Name"));
    }

    @Test
    public void bothPinsMustBeGivenAndDiffer() {
        Run.signedInAs(server, "ann@example.com");
        Activity form = Robolectric.buildActivity(AddButton.class).setup().get();
        fill(form, "RB-1");

        // With no PINs filled, the first save reports the missing emergency PIN. Each later step
        // fixes one fault so the next check's toast shows, ending with two equal PINs.
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Please enter an emergency pin", ShadowToast.getTextOfLatestToast());
        pins(form, "1234", "");
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Please enter a disable Pin", ShadowToast.getTextOfLatestToast());
        pins(form, "1234", "1234");
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("The Disable and Emergency Alarm pins must me different , please Reenter", ShadowToast.getTextOfLatestToast());
        // Drains the main looper so any deferred finish would already have run before the form is
        // checked as still open.
        ShadowLooper.idleMainLooper();
        assertFalse(form.isFinishing());
    }

    @Test
    public void aSerialAnotherUserOwnsIsRefused() throws Exception {
        // Bob registers RB-9 first; signing in as Ann afterwards makes her the user behind the
        // form.
        MyDevices.addButton(server, Run.signedInAs(server, "bob@example.com"), "RB-9", "Bob's button");
        Run.signedInAs(server, "ann@example.com");
        Activity form = Robolectric.buildActivity(AddButton.class).setup().get();
        fill(form, "RB-9");
        pins(form, "1234", "5678");

        shadowOf(form).clickMenuItem(R.id.profile_done);

        // The refusal comes back from the server, so the test waits for the toast text instead of
        // reading it at once.
        Run.until(() -> "The device RB-9 is registered to another user.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        // A grid opened afterwards for Ann lists no serials, so the refused add stored nothing for
        // her.
        assertTrue(MyDevices.serials(MyDevices.open().get()).isEmpty());
    }

    @Test
    public void offlineSaveClosesItsDialogAndResumingKeepsOneGpsListener() {
        Run.signedInAs(server, "ann@example.com");
        // Fine location is granted before setup so the form can register for GPS updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<AddButton> controller = Robolectric.buildActivity(AddButton.class).setup();
        // After two pause and resume cycles exactly one GPS listener remains, so each resume does
        // not pile up another.
        controller.pause().resume().pause().resume();
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        Activity form = controller.get();
        fill(form, "RB-1");
        pins(form, "1234", "5678");
        // The save is made inside AddSafePlaceTest.offline, the same helper the safe place tests
        // use for saving with no connection.
        AddSafePlaceTest.offline(() -> shadowOf(form).clickMenuItem(R.id.profile_done));
    }

    @Test
    public void aContactIconAsksAgainAfterADenialAndKeepsANumberPickedWithoutPlus() {
        Run.signedInAs(server, "ann@example.com");
        Activity form = Robolectric.buildActivity(AddButton.class).setup().get();
        AddSafePlaceTest.asksForContactsAgain(form, form.findViewById(R.id.emergencyContact_title_clear));
        // The picked number has no plus, and the phone field then shows "+5550100", so the form
        // adds the plus.
        MyDevices.allowContactsAndPickNumber(form, "5550100");
        assertEquals("+5550100", text(form, R.id.device_emergency_phone));
    }

    /** Everything the form asks for but the PINs. */
    private static void fill(Activity form, String serialNo) {
        set(form, R.id.device_serialno, serialNo);
        set(form, R.id.device_nickname, "Handbag");
        set(form, R.id.device_firstname, "Ann");
        set(form, R.id.device_email, "ann@example.com");
        set(form, R.id.device_emergency_name, "Bob Ray");
        set(form, R.id.device_emergency_phone, "+15550002");
        set(form, R.id.device_emergency_email, "bob@example.com");
    }

    /**
     * Sets the emergency PIN, then the disable PIN. Passing "" leaves a field empty for the
     * validation test.
     */
    private static void pins(Activity form, String emergencyPin, String disablePin) {
        set(form, R.id.device_emergency_alarm_code, emergencyPin);
        set(form, R.id.device_alarm_code, disablePin);
    }

    private static void set(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Reads an EditText's current text, used here to check values the form filled in itself.
     */
    private static String text(Activity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }
}
