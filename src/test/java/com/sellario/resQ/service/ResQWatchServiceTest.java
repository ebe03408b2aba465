package com.sellario.resQ.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.google.gson.JsonObject;
import com.sellario.resQ.GcmNotification.GCMNotificationIntentService;
import com.sellario.resQ.Run;
import com.sellario.resQ.app.App;
import com.sellario.resQ.model.MySafePlace;
import com.sellario.resQ.model.QueueData;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import resq.server.StandInServer;

/** ResQWatchService, the background watch: Bluetooth LE scans, reports to the server, safe-place Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ResQWatchServiceTest {

    static final String RESQ_UUID = "A10E1FC2-69B3-4078-ABC1-BAF116858019";

    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        server = Run.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void runsInTheForegroundTurnsBluetoothOnAndScans() {
        shadowOf(adapter()).setEnabled(false);
        ResQWatchService service = Run.watching(server, "ann@example.com");
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("ResQ Scan ", shadowOf(foreground).getContentTitle());
        assertTrue(adapter().isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void readsAResQButtonFromItsIBeaconAdvertisement() {
        Run.watching(server, "ann@example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(beacon("00:11:22:33:44:01", RESQ_UUID, 40000, 7, -60));
        hear(beacon("00:11:22:33:44:02", "11111111-2222-3333-4444-555555555555", 1, 2, -60));
        List<Intent> detected = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("BleDetectedReceiver".equals(sent.getAction())) {
                detected.add(sent);
            }
        }
        assertEquals(1, detected.size());
        assertEquals(RESQ_UUID, detected.get(0).getStringExtra("uuid"));
        assertEquals(40000, detected.get(0).getIntExtra("major", 0));
        assertEquals(7, detected.get(0).getIntExtra("minor", 0));
        assertEquals(-60, detected.get(0).getIntExtra("rssi", 0));
        assertEquals(-59, detected.get(0).getIntExtra("txPower", 0));
        assertEquals("00:11:22:33:44:01", detected.get(0).getStringExtra("deviceAddress"));
    }

    @Test
    public void reportsTheDevicesInRangeWhenTheServerAsks() {
        Run.watching(server, "ann@example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(result("00:11:22:33:44:03", new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE}, -70));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Opcode", "ReportVisibleResQButtons");
        Robolectric.buildIntentService(GCMNotificationIntentService.class, push).create().handleIntent();
        Run.until(() -> !server.reports().isEmpty());
        JsonObject report = server.reports().get(0);
        assertEquals("Resq_ReportDevicesInRange", report.get("Report").getAsString());
        JsonObject seen = report.getAsJsonArray("BleScanInfo").get(0).getAsJsonObject();
        assertEquals("00:11:22:33:44:03", seen.get("MACAddr").getAsString());
        assertTrue(seen.get("ScanData").getAsString().startsWith("0201060303AAFE"));
    }

    @Test
    public void tellsThePlaceContactsWhenItsWifiAppearsAndWhenItGoes() throws Exception {
        Run.watching(server, "ann@example.com");
        safePlace(server, "HomeNet", "Disconnected", 1);
        inRange("HomeNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> noticed("bob@HomeNet.example", "Entry"));
        assertEquals("Scanned", App.mDBHandler.getMyPlacesBySSID("HomeNet").getWifiStatus());

        inRange("OtherNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> noticed("bob@HomeNet.example", "Exit"));
        assertEquals("Disconnected", App.mDBHandler.getMyPlacesBySSID("HomeNet").getWifiStatus());
    }

    @Test
    public void reportsEntryOnlyOnArrivalAndExitForEveryPlaceWhenWifiGoesOff() throws Exception {
        Run.watching(server, "ann@example.com");
        safePlace(server, "HomeNet", "Scanned", 1);
        safePlace(server, "WorkNet", "Disconnected", 0);
        inRange("HomeNet", "WorkNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Scanned", App.mDBHandler.getMyPlacesBySSID("WorkNet").getWifiStatus());
        assertTrue(App.mDBHandler.getAllBlobData().isEmpty());

        wifi().setWifiEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> noticed("bob@HomeNet.example", "Exit") && noticed("bob@WorkNet.example", "Exit"));
        assertEquals("Disconnected", App.mDBHandler.getMyPlacesBySSID("WorkNet").getWifiStatus());
        assertTrue(server.outbox().stream().noneMatch(m -> m.get("NotificationType").getAsString().equals("Entry")));
    }

    @Test
    public void keepsAQueuedNoticeTheServerRefused() throws Exception {
        Run.watching(server, "ann@example.com");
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
    public void queuesAPressWhileOfflineAndTextsItFromTheDefaultButton() throws Exception {
        Run.watching(server, "ann@example.com");
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        app.sendBroadcast(new Intent("SMS_SEND").putExtra("SendSMS", true).putExtra("EgressSMSPhoneNumber", "+15555550100"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hear(beacon("00:11:22:33:44:01", RESQ_UUID, 1, 5, -60));

        QueueData queued = App.mDBHandler.getAllBlobData().get(0);
        assertEquals("SmlDeviceEntry", queued.getBlobType());
        assertEquals(RESQ_UUID + ":1:5", queued.getHashID());
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15555550100", sms.getDestinationAddress());
        assertEquals("RESQP U:" + RESQ_UUID + ";MA:1;MI:5;D:" + App.myPref.getString("DeviceID", "") + ";Lt:0.0;Lg:0.0;GPS:1",
                String.join("", sms.getParts()));
        sms.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alert SMS sent", ShadowToast.getTextOfLatestToast());
        sms.getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alert SMS delivered", ShadowToast.getTextOfLatestToast());
    }

    /** The phone's SMS service, which Robolectric does not have: a short text goes as one part. */
    @Implements(SmsManager.class)
    public static class SmsService extends ShadowSmsManager {

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<>(Collections.singletonList(text));
        }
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
        place.setEmail1("bob@" + ssid + ".example");
        place.setNotifyEnter(notifyEnter);
        place.setNotifyExit(1);
        place.setWifiStatus(status);
        place.setUserName(App.myPref.getString("UNAME", ""));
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

    /** The phone's scanner hears this advertisement now, in every scan it runs. */
    static void hear(ScanResult result) {
        for (ScanCallback scan : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An iBeacon advertisement: UUID, major, minor and a measured power of -59 dBm. */
    static ScanResult beacon(String mac, String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        ByteBuffer record = ByteBuffer.allocate(31).put(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        return result(mac, record.array(), rssi);
    }

    /** An advertisement as the phone hands it over: the 31 bytes of the packet, zeros after its data. */
    static ScanResult result(String mac, byte[] data, int rssi) {
        return new ScanResult(adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(Arrays.copyOf(data, 31)), rssi, 0);
    }
}
