/*
 * Each test starts the watch service with Run.watching and idles the main looper 3 s so its
 * location listener and alarms exist before anything is simulated. moveTo then feeds a GPS fix
 * through the shadow LocationManager, and sixHoursPass fires the repeating alarm that
 * locationAlarm finds by its "UpdateLocation" extra. Assertions read three places the data can end
 * up: the stored preferences, the rows queued in App.mDBHandler while there is no network, and the
 * reports the server received, filtered by deviceLocations.
 */
package com.sellario.resQ.reciever;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** NotificationIntentReciever: the phone's own location, stored as it changes and reported every 6 hours. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sellario.resQ.reciever")
public class NotificationIntentRecieverTest extends ServerBacked {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storesEachLocationAndReportsTheLastOneEverySixHours() {
        Run.watching(server, "ann@example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        moveTo(40.5, -75.5);
        assertEquals("40.5", App.getPref().getString("prevLatitude"));
        assertEquals("-75.5", App.getPref().getString("prevLongitude"));

        // 6 * 60 * 60 * 1000 is 21,600,000 ms; this checks the interval as scheduled, before the
        // alarm is ever fired.
        assertEquals(6 * 60 * 60 * 1000, locationAlarm().getIntervalMs());
        sixHoursPass();
        // The report reaches the server asynchronously after the alarm handler runs, so the test
        // polls rather than asserting at once.
        Run.until(() -> !deviceLocations().isEmpty());
        JsonObject location = deviceLocations().get(0).getAsJsonObject("Location");
        assertEquals(40.5, location.get("Latitude").getAsDouble(), 0);
        assertEquals(-75.5, location.get("Longitude").getAsDouble(), 0);
    }

    @Test
    public void keepsOnlyTheNewestReportWhileOfflineAndSendsItWhenTheNetworkIsBack() throws Exception {
        Run.watching(server, "ann@example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the alarm's report is queued locally instead of sent; online
        // keeps the original info so it can be restored at the end.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        moveTo(40.5, -75.5);
        sixHoursPass();
        long older = ticksQueued();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Firing again 5 s of looper time later still leaves one queued row, and its Ticks grew by
        // exactly 5, so the second report replaced the first instead of being added to it.
        sixHoursPass();
        assertEquals(1, App.mDBHandler.getAllBlobData().size());
        long newer = ticksQueued();
        assertEquals(older + 5, newer);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restoring the network and idling 60 s gives the service time to notice and flush the
        // queue; the wait also requires the queue to be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> !deviceLocations().isEmpty() && App.mDBHandler.getAllBlobData().isEmpty());
        assertEquals(1, deviceLocations().size());
        // The single report sent carries the newer Ticks, so the older queued report was never
        // sent.
        assertEquals(newer, deviceLocations().get(0).getAsJsonObject("Location").get("Ticks").getAsLong());
    }

    /** When the location report queued on this phone was made ("Ticks", seconds). */
    private static long ticksQueued() throws Exception {
        // Reads only the first queued row; callers first make sure there is exactly one, and
        // org.json throws if "Location" or "Ticks" is absent.
        return App.mDBHandler.getAllBlobData().get(0).getBlobData().getJSONObject("Location").getLong("Ticks");
    }

    /** The phone's location provider has a new fix. */
    private void moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the listener callbacks posted to the main looper, so the stored coordinates can be
        // asserted right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The location report's alarm goes off. */
    private void sixHoursPass() {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(locationAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The repeating alarm that the watch service set for the location report. */
    private ShadowAlarmManager.ScheduledAlarm locationAlarm() {
        // Searches every scheduled alarm by the extra saved in its PendingIntent; when none
        // matches it throws AssertionError, so a missing schedule fails the test at this point.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("UpdateLocation", false)) {
                return alarm;
            }
        }
        throw new AssertionError("no location alarm");
    }

    private List<JsonObject> deviceLocations() {
        return server.reports().stream().filter(r -> r.get("Report").getAsString().equals("ReportDeviceLocation")).collect(Collectors.toList());
    }
}
