package com.sellario.resQ.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sellario.resQ.Run;
import com.sellario.resQ.app.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import resq.server.StandInServer;

/** What the incident tests share: a ResQ button pressed somewhere, a volunteer near it, and the pushes it brings. */
public final class Incidents {

    /** Where the button is pressed. */
    public static final double LATITUDE = 40.7128;
    public static final double LONGITUDE = -74.0060;

    private Incidents() {
    }

    /**
     * Adds the owner's ResQ button "RQ-1" ("Keys", for Ms. Ann Lee, mobile +15550001, disable PIN 1111, emergency PIN
     * 2222) that calls volunteers, and the police when callPolice, as the owner's phone would.
     */
    static void addButton(StandInServer server, String ownerId, boolean callPolice) throws Exception {
        Run.post(server, "AddSmlDevice", new JSONObject().put("UserID", ownerId).put("OpType", "Add")
                .put("SmlDev", new JSONObject().put("SerialNo", "RQ-1").put("NickName", "Keys")
                        .put("SmlDevUser", new JSONObject().put("Salutation", "Ms.").put("FirstName", "Ann").put("LastName", "Lee")
                                .put("Phone", new JSONObject().put("Mobile", "+15550001")).put("Email", "ann@example.com")
                                .put("Address", "1 Main St").put("EmergencyContacts", new JSONArray())
                                .put("CallPolice", callPolice ? "Yes" : "No").put("CallVolunteers", "Yes")
                                .put("DisablePin", Run.hash("1111")).put("EmergencyPin", Run.hash("2222")))));
    }

    /** Registers Ann on another phone with her button; returns her user id. */
    public static String annWithButton(StandInServer server, boolean callPolice) throws Exception {
        String ann = Run.register(server, "ann@example.com").getString("UserID");
        addButton(server, ann, callPolice);
        return ann;
    }

    /** Leaves this phone signed in as a volunteer (profile "GuardianAngel" on) whose phone was last at latitude/longitude. */
    public static String volunteerAt(StandInServer server, String name, double latitude, double longitude) throws Exception {
        String userId = Run.signedInAs(server, name);
        Run.post(server, "SetupUserProfile", new JSONObject().put("UserID", userId)
                .put("Location", new JSONObject().put("Latitude", latitude).put("Longitude", longitude))
                .put("UserProfile", new JSONObject().put("FirstName", "Vic").put("LastName", "Ray").put("GuardianAngel", true)));
        App.getPref().put("isWillingToVolunteer", true);
        return userId;
    }

    /** The phone of userId hears the owner's button at the place and reports it as ResQWatchService does; returns the reply. */
    public static JSONObject press(StandInServer server, String ownerId, String userId) throws Exception {
        JSONObject button = Run.post(server, "GetSmlDeviceInfo", new JSONObject().put("UserID", ownerId).put("SerialNo", "RQ-1"))
                .getJSONObject("Data").getJSONObject("SmlDev");
        return Run.post(server, "SmlDeviceEntry", new JSONObject().put("UserID", userId).put("DeviceID", "")
                .put("GCMRegKey", "").put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER")
                .put("Location", new JSONObject().put("Latitude", LATITUDE).put("Longitude", LONGITUDE)
                        .put("Ticks", System.currentTimeMillis() / 1000).put("GPSOn", true))
                .put("SmlDevEntry", new JSONObject().put("UUID", button.getString("UUID").toUpperCase())
                        .put("Major", button.getInt("Major")).put("Minor", button.getInt("Minor")).put("RSSI", -60).put("RSSIConstant", 0.5)));
    }

    /** The incident as userId's phone fetches it: its "Data". */
    static JSONObject detail(StandInServer server, String userId, String incidentCode) throws Exception {
        return Run.post(server, "GetIncidentDetail", new JSONObject().put("UserID", userId).put("IncidentCode", incidentCode))
                .getJSONObject("Data");
    }

    /** Hands the one push queued for regKey to GcmBroadcastReceiver as the push service would; returns the notification shown. */
    public static Notification deliverPush(StandInServer server, String regKey) {
        Run.deliverPush(server, regKey);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(10);
    }

    /** A phone with Bluetooth LE on; returns its advertiser, which records what the phone advertises. */
    static BluetoothLeAdvertiser bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        return adapter.getBluetoothLeAdvertiser();
    }
}
