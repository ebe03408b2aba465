/*
 * Tests IncidentDetail, the incident screen a nearby volunteer sees, against the server that
 * ServerBacked provides. Before each test, this phone is signed in as a volunteer at the button's
 * place. Each test then calls pressAnnsButton, which registers the owner, adds her button and
 * presses it, and stores the owner's id and the new incident code in the fields. Only after that
 * may fromANotification or fromTheMap open the screen, because both read `code`. The tests check
 * the texts and colours the screen shows, what reporting a type does on the server and over
 * Bluetooth, and how a resolved incident is refused.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.app.App;
import com.sellario.resQ.ServerBacked;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsNewDesignTest.KnownAddresses.class)
public class IncidentDetailTest extends ServerBacked {

    /**
     * User id of the button's owner, set by pressAnnsButton.
     */
    private String ann;
    /**
     * Incident code taken from the press reply's "Data"; pressAnnsButton sets it and fromTheMap
     * and the server checks use it.
     */
    private String code;

    /** Vic volunteers on this phone near the place. */
    @Before
    public void signInAVolunteer() throws Exception {
        // Location is granted and the last position is stored at the incident's own place; the
        // test without location undoes both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Incidents.volunteerAt(server, "vic@example.com", Incidents.LATITUDE, Incidents.LONGITUDE);
        // The coordinates are kept in preferences as strings.
        App.getPref().put("prevLatitude", String.valueOf(Incidents.LATITUDE));
        App.getPref().put("prevLongitude", String.valueOf(Incidents.LONGITUDE));
    }

    @Test
    public void showsTheIncidentOfANotification() throws Exception {
        // A button without police: the police type must show grey while ambulance and resolved
        // stay black.
        pressAnnsButton(false);
        Activity detail = fromANotification();
        TextView name = detail.findViewById(R.id.incident_name);
        // The name is filled only after the incident arrives, so the test waits for non-empty text
        // before reading it.
        Run.until(() -> name.getText().length() > 0);
        // The mobile registered as "+15550001" is shown here without its "+".
        assertEquals("Name : Ms. Ann Lee\nPhone : 15550001", name.getText().toString());
        assertEquals("Address: 1 Main St\n", ((TextView) detail.findViewById(R.id.incident_address)).getText().toString());
        assertEquals(grey(), ((TextView) detail.findViewById(R.id.police_text)).getCurrentTextColor());
        assertEquals(black(), ((TextView) detail.findViewById(R.id.ambulance_text)).getCurrentTextColor());
        assertEquals(black(), ((TextView) detail.findViewById(R.id.resolved_text)).getCurrentTextColor());
    }

    @Test
    public void withoutLocationTheIncidentOfANotificationStillShows() throws Exception {
        // With the permission denied and no stored position, the screen has no place for the phone
        // at all.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        App.getPref().remove("prevLatitude");
        App.getPref().remove("prevLongitude");
        pressAnnsButton(false);
        Activity detail = fromANotification();
        // The private map field is read by reflection: once it is set, the screen got past its map
        // setup without a position.
        Run.until(() -> ReflectionHelpers.getField(detail, "mGoogleMap") != null);
        assertEquals("Name : Ms. Ann Lee\nPhone : 15550001", ((TextView) detail.findViewById(R.id.incident_name)).getText().toString());
    }

    @Test
    public void callingThePoliceAdvertisesTheButtonAndReturnsToTheMainScreen() throws Exception {
        // Bluetooth LE must be on before the screen starts, so that the returned advertiser
        // records what the police call advertises.
        BluetoothLeAdvertiser advertiser = Incidents.bluetoothOn();
        pressAnnsButton(true);
        Activity detail = fromTheMap();
        detail.findViewById(R.id.adddevice).performClick();
        Dialog popup = popup();
        assertEquals("Thank you. Your call for police help for Ms. Ann Lee has been recorded.",
                ((TextView) popup.findViewById(R.id.forgot_title)).getText().toString());
        // The server now records the incident's type as "Police"; the owner's id is used to read
        // it.
        assertEquals("Police", Incidents.detail(server, ann, code).getJSONObject("Incident").getString("Type"));
        // Exactly one advertisement is started for the call.
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());

        // Confirming the popup opens the main screen and finishes this one.
        popup.findViewById(R.id.forgot_passwd_submit).performClick();
        assertEquals(SettingsNewDesign.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aTypeThatIsNotOfferedIsGreyAndRefused() throws Exception {
        pressAnnsButton(false);
        Activity detail = fromTheMap();
        assertEquals(grey(), ((TextView) detail.findViewById(R.id.police_text)).getCurrentTextColor());
        detail.findViewById(R.id.adddevice).performClick();
        // No popup appears because the button does not offer police.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Alert", Incidents.detail(server, ann, code).getJSONObject("Incident").getString("Type"));
        // The server itself also refuses a police report from the volunteer: the type stays
        // "Alert" and the status is "fail".
        assertEquals("fail", Run.post(server, "ReportIncidentType", new JSONObject().put("UserID", App.myPref.getString("UserID", ""))
                .put("IncidentCode", code).put("IncidentType", "Police")).getString("Status"));
    }

    @Test
    public void aReportOnAResolvedIncidentIsRefused() throws Exception {
        pressAnnsButton(false);
        Activity detail = fromTheMap();
        // The owner resolves the incident directly on the server, behind the open screen, before
        // the volunteer reports.
        Run.post(server, "ReportIncidentType", new JSONObject().put("UserID", ann).put("IncidentCode", code).put("IncidentType", "Resolved"));
        detail.findViewById(R.id.setting1).performClick();
        Run.until(detail::isFinishing);
        // The refusal is shown twice, as a toast and as a dialog message, and the screen then
        // returns to the main screen.
        assertEquals("This incident is already resolved.", ShadowToast.getTextOfLatestToast());
        assertEquals("This incident is already resolved.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(SettingsNewDesign.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    private void pressAnnsButton(boolean callPolice) throws Exception {
        ann = Incidents.annWithButton(server, callPolice);
        // The owner's id is passed twice, so her own phone is the one that hears and reports the
        // button.
        code = Incidents.press(server, ann, ann).getJSONObject("Data").getString("IncidentCode");
    }

    /** IncidentDetail as the notification of an incident opens it, its window in focus. */
    private Activity fromANotification() {
        // Only the incident code and two flags are passed, so the screen must fetch the rest
        // itself; setup runs create, start and resume, and the screen is then given window focus.
        return Robolectric.buildActivity(IncidentDetail.class, new Intent(RuntimeEnvironment.getApplication(), IncidentDetail.class)
                .putExtra("IncidentCode", code).putExtra("Activity", "Activity").putExtra("willHelp", "yes"))
                .setup().windowFocusChanged(true).get();
    }

    /** IncidentDetail as the map's marker opens it, with the incident's extras. */
    private Activity fromTheMap() throws Exception {
        // Fetches the incident as the signed-in volunteer and copies its location and incident
        // fields into the extras one by one; "Icons" travels as a JSON string.
        JSONObject data = Incidents.detail(server, App.myPref.getString("UserID", ""), code);
        JSONObject location = data.getJSONObject("Location");
        JSONObject incident = data.getJSONObject("Incident");
        return Run.start(new Intent(RuntimeEnvironment.getApplication(), IncidentDetail.class)
                .putExtra("Latitude", location.getDouble("Latitude")).putExtra("Longitude", location.getDouble("Longitude"))
                .putExtra("Name", incident.getString("HelpRequiredFor")).putExtra("IncidentCode", code)
                .putExtra("Address", location.getString("Address")).putExtra("Phone", incident.getJSONObject("Phone").getString("Mobile"))
                .putExtra("Icons", incident.getJSONObject("Icons").toString()));
    }

    private static Dialog popup() {
        // Waits for a dialog that holds the popup's title view, so that a latest dialog without
        // that view is not taken.
        Run.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.forgot_title) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static int grey() {
        // Grey is the app's false_color resource, resolved to a colour int so it can be compared
        // with getCurrentTextColor.
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.false_color);
    }

    private static int black() {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.black);
    }
}
