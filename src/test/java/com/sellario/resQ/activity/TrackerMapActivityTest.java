/*
 * Robolectric tests of the tracker map screen for a signed-in user. One test goes from a tracker
 * push through GcmBroadcastReceiver and GCMNotificationIntentService to the notification, and
 * opens the map with that notification's intent. Another opens the map as the details screen does.
 * Both read the map's markers through reflection. The list of trackers in range is fed with local
 * "BleDetectedReceiver" broadcasts built by reading, restamped by rowsWhileInRange until enough
 * rows show. A last test checks that the main thread stays responsive across a list refresh.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sellario.resQ.GcmNotification.GCMNotificationIntentService;
import com.sellario.resQ.GcmNotification.GcmBroadcastReceiver;
import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackerMapActivityTest extends ServerBacked {

    /** The proximity UUID trackers advertise. */
    private static final String TRACKERS = "FF6D92F9-3E6E-49D4-834E-7653EA84CDA5";

    /**
     * JUnit makes a new instance for each test, so this stays null unless the current test built a
     * map.
     */
    private ActivityController<TrackerMapActivity> map;

    @Before
    public void signIn() {
        // Every test runs with a user signed in before the map or push arrives.
        Run.signedInAs(server, "ann@example.com");
    }

    @After
    public void closeMap() {
        if (map != null) {
            // Runs the rest of the lifecycle so the map stops what it started on setup before the
            // next test.
            map.pause().stop().destroy();
        }
    }

    @Test
    public void aTrackerNotificationOpensTheMapAtTheTrackerAndListsTheTrackersInRangeNearestFirst() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The push carries the tracker's UUID, major and minor, its title and body, and its last
        // location as a JSON string in the Location extra.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Opcode", "Tracker").putExtra("UUID", TRACKERS)
                .putExtra("Major", "1").putExtra("Minor", "7").putExtra("gcm.notification.title", "Backpack")
                .putExtra("gcm.notification.body", "Backpack is out of range")
                .putExtra("Location", new JSONObject().put("Latitude", 40.7128).put("Longitude", -74.006).put("Ticks", 1700000000).toString());
        // The receiver only starts the service; Robolectric does not run it, so it is built and
        // its handleIntent called here.
        new GcmBroadcastReceiver().onReceive(app, push);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GCMNotificationIntentService.class, service).create().handleIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The map is opened with the intent saved in the notification's PendingIntent, as tapping
        // the notification would.
        map = Robolectric.buildActivity(TrackerMapActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        Run.until(() -> markers(map.get()).size() == 1);

        // The marker must stand at the pushed Latitude and Longitude.
        LatLng tracker = ReflectionHelpers.getField(markers(map.get()).get(0), "position");
        assertEquals(Arrays.asList(40.7128, -74.006), Arrays.asList(tracker.latitude, tracker.longitude));
        // The Backpack reading is sent second but listed first: at -50 it is stronger than the
        // keyring's -80, so rows are ordered by the distance shown, not by arrival.
        assertEquals(Arrays.asList("Backpack Blue backpack 0.19 m", "Keys Blue keyring 9.52 m"), rowsWhileInRange(map.get(), 2,
                reading("Keys", "Blue keyring", 2, -80), reading("Backpack", "Blue backpack", 7, -50)));
    }

    @Test
    public void theListLeavesOutReadingsOlderThanASecondAndDevicesThatAreNoTrackers() {
        // The intent the details screen sends: a current location, the UUID joined with major and
        // minor as "UUID:1:7", the tracker's name, serial and address.
        Intent fromDetails = new Intent(RuntimeEnvironment.getApplication(), TrackerMapActivity.class).putExtra("CurrentLocation", true)
                .putExtra("Latitude", 40.7128).putExtra("Longitude", -74.006).putExtra("UUID", TRACKERS + ":1:7")
                .putExtra("Name", "Backpack").putExtra("serialno", "TR-1").putExtra("address", "1 Centre St, New York");
        map = Robolectric.buildActivity(TrackerMapActivity.class, fromDetails).setup();
        Run.until(() -> markers(map.get()).size() == 1);
        assertEquals("Backpack", ReflectionHelpers.getField(markers(map.get()).get(0), "title"));
        // The address becomes the action bar subtitle, while the marker takes the name as its
        // title.
        assertEquals("1 Centre St, New York", ((AppCompatActivity) map.get()).getSupportActionBar().getSubtitle());
        // Before any reading arrives, the list shows only the searching row.
        assertTrue(Run.visibleTexts(map.get()).contains("Looking for devices nearby"));

        // Stamped 1.5 s in the past, this reading is older than the one second the list accepts.
        // It is sent once only, because rowsWhileInRange restamps just the readings it is given.
        Intent stale = reading("Keys", "Blue keyring", 2, -80).putExtra("bcastTime", System.currentTimeMillis() - 1500);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(stale);
        // A reading with empty name and description, sent with the fresh readings; only the
        // Backpack row may appear, so it must stay out of the list.
        Intent button = reading("", "", 3, -60);
        assertEquals(Arrays.asList("Backpack Blue backpack 0.19 m"), rowsWhileInRange(map.get(), 1, button, reading("Backpack", "Blue backpack", 7, -50)));
    }

    @Test
    public void theScreenKeepsAnsweringWhileTheListRefreshesEveryThreeSeconds() throws Exception {
        map = Robolectric.buildActivity(TrackerMapActivity.class, new Intent(RuntimeEnvironment.getApplication(), TrackerMapActivity.class)).setup();
        long longest = 0;
        // 3.5 s spans more than one three-second refresh. Each pass runs whatever the main looper
        // has queued and records the longest run, which must stay under 1000 ms.
        for (long end = System.currentTimeMillis() + 3500; System.currentTimeMillis() < end; Thread.sleep(10)) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, System.currentTimeMillis() - start);
        }
        assertTrue("the main thread was held " + longest + " ms", longest < 1000);
    }

    /** A tracker heard by the scanning service, as ResQWatchService broadcasts it. */
    private static Intent reading(String name, String description, int minor, int rssi) {
        // Every reading uses major 1, txPower -59 and button type "TL", so the minor and rssi
        // given here decide which tracker it is and how near it seems.
        return new Intent("BleDetectedReceiver").putExtra("uuid", TRACKERS).putExtra("major", 1).putExtra("minor", minor)
                .putExtra("rssi", rssi).putExtra("txPower", -59).putExtra("name", name).putExtra("desc", description).putExtra("buttonType", "TL");
    }

    /** Broadcasts fresh readings, as the scanning service keeps doing, until the list shows that many rows; returns them. */
    private static List<String> rowsWhileInRange(Activity map, int count, Intent... readings) {
        List<String> rows = new ArrayList<>();
        Run.until(() -> {
            for (Intent reading : readings) {
                // putExtra changes the given intent in place, so every poll resends each reading
                // with a new bcastTime and keeps it under a second old.
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(reading.putExtra("bcastTime", System.currentTimeMillis()));
            }
            // The rows are rebuilt on each poll, so the list returned is the one that met the
            // count.
            rows.clear();
            RecyclerView list = (RecyclerView) map.findViewById(R.id.rv_tracker_button);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Each row is read as "name description distance".
                if (row.findViewById(R.id.tv_item_name) != null) // not the "Looking for devices nearby" row
                    rows.add(text(row, R.id.tv_item_name) + " " + text(row, R.id.tv_item_description) + " " + text(row, R.id.tv_distance));
            }
            return rows.size() >= count;
        });
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<Marker> markers(Activity map) {
        // The markers list is reached through the map fragment's "map" field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(map.getFragmentManager().findFragmentById(R.id.tracker_map), "map"), "markers");
    }
}
