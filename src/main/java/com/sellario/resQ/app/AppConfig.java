/*
 * Static helpers with no state of their own: each call asks an Android system service afresh and
 * turns its answer into a simple value. Lookups that can be refused for lack of permission return
 * "" instead of throwing, and a missing service gives the not-connected, null, "" or "No" answer.
 * GetCountryZipCode also reads a string array resource, so it needs a Context with resources.
 */
package com.sellario.resQ.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sellario.resQ.R;

/**
 * Server ports and the network, Wi-Fi, Bluetooth, phone and country-code helpers.
 */
public class AppConfig {

    /**
     * Every port constant holds the same value; each endpoint has its own name, so one can change
     * without touching the rest.
     */
    public static final int CREATE_USER_PORT = 8443;
    public static final int GET_USER_PROFILE_PORT = 8443;
    public static final int SETUP_USER_PROFILE_PORT = 8443;
    public static final int VOLUNTEER_PORT = 8443;
    public static final int GET_INCIDENT_DETAIL_PORT = 8443;
    public static final int REPORT_INCIDENT_TYPE_PORT = 8443;
    public static final int ADD_SML_DEV_PORT = 8443;
    public static final int GET_SML_DEV_INFO_PORT = 8443;
    public static final int REPORT_LOCATION_PORT = 8443;
    public static final int REPORT_SMLDEV_ENTRY_PORT = 8443;
    public static final int Port_AddSafePlace = 8443;
    public static final int Port_SafePlaceNotify = 8443;
    public static final int Port_DeleteSellaRio = 8443;
    public static final int Port_ReportDeviceLocation = 8443;
    public static final int Port_AsyncNotification = 8443;
    public static final int Port_GetMyResQButtons = 8443;

    /**
     * Return values of getConnectivityStatus.
     */
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * The default notification sound, read once when the class is first used.
     */
    public static final Uri NOTIFICATION_URI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    public static boolean isNetworkAvailable(Context context) {
        return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
    }

    public static boolean getConnectivity(Context context) {
        return isNetworkAvailable(context);
    }

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected, such as one still connecting, counts as
        // none.
        if (info == null || !info.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        // Every connected type other than Wi-Fi, e.g. Ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }

    /** The SSID of the Wi-Fi network the phone is connected to, without quotes, or null when there is none. */
    public static String getCurrentSsid(Context context) {
        // The application context keeps the Wi-Fi service from holding on to an activity.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // Network id -1 means the phone is not joined to any network.
        if (info == null || info.getSSID() == null || info.getNetworkId() == -1) {
            return null;
        }
        String ssid = info.getSSID();
        // Android wraps a name it can read as text in double quotes, so "\"Home\"" becomes Home,
        // while an unquoted SSID is kept as is; the length check leaves a lone quote character
        // alone.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // The placeholder Android returns when the SSID is hidden from the app also maps to null.
        return WifiManager.UNKNOWN_SSID.equals(ssid) ? null : ssid;
    }

    public static String getWiFiMac(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // A null MAC, or no Wi-Fi service, gives "".
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    public static String getBluetoothMac() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter == null || adapter.getAddress() == null ? "" : adapter.getAddress();
        } catch (SecurityException e) {
            return "";
        }
    }

    /** "Yes" when the phone has a GPS receiver. */
    public static String getGPSAvail(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks the providers present, not whether GPS is switched on.
        return manager != null && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER) ? "Yes" : "No";
    }

    public static String getPhoneName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean canMakeCalls(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // False on a device without a phone radio, such as a Wi-Fi-only tablet.
        return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** The phone's "IMEI", or its line number for any other kind; "" when the phone does not tell. */
    public static String getPhoneNumber(String kind) {
        TelephonyManager manager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Any kind other than exactly "IMEI" reads the line number; null from either call
            // gives "".
            String number = "IMEI".equals(kind) ? manager.getDeviceId() : manager.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The dialling code (without "+") of the SIM's country, from R.array.CountryCodes; "" when unknown. */
    public static String GetCountryZipCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM country codes come in lower case, hence toUpperCase before matching.
        String countryId = manager == null || manager.getSimCountryIso() == null ? "" : manager.getSimCountryIso().toUpperCase();
        for (String entry : context.getResources().getStringArray(R.array.CountryCodes)) {
            // Each entry must contain a comma, since parts[1] is read; e.g. "91,IN" returns "91"
            // for a SIM from IN.
            String[] parts = entry.split(",");
            // Both sides are trimmed, so "91, IN" also matches; the first matching entry wins.
            if (parts[1].trim().equals(countryId.trim())) {
                return parts[0];
            }
        }
        return "";
    }
}
