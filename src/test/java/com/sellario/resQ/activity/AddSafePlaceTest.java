/*
 * Tests the add-safe-place form for Wi-Fi places: saving and editing through the list, filling a
 * contact from the phone book, and three refusals. The helpers fake what surrounds the form.
 * inRange sets the Wi-Fi scan results and pickAddress and pickContact answer the form's started
 * activities with crafted result intents. offline removes the active network for one step and
 * cursor builds content-resolver rows. offline, asksForContactsAgain and pickContact are
 * package-visible and reused by other tests. Picked latitudes are measured against the last
 * position that setUp stores.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;
import com.sellario.resQ.model.MySafePlace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddSafePlaceTest extends ServerBacked {

    /**
     * Every test starts with the phone's last known position at 40.0, -75.0 in the app's prefs;
     * pickAddress places its picks north of that point.
     */
    @Before
    public void setUp() {
        App.getPref().put("prevLatitude", "40.0");
        App.getPref().put("prevLongitude", "-75.0");
    }

    @Test
    public void addsAWifiPlaceTellsItsContactsAndEditsIt() throws Exception {
        // One network in range, so the form has a Wi-Fi network to attach to the place.
        inRange("HomeNet");
        Activity main = Run.mainScreenAs(server, "ann@example.com");
        ActivityController<SafePlaces> list = SafePlacesTest.open(main);
        list.get().findViewById(R.id.add_wifi_safe_place).performClick();
        Activity form = Run.follow(list.get());
        fill(form, "Home", "Ann is home", "bob@example.com");
        // 40.0005 is 0.0005 degrees north of the stored 40.0, about 56 m, and is accepted;
        // refusesAnAddressTooFarAwayAndNoNetwork shows 40.01 is refused.
        pickAddress(form, 40.0005);
        // The offline save leaves the form open, so the next click saves it for real.
        offline(() -> shadowOf(form).clickMenuItem(R.id.profile_done));
        shadowOf(form).clickMenuItem(R.id.profile_done);
        Run.until(form::isFinishing);
        // Waits until the server's outbox holds an Entry notification addressed to the contact
        // typed into the form; each message is a JSON object with To and NotificationType members.
        Run.until(() -> server.outbox().stream().anyMatch(m -> m.get("To").getAsString().equals("bob@example.com")
                && m.get("NotificationType").getAsString().equals("Entry")));

        list.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The row shows the place name and the network name after a "Wi-Fi " prefix.
        assertTrue(Run.visibleTexts(list.get()).containsAll(Arrays.asList("Home", "Wi-Fi HomeNet")));
        ((ListView) list.get().findViewById(R.id.safe_places_list)).performItemClick(null, 0, 0);
        Activity details = Run.follow(list.get());
        shadowOf(details).clickMenuItem(R.id.profile_edit);
        Activity edit = Run.follow(details);
        ((EditText) edit.findViewById(R.id.safeplace_message)).setText("Ann is home again");
        shadowOf(edit).clickMenuItem(R.id.profile_done);
        Run.until(edit::isFinishing);

        List<MySafePlace> stored = App.mDBHandler.getSafePlaceByUname("ann@example.com");
        // One row means the edit updated the place instead of adding another.
        assertEquals(1, stored.size());
        assertEquals("Ann is home again", stored.get(0).getMessage());
        JSONObject fetched = Run.post(server, "ResQ_FetchSafePlace", new JSONObject().put("UserID", App.myPref.getString("UserID", ""))
                .put("Identifier", stored.get(0).getIdentifier()));
        assertEquals("Ann is home again", fetched.getJSONObject("Data").getString("Message"));
    }

    @Test
    public void fillsAContactFromThePhoneBook() {
        // Built directly with setup(), without sign-in or the list, because only the form's
        // contact handling is under test.
        Activity form = Robolectric.buildActivity(AddSafePlace.class).setup().get();
        EditText contact = form.findViewById(R.id.safeplace_email1);
        asksForContactsAgain(form, contact);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // After the rationale prompt the permission is granted and the result fed back by hand
        // under request code 102, the code this test expects the form to have used.
        form.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Contact 7 has two phone numbers and no email rows, so the form offers a list to choose
        // from.
        pickContact(form, "7", "+15550100", "+15550199");
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second number, +15550199, which the confirm dialog then repeats.
        numbers.getListView().performItemClick(null, 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("+15550199", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmed number reach the field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+15550199", contact.getText().toString());

        // With the permission now granted, the tap starts the picker straight away; contact 8 has
        // no emails and no numbers, so only a toast appears.
        tapIcon(contact);
        pickContact(form, "8");
        assertEquals("No Email for Selected Contact", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesAContactThatIsNeitherEmailNorPhone() {
        inRange("HomeNet");
        Activity form = Robolectric.buildActivity(AddSafePlace.class).setup().get();
        // A network is in range and every other field is filled, so "bob at home", neither an
        // email nor a phone number, is the only thing wrong.
        fill(form, "Home", "Ann is home", "bob at home");
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Please Enter Email/Phone", ((EditText) form.findViewById(R.id.safeplace_email)).getError().toString());
    }

    @Test
    public void refusesAnAddressTooFarAwayAndNoNetwork() {
        // Called with no names, so the scan finds no networks.
        inRange();
        Activity form = Robolectric.buildActivity(AddSafePlace.class).setup().get();
        fill(form, "Home", "Ann is home", "+15550100");
        // 40.01 is 0.01 degrees, about 1.1 km, north of the stored position and is refused with a
        // dialog.
        pickAddress(form, 40.01);
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Please Enter the Correct Address", dialogMessage());

        // Back at 0.0005 degrees the address passes, and the empty scan is what stops the save.
        pickAddress(form, 40.0005);
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("There is no WiFi available. Please move to some WiFi zone.", dialogMessage());
        // Neither refusal sent anything through the server.
        assertTrue(server.outbox().isEmpty());
    }

    /** The Wi-Fi networks a scan finds. */
    private static void inRange(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        // Every result shares one BSSID, security string, -50 dBm level and 2412 MHz frequency;
        // only the names differ, and no names give an empty list.
        for (String ssid : ssids) {
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2]", -50, 2412));
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
    }

    private static void fill(Activity form, String name, String message, String contact) {
        ((EditText) form.findViewById(R.id.safeplace_location_name)).setText(name);
        ((EditText) form.findViewById(R.id.safeplace_message)).setText(message);
        ((EditText) form.findViewById(R.id.safeplace_email)).setText(contact);
    }

    /** Picks a place on the place picker (north of the phone's last position, at -75.0). */
    private static void pickAddress(Activity form, double latitude) {
        form.findViewById(R.id.editAddresstext).performClick();
        // The click must have started an activity for result, and the reply reuses that intent so
        // Robolectric delivers it under the request code the form chose.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // Only the latitude varies and the longitude equals the stored -75.0, so the distance is
        // purely north to south.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("place_name", "Home")
                .putExtra("place_address", "1 Main St").putExtra("place_latitude", latitude).putExtra("place_longitude", -75.0));
    }

    /** Runs the step with the phone offline; the progress it shows (a MaterialDialog) is gone by its end. */
    static void offline(Runnable step) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the step.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is what the app sees as having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        step.run();
        // The network is restored right after the step, so later steps run online.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Any MaterialDialog shown during the step must be dismissed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof MaterialDialog && dialog.isShowing());
        }
    }

    /** The user denied the contacts once before; a tap on the field's contact icon asks for them again. */
    static void asksForContactsAgain(Activity screen, View field) {
        // shouldShowRequestPermissionRationale now answers true for READ_CONTACTS, the state left
        // by an earlier denial.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        tapIcon(field);
        // The tap must have produced a permission request whose first permission is READ_CONTACTS.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** A tap on the contact icon at the right end of the field. */
    private static void tapIcon(View field) {
        // One timestamp serves as both down time and event time, and only an ACTION_UP is
        // dispatched to the field.
        long now = SystemClock.uptimeMillis();
        // x is getRight() - 1, at the right end where the icon sits, and y is 1 with no meta
        // state.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getRight() - 1, 1, 0));
    }

    /** Picks the contact with this id in the phone book, which holds these numbers for it. */
    static void pickContact(Activity form, String id, String... numbers) {
        // The picked contact's URI is Contacts.CONTENT_URI with the id appended; the result intent
        // carries it as its data.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
        // Each URI the form may query gets a one-column cursor: the contact row holds its _ID,
        // email rows are always empty, and phone rows list the given numbers.
        shadowOf(form.getContentResolver()).setCursor(contact, cursor(ContactsContract.Contacts._ID, id));
        shadowOf(form.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, cursor(ContactsContract.CommonDataKinds.Email.DATA));
        shadowOf(form.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(ContactsContract.CommonDataKinds.Phone.NUMBER, numbers));
        // The preceding tap must already have started the picker, and it must be an ACTION_PICK.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
    }

    /**
     * Builds a one-column cursor with one row per value; with no values the cursor is empty.
     */
    private static RoboCursor cursor(String column, String... values) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(column));
        // For values "+15550100" and "+15550199" the rows are {"+15550100"} and {"+15550199"}.
        Object[][] rows = new Object[values.length][];
        for (int i = 0; i < values.length; i++) {
            rows[i] = new Object[]{values[i]};
        }
        cursor.setResults(rows);
        return cursor;
    }

    private static String dialogMessage() {
        // Reads the message TextView of the most recent dialog, which is the one the last refusal
        // showed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
