/*
 * Robolectric tests of the main screen, SettingsNewDesign, when it is started from incident
 * notifications. Three tests press the user's button and start the screen with the disable,
 * incident and emergency codes from the server's reply. Each enters a PIN in the popup and reads
 * the incident's Type back from the server. The fourth test starts the screen with willHelp set to
 * yes, checks that the server counts one volunteer coming, and checks that he is reached by the
 * next alert. The code field keeps the incident code so that type queries the same incident.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's part in an incident: the disable-code popup of the owner, and a volunteer's Yes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsNewDesignIncidentTest extends ServerBacked {

    /**
     * The code field is set by disableCodePopup or by the volunteer test before type reads it.
     * JUnit makes a new instance for each test, so it never carries over between tests.
     */
    private String code;

    @Before
    public void setUp() {
        // Fine location is granted before each test, so every screen started here runs with that
        // permission already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void theDisablePinResolvesTheIncident() throws Exception {
        String ann = Run.signedInAs(server, "ann@example.com");
        Activity main = disableCodePopup(ann);
        // 1111 is accepted as the disable code and 2222, below, as the emergency code; the third
        // test shows that any other PIN is refused.
        enterPin("1111");
        Dialog popup = popup();
        assertEquals("Thank you. The incident of Ms. Ann Lee is resolved.", ((TextView) popup.findViewById(R.id.forgot_title)).getText().toString());
        assertEquals("Resolved", type(ann));
        // The submit button of the thank-you popup also finishes the main screen.
        popup.findViewById(R.id.forgot_passwd_submit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theEmergencyPinReportsAnEmergency() throws Exception {
        // Bluetooth is turned on first so that the emergency report can be seen as exactly one
        // advertisement request.
        BluetoothLeAdvertiser advertiser = Incidents.bluetoothOn();
        String ann = Run.signedInAs(server, "ann@example.com");
        disableCodePopup(ann);
        enterPin("2222");
        assertEquals("Your emergency has been reported. Volunteers near you are asked to help.",
                ((TextView) popup().findViewById(R.id.forgot_title)).getText().toString());
        assertEquals("Emergency", type(ann));
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
    }

    @Test
    public void anyOtherPinDoesNotMatchAndIsAskedAgain() throws Exception {
        String ann = Run.signedInAs(server, "ann@example.com");
        disableCodePopup(ann);
        Dialog first = ShadowDialog.getLatestDialog();
        enterPin("1234");
        assertEquals("The entered pin doesn't match.", ShadowToast.getTextOfLatestToast());
        // A rejected PIN replaces the popup with a new one that is still showing, and the incident
        // stays at Alert.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Alert", type(ann));
    }

    @Test
    public void yesToAnIncidentNotificationTellsTheServerWhereTheVolunteerIs() throws Exception {
        String ann = Incidents.annWithButton(server, false);
        // the server has not heard where Vic is; his phone knows it is at the place
        Incidents.volunteerAt(server, "vic@example.com", 0, 0);
        // The phone's last known position is stored at the incident's place under prevLatitude and
        // prevLongitude, while the server still holds the volunteer at 0,0.
        App.getPref().put("prevLatitude", String.valueOf(Incidents.LATITUDE));
        App.getPref().put("prevLongitude", String.valueOf(Incidents.LONGITUDE));
        code = Incidents.press(server, ann, ann).getJSONObject("Data").getString("IncidentCode");
        // The IncidentCode and willHelp extras start the screen the same way a Yes on the incident
        // notification would.
        Run.start(new Intent(RuntimeEnvironment.getApplication(), SettingsNewDesign.class).putExtra("IncidentCode", code).putExtra("willHelp", "yes"));
        // The check polls the server until VolunteersComing is 1. The lambda cannot throw checked
        // exceptions, so JSON failures are wrapped in AssertionError.
        Run.until(() -> {
            try {
                return Incidents.detail(server, ann, code).getJSONObject("Incident").getInt("VolunteersComing") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // so Ann's next alert there reaches him
        Run.post(server, "ReportIncidentType", new JSONObject().put("UserID", ann).put("IncidentCode", code).put("IncidentType", "Resolved"));
        Incidents.press(server, ann, ann);
        // Only the pushes queued for the volunteer's registration id are counted, and exactly one
        // must be there.
        assertEquals(1, server.takePushes("regid-vic@example.com").size());
    }

    /** Ann's button is pressed near her phone; the notification the reply asks for opens the main screen's PIN popup. */
    private Activity disableCodePopup(String ann) throws Exception {
        // The reply must ask for DisableCodePopup. Its disable, incident and emergency codes are
        // passed to the screen as extras.
        Incidents.addButton(server, ann, false);
        JSONObject data = Incidents.press(server, ann, ann).getJSONObject("Data");
        code = data.getString("IncidentCode");
        assertEquals("DisableCodePopup", data.getString("NotifyScreenTransitsTo"));
        return Run.start(new Intent(RuntimeEnvironment.getApplication(), SettingsNewDesign.class)
                .putExtra("DisableCodePopup", data.getString("DisableCode")).putExtra("IncidentCode", code)
                .putExtra("EmergencyCode", data.getString("EmergencyCode")));
    }

    /**
     * The title confirms that the latest dialog is the disable-code popup before the PIN is typed,
     * so a wrong dialog fails here rather than later.
     */
    private static void enterPin(String pin) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please Enter your disable code", dialog.getTitleView().getText().toString());
        ((EditText) dialog.getCustomView().findViewById(R.id.newpassword)).setText(pin);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static Dialog popup() {
        // The latest dialog is polled until it has a forgot_title view, which means the PIN dialog
        // has been replaced by the result popup.
        Run.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.forgot_title) != null);
        return ShadowDialog.getLatestDialog();
    }

    private String type(String userId) throws Exception {
        // The Type is read from the server, not from the screen, so it shows what the PIN actually
        // reported.
        return Incidents.detail(server, userId, code).getJSONObject("Incident").getString("Type");
    }
}
