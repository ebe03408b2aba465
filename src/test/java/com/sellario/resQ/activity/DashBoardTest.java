/*
 * Tests the dashboard a volunteer opens from an incident push. Before each test two volunteers
 * register at different distances, a user with a button is created and the button pressed. The
 * user id and the incident code are kept in fields. Tests open DashBoard from the push's intents
 * or a built intent and read the map's state by reflection into the fake GoogleMap's fields. They
 * mark the incident Resolved on the server and check when the dashboard notices: after 30 seconds
 * of main-looper time, only while resumed, shown as a popup. settle waits real time so server
 * replies already on their way land before assertions.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.app.App;
import com.sellario.resQ.ServerBacked;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashBoardTest extends ServerBacked {

    /**
     * The id of the user whose button is pressed.
     */
    private String ann;
    /**
     * The code of the incident that press created.
     */
    private String code;

    /** Vic volunteers on this phone, 1 km from where Ann's button is pressed; Fay volunteers 100 km away. */
    @Before
    public void pressAnnsButton() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 0.9 degrees of latitude is about 100 km and 0.009 about 1 km, matching the distances in
        // the comment above.
        Incidents.volunteerAt(server, "fay@example.com", Incidents.LATITUDE + 0.9, Incidents.LONGITUDE);
        Incidents.volunteerAt(server, "vic@example.com", Incidents.LATITUDE + 0.009, Incidents.LONGITUDE);
        ann = Incidents.annWithButton(server, false);
        // press returns the server's reply; the incident code sits under Data.
        code = Incidents.press(server, ann, ann).getJSONObject("Data").getString("IncidentCode");
    }

    @Test
    public void aVolunteerNearbySeesWhoNeedsHelpAndWhere() throws Exception {
        // The far volunteer gets no push, while the near one's push is delivered.
        assertTrue(server.takePushes("regid-fay@example.com").isEmpty());
        Notification notification = Incidents.deliverPush(server, "regid-vic@example.com");
        // The saved intent behind the notification's first action is started as the dashboard.
        Activity dashBoard = Run.start(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        GoogleMap map = ReflectionHelpers.getField(dashBoard, "mGoogleMap");
        // Markers appear only once the incident has loaded, so the test waits for them.
        Run.until(() -> !markers(map).isEmpty());

        assertEquals("Ms. Ann Lee", ReflectionHelpers.getField(markers(map).get(0), "title"));
        List<CircleOptions> circles = ReflectionHelpers.getField(map, "circles");
        // The first circle's radius must be exactly 50, with a delta of 0.
        assertEquals(50, circles.get(0).getRadius(), 0);
        TextView phone = dashBoard.findViewById(R.id.emergency_phone_number);
        phone.performClick();
        Intent dial = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent is built from the stored phone 15550001 under a tel: scheme.
        assertEquals("tel:15550001", dial.getDataString());
        // Waits until the server's incident detail counts one volunteer coming.
        Run.until(() -> volunteersComing() == 1);

        // The map's marker click listener is taken by reflection and called as a tap on the marker
        // would.
        GoogleMap.OnMarkerClickListener tap = ReflectionHelpers.getField(map, "markerClickListener");
        tap.onMarkerClick(markers(map).get(0));
        Intent detail = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(IncidentDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(code, detail.getStringExtra("IncidentCode"));
        assertEquals("Ms. Ann Lee", detail.getStringExtra("Name"));
        assertEquals("15550001", detail.getStringExtra("Phone"));
        // The Icons extra is a JSON string whose Police member is "NO".
        assertEquals("NO", new JSONObject(detail.getStringExtra("Icons")).getString("Police"));
        // Opening the detail screen finishes the dashboard.
        assertTrue(dashBoard.isFinishing());
    }

    @Test
    public void theMapRefreshesUntilTheIncidentIsResolved() throws Exception {
        Notification notification = Incidents.deliverPush(server, "regid-vic@example.com");
        // Delivering the push stores one notification for the volunteer in the local database.
        assertEquals(1, App.mDBHandler.getNotifications("vic@example.com").size());
        // This test opens the dashboard through the notification's content intent.
        Activity dashBoard = Run.start(shadowOf(notification.contentIntent).getSavedIntent());
        GoogleMap map = ReflectionHelpers.getField(dashBoard, "mGoogleMap");
        Run.until(() -> !markers(map).isEmpty());

        Run.post(server, "ReportIncidentType", new JSONObject().put("UserID", ann).put("IncidentCode", code).put("IncidentType", "Resolved"));
        // 30 seconds of main-looper time lets the next refresh run and find the incident Resolved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Run.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("This incident is already resolved , Thank you for being a champion in helping a stranger in need. ",
                ((TextView) popup.findViewById(R.id.forgot_title)).getText().toString());
        // Once the popup shows, the stored notification is gone.
        assertTrue(App.mDBHandler.getNotifications("vic@example.com").isEmpty());
        popup.findViewById(R.id.forgot_passwd_submit).performClick();
        assertTrue(dashBoard.isFinishing());
    }

    @Test
    public void locationOffAsksToTurnItOn() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With location off the dashboard opens the location source settings screen.
        shadowOf(location).setLocationEnabled(false);
        Activity dashBoard = Run.start(new Intent(RuntimeEnvironment.getApplication(), DashBoard.class).putExtra("IncidentCode", code));
        Intent settings = shadowOf(dashBoard).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    @Test
    public void withoutLocationPermissionTheMapStillShowsTheIncident() {
        // Even with the permission denied, the map must still get its markers.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, open(code)).setup().get();
        Run.until(() -> shows(dashBoard));
    }

    @Test
    public void aNotificationOpenedAgainLoadsTheIncidentOnce() throws Exception {
        ActivityController<DashBoard> dashBoard = Robolectric.buildActivity(DashBoard.class, open(code)).setup();
        Run.until(() -> shows(dashBoard.get()));
        // Android pauses a screen around the new intent it hands to it.
        dashBoard.pause().newIntent(open(code)).resume();
        // settle lets any load started by the second intent arrive before polling is checked.
        settle();
        pollsOnlyWhenResumed(dashBoard);
    }

    @Test
    public void leftWhileRefreshingItPollsOnlyOnceBack() throws Exception {
        ActivityController<DashBoard> dashBoard = Robolectric.buildActivity(DashBoard.class, open(code)).setup();
        Run.until(() -> shows(dashBoard.get()));
        // After 30 seconds of idling a refresh is on its way when pollsOnlyWhenResumed pauses the
        // dashboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        pollsOnlyWhenResumed(dashBoard);
    }

    @Test
    public void aStoppedDashBoardOpenedForANewIncidentKeepsToIt() throws Exception {
        ActivityController<DashBoard> dashBoard = Robolectric.buildActivity(DashBoard.class, open(code)).setup();
        Run.until(() -> shows(dashBoard.get()));
        // The dashboard is stopped, then its incident resolved and a new incident pressed.
        dashBoard.pause().stop();
        Run.post(server, "ReportIncidentType", new JSONObject().put("UserID", ann).put("IncidentCode", code).put("IncidentType", "Resolved"));
        String next = Incidents.press(server, ann, ann).getJSONObject("Data").getString("IncidentCode");
        // The new intent carries the new code; the screen restarts and resumes with it.
        dashBoard.newIntent(open(next)).restart().resume();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Waits for markers or a dialog; assertNull then shows the resolved old incident raised no
        // popup.
        Run.until(() -> shows(dashBoard.get()) || ShadowDialog.getLatestDialog() != null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Pauses the dashboard while the incident is resolved: it learns of that only once resumed. */
    private void pollsOnlyWhenResumed(ActivityController<DashBoard> dashBoard) throws Exception {
        // Paused before the incident is resolved on the server.
        dashBoard.pause();
        Run.post(server, "ReportIncidentType", new JSONObject().put("UserID", ann).put("IncidentCode", code).put("IncidentType", "Resolved"));
        settle();
        // Settling before and after 30 seconds of idling gives any poll and its reply time to
        // land; no popup means the paused dashboard did not learn of the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        dashBoard.resume();
        // Once resumed, the dashboard must poll and show the popup.
        Run.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Lets the replies on their way arrive. */
    private static void settle() {
        // 1500 ms of wall-clock time; Run.until keeps checking until it has passed.
        long end = System.currentTimeMillis() + 1500;
        Run.until(() -> System.currentTimeMillis() > end);
    }

    private static Intent open(String incidentCode) {
        return new Intent(RuntimeEnvironment.getApplication(), DashBoard.class).putExtra("IncidentCode", incidentCode);
    }

    private static boolean shows(DashBoard dashBoard) {
        GoogleMap map = ReflectionHelpers.getField(dashBoard, "mGoogleMap");
        // False while the map is not created yet or has no markers.
        return map != null && !markers(map).isEmpty();
    }

    private static List<Marker> markers(GoogleMap map) {
        // The markers list is read by reflection from the fake GoogleMap.
        return ReflectionHelpers.getField(map, "markers");
    }

    private int volunteersComing() {
        try {
            return Incidents.detail(server, ann, code).getJSONObject("Incident").getInt("VolunteersComing");
        } catch (Exception e) {
            // Wrapping the exception spares the Run.until condition that calls this method from
            // handling checked exceptions.
            throw new AssertionError(e);
        }
    }
}
