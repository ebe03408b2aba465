/*
 * Runs the watch service under Robolectric against the in-process server and drives it as the
 * phone would: hear hands a built advertisement to every active Bluetooth LE scan callback,
 * inRange and wifi set the Wi-Fi scan and state, and the connectivity shadow takes the phone
 * offline and back. Devices and places are registered on the server first (device, safePlace),
 * then the tests watch what the service does: local broadcasts (detections), notifications
 * (alerts), rows queued in App.mDBHandler, preference flags keyed by key(), and the reports and
 * notices the server received. Time passes only through main-looper idling, while the
 * once-a-minute TimerTask is run by hand with minuteTimer, so the tests fix how those two sources
 * of timing interleave. SmsService replaces SmsManager for the one test that needs text messages.
 */
package com.sellario.resQ.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.google.gson.JsonObject;
import com.sellario.resQ.GcmNotification.GCMNotificationIntentService;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.activity.SafePlacesTest;
import com.sellario.resQ.app.App;
import com.sellario.resQ.model.MySafePlace;
import com.sellario.resQ.model.QueueData;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import resq.server.StandInServer;

/** ResQWatchService, the background watch: Bluetooth LE scans, reports to the server, safe-place Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sellario.resQ.service")
public class ResQWatchServiceTest extends ServerBacked {

    /**
     * Only beacons with this UUID are broadcast as detections (the other UUID heard in the test
     * below is dropped), and it also appears verbatim in the alert text message.
     */
    static final String RESQ_UUID = "A10E1FC2-69B3-4078-ABC1-BAF116858019";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void runsInTheForegroundTurnsBluetoothOnAndScans() {
        // Bluetooth starts off so the test can show the service itself turns it on.
        shadowOf(adapter()).setEnabled(false);
        ResQWatchService service = Run.watching(server, "ann@example.com");
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("ResQ Scan ", shadowOf(foreground).getContentTitle());
        assertTrue(adapter().isEnabled());
        // Scans are not running at once; idling 10 s lets the scan schedule register a callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void readsAResQButtonFromItsIBeaconAdvertisement() {
        Run.watching(server, "ann@example.com");
        // The receiver is registered before any scan result is delivered, so no broadcast can be
        // missed.
        List<Intent> detected = detections();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(beacon("00:11:22:33:44:01", RESQ_UUID, 40000, 7, -60));
        hear(beacon("00:11:22:33:44:02", "11111111-2222-3333-4444-555555555555", 1, 2, -60));
        assertEquals(1, detected.size());
        assertEquals(RESQ_UUID, detected.get(0).getStringExtra("uuid"));
        assertEquals(40000, detected.get(0).getIntExtra("major", 0));
        assertEquals(7, detected.get(0).getIntExtra("minor", 0));
        assertEquals(-60, detected.get(0).getIntExtra("rssi", 0));
        // -59 is the measured-power byte that beacon() writes, distinct from the rssi of -60.
        assertEquals(-59, detected.get(0).getIntExtra("txPower", 0));
        assertEquals("00:11:22:33:44:01", detected.get(0).getStringExtra("deviceAddress"));
    }

    @Test
    public void reportsTheDevicesInRangeWhenTheServerAsks() throws Exception {
        Run.watching(server, "ann@example.com");
        ScanResult tracker = device("Tracker", "TR-1", "Backpack");
        ScanResult hall = device("LocationButton", "LB-1", "Hall");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(tracker);
        hear(hall);
        // A non-iBeacon advertisement; the report carries it under BleScanInfo with its bytes as
        // upper-case hex, and startsWith is used because result() pads the data with zeros to 31
        // bytes.
        hear(result("00:11:22:33:44:03", new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE}, -70));
        // The service marks each device it hears with "YES" in the preferences under its key; the
        // push is only meaningful once both are marked.
        Run.until(() -> "YES".equals(App.getPref().getString(key(tracker))) && "YES".equals(App.getPref().getString(key(hall))));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Opcode", "ReportVisibleResQButtons");
        // Simulates the push message carrying this opcode; handleIntent runs the intent service's
        // handler directly on the test thread.
        Robolectric.buildIntentService(GCMNotificationIntentService.class, push).create().handleIntent();
        Run.until(() -> !reports("Resq_ReportDevicesInRange").isEmpty());
        JsonObject report = reports("Resq_ReportDevicesInRange").get(0);
        assertEquals("TR-1", report.getAsJsonArray("TrackerDevices").get(0).getAsJsonObject().get("SerialNo").getAsString());
        // The location beacon comes back as three separate fields, joined here into the same
        // "UUID:major:minor" form key() builds.
        assertEquals(key(hall), String.join(":", report.getAsJsonArray("LocationBeacons").get(0).getAsJsonObject().get("UUID").getAsString(),
                report.getAsJsonArray("LocationBeacons").get(0).getAsJsonObject().get("Major").getAsString(),
                report.getAsJsonArray("LocationBeacons").get(0).getAsJsonObject().get("Minor").getAsString()));
        JsonObject seen = report.getAsJsonArray("BleScanInfo").get(0).getAsJsonObject();
        assertEquals("00:11:22:33:44:03", seen.get("MACAddr").getAsString());
        assertTrue(seen.get("ScanData").getAsString().startsWith("0201060303AAFE"));
    }

    @Test
    public void tellsThePlaceContactsWhenItsWifiAppearsAndWhenItGoes() throws Exception {
        Run.watching(server, "ann@example.com");
        // Stored as "Disconnected" with notifyEnter 1, so seeing its SSID counts as an arrival and
        // triggers an Entry notice.
        safePlace(server, "HomeNet", "Disconnected", 1);
        inRange("HomeNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> noticed("bob@HomeNet.example", "Entry"));
        assertEquals("Scanned", App.mDBHandler.getMyPlacesBySSID("HomeNet").getWifiStatus());

        // Once only another SSID is in range the place's status returns to "Disconnected" and an
        // Exit notice goes out.
        inRange("OtherNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> noticed("bob@HomeNet.example", "Exit"));
        assertEquals("Disconnected", App.mDBHandler.getMyPlacesBySSID("HomeNet").getWifiStatus());
    }

    @Test
    public void reportsEntryOnlyOnArrivalAndExitForEveryPlaceWhenWifiGoesOff() throws Exception {
        Run.watching(server, "ann@example.com");
        // HomeNet is already "Scanned", so seeing it is no arrival; WorkNet has notifyEnter 0, so
        // its status turns "Scanned" but nothing is queued or sent.
        safePlace(server, "HomeNet", "Scanned", 1);
        safePlace(server, "WorkNet", "Disconnected", 0);
        inRange("HomeNet", "WorkNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Scanned", App.mDBHandler.getMyPlacesBySSID("WorkNet").getWifiStatus());
        assertTrue(App.mDBHandler.getAllBlobData().isEmpty());

        // Turning Wi-Fi off counts as leaving every scanned place, so both get an Exit and the
        // outbox never holds an Entry.
        wifi().setWifiEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> noticed("bob@HomeNet.example", "Exit") && noticed("bob@WorkNet.example", "Exit"));
        assertEquals("Disconnected", App.mDBHandler.getMyPlacesBySSID("WorkNet").getWifiStatus());
        assertTrue(server.outbox().stream().noneMatch(m -> m.get("NotificationType").getAsString().equals("Entry")));
    }

    @Test
    public void keepsAQueuedNoticeTheServerRefused() throws Exception {
        Run.watching(server, "ann@example.com");
        // GoneNet is stored only on the phone, so the server refuses its notice while HomeNet's is
        // accepted; the one row left in the queue is GoneNet's, keyed by its local id as a string.
        safePlace(null, "GoneNet", "Disconnected", 1);
        safePlace(server, "HomeNet", "Disconnected", 1);
        inRange("GoneNet", "HomeNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> App.mDBHandler.getAllBlobData().size() == 1);
        assertTrue(noticed("bob@HomeNet.example", "Entry"));
        assertEquals("" + App.mDBHandler.getMyPlacesBySSID("GoneNet").getId(), App.mDBHandler.getAllBlobData().get(0).getHashID());
    }

    @Test
    @Config(shadows = ResQWatchServiceTest.SmsService.class)
    public void queuesAPressWhileOfflineTextsItAndSendsItWhenTheNetworkIsBack() throws Exception {
        Run.watching(server, "ann@example.com");
        ScanResult button = device("ResQButton", "RB-1", "Front door");
        String key = key(button);
        // The permission plus this local broadcast turn on alert texts to the given number.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SMS_SEND").putExtra("SendSMS", true).putExtra("EgressSMSPhoneNumber", "+15555550100"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The phone goes offline before the press, so the button's entry is queued rather than
        // sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(button);

        QueueData queued = App.mDBHandler.getAllBlobData().get(0);
        assertEquals("SmlDeviceEntry", queued.getBlobType());
        assertEquals(key, queued.getHashID());
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15555550100", sms.getDestinationAddress());
        // The minor is the third field of the key; the rest of the text is fixed by the registered
        // button, the device id pref and the absence of any location fix.
        assertEquals("RESQP U:" + RESQ_UUID + ";MA:1;MI:" + key.split(":")[2] + ";D:" + App.myPref.getString("DeviceID", "")
                + ";Lt:0.0;Lg:0.0;GPS:1", String.join("", sms.getParts()));
        // Firing the sent and then the delivery PendingIntent with RESULT_OK produces the two
        // toasts in that order.
        sms.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alert SMS sent", ShadowToast.getTextOfLatestToast());
        sms.getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alert SMS delivered", ShadowToast.getTextOfLatestToast());

        // After the network returns the queue must drain and the button's pref flag become "YES".
        shadowOf(connectivity).setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        Run.until(() -> App.mDBHandler.getAllBlobData().isEmpty());
        assertEquals("YES", App.getPref().getString(key));
    }

    @Test
    public void raisesTheAlertOfAButtonInRangeAndReportsItWhileItStays() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream starts at 1 so raising it to the maximum is observable.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        Run.watching(server, "ann@example.com");
        ScanResult button = device("ResQButton", "RB-1", "Front door");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(button);
        // Hearing the same button twice still gives a single alert.
        hear(button);
        Run.until(() -> !alerts().isEmpty());
        assertEquals(1, alerts().size());
        assertEquals("Your ResQ button Front door has raised an alert. If you are safe, enter your disable PIN.",
                shadowOf(alerts().get(0)).getContentText());
        Intent popup = shadowOf(alerts().get(0).contentIntent).getSavedIntent();
        // The popup carries the hashes of the two PINs that device() registered for a ResQButton.
        assertEquals(Run.hash("1111"), popup.getStringExtra("DisableCodePopup"));
        assertEquals(Run.hash("2222"), popup.getStringExtra("EmergencyCode"));
        assertTrue(popup.getStringExtra("IncidentCode").startsWith("INC"));
        Run.until(() -> audio.getStreamVolume(AudioManager.STREAM_ALARM) == audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));

        // About 30 s after the first sighting, hearing the button again sends a ReportLocation
        // with the alert's incident code and DevicePresent "yes".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        hear(button);
        Run.until(() -> !reports("ReportLocation").isEmpty());
        JsonObject report = reports("ReportLocation").get(0);
        assertEquals("RB-1", report.get("SerialNo").getAsString());
        assertEquals(popup.getStringExtra("IncidentCode"), report.get("IncidentCode").getAsString());
        assertEquals("yes", report.getAsJsonObject("SmlDevStatus").get("DevicePresent").getAsString());

        // A second button gets its own alert, with an incident code different from the first.
        hear(device("ResQButton", "RB-2", "Back door"));
        Run.until(() -> alerts().size() == 2);
        assertEquals(2, alerts().stream().map(n -> shadowOf(n.contentIntent).getSavedIntent().getStringExtra("IncidentCode")).distinct().count());
    }

    @Test
    public void scansOnceHoweverOftenStartedAndAtDestroyStopsScanningAndLeavesBluetoothOn() {
        shadowOf(adapter()).setEnabled(true);
        ResQWatchService service = Run.watching(server, "ann@example.com");
        List<Intent> detected = detections();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A second start (startId 2) must not add a second scan, so one advertisement still gives
        // exactly one detection.
        service.onStartCommand(new Intent(app, ResQWatchService.class), 0, 2);
        // The java.util.Timer runs on its own thread outside the looper; cancelling it leaves only
        // looper-driven work during the idles that follow.
        ReflectionHelpers.<Timer>getField(service, "mTimer").cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        hear(beacon("00:11:22:33:44:01", RESQ_UUID, 40000, 7, -60));
        assertEquals(1, detected.size());

        // After onDestroy no scan callback remains, but the adapter stays enabled.
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(adapter().isEnabled());
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void reportsAButtonInRangeEvery30SecondsAndGoneOnceUnseenFor30() throws Exception {
        ResQWatchService service = Run.watching(server, "ann@example.com");
        ScanResult button = device("ResQButton", "RB-1", "Front door");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(button);
        Run.until(() -> !alerts().isEmpty());
        // Timeline: heard at the start, heard again about 29 s later, then about 29 s unseen; no
        // report is due at either timer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        hear(button);
        minuteTimer(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        minuteTimer(service);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.reports().isEmpty());

        // One more second makes the button unseen for about 30 s, and the timer sends a single
        // ReportLocation with DevicePresent "NO".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        minuteTimer(service);
        Run.until(() -> !reports("ReportLocation").isEmpty());
        assertEquals("NO", reports("ReportLocation").get(0).getAsJsonObject("SmlDevStatus").get("DevicePresent").getAsString());
        assertEquals(1, reports("ReportLocation").size());
    }

    @Test
    public void aTrackerReportedInRangeGetsTheCurrentLocationOfThePhone() throws Exception {
        Run.watching(server, "ann@example.com");
        ScanResult tracker = device("Tracker", "TR-1", "Backpack");
        // Stored coordinates under the same pref keys the location receiver writes; a tracker's
        // report puts them on the server as its CurrentLocation.
        App.getPref().put("prevLatitude", "40.5");
        App.getPref().put("prevLongitude", "-75.5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(tracker);
        Run.until(() -> "YES".equals(App.getPref().getString(key(tracker))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        hear(tracker);
        Run.until(() -> !reports("ReportLocation").isEmpty());
        JSONObject current = Run.post(server, "GetSmlDeviceInfo", new JSONObject().put("UserID", App.myPref.getString("UserID", ""))
                .put("SerialNo", "TR-1")).getJSONObject("Data").getJSONObject("SmlDev").getJSONObject("SmlDevUser")
                .getJSONObject("Tracker").getJSONObject("CurrentLocation");
        assertEquals(40.5, current.getDouble("Latitude"), 0);
        assertEquals(-75.5, current.getDouble("Longitude"), 0);
    }

    @Test
    public void sendsTheOtherDevicesInRangeOnlyOnceTheServerAsks() throws Exception {
        Run.watching(server, "ann@example.com");
        ScanResult button = device("ResQButton", "RB-1", "Front door");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(button);
        Run.until(() -> !alerts().isEmpty());
        // Each round waits 30 s, hears the other advertisement and the button, then waits for that
        // round's ReportLocation; the first report has no BleScanInfo and the second carries the
        // other device.
        for (int report = 1; report <= 2; report++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            hear(result("00:11:22:33:44:03", new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE}, -70));
            hear(button);
            // Copied to an effectively final local so the lambda can use it.
            int sent = report;
            Run.until(() -> reports("ReportLocation").size() == sent);
        }
        assertFalse(reports("ReportLocation").get(0).has("BleScanInfo"));
        JsonObject seen = reports("ReportLocation").get(1).getAsJsonArray("BleScanInfo").get(0).getAsJsonObject();
        assertEquals("00:11:22:33:44:03", seen.get("MACAddr").getAsString());
    }

    @Test
    public void tellsEachButtonSafePlacesContactsOfArrivingAndOfLeavingInTheSameMinute() throws Exception {
        ResQWatchService service = Run.watching(server, "ann@example.com");
        ScanResult hall = device("LocationButton", "LB-1", "Hall");
        ScanResult gate = device("LocationButton", "LB-2", "Gate");
        SafePlacesTest.storedPlace(server, "Hall", null, "LB-1");
        SafePlacesTest.storedPlace(server, "Gate", null, "LB-2");
        // Counts outbox messages of one NotificationType, used below for Entry and for Exit.
        ToLongFunction<String> notices = type -> server.outbox().stream()
                .filter(m -> m.get("NotificationType").getAsString().equals(type)).count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(hall);
        hear(gate);
        // Hearing both location buttons queues one Entry notice each.
        Run.until(() -> App.mDBHandler.getAllBlobData().size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        // Hearing them again 35 s later adds no rows, and the first row is still the Entry notice.
        hear(hall);
        hear(gate);
        assertEquals("Entry", App.mDBHandler.getAllBlobData().get(0).getBlobData().getString("NotificationType"));
        assertEquals(2, App.mDBHandler.getAllBlobData().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Run.until(() -> notices.applyAsLong("Entry") == 2);

        // After 30 s unseen the timer reports both buttons as not present, and within the next 60
        // s both Exit notices reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        minuteTimer(service);
        Run.until(() -> reports("ReportLocation").stream()
                .filter(r -> r.getAsJsonObject("SmlDevStatus").get("DevicePresent").getAsString().equals("NO")).count() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> notices.applyAsLong("Exit") == 2);
    }

    /** The phone's SMS service, which Robolectric does not have: one subscription, which sends a short text as one part. */
    @Implements(SmsManager.class)
    public static class SmsService extends ShadowSmsManager {

        /**
         * One instance is cached across calls and cleared by forget between tests.
         */
        private static SmsManager phone;

        @Implementation
        protected static SmsManager getDefault() {
            if (phone == null) {
                // Built through reflection with the application context and subscription id 1.
                phone = ReflectionHelpers.callConstructor(SmsManager.class,
                        ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                        ReflectionHelpers.ClassParameter.from(int.class, 1));
            }
            return phone;
        }

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            // A single part, so joining the parts gives back the whole text the service composed.
            return new ArrayList<>(Collections.singletonList(text));
        }

        @Resetter
        public static void forget() {
            phone = null;
        }
    }

    /** The scan results the service broadcasts within the app from now on, as the tracker map receives them. */
    private List<Intent> detections() {
        // The list fills as broadcasts are delivered on the main looper; the receiver is never
        // unregistered.
        List<Intent> detected = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                detected.add(intent);
            }
        }, new IntentFilter("BleDetectedReceiver"));
        return detected;
    }

    /** The notifications of the ResQ button alerts shown so far. */
    private List<Notification> alerts() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Keeps only notifications titled "ResQ Button"; contentEquals is used because the title
        // is a CharSequence.
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "ResQ Button".contentEquals(shadowOf(n).getContentTitle())).collect(Collectors.toList());
    }

    private List<JsonObject> reports(String name) {
        return server.reports().stream().filter(r -> r.get("Report").getAsString().equals(name)).collect(Collectors.toList());
    }

    /** The service's once-a-minute timer task runs now. */
    private static void minuteTimer(ResQWatchService service) {
        // Reads the private task and runs it on the test thread, independent of the Timer.
        ReflectionHelpers.<TimerTask>getField(service, "mTimerTask").run();
    }

    /**
     * Adds a device of this kind ("ResQButton" with disable PIN 1111 and emergency PIN 2222, or another kind's key) for the
     * signed-in user, as their other phone would; returns the advertisement it makes.
     */
    private ScanResult device(String kind, String serialNo, String nickName) throws Exception {
        // A ResQButton is added with hashed PINs; any other kind goes through another call with an
        // empty object under the kind's name. The server's UUID, major and minor then build the
        // advertisement, and every device shares one MAC, so only those three fields tell devices
        // apart.
        String userId = App.myPref.getString("UserID", "");
        JSONObject smlDev = new JSONObject().put("SerialNo", serialNo).put("NickName", nickName);
        if (kind.equals("ResQButton")) {
            Run.post(server, "AddSmlDevice", new JSONObject().put("UserID", userId).put("OpType", "Add").put("SmlDev", smlDev
                    .put("SmlDevUser", new JSONObject().put("DisablePin", Run.hash("1111")).put("EmergencyPin", Run.hash("2222")))));
        } else {
            Run.post(server, "AddSellaRio", new JSONObject().put("UserID", userId).put("OpType", "Add")
                    .put("SmlDev", smlDev.put("SmlDevUser", new JSONObject().put(kind, new JSONObject()))));
        }
        JSONObject info = Run.post(server, "GetSmlDeviceInfo", new JSONObject().put("UserID", userId).put("SerialNo", serialNo))
                .getJSONObject("Data").getJSONObject("SmlDev");
        return beacon("00:11:22:33:44:10", info.getString("UUID"), info.getInt("Major"), info.getInt("Minor"), -60);
    }

    /** "UUID:major:minor" of an iBeacon advertisement, as the service keys the buttons it hears. */
    private static String key(ScanResult beacon) {
        ByteBuffer record = ByteBuffer.wrap(beacon.getScanRecord().getBytes());
        // beacon() writes 9 bytes before the UUID, so its halves sit at offsets 9 and 17, major at
        // 25 and minor at 27; & 0xFFFF undoes the short wrap, so major 40000, stored as -25536,
        // reads back as 40000.
        return new UUID(record.getLong(9), record.getLong(17)).toString().toUpperCase() + ":" + (record.getShort(25) & 0xFFFF)
                + ":" + (record.getShort(27) & 0xFFFF);
    }

    /** Whether the server told this contact of the user's arrival ("Entry") or leaving ("Exit"). */
    private boolean noticed(String contact, String type) {
        return server.outbox().stream().anyMatch(m -> m.get("To").getAsString().equals(contact)
                && m.get("NotificationType").getAsString().equals(type));
    }

    /**
     * A Wi-Fi safe place of the signed-in user, with its contact bob@SSID.example, stored on this phone with this Wi-Fi
     * status, telling on arrival (notifyEnter) and on leaving; added on the server too, unless server is null.
     */
    public static void safePlace(StandInServer server, String ssid, String status, int notifyEnter) throws Exception {
        MySafePlace place = new MySafePlace();
        place.setLocationName(ssid + " place");
        place.setWifiSSID(ssid);
        place.setWifiBSSID("00:11:22:33:44:55");
        place.setMessage("Ann is at " + ssid);
        place.setLatitude("40.0");
        place.setLongitude("-75.0");
        // The contact address is derived from the SSID, which lets noticed() tell the places
        // apart.
        place.setEmail1("bob@" + ssid + ".example");
        place.setNotifyEnter(notifyEnter);
        place.setNotifyExit(1);
        place.setWifiStatus(status);
        place.setUserName(App.myPref.getString("UNAME", ""));
        // The place is always stored on the phone; the server copy is skipped when server is null.
        App.mDBHandler.addMyPlaces(place);
        if (server != null) {
            Run.post(server, "ResQ_AddSafePlace", new JSONObject().put("UserID", App.myPref.getString("UserID", ""))
                    .put("LocationName", place.getLocationName()).put("Message", place.getMessage())
                    .put("ResQEmails", new JSONArray().put(new JSONObject().put("Email", place.getEmail1())))
                    .put("WiFiInfo", new JSONArray().put(new JSONObject().put("SSID", ssid))));
        }
    }

    /** The Wi-Fi networks the phone's last scan found. */
    static void inRange(String... ssids) {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Every network gets the same BSSID as the stored places, -50 dBm and 2412 MHz; only
            // the SSID differs.
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2]", -50, 2412));
        }
        shadowOf(wifi()).setScanResults(results);
    }

    public static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The phone hears this advertisement in its next scan (it scans 5.5 s of every 10). */
    static void hear(ScanResult result) {
        // Scans run only part of each cycle, so this idles in 500 ms steps until a scan callback
        // is registered.
        while (shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Every registered callback receives the result, so a duplicate scan would show as a
        // duplicate detection.
        for (ScanCallback scan : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An iBeacon advertisement: UUID, major, minor and a measured power of -59 dBm. */
    static ScanResult beacon(String mac, String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        // 9 prefix bytes, 16 UUID bytes, 2 major, 2 minor and 1 power byte make 30 of the 31;
        // (short) keeps only the low 16 bits.
        ByteBuffer record = ByteBuffer.allocate(31).put(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        return result(mac, record.array(), rssi);
    }

    /** An advertisement as the phone hands it over: the 31 bytes of the packet, zeros after its data. */
    static ScanResult result(String mac, byte[] data, int rssi) {
        // copyOf pads shorter data with zeros to 31 bytes; the timestamp passed is 0.
        return new ScanResult(adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(Arrays.copyOf(data, 31)), rssi, 0);
    }
}
