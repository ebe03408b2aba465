/*
 * Shared helpers for the device tests. They open the device grid from the main screen, read and
 * tap its tiles by serial number, and seed the server with devices of each kind by posting Add
 * requests under a user id. open builds the main screen, clicks its tile, builds the grid from the
 * started intent, then waits until serials returns non-null. serials and tap idle the main looper
 * before reading child views. The form helpers step through the dialogs a form raises, idling
 * after each so posted callbacks run before the caller asserts.
 */
package com.sellario.resQ.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import resq.server.StandInServer;

/** What the device tests share: the grid opened from the main screen, and devices another phone added. */
final class MyDevices {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private MyDevices() {
    }

    /** The signed-in main screen's My devices tile, and the grid it opens, shown as Android would. */
    static ActivityController<ResQbuttonsGridView> open() {
        // Builds SettingsNewDesign directly rather than through a sign-in. Every caller shown
        // signs in with Run.signedInAs before calling open.
        Activity main = Robolectric.buildActivity(SettingsNewDesign.class).setup().get();
        main.findViewById(R.id.mydevice).performClick();
        // Returns the controller rather than the activity, so callers can drive the lifecycle; the
        // switch delete test uses it to pause and resume the grid.
        ActivityController<ResQbuttonsGridView> grid =
                Robolectric.buildActivity(ResQbuttonsGridView.class, shadowOf(main).getNextStartedActivity()).setup();
        // serials returns null while the RecyclerView has no adapter, so this waits for the grid's
        // device list to load.
        Run.until(() -> serials(grid.get()) != null);
        return grid;
    }

    /** The serial numbers the grid shows, in order; null until the list has arrived. */
    static List<String> serials(Activity grid) {
        RecyclerView view = (RecyclerView) grid.findViewById(R.id.sellario_grid_view);
        // A missing adapter means the list has not arrived yet. This null is distinct from an
        // empty list, which means the account has no devices.
        if (view.getAdapter() == null) {
            return null;
        }
        // Idling the main looper lets pending adapter updates be laid out as child views before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> serials = new ArrayList<>();
        // Counts laid-out children, not adapter items, so only tiles that are laid out are listed.
        for (int i = 0; i < view.getChildCount(); i++) {
            serials.add(((TextView) view.getChildAt(i).findViewById(R.id.button_serial)).getText().toString());
        }
        return serials;
    }

    /** Taps the grid's tile of that serial number. */
    static void tap(Activity grid, String serialNo) {
        RecyclerView view = (RecyclerView) grid.findViewById(R.id.sellario_grid_view);
        // Called only for its looper idle, so that the tiles are laid out before the search; the
        // list it returns is discarded.
        serials(grid);
        // Clicks every tile whose serial matches, not just the first. A serial that is not shown
        // clicks nothing.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (((TextView) view.getChildAt(i).findViewById(R.id.button_serial)).getText().toString().equals(serialNo)) {
                view.getChildAt(i).performClick();
            }
        }
    }

    /** Adds a ResQ button for the user, as their other phone would. */
    static void addButton(StandInServer server, String userId, String serialNo, String nickName) throws Exception {
        // The single emergency contact given to the button's user.
        JSONObject contact = new JSONObject().put("Name", "Bob Ray").put("Phone", "+15550002").put("Email", "bob@example.com");
        // Plain ResQ buttons go to AddSmlDevice; the switch and the other kinds below go to
        // AddSellaRio. The disable and emergency PINs are sent through Run.hash rather than as
        // plain digits.
        Run.post(server, "AddSmlDevice", new JSONObject().put("UserID", userId).put("OpType", "Add")
                .put("SmlDev", new JSONObject().put("SerialNo", serialNo).put("NickName", nickName)
                        .put("SmlDevUser", new JSONObject().put("Salutation", "Ms.").put("FirstName", "Ann").put("LastName", "Lee")
                                .put("Phone", new JSONObject().put("Mobile", "+15550001")).put("Email", "ann@example.com")
                                .put("Address", "1 Main St").put("EmergencyContacts", new JSONArray().put(contact))
                                .put("CallPolice", "Yes").put("CallVolunteers", "No")
                                .put("DisablePin", Run.hash("1111")).put("EmergencyPin", Run.hash("2222")))));
    }

    /** Adds a ResQ switch for the user, as their other phone would. */
    static void addSwitch(StandInServer server, String userId, String serialNo, String nickName) throws Exception {
        // The secondary SSID is empty, and the details test expects this to hide the secondary
        // Wi-Fi row. The siren mobile has no leading plus, yet the details test expects it shown
        // as +15550003. NotifyEmail mixes one email entry with one mobile entry.
        JSONObject resQSwitch = new JSONObject().put("LocationDesc", "Front door").put("GroupSerialNo", "G-7")
                .put("PrimaryWiFi", new JSONObject().put("SSID", "HomeNet")).put("SecondaryWiFi", new JSONObject().put("SSID", ""))
                .put("SirenInfo", new JSONArray().put(new JSONObject().put("Mobile", "15550003")))
                .put("NotifyEmail", new JSONArray().put(new JSONObject().put("Email", "cat@example.com"))
                        .put(new JSONObject().put("Mobile", "15550004")))
                .put("Contacts", new JSONArray().put(new JSONObject().put("Name", "Dan Fox").put("Mobile", "+15550005")
                        .put("Email", "dan@example.com")));
        // The switch settings sit under the ResQSwitch key inside SmlDevUser. That key names the
        // device's kind, the same scheme addSellaRio uses for the other kinds.
        Run.post(server, "AddSellaRio", new JSONObject().put("UserID", userId).put("OpType", "Add")
                .put("SmlDev", new JSONObject().put("SerialNo", serialNo).put("NickName", nickName)
                        .put("SmlDevUser", new JSONObject().put("ResQSwitch", resQSwitch))));
    }

    /** Adds a location button at 40.7128, -74.006 (a vehicle, with two contacts) for the user, as their other phone would. */
    static void addLocationButton(StandInServer server, String userId, String serialNo, String nickName) throws Exception {
        // Of the two contacts, the second has an empty email.
        JSONObject button = new JSONObject().put("CompanyName", "Acme").put("LocationDesc", "Lobby").put("GroupSerialNo", "G-3")
                .put("Title", "Welcome").put("Message", "Goodbye").put("Image", "http://acme.example/logo.png")
                .put("OnClickLink", "http://acme.example").put("Vehicle", true)
                .put("Address", new JSONObject().put("Latitude", 40.7128).put("Longitude", -74.006))
                .put("Contacts", new JSONArray().put(new JSONObject().put("Name", "Dan Fox").put("Mobile", "+15550005").put("Email", "dan@example.com"))
                        .put(new JSONObject().put("Name", "Eve Hill").put("Mobile", "+15550006").put("Email", "")));
        // Filed under LocationButton; the grid test expects a tap on this kind to open
        // LocationButtonDetails.
        addSellaRio(server, userId, serialNo, nickName, "LocationButton", button);
    }

    /** Adds a tracker for the user, as their other phone would. */
    static void addTracker(StandInServer server, String userId, String serialNo, String nickName) throws Exception {
        // The tracker's Name repeats its nickname. The entry and exit messages are blank, and no
        // in-range emails are set.
        JSONObject tracker = new JSONObject().put("Name", nickName).put("Description", "Blue backpack").put("Salutation", "Ms.")
                .put("NotifyEmail", new JSONArray().put(new JSONObject().put("Email", "cat@example.com"))
                        .put(new JSONObject().put("Mobile", "+15550004")))
                .put("LocationDevice", new JSONArray().put(new JSONObject().put("Name", "Car").put("GroupNo", "G-1").put("Email", "car@example.com")))
                .put("LocationButton", false).put("NotifyAllDevicesComeInRange", false)
                .put("OnEntry", new JSONObject().put("Title", "").put("Body", "").put("Link", ""))
                .put("OnExit", new JSONObject().put("Title", "").put("Body", "").put("Link", ""))
                .put("EmailWhenInRange", new JSONArray())
                .put("Contacts", new JSONArray().put(new JSONObject().put("Name", "Dan Fox").put("Mobile", "+15550005").put("Email", "dan@example.com")));
        addSellaRio(server, userId, serialNo, nickName, "Tracker", tracker);
    }

    /**
     * The shared AddSellaRio Add request. kind becomes the only key of SmlDevUser, so each call
     * files the device under exactly one kind.
     */
    private static void addSellaRio(StandInServer server, String userId, String serialNo, String nickName, String kind, JSONObject settings)
            throws Exception {
        Run.post(server, "AddSellaRio", new JSONObject().put("UserID", userId).put("OpType", "Add")
                .put("SmlDev", new JSONObject().put("SerialNo", serialNo).put("NickName", nickName)
                        .put("SmlDevUser", new JSONObject().put(kind, settings))));
    }

    /** Allows the contacts the form asked for, picks a contact with this one phone number and confirms the number. */
    static void allowContactsAndPickNumber(Activity form, String number) {
        // Grants READ_CONTACTS to the application first, so any later permission check finds it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Delivers the grant to the form's callback directly with request code 102, as if the user
        // had answered the permission prompt.
        form.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the contact is picked, the first entry of the dialog that follows is tapped, and
        // then the next dialog's positive button.
        AddSafePlaceTest.pickContact(form, "7", number);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the confirm click has run before the caller
        // checks the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The add form the grid's menu item opens once the device's serial number is given. */
    static Activity addForm(Activity grid, int menuItem, String serialNo) {
        // The menu item only raises a dialog asking for the serial number; the form is started by
        // that dialog's positive button.
        shadowOf(grid).clickMenuItem(menuItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.device_serialno)).setText(serialNo);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the positive click's work has run and the form has been started before
        // Run.follow looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return Run.follow(grid);
    }
}
