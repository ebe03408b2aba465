/*
 * Keeps scanning for Bluetooth LE advertisements, picks out iBeacon-layout packets whose UUID is
 * configured, and reports each button's first sighting, ongoing presence and disappearance to REST
 * endpoints through Volley. Scan callbacks decode a packet into a local broadcast. ScanReceiver
 * hands it to leScanReceiver, which posts an entry via sendDataToServer or, at most every 30 s, a
 * presence report via reportLocation, while a one-minute timer reports an exit once a button is
 * unseen for 30 s. All three share mResQHash, keyed by upper-case UUID:major:minor and saved as
 * JSON in preferences. Alongside, the service tracks fused location, checks Wi-Fi safe places and
 * flushes queued offline requests each minute.
 */
package com.sellario.resQ.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sellario.resQ.NotificationIntent;
import com.sellario.resQ.R;
import com.sellario.resQ.activity.DashBoard;
import com.sellario.resQ.activity.IncidentDetail;
import com.sellario.resQ.activity.SettingsNewDesign;
import com.sellario.resQ.alarm.FlashSilentAsyncTask;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import com.sellario.resQ.api.DelayedPostApi;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.app.Constants;
import com.sellario.resQ.model.ButtonInfo;
import com.sellario.resQ.model.MySafePlace;
import com.sellario.resQ.model.NotificationHistory;
import com.sellario.resQ.model.QueueData;
import com.sellario.resQ.model.ResQHashModel;
import com.sellario.resQ.model.UnKnownDevices;
import com.sellario.resQ.reciever.BlueToothReceiver;
import com.sellario.resQ.reciever.NotificationIntentReciever;
import com.sellario.resQ.reciever.SmsDeliveredReceiver;
import com.sellario.resQ.reciever.SmsSentReceiver;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Google API connection listener and fused-location listener. buildGoogleApiClient
 * registers this object for the connection callbacks, and startLocationUpdates passes this object
 * to requestLocationUpdates, so onConnected, onConnectionSuspended, onConnectionFailed and
 * onLocationChanged all arrive here. Much of the tracking state sits in static fields, which
 * persist across instances in the same process until onCreate assigns fresh maps.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ResQWatchService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Location request intervals in milliseconds. The normal setting is 600000 (10 min) with a
     * 300000 (5 min) fastest interval. createLocationRequest applies 20000 (20 s) with a 10 s
     * fastest interval when buttons are tracked and at least ten minutes have passed since the
     * last fast request.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 600000;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS_REPORT_LOCATION = 20000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 300000;
    private static final int REQUEST_LOCATION = 100;
    private static final int REQUEST_LOCATION_INI = 200;
    public static HashMap<String, String> mBeaconMap;
    public static HashMap<String, String> mSerialMap;
    public static HashMap<String, String> mReportHash;
    public static List<BluetoothDevice> mBLEDevice;
    public static String CURRENT_WIFI_SSID;
    /**
     * Identity sent in every payload. It is reloaded from App.myPref in startOnStartCommand,
     * sendDataToServer and sendAsynPostCall, while reportLocation uses whatever value was loaded
     * last.
     */
    private static String mUserID = "";
    private static String mDeviceID = "";
    /**
     * Last incident code taken from a reply in sendDataToServer or sendAsynPostCall. It is copied
     * onto the matching mResQHash entry and handed to getNotify, and each reply overwrites the
     * value left by the previous one.
     */
    private static String mIncidentCode;
    /*for BT low energy*/
    private static final long SCAN_PERIOD_ON = 5500; // 5.5 seconds
    /**
     * Together with SCAN_PERIOD_ON above, defines the duty cycle that LeScannerDelayedProcess
     * runs: 5.5 s scanning, then 4.5 s paused, one full cycle every 10 s.
     */
    private static final long SCAN_PERIOD_OFF = 4500; // 4.5 seconds
    //Notification Variable
    public final static String CHANNEL_ID = "resQ_channel_01";
    /**
     * Delay before NewScanLeDevice(false) retries with the adapter's current state; also the
     * length of one scan window in scanLeDevice.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Period of the presence timer built in BluetoothTimerTask. It is scheduled with a 1 s initial
     * delay, so runs fall at about 1 s, 61 s and 121 s after each start.
     */
    private static final long TIMER_DURATION = 60000;
    /**
     * Tracked buttons keyed by upper-case UUID:major:minor; each value's HASH_KEY holds the same
     * string, which convertJsonToHash relies on to rebuild keys from the saved list. The main
     * thread writes it from leScanReceiver and response callbacks, and the timer thread reads it,
     * which is why the timer copies its key set before iterating.
     */
    private static HashMap<String, ResQHashModel> mResQHash;
    /**
     * Keys whose entry or presence call is being started. leScanReceiver puts a key before calling
     * sendDataToServer or reportLocation and removes it right after, so a broadcast for the same
     * key handled during that call returns early. The guard covers only the call itself, not the
     * wait for the server's reply.
     */
    private static HashMap<String, ResQHashModel> mPendingDevEntryHash;
    /**
     * Codes from the latest server reply; getNotify passes them to SettingsNewDesign when a reply
     * asks for the DisableCodePopup screen.
     */
    private static String mEmergencyCode;
    private static String mDisableCode;
    private static final String PACKAGE_NAME = "com.sellario.resQ.service.ResQWatchService";
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";
    private static final String GCM_PROJECT_KEY = "YOUR_GCM_PROJECT_NUMBER";
    /**
     * Ends with a colon so that each request URL is built as this base, then a port constant from
     * AppConfig, then a path, for example base + REPORT_LOCATION_PORT + "/rest/ReportLocation".
     */
    private static final String SERVER_BASE_URL = "https://api.alertservice.example:";
    private NotificationManager mNotificationManager;
    /**
     * Fixed id of the foreground notification, so a repeated startForeground updates the one
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 12345678;
    /**
     * Decides in onDestroy whether the service starts itself again. This file clears it only when
     * getBluetoothStatus finds no BLE support, so in that case the service stops instead of
     * restarting itself.
     */
    private boolean RESTARTSERVICE = true;
    private String TAG = ResQWatchService.class.getSimpleName();
    /**
     * Last known position, 0.0 until a fix arrives or a saved one is loaded. Scan callbacks reload
     * it from the saved strings before each packet, and leScanReceiver copies it into the button
     * entry as the button's position.
     */
    private double mLatitude = 0.0, mLongitude = 0.0;
    /**
     * Provides the entry point to Google Play services.
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Represents a geographical location.
     */
    protected Location mCurrentLocation;
    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    protected LocationRequest mLocationRequest;
    /**
     * Time when the location was updated represented as a String.
     */
    protected String mLastUpdateTime;
    /**
     * Configured service UUIDs from R.array.ServiceUUID. Matching uses List.contains against the
     * upper-case, hyphenated UUID string, so entries must be written in exactly that form.
     */
    private List<String> mServiceUUID;
    /**
     * True while the duty cycle has a scan running; LeScannerDelayedProcess uses it to choose
     * between pausing and resuming on each delayed step.
     */
    private boolean mScanning;
    /**
     * Created by the first startOnStartCommand call, which runs on the service's main thread from
     * onCreate. Every Runnable posted to it runs there too, including the two-second sleeps in
     * scanLeDevice and sendNotityLocation.
     */
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private SharedPreferences.Editor editor;
    private Context context;
    private SharedPreferences mSharedpreferences;
    /**
     * Read while the object is being constructed, so App.getAppContext must already return a
     * context before the service is instantiated.
     */
    private String[] uuids = App.getAppContext().getResources().getStringArray(R.array.ServiceUUID);
    /**
     * Stops the minute-long scanWifi loop from being started twice when startOnStartCommand runs
     * again; the loop keeps itself going through sendNotityLocation.
     */
    private boolean flagStartAsync = true;
    /**
     * Set from the NotificationType of the latest reply. getNotify shows a volunteer notification
     * only when the user's isWillingToVolunteer preference is true.
     */
    private boolean isVolunteerNotification = false;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private ScanCallback mScanCallback;

    private Timer mTimer, mTimerscan;
    private TimerTask mTimerTask, mTimerTaskscan;
    /**
     * Repeat interval of the location alarm: 6 * 60 * 60 * 1000 = 21600000 ms, six hours.
     */
    private long UPDATE_LOCATION_TIME_INTERVAL = 6 * 60 * 60 * 1000;//sixHour
    /**
     * Non-matching BLE advertisers keyed by MAC address, each holding its latest name, raw record
     * and time seen. The report builders send the ones seen within 30 s and remove every entry
     * they visit. A ConcurrentHashMap lets scan callbacks add entries while a report iterates.
     */
    private ConcurrentHashMap<String, UnKnownDevices> unKnownDevicesMap;
    private LocationManager mLocationManager;

    private String mDisableUUID, mDisableMajor, mDisableMinor;
    /**
     * Counts timer runs over the life of this instance and is never reset. From the sixth run on,
     * each run saves mResQHash to preferences.
     */
    private int bluetoothTimerTaskCounter = 0;
    private boolean isResQHashSetUp;
    private BlueToothReceiver mBlueToothReceiver = new BlueToothReceiver();
    private BluetoothManager bluetoothManager;
    private boolean isScanReceiverRegistered;
    /**
     * Records whether enable() in getBluetoothStatus accepted a request to switch Bluetooth on.
     */
    private boolean isBluetoothEnabledByService;
    private BroadcastReceiver scanReceiver;

    /**
     * True while a delayed scan step waits on mHandler. SetupDelayedLeScanner refuses to queue a
     * second one, so at most one on/off chain runs at a time.
     */
    private boolean DelayedLeScannerProcessSetup = false;

    private String mSerialno;

    private android.location.LocationListener mLocationListener;

    /**
     * Seconds since the epoch of the last switch to the fast location interval. It starts at
     * creation time, so createLocationRequest cannot pick the fast interval during the first ten
     * minutes of the instance.
     */
    private long LastLocationAdjustedAt = System.currentTimeMillis() / 1000;

    /**
     * Sets up state in a fixed order. The maps come first because createLocationRequest and
     * convertJsonToHash read mResQHash. The Google API client comes next because convertJsonToHash
     * ends by calling startOnStartCommand, which asks that client whether it is connected.
     * Receivers and the notification channel follow, ready before onStartCommand needs them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Editor on the CreateUser preferences; sendDataToServer writes the server's disable code
        // through it.
        editor = getSharedPreferences("CreateUser", Context.MODE_PRIVATE).edit();
        //Last Location Entry from prefences upon creating Service
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            // Restores the position saved by onLocationChanged or onDestroy. Parsing longitude
            // assumes that a saved latitude always has a saved longitude beside it.
            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location Details", mLatitude + " | " + mLongitude);
        }
        App.getPref().getString("prevLongitude");
        Log.d(TAG, "Service Started");
        mServiceUUID = new ArrayList<>(Arrays.asList(uuids));
        // All shared maps are replaced here, so buttons tracked by an earlier instance come back
        // only through the saved JSON read below.
        mBLEDevice = new ArrayList<>();
        mBeaconMap = new HashMap();
        mSerialMap = new HashMap<>();
        mReportHash = new HashMap();
        mResQHash = new HashMap<>();
        mPendingDevEntryHash = new HashMap<>();
        unKnownDevicesMap = new ConcurrentHashMap<>();
        //Build GoogleApi client
        buildGoogleApiClient();
        // Refills mResQHash from the saved JSON and then runs startOnStartCommand. Scanning and
        // timers therefore start here once and again when onStartCommand arrives; the second run
        // cancels the first run's timers.
        convertJsonToHash();

        // These actions arrive through LocalBroadcastManager, so only senders inside this app
        // process reach the receiver field.
        IntentFilter filter = new IntentFilter();
        filter.addAction("SMS_SEND");
        filter.addAction("ReportVisibleResQButtons");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Needed before scanning starts: decoded beacon packets reach leScanReceiver only through
        // the BleDetectedReceiver broadcast registered here.
        registerScanReceiver();

        mNotificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        // On Android 8.0 and later the channel must exist before startForeground in onStartCommand
        // posts a notification on CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel android = new NotificationChannel(CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(android);
        }

    }

    /**
     * On Android 8.0 and later, promotes the service to the foreground first. On every start
     * request it then restarts scanning, timers and location through startOnStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, getNotification());
            final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Listens for adapter state changes through BlueToothReceiver; onDestroy unregisters
            // it on the same Android versions.
            this.registerReceiver(mBlueToothReceiver, filter);

        }
        startOnStartCommand();
        // Asks the system to recreate the service after it is killed. The new instance runs
        // onCreate and onStartCommand again and reloads buttons from the saved JSON.
        return START_STICKY;
    }

    /**
     * Builds the ongoing notification that keeps the service in the foreground. Its single action
     * opens SettingsNewDesign, and the channel id is set only on versions that have channels.
     */
    private Notification getNotification() {

        Intent intent = new Intent(this, ResQWatchService.class);

        String text = getString(R.string.bt_notification_msg);

        // Extra to help us figure out if we arrived in onStartCommand via the notification or not.
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

        // The PendingIntent that leads to a call to onStartCommand() in this service.
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The PendingIntent to launch activity.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SettingsNewDesign.class), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .addAction(R.mipmap.ic_launcher, getString(R.string.app_name),
                        activityPendingIntent)
                .setContentText(text)
                .setContentTitle("ResQ Scan ")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        return builder.build();
    }

    /**
     * Turns an iBeacon packet from a configured UUID into a BleDetectedReceiver broadcast. Major
     * and minor are big-endian 16-bit values at bytes 25-26 and 27-28, and byte 29 is a signed
     * reference power; for bytes 0x01 0x2C the major is 1 * 256 + 44 = 300. The record must hold
     * at least 30 bytes. When the key is already tracked, the stored button type decides the
     * buttonType extra.
     */
    private void ProcessSellaRioBleInfo(byte[] scanRecord, BluetoothDevice device, UUID serviceUUID, int rssi) {

        // Major value
        int major = (scanRecord[25] & 0xff) * 0x100 + (scanRecord[26] & 0xff);

        // Minor value
        int minor = (scanRecord[27] & 0xff) * 0x100 + (scanRecord[28] & 0xff);

        // Tx Power (reference RSSI value)
        int txPwr = scanRecord[29];
        Log.d(TAG, "onLeScan:BleDetectedReceiver RSSI:" + rssi + " TxPWR:" + txPwr);

        //Normal Proximity
        Intent broadCastLeScan = new Intent("BleDetectedReceiver").putExtra("some_msg", serviceUUID.toString().toUpperCase() + ":" + major + ":" + minor + ":" + rssi);
        // leScanReceiver reads back uuid, major, minor, rssi and txPower; it does not read the
        // other extras.
        broadCastLeScan.putExtra("uuid", serviceUUID.toString().toUpperCase());
        broadCastLeScan.putExtra("major", major);
        broadCastLeScan.putExtra("minor", minor);
        broadCastLeScan.putExtra("rssi", rssi);
        // Raw calculateDistance estimate; leScanReceiver divides its own estimate by 100 before
        // storing it.
        broadCastLeScan.putExtra("rssiConstant", calculateDistance(txPwr, rssi));
        broadCastLeScan.putExtra("txPower", txPwr);
        broadCastLeScan.putExtra("deviceAddress", device.getAddress());
        broadCastLeScan.putExtra("deviceName", device.getName());
        // Stays empty when the key is not tracked yet or its type or ButtonInfo is missing.
        broadCastLeScan.putExtra("buttonType", "");
        broadCastLeScan.putExtra("bcastTime", System.currentTimeMillis());


        // Same upper-case UUID:major:minor form as the mResQHash keys, so a tracked button is
        // found by this lookup.
        String mIncidentDetails = serviceUUID.toString().toUpperCase() + ":" + major + ":" + minor;
        if (mResQHash.containsKey(mIncidentDetails)) {
            ResQHashModel resQHashModel = mResQHash.get(mIncidentDetails);
            if (resQHashModel.getBUTTON_TYPE() != null && resQHashModel.getButtonInfo() != null) {
                // Tracker and Location buttons are both sent as TL together with their stored name
                // and description; any other known type is sent under its own name.
                if (resQHashModel.getBUTTON_TYPE().equalsIgnoreCase("Tracker") || resQHashModel.getBUTTON_TYPE().equalsIgnoreCase("Location")) {

                    broadCastLeScan.putExtra("name", resQHashModel.getButtonInfo().getName());
                    broadCastLeScan.putExtra("desc", resQHashModel.getButtonInfo().getDescription());
                    broadCastLeScan.putExtra("buttonType", "TL");
                    broadCastLeScan.putExtra("regTime", System.currentTimeMillis());

                } else {

                    broadCastLeScan.putExtra("buttonType", resQHashModel.getBUTTON_TYPE());
                }
            }
        }

        // Delivered inside this process to ScanReceiver, which forwards it to leScanReceiver on
        // the main thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastLeScan);

    }

    /**
     * Loads the identity, recreates both timers and arms the location alarm. When Bluetooth LE is
     * available, it also schedules the presence timer and the Wi-Fi loop, and posts the first scan
     * ten seconds later. Runs from convertJsonToHash during onCreate and again on every
     * onStartCommand. The LE ScanCallback is built once and kept, so later stopScan calls receive
     * the same object that startScan was given.
     */
    private void startOnStartCommand() {

        mUserID = App.myPref.getString("UserID", "");
        mDeviceID = App.myPref.getString("DeviceID", "");


        // Cancels the previous run's timers so repeated starts do not stack presence checks. A
        // cancelled Timer cannot schedule again, hence the new instances below.
        if (mTimer != null) {
            mTimer.cancel();
            mTimerscan.cancel();
        }
        mTimer = new Timer();
        mTimerscan = new Timer();

        context = App.getAppContext();

        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Arms the six-hour location alarm again on every start.
        setUpdateLocationAlarm(context);
        // If the client is not connected yet, onConnected starts the updates later through
        // initialiseGoogleClient.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
        // False only on hardware without Bluetooth LE. The service then stops, and because
        // RESTARTSERVICE is cleared, onDestroy does not start it again.
        if (!getBluetoothStatus()) {
            RESTARTSERVICE = false;
            stopSelf();
        } else {
            BluetoothTimerTask();
            // First presence check after 1 s, then every TIMER_DURATION (60 s) at a fixed rate.
            mTimer.scheduleAtFixedRate(mTimerTask, 1000, TIMER_DURATION);

            // Starts the self-repeating Wi-Fi and offline-queue loop once per instance.
            if (flagStartAsync) {
                scanWifi();
                flagStartAsync = false;
            }

            // If Bluetooth is still off after the ten seconds, NewScanLeDevice(false) keeps
            // polling every SCAN_PERIOD. mScanCallback is assigned further down in this same call,
            // so it exists by the time this runs.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter.isEnabled()) {
                        NewScanLeDevice(true);
                    } else {
                        NewScanLeDevice(false);
                    }
                }
            }, 10000);
        }

        // Built once per instance so every startScan, flushPendingScanResults and stopScan call
        // refers to the same callback object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mScanCallback == null) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {

                    // Reloads the saved position on every packet so leScanReceiver stamps buttons
                    // with the latest stored fix.
                    if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                        mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                        mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                    }
                    //regular Proximity
                    BluetoothDevice btDevice = result.getDevice();
                    // A result without a scan record has nothing to decode and is dropped.
                    byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                    if (scanRecord == null) {
                        return;
                    }

                    // Bytes 7 and 8 equal to 0x02 0x15 mark the iBeacon layout at the offsets this
                    // code reads. Any other advertiser is kept only as an unknown device for the
                    // BLE scan report.
                    if (scanRecord[7] == 0x02 && scanRecord[8] == 0x15) {

                        // Bytes 9 to 24 hold the 16-byte proximity UUID, which
                        // getUUIDFromByteArray reads as two big-endian longs.
                        UUID serviceUUID = getUUIDFromByteArray(Arrays.copyOfRange(scanRecord, 9, 25));
                        Log.d(TAG, "UUID" + serviceUUID.toString().toUpperCase());
                        if (mServiceUUID.contains(serviceUUID.toString().toUpperCase())) {

                            ProcessSellaRioBleInfo(scanRecord, btDevice, serviceUUID, result.getRssi());
                        } else {
                            // An iBeacon whose UUID is not in the configured list is treated like
                            // any other unknown advertiser.
                            getBluetoothDevices(btDevice, scanRecord);
                        }

                    } else {
                        getBluetoothDevices(btDevice, scanRecord);
                    }

                }

                @Override
                public void onBatchScanResults(final List<ScanResult> results) {
                    // Batch results are only logged; with no report delay set in these settings,
                    // results arrive one at a time through onScanResult.
                    for (final ScanResult sr : results) {
                        Log.i("BatchScanResult", sr.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Failures are only logged; the duty cycle calls startScan again on its next
                    // resume step.
                    Log.e("Scan Failed", "Error Code: " + errorCode);

                    String text_Updated = "CRASH";

                    if (text_Updated.equalsIgnoreCase("CRASH")) {
                        Log.e("Scan Failed", "Error Code: " + errorCode + "Crashing");
                    }
                }
            };
        }
    }


    //INSTANCE TIMER FUNCTIONALITY FOR BLUETOOTH
    private synchronized void BluetoothTimerTask() {

        // Builds, but does not schedule, the presence task that startOnStartCommand runs every
        // minute on mTimer's own thread. Each run saves mResQHash from the sixth run on and keeps
        // location updates or the API client going. For every tracked button unseen for 30 s or
        // more whose key is marked YES in preferences, it posts an exit report (status NO). With
        // no tracked buttons, it rebuilds the location request, which then picks the slow
        // interval.
        try {
            mTimerTask = new TimerTask() {
                public void run() {
                    bluetoothTimerTaskCounter++;
                    Set<String> keys = mResQHash.keySet();

                    // Refers to the same map as mResQHash, not a copy, so main-thread changes show
                    // up during the run.
                    HashMap<String, ResQHashModel> mtempReportHash = mResQHash;
                    // Runs fall at about 1 s, 61 s, 121 s and so on, so the counter passes 5 at
                    // roughly 301 s, and every run after that saves the JSON.
                    if (bluetoothTimerTaskCounter > 5) {
                        String jsonData = convertHashToJson(mtempReportHash);
                        Log.d(ResQWatchService.class.getSimpleName(), "jsontohash:BluetoothTimerTask:" + String.valueOf(mtempReportHash.size()));
                        App.getPref().put("mResQHash", jsonData);
                    }
                    Log.i(TAG, "keys" + keys + " timer mtempReportHash size " + " " + mtempReportHash.size());

                    if (mGoogleApiClient.isConnected()) {
                        startLocationUpdates();
                    } else {
                        buildGoogleApiClient();
                    }

                    try {

                        if (!keys.isEmpty()) {
                            // Iterates over a snapshot of the keys so entries removed while the
                            // loop runs do not break the loop's own iteration. The catch below
                            // covers a change made by the main thread while the snapshot is taken.
                            for (String hashID : new ArrayList<>(keys)) {
                                long timeStamp = mtempReportHash.get(hashID).getLAST_SEEN_TIME();
                                long diff = (System.currentTimeMillis() / 1000) - timeStamp;
                                if (App.Debug)
                                    Log.v(TAG, "timestamp diff2 " + " " + diff);
                                // Thirty seconds without a sighting counts as gone. Example: last
                                // seen at 1000 s and checked at 1031 s gives diff 31, so an exit
                                // is posted.
                                if (diff >= 30) {
                                    if (App.Debug) Log.d("Revome", "Revome device  ");
                                    // Only buttons whose entry post was accepted (key marked YES)
                                    // get an exit; a button still waiting for its entry to be
                                    // accepted is left alone. reportLocation removes the entry
                                    // once the server replies with a Status.
                                    if (App.getPref().getString(hashID, "").equalsIgnoreCase("YES"))
                                        reportLocation(hashID, "NO", "", 0.0);
                                }
                            }
                        } else {
                            // With nothing tracked, createLocationRequest picks the 10-minute
                            // interval, so updates drop back to the normal rate.
                            createLocationRequest();
                            startLocationUpdates();

                        }
                    } catch (ConcurrentModificationException cE) {
                        Log.d(TAG, "run: " + cE.getMessage());
                    } catch (Exception e) {
                        Log.d(TAG, "run: " + e.getMessage());
                    }

                }
            };

        } catch (Exception e) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Stops location, scanning, timers and pending handler work, saves the last position for the
     * next instance and, unless RESTARTSERVICE was cleared, immediately starts a new instance of
     * itself. The receivers are unregistered last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            this.unregisterReceiver(mBlueToothReceiver);
        }
        // Both timers exist by now, because onCreate already ran startOnStartCommand through
        // convertJsonToHash.
        mTimer.cancel();
        mTimerscan.cancel();
        // Drops every pending scan step, retry and Wi-Fi loop callback posted to mHandler, so none
        // of them runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothAdapter != null) {
            // stopScan is called only while the adapter is on, because the LE scanner rejects
            // calls once Bluetooth is off.
            if (mLEScanner != null && mBluetoothAdapter.isEnabled()) {
                mLEScanner.stopScan(mScanCallback);
            }
            //Bluetooth goes back off only if this service turned it on
            if (isBluetoothEnabledByService) {
                mBluetoothAdapter.disable();
            }
        }
        // Saved so the next instance's onCreate and the scan callbacks start from this position
        // instead of 0.0.
        App.getPref().put("prevLatitude", String.valueOf(mLatitude));
        App.getPref().put("prevLongitude", String.valueOf(mLongitude));
        // Starting itself from onDestroy brings the service back whenever it is stopped, except
        // after getBluetoothStatus found no BLE support.
        if (RESTARTSERVICE) {
            Intent intent = new Intent(this, ResQWatchService.class);
            startService(intent);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterScanReceiver();

    }

    /**
     * Serializes the map's values as a Gson JSON array. Keys are not written because each value
     * carries its own HASH_KEY. A null map yields an empty string, which convertJsonToHash treats
     * as nothing saved.
     */
    private String convertHashToJson(HashMap<String, ResQHashModel> hashResQHash) {
        String jsonData = "";
        if (hashResQHash != null) {
            ArrayList<ResQHashModel> institutions = new ArrayList<>(hashResQHash.values());
            Gson gson = new Gson();
            jsonData = gson.toJson(institutions);
        }
        Log.d(ResQWatchService.class.getSimpleName(), "jsontohash:convertHashToJson:" + jsonData);
        return jsonData;
    }

    /**
     * Rebuilds mResQHash from the saved JSON array. It keeps only entries that are not already
     * present and have a button type plus a ButtonInfo with both name and description. Each kept
     * entry's last-seen time is reset to now, which gives the button 30 s to be seen before the
     * timer reports it gone. Malformed JSON is logged and skipped, and the method always ends by
     * starting the scan and timer setup.
     */
    private void convertJsonToHash() {
        isResQHashSetUp = false;
        String jsonData = App.getPref().getString("mResQHash");
        Log.d(ResQWatchService.class.getSimpleName(), "jsontohash:" + jsonData);
        List<ResQHashModel> data = new ArrayList<>();

        if (jsonData != null && !jsonData.isEmpty()) {
            Gson gson = new Gson();

            try {
                Type type = new TypeToken<List<ResQHashModel>>() {
                }.getType();
                data = gson.fromJson(jsonData, type);
                if (data != null && data.size() > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        String key = data.get(i).getHASH_KEY();
                        if (!mResQHash.containsKey(key)) {
                            if (data.get(i).getBUTTON_TYPE() != null) {
                                ResQHashModel resQHashModel = data.get(i);
                                if (resQHashModel.getButtonInfo() != null) {
                                    if (resQHashModel.getButtonInfo().getName() != null && resQHashModel.getButtonInfo().getDescription() != null) {
                                        resQHashModel.setLAST_SEEN_TIME(System.currentTimeMillis() / 1000);
                                        mResQHash.put(key, resQHashModel);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(ResQWatchService.class.getSimpleName(), "jsontohash:" + String.valueOf(mResQHash.size()));
        isResQHashSetUp = true;
        startOnStartCommand();
    }

    /**
     * Returns false only when the device lacks Bluetooth LE, after showing a toast. Otherwise it
     * switches Bluetooth on if needed and prepares the LE scanner, the low-latency settings and a
     * single empty filter that matches every advertiser. It returns true even while Bluetooth is
     * still turning on.
     */
    private boolean getBluetoothStatus() {
        Log.d(TAG, "getBluetoothStatus");
        if (!(App.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))){
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }

        bluetoothManager = (BluetoothManager) App.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (!mBluetoothAdapter.isEnabled()) {
            // enable() only starts the switch-on. Until it completes, getBluetoothLeScanner below
            // returns null, so NewScanLeDevice fetches the scanner again when it finds it null.
            isBluetoothEnabledByService = mBluetoothAdapter.enable();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            filters = Collections.singletonList(new ScanFilter.Builder().build());
        }

        return true;
    }


    /**
     * Schedules one LeScannerDelayedProcess step after timeout milliseconds. A request made while
     * a step is already waiting is ignored, which keeps scan restarts from building parallel
     * on/off chains.
     */
    private void SetupDelayedLeScanner(final boolean enable, final long timeout)
    {
        Log.d(TAG, "New BT Scan Time:" + timeout);
        if (DelayedLeScannerProcessSetup) {
            return;
        }

        DelayedLeScannerProcessSetup = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared before the step runs, so the step's own call back into
                // SetupDelayedLeScanner can queue the next step.
                DelayedLeScannerProcessSetup = false;
                LeScannerDelayedProcess(enable);
            }
        }, timeout);
    }


    /**
     * Runs one step of the duty cycle. If Bluetooth is off, it hands over to
     * NewScanLeDevice(false). If a scan is running, it flushes and stops it, then waits
     * SCAN_PERIOD_OFF. Otherwise it starts a scan and waits SCAN_PERIOD_ON. Example after
     * NewScanLeDevice(true): 4.5 s later mScanning is still false, so this resumes for 5.5 s, then
     * pauses for 4.5 s, and the cycle continues.
     */
    private void LeScannerDelayedProcess(final boolean enable)
    {
        if (!mBluetoothAdapter.isEnabled()) {
            if (App.Debug) Log.d(TAG, "New BT Stopping");
            NewScanLeDevice(false);
        } else {
            if (mScanning) {
                mScanning = false;

                if (App.Debug) Log.d(TAG, "New BT Pause");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } else {
                    try {
                        if (mBluetoothAdapter.isEnabled()) {
                            // This fixes an exception if the bluetooth is disabled and scanning was last performed
                            mLEScanner.flushPendingScanResults(mScanCallback);
                        }
                        // Stop errors, such as Bluetooth switching off between the check and the
                        // call, are swallowed. The next step then sees the adapter off and hands
                        // over to NewScanLeDevice(false).
                        mLEScanner.stopScan(mScanCallback);

                    } catch (Exception ex) {
                        // If an exception is thrown, we do not care about the consequences

                    }
                }

                SetupDelayedLeScanner(enable, SCAN_PERIOD_OFF);
            } else {
                mScanning = true;
                if (App.Debug) Log.d(TAG, "New BT Resume");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {

                    try {
                        mLEScanner.startScan(filters, settings, mScanCallback);
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }

                SetupDelayedLeScanner(enable, SCAN_PERIOD_ON);
            }
        }
    }

    /***
     * New Implementation
     ***/

    private void NewScanLeDevice(final boolean enable) {
        // Entry point of the scan loop. With enable, it fetches the scanner if an earlier call
        // left it null, starts a scan and hands timing to the duty cycle. Without enable, it stops
        // any scan and polls the adapter every SCAN_PERIOD (10 s), re-entering with true once
        // Bluetooth is on again.
        if (App.Debug) Log.d(TAG, "New BT scanLeDevice");
        if (enable) {
            if (App.Debug) Log.d(TAG, "New BT Enabled");

            if (mBluetoothAdapter.isEnabled() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)) {
                // The scanner is null when getBluetoothStatus ran while Bluetooth was still off.
                if (mLEScanner == null) {
                    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                try {
                    mLEScanner.startScan(filters, settings, mScanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Timing passes to LeScannerDelayedProcess after 4.5 s. mScanning is left false here,
            // so that first step resumes scanning rather than pausing it.
            SetupDelayedLeScanner(enable, SCAN_PERIOD_OFF);
        } else {
            mScanning = false;
            if (App.Debug) Log.d(TAG, "New BT Disabled");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                // Flush and stop are skipped while the adapter is off, since the LE scanner does
                // not accept calls in that state.
                if (mBluetoothAdapter.isEnabled()) {
                    mLEScanner.flushPendingScanResults(mScanCallback);
                    mLEScanner.stopScan(mScanCallback);
                }
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NewScanLeDevice(mBluetoothAdapter.isEnabled());
                }
            }, SCAN_PERIOD);
        }

    }

    /***
     * End New Implemetation
     ****/

    private void scanLeDevice(final boolean enable) {
        // Scan loop in which each pass starts an unfiltered scan and posts a callback. After
        // SCAN_PERIOD (10 s) that callback stops the scan, sleeps 2 s and starts the next pass. If
        // Bluetooth is off at that point, it calls itself with true straight away. With false, it
        // flushes and stops the current scan.
        Log.d(TAG, "scanLeDevice");
        if (enable) {
            mScanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);

            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Log.d(TAG, "stopBTLE");
                        mScanning = false;

                        if (!mBluetoothAdapter.isEnabled()) {
                            scanLeDevice(true);
                        } else {
                            try {
                                mLEScanner.flushPendingScanResults(mScanCallback);
                                mLEScanner.stopScan(mScanCallback);

                            } catch (Exception e) {
                                //will throw out an exception if the scanner has been stopped earliier
                            }
                            //pause for atleast 2 sec before next scan.
                            try {
                                // The sleep holds mHandler's thread, so every other callback
                                // posted to it waits these 2 s as well.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            scanLeDevice(true);
                        }
                    }
                }, SCAN_PERIOD);


                if (mBluetoothAdapter.isEnabled() && mLEScanner == null) {
                    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                try {
                    // Null filters, like the single empty filter used elsewhere, let every
                    // advertiser through.
                    mLEScanner.startScan(null, settings, mScanCallback);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            mScanning = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

            } else {
                mLEScanner.flushPendingScanResults(mScanCallback);
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }

    /**
     * Posts a presence (status yes) or exit (status NO) report for one tracked key to
     * ReportLocation, unless the entry is flagged to be ignored until it leaves. The body carries
     * the button's stored position and last-seen time, the Wi-Fi scan, unknown BLE devices when
     * the server asked for them, and every Location-type button with its radius. An exit also
     * queues safe-place exit notices. A reply can raise a notification, update the entry's flags
     * or start the flash/alarm task. Errors are logged, never thrown to callers.
     */
    private synchronized void reportLocation(String uuid, String status, String ble_rssi, double distance) {
        //Create JSONObject to send to server

        if (App.Debug) Log.d(TAG, "reportLocation: uuid " + uuid + " status " + status);
        try {

            // Ignore-until-exit rule: a yes report is never posted for such an entry. An entry
            // unseen for 30 s or more is dropped from mResQHash and preferences, so its next
            // sighting starts over with an entry post. A NO report is held back while the button
            // was seen under 30 s ago.
            if (mResQHash.containsKey(uuid) && mResQHash.get(uuid).isIGNORE_UNTIL_EXIT()) {
                if (status.equalsIgnoreCase("Yes")) {
                    long timeStamp = mResQHash.get(uuid).getLAST_SEEN_TIME();
                    long diff = (System.currentTimeMillis() / 1000) - timeStamp;

                    if (diff >= 30) {
                        mResQHash.remove(uuid);
                        App.getPref().remove(uuid);
                    }
                    return;
                } else if (status.equalsIgnoreCase("NO")) {
                    long timeStamp = mResQHash.get(uuid).getLAST_SEEN_TIME();
                    long diff = (System.currentTimeMillis() / 1000) - timeStamp;

                    if (diff < 30)
                        return;
                }
            }

            // An exit from a button whose entry turned on safe-place processing queues one Exit
            // notice per stored safe place whose serial number is in the button's list;
            // sendNotityLocation posts them later.
            if (mResQHash.get(uuid).getPROCESS_SAFEPLACE_ENTRY() != null) {
                if (status.equalsIgnoreCase("NO") && mResQHash.get(uuid).getPROCESS_SAFEPLACE_ENTRY().equalsIgnoreCase("YES")) {

                    //Sending SafePlace Notify (Exit) once the button is gone, if Safeplace Entry Flag is Enabled
                    if (App.Debug)
                        Log.d(TAG, "ProcessSafePlaceEntry:size " + mResQHash.get(uuid).getPROCESS_SAFEPLACE_SERIAL_NO().size());
                    List<MySafePlace> mySafePlaceList = App.mDBHandler.getSafePlaceBySerialNo();
                    if (mySafePlaceList != null && mySafePlaceList.size() > 0) {
                        if (App.Debug)
                            Log.d(TAG, "ProcessSafePlaceEntry:DB SIZE " + mySafePlaceList.size());
                        for (int i = 0; i < mySafePlaceList.size(); i++) {
                            if (mResQHash.get(uuid).getPROCESS_SAFEPLACE_SERIAL_NO().contains(mySafePlaceList.get(i).getmSerialNo())) {
                                mySafePlaceList.get(i).setProcessSafePlaceMessage(mResQHash.get(uuid).getPROCESS_SAFE_PLACE_MESSAGE());
                                QueueData queueData = new QueueData();
                                queueData.setBlobData(createBlobDataSerialNo(mySafePlaceList.get(i), "Exit"));
                                queueData.setHashID("" + mySafePlaceList.get(i).getId());
                                queueData.setNotificationStatus("NO");
                                queueData.setBlobType("ResQ_SafePlaceNotify");
                                App.mDBHandler.addBlobData(queueData);
                            }
                        }
                    }
                }
            }


            SharedPreferences preferences = this.getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
            String regID = preferences.getString("regId", "");
            if (App.Debug) Log.d(TAG, "Beacon reportLocation");
            JSONObject mainObj = new JSONObject();
            mainObj.put("UserID", mUserID);
            mainObj.put("DeviceID", mDeviceID);
            mainObj.put("GCMRegKey", regID);
            mainObj.put("GCMProjectKey", GCM_PROJECT_KEY);
            if (App.Debug) Log.d(TAG, "reportLocation: incidentcode" + mBeaconMap.get(uuid));
            long tStamp = System.currentTimeMillis() / 1000;
            JSONObject locationsObj = new JSONObject();
            // Position and Ticks come from the entry, that is, where and when leScanReceiver last
            // saw the button, not from the current fix.
            locationsObj.put("Latitude", mResQHash.get(uuid).getBUTTON_LATITUDE());
            locationsObj.put("Longitude", mResQHash.get(uuid).getBUTTON_LONGITUDE());
            locationsObj.put("Ticks", mResQHash.get(uuid).getLAST_SEEN_TIME());
            locationsObj.put("GPSOn", isLocationEnabled(this));

            mainObj.put("Location", locationsObj);
            if (!TextUtils.isEmpty(mResQHash.get(uuid).getINCIDENT_CODE())) {
                mainObj.put("IncidentCode", mResQHash.get(uuid).getINCIDENT_CODE());
            }

            if (!TextUtils.isEmpty(mResQHash.get(uuid).getSERIAL_NO())) {
                mainObj.put("SerialNo", mResQHash.get(uuid).getSERIAL_NO());
            }
            JSONObject smlDevStatus = new JSONObject();
            // RSSIConstant is the calculateDistance value divided by 100. Example: rssi -59 with
            // txPower -59 gives 1.01, sent as 0.0101.
            if (status.equalsIgnoreCase("yes")) {

                smlDevStatus.put("DevicePresent", status);
                smlDevStatus.put("RSSI", ble_rssi);
                smlDevStatus.put("RSSIConstant", distance / 100);

            } else {
                //When the device is gone only the presence flag is reported.
                smlDevStatus.put("DevicePresent", status);
            }

            //Wifi scan info

            WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Networks from the last system Wi-Fi scan are attached only while Wi-Fi is on. Each
            // is marked CONNECTED Yes when its SSID equals the current one, compared without
            // regard to case.
            if (mainWifi.isWifiEnabled()) {
                JSONArray wifiNetWorks = new JSONArray();
                List<android.net.wifi.ScanResult> wifiScanList = mainWifi.getScanResults();
                if (wifiScanList != null) {
                    for (android.net.wifi.ScanResult wifiDetectednetworks : wifiScanList) {
                        if (App.Debug) Log.d("scanned", wifiDetectednetworks.SSID);
                        JSONObject jsonwifiDetectednetworks = new JSONObject();
                        jsonwifiDetectednetworks.put("SSID", wifiDetectednetworks.SSID);
                        jsonwifiDetectednetworks.put("BSSID", wifiDetectednetworks.BSSID);
                        jsonwifiDetectednetworks.put("RSSI", wifiDetectednetworks.level);

                        if (AppConfig.getCurrentSsid(this) != null) {
                            if (AppConfig.getCurrentSsid(getApplicationContext()).equalsIgnoreCase(wifiDetectednetworks.SSID)) {
                                jsonwifiDetectednetworks.put("CONNECTED", "Yes");
                            } else {
                                jsonwifiDetectednetworks.put("CONNECTED", "No");
                            }
                        } else {
                            jsonwifiDetectednetworks.put("CONNECTED", "No");
                        }
                        wifiNetWorks.put(jsonwifiDetectednetworks);
                    }
                }

                mainObj.put("WiFiScanInfo", wifiNetWorks);
            }


            //BLE scan info, only if the server asked for it
            if (mResQHash.get(uuid).getREPORT_BLE_SCAN()) {
                // Sent only when the last reply for this button set ReportBleScan. Devices seen
                // within the last 30 s are listed, and every visited entry is removed from the
                // map, so a device reappears only after it is scanned again.
                if (!unKnownDevicesMap.isEmpty()) {
                    JSONArray bleNetWorks = new JSONArray();

                    Iterator<Map.Entry<String, UnKnownDevices>> i = unKnownDevicesMap.entrySet().iterator();
                    while (i.hasNext()) {

                        JSONObject jdevices = new JSONObject();
                        Map.Entry<String, UnKnownDevices> data = i.next();
                        System.out.println(data.getKey() + " = " + data.getValue());
                        UnKnownDevices unKnownDevices = data.getValue();

                        long timeStamp = unKnownDevices.getTimeStamp();
                        long diff = (System.currentTimeMillis() / 1000) - timeStamp;

                        if (diff <= 30) {
                            if (unKnownDevices.getName() != null)
                                jdevices.put("Name", unKnownDevices.getName().toString());
                            else jdevices.put("Name", "");
                            if (unKnownDevices.getMACAddress() != null)
                                jdevices.put("MACAddr", unKnownDevices.getMACAddress().toString());
                            else jdevices.put("MACAddr", "");
                            jdevices.put("ScanData", unKnownDevices.getScanRecords());
                            bleNetWorks.put(jdevices);

                        } else {
                            unKnownDevicesMap.remove(data.getKey());
                        }
                        i.remove();

                    }
                    mainObj.put("BleScanInfo", bleNetWorks);
                }
            }


            //ArrayOf LocationBeacons
            JSONArray locationBeaconsListArr = new JSONArray();
            // Location-type buttons are listed with the UUID, major and minor split from HASH_KEY,
            // plus their stored radius.
            Iterator<Map.Entry<String, ResQHashModel>> i = mResQHash.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, ResQHashModel> data = i.next();
                System.out.println(data.getKey() + " = " + data.getValue());
                ResQHashModel resQHashModel = data.getValue();

                if (resQHashModel.getBUTTON_TYPE() != null && resQHashModel.getBUTTON_TYPE().equalsIgnoreCase("Location")) {
                    JSONObject jlocatonBeaconsObj = new JSONObject();
                    jlocatonBeaconsObj.put("UUID", resQHashModel.getHASH_KEY().split(":")[0]);
                    jlocatonBeaconsObj.put("Major", resQHashModel.getHASH_KEY().split(":")[1]);
                    jlocatonBeaconsObj.put("Minor", resQHashModel.getHASH_KEY().split(":")[2]);
                    jlocatonBeaconsObj.put("Radius", resQHashModel.getDISTANCE());
                    locationBeaconsListArr.put(jlocatonBeaconsObj);
                }

                mainObj.put("LocationBeacons", locationBeaconsListArr);
            }

            //end ArrayofLocationBeacons

            mainObj.put("SmlDevStatus", smlDevStatus);
            if (App.Debug)
                Log.d(TAG, "reportLocation: " + mainObj.toString());
            String url = SERVER_BASE_URL + AppConfig.REPORT_LOCATION_PORT + "/rest/ReportLocation";


            if (App.Debug) Log.d(TAG, "reportLocation  " + url);
            if (App.Debug)
                Log.e(TAG, "reportLocation  " + status + " " + mainObj.toString());
            // When AppConfig.isNetworkAvailable reports no network, the report is dropped, not
            // queued. For an exit, the entry stays tracked, so the next timer run a minute later
            // tries again.
            if (AppConfig.isNetworkAvailable(ResQWatchService.this)) {

                PostApi jsonObjReq = new PostApi(Request.Method.POST,
                        url, mainObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (App.Debug) Log.d(TAG, "reportLocation OnResponse" + response.toString());
                        if (App.Debug)
                            Log.e(TAG, "reportLocation OnResponse" + status + " " + response.toString());
                        try {
                            // On an Ok reply, an exit removes the entry and its YES mark; a
                            // presence reply is read from Data.
                            if (response.getString("Status").equalsIgnoreCase("Ok")) {
                                if (status.equalsIgnoreCase("NO")) {
                                    mResQHash.remove(uuid);
                                    App.getPref().remove(uuid);
                                } else {
                                    JSONObject jsonobj = response.getJSONObject("Data");

                                    if (jsonobj.has("NotificationType")) {
                                        if (jsonobj.getString("NotificationType").equalsIgnoreCase("Volunteer")) {
                                            isVolunteerNotification = true;
                                        } else {
                                            isVolunteerNotification = false;
                                        }
                                    } else {
                                        isVolunteerNotification = false;
                                        Log.e(TAG, "No Notification Type");
                                    }

                                    // Presence replies pass the screen target as the
                                    // NotificationType argument with an empty transit target, the
                                    // reverse of the calls in sendDataToServer and
                                    // sendAsynPostCall; getNotify picks its branch from whichever
                                    // one is set.
                                    if (jsonobj.has("NotifyOnScreen")) {
                                        if (jsonobj.getString("NotifyOnScreen").equalsIgnoreCase("YES")) {

                                            if (jsonobj.getString("NotifyScreenTransitsTo").equalsIgnoreCase("IncidentLocation")) {
                                                getNotify(jsonobj.getString("NotifyOnScreenMsg"), "IncidentLocation", mResQHash.get(uuid).getINCIDENT_CODE(), "", jsonobj.getString("NotifyOnScreenQuestion"), jsonobj.getString("NotifyOnScreenQuestionYes"), jsonobj.getString("NotifyOnScreenQuestionNo"));
                                            } else if (jsonobj.getString("NotifyScreenTransitsTo").equalsIgnoreCase("IncidentReportType")) {
                                                getNotify(jsonobj.getString("NotifyOnScreenMsg"), "IncidentReportType", mResQHash.get(uuid).getINCIDENT_CODE(), "", jsonobj.getString("NotifyOnScreenQuestion"), jsonobj.getString("NotifyOnScreenQuestionYes"), jsonobj.getString("NotifyOnScreenQuestionNo"));
                                            }


                                        }
                                    }

                                    // The broadcast beacon details in the reply are only logged
                                    // here.
                                    if (jsonobj.has("BroadcastUUID")) {
                                        JSONObject jsonBroadcastUUID = jsonobj.getJSONObject("BroadcastUUID");
                                        if (jsonBroadcastUUID.getString("Present").equals("YES")) {
                                            Log.e("BroadcastUUID", "Present");

                                            Log.e("Beacon Transmittor", jsonBroadcastUUID.getString("UUID") + "|" + jsonBroadcastUUID.getString("Major") + "|" + jsonBroadcastUUID.getString("Minor"));
                                        } else {
                                            Log.e("BroadcastUUID", "Absent");
                                        }
                                    }

                                    // Updates the entry's flags in place if it still exists.
                                    // IgnoreUntilExit switches the exit-only rule checked at the
                                    // top of this method. An IgnoreUntil of "0" keeps the earlier
                                    // value. A missing SellaRioType clears the type. ReportBleScan
                                    // decides whether the next report carries unknown devices.
                                    if (mResQHash.containsKey(uuid)) {

                                        ResQHashModel resQHashModel = mResQHash.get(uuid);

                                        if (jsonobj.has("IgnoreUntilExit")) {
                                            String ignoreUntilExit_ServerResponse = jsonobj.getString("IgnoreUntilExit");
                                            if (ignoreUntilExit_ServerResponse.equalsIgnoreCase("Yes")) {
                                                resQHashModel.setIGNORE_UNTIL_EXIT(true);
                                            } else if (ignoreUntilExit_ServerResponse.equalsIgnoreCase("NO")) {
                                                resQHashModel.setIGNORE_UNTIL_EXIT(false);
                                            }
                                        }
                                        if (jsonobj.has("IgnoreUntil")) {
                                            String ignoreTill = jsonobj.getString("IgnoreUntil");
                                            if (!ignoreTill.equalsIgnoreCase("0")) {
                                                resQHashModel.setIGNOREUNTIL(Long.parseLong(ignoreTill));
                                            }
                                        }

                                        if (jsonobj.has("SellaRioType")) {
                                            String buttonType = jsonobj.getString("SellaRioType");
                                            resQHashModel.setBUTTON_TYPE(buttonType);
                                        } else {
                                            resQHashModel.setBUTTON_TYPE("");
                                        }

                                        if (jsonobj.has("ReportBleScan")) {
                                            if (jsonobj.getString("ReportBleScan").equalsIgnoreCase("YES")) {
                                                resQHashModel.setREPORT_BLE_SCAN(true);
                                            } else {
                                                resQHashModel.setREPORT_BLE_SCAN(false);
                                            }
                                        }

                                        mResQHash.put(uuid, resQHashModel);
                                    }

                                    //Call flash if FlashLights and SetAlram flag is On from server

                                    if (jsonobj.getBoolean("FlashLights") || jsonobj.getBoolean("SetAlarm")) {
                                        // Each effect needs both the server's flag and the
                                        // matching user preference (cameraflash, or silentmode as
                                        // read by getBooleandefTrue), and the task starts only
                                        // when App.deviceinuse is false. A missing FlashLights or
                                        // SetAlarm makes getBoolean throw, which ends the handler
                                        // in the JSONException catch.
                                        if (App.getPref().getBoolean("cameraflash") || App.getPref().getBooleandefTrue("silentmode")) {
                                            boolean camera_flash;
                                            boolean silent_mode;
                                            camera_flash = jsonobj.getBoolean("FlashLights") && App.getPref().getBoolean("cameraflash");
                                            silent_mode = jsonobj.getBoolean("SetAlarm") && App.getPref().getBooleandefTrue("silentmode");
                                            if (!App.deviceinuse) {
                                                try {
                                                    if (App.Debug) Log.d("FlashLights", "/rest/ReportLocation");
                                                    App.deviceinuse = true;
                                                    FlashSilentAsyncTask flashSilentAsyncTask = new FlashSilentAsyncTask(getApplicationContext(), camera_flash, silent_mode, 3, 1, 1);
                                                    flashSilentAsyncTask.execute();
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (status.equalsIgnoreCase("NO")) {
                                // A non-Ok reply to an exit also ends tracking, so a later
                                // sighting starts over with an entry post.
                                mResQHash.remove(uuid);
                                App.getPref().remove(uuid);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                        }
                    }
                }, new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (App.Debug)
                            Log.e(TAG, "reportLocation Error OnResponse" + status + " " + error.toString());

                        if (App.Debug)
                            Log.d(TAG, "onErrorResponse" + error.toString());

                    }
                });


                App.getVolleyQueue().add(jsonObjReq);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Os beacon Transmittor
    public void transmitBeacon(String uuid, String major, String minor) {
        // Advertises the given UUID, major and minor for 15 s in the iBeacon layout the scan code
        // reads, using the AltBeacon BeaconTransmitter. The layout string puts the 0x0215 marker
        // at bytes 2-3, the three identifiers at 4-19, 20-21 and 22-23, and the power at byte 24.
        // Failures to start are logged. The Handler is created on the calling thread, so that
        // thread needs a Looper.
        BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (btAdapter.isEnabled()) {
            Log.e("isSupported", "" + btAdapter.isMultipleAdvertisementSupported());
        }
        //Beacon Parser
        BeaconTransmitter.checkTransmissionSupported(this.getBaseContext());
        final BeaconTransmitter mBeaconTransmitter = new BeaconTransmitter(this, new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        Beacon beacon = new Beacon.Builder()
                .setId1(uuid)
                .setId2(major)
                .setId3(minor)
                .setBeaconTypeCode(0x0215)
                .setManufacturer(0x004c)
                .setTxPower(-59)
                .build();

        Log.e("started Advertising", uuid + " | " + major + " | " + minor);
        try {
            mBeaconTransmitter.startAdvertising(beacon);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBeaconTransmitter.stopAdvertising();
                }
            }, 15000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(" Advertising ", "Bluetooth Advertising not supported");
        }
    }

    /**
     * Posts a button's first sighting (SmlDeviceEntry) with the current position and distance. An
     * Ok reply marks the key YES in preferences and copies codes, flags, safe-place settings and
     * ButtonInfo into the entry. It may then notify or flash, and it refreshes the location
     * request. Any other status drops the entry so the next sighting retries. Offline, the body is
     * queued for upDateNotifyServer and, when enabled, a short SMS is sent.
     */
    private synchronized void sendDataToServer(String uuid, int major, int minor, int rssi, double distance) {

        SharedPreferences preferences = this.getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
        String regID = preferences.getString("regId", "");
        try {

            JSONObject mainObj = new JSONObject();
            // Identity is reloaded here so an entry uses the current user even if
            // startOnStartCommand has not run since it changed.
            mUserID = App.myPref.getString("UserID", "");
            mDeviceID = App.myPref.getString("DeviceID", "");
            mainObj.put("UserID", mUserID);
            mainObj.put("DeviceID", mDeviceID);
            mainObj.put("GCMRegKey", regID);
            mainObj.put("GCMProjectKey", GCM_PROJECT_KEY);
            long tStamp = System.currentTimeMillis() / 1000;
            JSONObject locationsObj = new JSONObject();
            // Unlike reportLocation, the entry carries the service's current position and the time
            // of posting.
            locationsObj.put("Latitude", mLatitude);
            locationsObj.put("Longitude", mLongitude);
            locationsObj.put("Ticks", tStamp);
            locationsObj.put("GPSOn", isLocationEnabled(this));
            mainObj.put("Location", locationsObj);
            JSONObject smlDevObj = new JSONObject();
            smlDevObj.put("UUID", uuid);
            smlDevObj.put("Major", major);
            smlDevObj.put("Minor", minor);
            smlDevObj.put("RSSI", rssi);
            smlDevObj.put("RSSIConstant", distance / 100);

            mainObj.put("SmlDevEntry", smlDevObj);

            if (App.Debug) Log.d(TAG, "sendDataToServer: " + mainObj.toString());

            String url = SERVER_BASE_URL + AppConfig.REPORT_SMLDEV_ENTRY_PORT + "/rest/SmlDeviceEntry";


            if (AppConfig.isNetworkAvailable(this)) {
                if (App.Debug) Log.d("Beacon detection", "network available");

                if (App.Debug) Log.e(TAG, "SmlDeviceEntry " + url);

                PostApi jsonObjReq = new PostApi(Request.Method.POST,
                        url, mainObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (App.Debug)
                            Log.d(TAG, "OnResponse sendDataToServer:" + response.toString());
                        if (App.Debug)
                            Log.e(TAG, "OnResponse SmlDeviceEntry success response:" + response.toString());
                        try {
                            if (response.getString("Status").equalsIgnoreCase("ok")) {
                                JSONObject jsonobj = response.getJSONObject("Data");

                                // Looked up with the uuid as passed; leScanReceiver passes it in
                                // upper case, so the lookup matches the stored key.
                                ResQHashModel resQHashModel = mResQHash.get(uuid + ":" + major + ":" + minor);
                                //Create Map entry for Sucessfull Sml Device entry
                                String key = uuid.toUpperCase() + ":" + major + ":" + minor;
                                // leScanReceiver and the presence timer both require this YES mark
                                // before posting presence or exit reports for the key.
                                App.getPref().put(key, "YES");
                                // EmergencyCode is read inside this check, so a reply with
                                // DisableCode must also carry it; otherwise getString throws and
                                // the rest of the handler is skipped.
                                if (jsonobj.has("DisableCode")) {
                                    mEmergencyCode = jsonobj.getString("EmergencyCode");
                                    mDisableCode = jsonobj.getString("DisableCode");

                                    String mTempDisableCode = jsonobj.getString("DisableCode");
                                    editor.putString("disableCode", mTempDisableCode);
                                    editor.apply();
                                }

                                // The disable beacon identity is kept in fields for getNotify's
                                // DisableCodePopup and also in preferences.
                                if (jsonobj.has("DisableUUID")) {
                                    Log.e("Disable UUID", jsonobj.getString("DisableUUID") + " | " + jsonobj.getString("DisableMajorNo"));
                                    mDisableUUID = jsonobj.getString("DisableUUID");
                                    mDisableMajor = jsonobj.getString("DisableMajorNo");
                                    mDisableMinor = jsonobj.getString("DisableMinorNo");

                                    App.getPref().put("DisableUUID", jsonobj.getString("DisableUUID"));
                                    App.getPref().put("DisableMajorNo", jsonobj.getString("DisableMajorNo"));
                                    App.getPref().put("DisableMinorNo", jsonobj.getString("DisableMinorNo"));


                                } else {
                                    if (App.Debug) Log.e("Disable UUID", "Disable UUID Not present");
                                }

                                /*Parsing the Incident Code Response from server*/
                                if (jsonobj.has("IncidentCode")) {
                                    // SerialNo is read in the same block, so a reply with an
                                    // IncidentCode must also carry SerialNo. Both are stored on
                                    // the entry for later reports and for the tracker list in
                                    // reportDeviceInRange.
                                    mIncidentCode = jsonobj.getString("IncidentCode");

                                    mSerialno = jsonobj.getString("SerialNo");

                                    if (App.Debug)
                                        Log.d(TAG, "onResponse: IncidentCode  " + mIncidentCode + "\n" + uuid + major + minor);


                                    String incidentKey = uuid + ":" + major + ":" + minor;
                                    resQHashModel.setINCIDENT_CODE(mIncidentCode);
                                    resQHashModel.setSERIAL_NO(mSerialno);

                                    if (App.Debug)
                                        Log.d(TAG, "onResponse: IncidentCode  " + resQHashModel.getINCIDENT_CODE() + "\n" + uuid + major + minor);
                                }

                                if (jsonobj.has("IgnoreUntilExit")) {
                                    String ignoreUntilExit_ServerResponse = jsonobj.getString("IgnoreUntilExit");
                                    if (ignoreUntilExit_ServerResponse.equalsIgnoreCase("Yes")) {
                                        resQHashModel.setIGNORE_UNTIL_EXIT(true);
                                    } else if (ignoreUntilExit_ServerResponse.equalsIgnoreCase("NO")) {
                                        resQHashModel.setIGNORE_UNTIL_EXIT(false);
                                    }
                                }
                                if (jsonobj.has("IgnoreUntil")) {
                                    String ignoreTill = jsonobj.getString("IgnoreUntil");
                                    if (!ignoreTill.equalsIgnoreCase("0")) {
                                        resQHashModel.setIGNOREUNTIL(Long.parseLong(ignoreTill));
                                    }
                                }
                                if (jsonobj.has("NotifyOnScreen")) {
                                    if (jsonobj.getString("NotifyOnScreen").equalsIgnoreCase("YES")) {
                                        // Entry replies pass the transit target as
                                        // NotifyScreenTransitsTo with an empty NotificationType,
                                        // so getNotify's DisableCodePopup and second
                                        // IncidentLocation branches decide the target.
                                        getNotify(jsonobj.getString("NotifyOnScreenMsg"), "", mIncidentCode, jsonobj.getString("NotifyScreenTransitsTo"), jsonobj.getString("NotifyOnScreenQuestion"), jsonobj.getString("NotifyOnScreenQuestionYes"), jsonobj.getString("NotifyOnScreenQuestionNo"));
                                    }
                                }

                                if (jsonobj.has("SellaRioType")) {
                                    String buttonType = jsonobj.getString("SellaRioType");
                                    resQHashModel.setBUTTON_TYPE(buttonType);
                                } else {
                                    resQHashModel.setBUTTON_TYPE("");
                                }

                                //Start Process SafePlaceFLag Support

                                if (jsonobj.has("ProcessSafePlaceEntry")) {
                                    // When the server turns safe-place processing on, one Entry
                                    // notice is queued for each stored safe place whose serial
                                    // number appears in ProcessSafePlaceSerialNo; reportLocation
                                    // queues the matching Exit notices when the button leaves.
                                    String processSafePlace_ServerResponseFlag = jsonobj.getString("ProcessSafePlaceEntry");
                                    resQHashModel.setPROCESS_SAFEPLACE_ENTRY(processSafePlace_ServerResponseFlag);
                                    Log.d(TAG, "ProcessSafePlaceEntry: " + processSafePlace_ServerResponseFlag);
                                    if (processSafePlace_ServerResponseFlag.equalsIgnoreCase("YES")) {

                                        if (jsonobj.has("ProcessSafePlaceMessage")) {
                                            String protectedPlaceMessage = jsonobj.getString("ProcessSafePlaceMessage");
                                            resQHashModel.setPROCESS_SAFE_PLACE_MESSAGE(protectedPlaceMessage);
                                        }
                                        //Setting the Serial No's
                                        if (jsonobj.has("ProcessSafePlaceSerialNo")) {
                                            JSONArray array = jsonobj.getJSONArray("ProcessSafePlaceSerialNo");
                                            List<String> mSerialNoStrings = new ArrayList<>();
                                            for (int j = 0; j < array.length(); j++) {
                                                String serial_Nos = (String) array.get(j);
                                                mSerialNoStrings.add(serial_Nos);
                                            }

                                            resQHashModel.setPROCESS_SAFEPLACE_SERIAL_NO(mSerialNoStrings);
                                            Log.d(TAG, "ProcessSafePlaceEntry:size " + mSerialNoStrings.size());
                                            List<MySafePlace> mySafePlaceList = App.mDBHandler.getSafePlaceBySerialNo();
                                            if (mySafePlaceList != null) {
                                                Log.d(TAG, "ProcessSafePlaceEntry:DB SIZE " + mySafePlaceList.size());
                                                for (int i = 0; i < mySafePlaceList.size(); i++) {
                                                    if (mSerialNoStrings.contains(mySafePlaceList.get(i).getmSerialNo())) {
                                                        mySafePlaceList.get(i).setProcessSafePlaceMessage(resQHashModel.getPROCESS_SAFE_PLACE_MESSAGE());
                                                        QueueData queueData = new QueueData();
                                                        queueData.setBlobData(createBlobDataSerialNo(mySafePlaceList.get(i), "Entry"));
                                                        queueData.setHashID("" + mySafePlaceList.get(i).getId());
                                                        queueData.setNotificationStatus("NO");
                                                        queueData.setBlobType("ResQ_SafePlaceNotify");
                                                        App.mDBHandler.addBlobData(queueData);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }

                                //End Process SafePlaceFlag support

                                if (jsonobj.has("ReportBleScan")) {
                                    if (jsonobj.getString("ReportBleScan").equalsIgnoreCase("YES")) {
                                        resQHashModel.setREPORT_BLE_SCAN(true);
                                    } else {
                                        resQHashModel.setREPORT_BLE_SCAN(false);
                                    }
                                }

                                if (jsonobj.has("ButtonInfo")) {

                                    JSONObject buttonInfo = jsonobj.getJSONObject("ButtonInfo");
                                    if (buttonInfo != null) {
                                        ButtonInfo buttonObj = new ButtonInfo();
                                        // getString throws if Name, Desc, Marker or NearMeDisplay
                                        // is missing, which ends the handler and skips the flash
                                        // and location steps below. Blank values leave the
                                        // ButtonInfo field unset, and convertJsonToHash keeps only
                                        // entries with both a name and a description.
                                        String myName = buttonInfo.getString("Name");
                                        if (myName != null && !myName.isEmpty()) {
                                            buttonObj.setName(myName);
                                        }
                                        String myDesc = buttonInfo.getString("Desc");
                                        if (myDesc != null && !myDesc.isEmpty()) {
                                            buttonObj.setDescription(myDesc);
                                        }
                                        String myMarkerUrl = buttonInfo.getString("Marker");
                                        if (myMarkerUrl != null && !myMarkerUrl.isEmpty()) {
                                            buttonObj.setMarker(myMarkerUrl);
                                        }
                                        String myNearMature = buttonInfo.getString("NearMeDisplay");
                                        if (myNearMature != null && !myNearMature.isEmpty()) {
                                            buttonObj.setNearMeDisplay(myNearMature);
                                        }
                                        resQHashModel.setButtonInfo(buttonObj);
                                    }
                                }


                                mResQHash.put(uuid + ":" + major + ":" + minor, resQHashModel);

                                //Call flash if FlashLights and SetAlram flag is On from server
                                if (jsonobj.getBoolean("FlashLights") || jsonobj.getBoolean("SetAlarm")) {
                                    if (App.getPref().getBoolean("cameraflash") || App.getPref().getBooleandefTrue("silentmode")) {
                                        boolean camera_flash;
                                        boolean silent_mode;
                                        camera_flash = jsonobj.getBoolean("FlashLights") && App.getPref().getBoolean("cameraflash");
                                        silent_mode = jsonobj.getBoolean("SetAlarm") && App.getPref().getBooleandefTrue("silentmode");
                                        if (!App.deviceinuse) {
                                            try {
                                                Log.d("FlashLights", "/rest/SmlDeviceEntry");
                                                App.deviceinuse = true;
                                                FlashSilentAsyncTask flashSilentAsyncTask = new FlashSilentAsyncTask(getApplicationContext(), camera_flash, silent_mode, 3, 1, 1);
                                                flashSilentAsyncTask.execute();
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                }

                                // With a button now tracked, createLocationRequest can switch to
                                // the 20 s interval if ten minutes have passed since its last
                                // switch.
                                if (mGoogleApiClient != null) {
                                    createLocationRequest();
                                    startLocationUpdates();
                                }
                            } else {
                                // A non-Ok status removes the entry and any mark, so the next
                                // broadcast for this key takes leScanReceiver's new-button path
                                // and posts the entry again.
                                Log.e(TAG + "Error", response.getString("ErrorMsg"));
                                if (mResQHash.containsKey(uuid + ":" + major + ":" + minor)) {
                                    mResQHash.remove(uuid + ":" + major + ":" + minor);
                                    App.getPref().remove(uuid + ":" + major + ":" + minor);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {


                    // A transport error is only logged. The entry stays tracked without a YES
                    // mark, so later sightings refresh it but post nothing for it.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d(TAG, "SmlDeviceEntry onErrorResponse" + error.toString());
                        Log.e(TAG, "SmlDeviceEntry onErrorResponse" + error.toString());
                    }
                });

                App.getVolleyQueue().add(jsonObjReq);
            } else {

                // Offline, the key is marked NO and the body is queued under the SmlDeviceEntry
                // type. upDateNotifyServer posts it later and sets the mark to YES when the server
                // answers Ok.
                String key = uuid + ":" + major + ":" + minor;
                App.getPref().put(key, "NO");

                QueueData queueData = new QueueData();
                queueData.setBlobData(mainObj);
                queueData.setHashID(uuid + ":" + major + ":" + minor);
                queueData.setStatus("");
                queueData.setRSSID("");
                queueData.setNotificationStatus("NO");
                queueData.setBlobType("SmlDeviceEntry");
                App.mDBHandler.addBlobData(queueData);


                /*need to send SMS only when send SMS flag enable
                 * and only for the default uuid
                 * Send SMS If Permission is Granted
                 */
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {

                    // The SMS goes out only with the SEND_SMS permission, the SendSMS setting on,
                    // the default SMS UUID, and a stored egress number.
                    if (App.getPref().getBoolean("SendSMS")) {

                        if (uuid.equalsIgnoreCase(Constants.SMS_DEFAULT_UUID)) {

                            boolean isGpsEnabled = isLocationEnabled(this);
                            int intgps = isGpsEnabled ? 1 : 0;
                            // Compact text with labelled fields, for example RESQP
                            // U:<uuid>;MA:300;MI:7;D:<device>;Lt:<lat>;Lg:<lng>;GPS:1 when
                            // location is on.
                            String smsMessage = "RESQP U:" + uuid + ";MA:" + major + ";MI:" + minor + ";D:" + mDeviceID + ";Lt:" + mLatitude + ";Lg:" + mLongitude + ";GPS:" + intgps;
                            Log.d("SendSms", "sendDataToServer: " + smsMessage);
                            String EgressSMSPhoneNumber = App.getPref().getString("EgressSMSPhoneNumber", "");
                            Log.d(TAG, "sendDataToServer: phoneNo" + EgressSMSPhoneNumber);

                            if (!EgressSMSPhoneNumber.equalsIgnoreCase("")) {
                                sendSMS(EgressSMSPhoneNumber, smsMessage);
                            } else {
                                Log.d(TAG, "sendDataToServer: EgressSMSPhoneNumber not available");
                            }
                        }
                    } else {
                        Log.d("SendSms", "sml smssending permission fail: ");
                    }
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Splits the text into SMS-sized parts and sends them as one multipart message. Every part
     * gets the same sent and delivered PendingIntents, which target SmsSentReceiver and
     * SmsDeliveredReceiver. A failure shows a short toast.
     */
    private void sendSMS(String phoneNo, String smsMessage) {
        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();

        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SmsSentReceiver.class), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SmsDeliveredReceiver.class), 0);


        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> messages = smsManager.divideMessage(smsMessage);
            for (int i = 0; i < messages.size(); i++) {
                sentPendingIntents.add(i, sentPI);
                deliveredPendingIntents.add(i, deliveredPI);
            }
            smsManager.sendMultipartTextMessage(phoneNo, null, messages, sentPendingIntents, deliveredPendingIntents);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(),
                    "SMS sending failed...", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Posts identity and position to AsyncNotificationWait through DelayedPostApi and applies the
     * reply: disable and emergency codes, the volunteer flag, the disable beacon identity (cleared
     * when absent), the incident code and an optional notification. Only a transport error
     * schedules another call, 30 s later on a new Handler of the current thread; an Ok or failed
     * status does not.
     */
    private synchronized void sendAsynPostCall() {

        SharedPreferences preferences = this.getSharedPreferences("CreateUser", Context.MODE_PRIVATE);


        try {
            mUserID = App.myPref.getString("UserID", "");
            mDeviceID = App.myPref.getString("DeviceID", "");

            JSONObject mainObj = new JSONObject();
            mainObj.put("UserID", mUserID);
            mainObj.put("DeviceID", mDeviceID);
            mainObj.put("GCMRegKey", preferences.getString("regId", ""));

            // A zero latitude or longitude is replaced by the saved position when one exists, so a
            // fresh instance does not send 0.0 while it waits for its first fix.
            if ((mLatitude == 0.0 || mLongitude == 0.0) && App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e("previous Location", mLatitude + " | " + mLongitude);
            }
            long tStamp = System.currentTimeMillis() / 1000;
            JSONObject locationsObj = new JSONObject();
            locationsObj.put("Latitude", mLatitude);
            locationsObj.put("Longitude", mLongitude);
            locationsObj.put("Ticks", tStamp);
            locationsObj.put("GPSOn", isLocationEnabled(this));
            mainObj.put("Location", locationsObj);

            Log.d(TAG, "sendDataToServer Location: " + mainObj.toString());
            Log.e(TAG, "sendDataToServer AsyncCall : " + mainObj.toString());
            String url = SERVER_BASE_URL + AppConfig.Port_AsyncNotification + "/rest/AsyncNotificationWait";

            if (AppConfig.isNetworkAvailable(this)) {
                Log.d("Beacon detection", "network available");
                DelayedPostApi jsonObjReq = new DelayedPostApi(Request.Method.POST, url, mainObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e(TAG, "OnResponse Async Response:" + response.toString());

                                try {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    }, 30 * 1000);

                                    Log.e(TAG, "Resend Async Data after Response is Recieved");
                                    if (response.getString("Status").equalsIgnoreCase("ok")) {

                                        JSONObject jsonobj = response.getJSONObject("Data");


                                        // DisableCode must be numeric here, because it is parsed
                                        // into an int for the disableCode preference.
                                        if (jsonobj.has("DisableCode")) {
                                            mDisableCode = jsonobj.getString("DisableCode");
                                            /*used is int */
                                            int mTempDisableCode = Integer.parseInt(jsonobj.getString("DisableCode"));
                                            editor.putInt("disableCode", mTempDisableCode);
                                        }
                                        if (jsonobj.has("EmergencyCode")) {
                                            mEmergencyCode = jsonobj.getString("EmergencyCode");
                                        }

                                        if (jsonobj.has("NotificationType")) {
                                            if (jsonobj.getString("NotificationType").equalsIgnoreCase("volunteer")) {
                                                isVolunteerNotification = true;
                                            } else {
                                                isVolunteerNotification = false;
                                            }
                                        } else {
                                            isVolunteerNotification = false;
                                            Log.e(TAG, "No Notification Type");
                                        }

                                        if (jsonobj.has("DisableUUID")) {
                                            Log.e("Disable UUID", jsonobj.getString("DisableUUID") + " | " + jsonobj.getString("DisableMajorNo"));

                                            App.getPref().put("DisableUUID", jsonobj.getString("DisableUUID"));
                                            App.getPref().put("DisableMajorNo", jsonobj.getString("DisableMajorNo"));
                                            App.getPref().put("DisableMinorNo", jsonobj.getString("DisableMinorNo"));
                                        } else {
                                            // With no DisableUUID in the reply, the stored disable
                                            // beacon identity is cleared.
                                            App.getPref().put("DisableUUID", null);
                                            App.getPref().put("DisableMajorNo", null);
                                            App.getPref().put("DisableMinorNo", null);
                                            Log.e("Disable UUID", "Disable UUID Not present");
                                        }

                                        if (jsonobj.has("IncidentCode")) {
                                            mIncidentCode = jsonobj.getString("IncidentCode");
                                            mSerialno = jsonobj.getString("SerialNo");

                                            Log.d(TAG, "onResponse: IncidentCode  " + mIncidentCode + "\n");

                                        }
                                        if (jsonobj.has("NotifyOnScreen")) {
                                            if (jsonobj.getString("NotifyOnScreen").equalsIgnoreCase("YES")) {
                                                getNotify(jsonobj.getString("NotifyOnScreenMsg"), "", mIncidentCode, jsonobj.getString("NotifyScreenTransitsTo"), jsonobj.getString("NotifyOnScreenQuestion"), jsonobj.getString("NotifyOnScreenQuestionYes"), jsonobj.getString("NotifyOnScreenQuestionNo"));
                                            }
                                        }

                                    } else {
                                        Log.e(TAG + "Error", response.getString("ErrorMsg"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendAsynPostCall();
                            }
                        }, 30 * 1000);

                        Log.e(TAG, "Resend Async Data after Response is Recieved" + error.toString());

                        Log.d(TAG, "onErrorResponse" + error.toString());
                    }
                });
                App.getVolleyQueue().add(jsonObjReq);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows one notification whose tap target depends on the arguments, checked in this order:
     * NotificationType IncidentReportType opens IncidentDetail; NotifyScreenTransitsTo
     * DisableCodePopup opens SettingsNewDesign with the disable codes; IncidentLocation in either
     * argument opens DashBoard; anything else opens SettingsNewDesign. The first three branches
     * need a non-null incident code, and the incident branches also save a history record.
     * Incident notifications use id 10, so a newer one replaces the older, while the rest get
     * random ids and stack.
     */
    private void getNotify(String msg, String NotificationType, String mIncidentCode, String NotifyScreenTransitsTo, String pushNotificationQuestion, String yesLabel, String noLabel) {
        Log.d(TAG, "getNotify: ");
        SharedPreferences preferences = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int id;
        Intent intent;
        Random random = new Random();
        // nextInt(9999 - 1000) returns 0 to 8998, so the id falls between 1000 and 9998 and never
        // equals the fixed id 10.
        int randomId = random.nextInt(9999 - 1000) + 1000;


        if (NotificationType.equalsIgnoreCase("IncidentReportType") && mIncidentCode != null) {
            // we get the owner message with IncidentCode
            NotificationHistory notificationHistory = new NotificationHistory();
            notificationHistory.setHISTORY_DATA(msg); // Notify Message
            notificationHistory.setHISTORY_NOTIFICATION_TYPE("IncidentReportType"); // Notification Type
            notificationHistory.setHISTORY_TITLE("ResQ Button"); // Title
            notificationHistory.setTIME_STAMP(System.currentTimeMillis() / 1000); // TimeStamp
            notificationHistory.setHISTORY_INCIDENT_CODE(mIncidentCode); // Incident Code
            notificationHistory.setUserName(preferences.getString("UNAME", "")); // UserName

            if (App.mDBHandler.checkNotification_IncidentID(mIncidentCode)) {
                App.mDBHandler.addHistory(notificationHistory);
            } else {
                App.mDBHandler.addHistory(notificationHistory);
            }


            id = 10;
            intent = new Intent(this, IncidentDetail.class);
            intent.putExtra("IncidentCode", mIncidentCode);
            intent.putExtra("Activity", "Activity");
            intent.putExtra("willHelp", "yes");


        } else if (NotifyScreenTransitsTo.equalsIgnoreCase("DisableCodePopup") && mIncidentCode != null) {
            //we get the deActivate Code Request,incident code
            intent = new Intent(this, SettingsNewDesign.class);
            intent.putExtra("DisableCodePopup", mDisableCode);
            intent.putExtra("IncidentCode", mIncidentCode);
            intent.putExtra("EmergencyCode", mEmergencyCode);
            intent.putExtra("mDisableUUID", mDisableUUID);
            intent.putExtra("mDisableMajor", mDisableMajor);
            intent.putExtra("mDisableMinor", mDisableMinor);

            id = randomId;

        } else if (NotificationType.equalsIgnoreCase("IncidentLocation") && mIncidentCode != null) {
            //we need to track the location
            // we take the owner to the track activity
            NotificationHistory notificationHistory = new NotificationHistory();
            notificationHistory.setHISTORY_DATA(msg); // Notify Message
            notificationHistory.setHISTORY_NOTIFICATION_TYPE("IncidentLocation"); // Notification Tyoe
            notificationHistory.setHISTORY_TITLE("ResQ Button"); // Title
            notificationHistory.setTIME_STAMP(System.currentTimeMillis() / 1000); // TimStamp
            notificationHistory.setHISTORY_INCIDENT_CODE(mIncidentCode); //incident Code
            notificationHistory.setUserName(preferences.getString("UNAME", "")); //UserName


            if (App.mDBHandler.checkNotification_IncidentID(mIncidentCode)) {
                App.mDBHandler.addHistory(notificationHistory);

            } else {
                App.mDBHandler.addHistory(notificationHistory);

            }


            id = 10;
            intent = new Intent(this, DashBoard.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("IncidentCode", mIncidentCode);
            intent.putExtra("willHelp", "yes");

        } else if (NotifyScreenTransitsTo.equalsIgnoreCase("IncidentLocation") && mIncidentCode != null) {
            NotificationHistory notificationHistory = new NotificationHistory();
            notificationHistory.setHISTORY_DATA(msg); // Notify Message
            notificationHistory.setHISTORY_NOTIFICATION_TYPE("IncidentLocation"); // Notification Tyoe
            notificationHistory.setHISTORY_TITLE("ResQ Button"); // Title
            notificationHistory.setTIME_STAMP(System.currentTimeMillis() / 1000); // TimStamp
            notificationHistory.setHISTORY_INCIDENT_CODE(mIncidentCode); //incident Code
            notificationHistory.setUserName(preferences.getString("UNAME", "")); //UserName

            if (App.mDBHandler.checkNotification_IncidentID(mIncidentCode)) {
                App.mDBHandler.addHistory(notificationHistory);

            } else {
                App.mDBHandler.addHistory(notificationHistory);
            }


            id = 10;
            intent = new Intent(this, DashBoard.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("IncidentCode", mIncidentCode);
            intent.putExtra("willHelp", "yes");
        } else {

            intent = new Intent(this, SettingsNewDesign.class);
            id = randomId;
        }

        // Added to every target, so the chosen activity is reused if already on top and any
        // activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);


        Intent mNoIntent = new Intent(this, NotificationIntent.class);

        // The request code equals the notification id, and FLAG_UPDATE_CURRENT replaces the extras
        // of a matching PendingIntent, so id-10 notifications for the same activity share one
        // PendingIntent carrying the latest IncidentCode.
        PendingIntent pIntentlogin = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The No action opens NotificationIntent with request code 0, shared by every notification
        // built here.
        PendingIntent pIntentlogin_No = PendingIntent.getActivity(this, 0, mNoIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Uses the context field set by startOnStartCommand, so this must not run before that
        // method.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(AppConfig.NOTIFICATION_URI)
                .setContentTitle("ResQ Button")
                .setContentText(msg)
                .setAutoCancel(true);

        // Yes/No buttons are added only for incident notifications whose question flag is "yes";
        // Yes opens the same target as a tap.
        if (NotificationType.equalsIgnoreCase("IncidentLocation") || NotificationType.equalsIgnoreCase("IncidentReportType") || NotifyScreenTransitsTo.equalsIgnoreCase("IncidentLocation") || NotifyScreenTransitsTo.equalsIgnoreCase("IncidentReportType")) {
            if (pushNotificationQuestion.equalsIgnoreCase("yes")) {
                builder.addAction(R.drawable.checked, yesLabel, pIntentlogin);
                builder.addAction(R.drawable.ic_cancel, noLabel, pIntentlogin_No);
            }
        }

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(pIntentlogin);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        // Volunteer notifications, flagged by the latest reply, are shown only when the user has
        // opted in through isWillingToVolunteer; all others are shown immediately.
        if (!isVolunteerNotification) {
            notificationManager.notify(id, builder.build());
            Log.d(TAG, "Notification sent successfully.");
        } else {

            if (App.getPref().getBoolean("isWillingToVolunteer")) {
                Log.d(TAG, "Notification sent successfully.");
                notificationManager.notify(id, builder.build());
            } else {
                Log.d(TAG, "User has blocked notification.");
            }
        }
    }


    /**
     * Builds a UUID from 16 bytes read as two big-endian longs, with the first eight bytes as the
     * high half. An array shorter than 16 bytes throws BufferUnderflowException.
     */
    private static UUID getUUIDFromByteArray(byte[] beaconServiceUUID) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(beaconServiceUUID);
        long high = byteBuffer.getLong();
        long low = byteBuffer.getLong();

        return new UUID(high, low);
    }


    /*This code is for Distance calculation*/
    private double calculateDistance(int txPower, int rssi) {
        // Estimates distance from the ratio of received to reference power: ratio^10 below 1,
        // otherwise 0.89976 * ratio^7.7095 + 0.111, rounded to two decimals. Examples: rssi -59
        // with txPower -59 gives ratio 1.0 and 1.01; rssi -30 with txPower -60 gives ratio 0.5,
        // 0.5^10 = 0.00098, rounded to 0.0. leScanReceiver and the entry and presence posts divide
        // the result by 100.
        if (App.Debug) Log.d(TAG, "calculateDistance: txPower==> " + txPower + "   rssi ==> " + rssi);
        // An rssi of 0 means no reading and is reported as -1.0, which getDistance labels Unknown.
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        double ratio = (Math.abs(rssi) * 1.0) / (Math.abs(txPower) * 1.0);

        double distance;
        if (ratio < 1.0) {
            distance = Math.pow(ratio, 10);
        } else {
            distance = ((0.89976) * Math.pow(ratio, 7.7095)) + 0.111;
        }
        distance = Math.round(distance * 100.0) / 100.0;

        return distance;
    }


    /**
     * Runs once a minute from the scanWifi loop. When AppConfig.getConnectivity reports a
     * connection, it posts every queued request through upDateNotifyServer, two seconds apart on
     * mHandler's thread. It then calls scanWifi to schedule the next round. Items leave the queue
     * only when their own reply says Ok, so an offline minute just defers them.
     */
    private void sendNotityLocation() {

        Log.d(TAG, "sendNotityLocation: ");
        if (AppConfig.getConnectivity(context)) {
            List<QueueData> queueDataList = App.mDBHandler.getAllBlobData();
            Log.d(TAG, "sendNotityLocation: " + queueDataList.size());
            if (queueDataList != null && queueDataList.size() > 0) {
                for (QueueData queue : queueDataList) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    upDateNotifyServer(queue);
                }
            }
        }
        //loop for making scanning on every 1 minutes
        scanWifi();

    }

    /**
     * Posts one queued body to the endpoint for its blob type: ResQ_SafePlaceNotify,
     * SmlDeviceEntry or ReportDeviceLocation. Any other type is left in the queue untouched. An Ok
     * status deletes the item from the database and, for SmlDeviceEntry, marks its key YES so
     * presence and exit reports for that button can start. A fail status or transport error keeps
     * the item for the next round.
     */
    private void upDateNotifyServer(final QueueData queue) {

        Log.d(TAG, "upDateNotifyServer:After Asyn ");
        int method;
        String serviceUrl = "";
        if (queue.getBlobType().equalsIgnoreCase("ResQ_SafePlaceNotify")) {
            method = Request.Method.POST;
            serviceUrl = SERVER_BASE_URL + AppConfig.Port_SafePlaceNotify + "/rest/ResQ_SafePlaceNotify";
        } else if (queue.getBlobType().equalsIgnoreCase("SmlDeviceEntry")) {
            method = Request.Method.POST;
            serviceUrl = SERVER_BASE_URL + AppConfig.REPORT_SMLDEV_ENTRY_PORT + "/rest/SmlDeviceEntry";
        } else if (queue.getBlobType().equalsIgnoreCase("ReportDeviceLocation")) {
            method = Request.Method.POST;
            serviceUrl = SERVER_BASE_URL + AppConfig.Port_ReportDeviceLocation + "/rest/ReportDeviceLocation";

        } else {
            return;
        }

        if (!AppConfig.isNetworkAvailable(this)) {
            return;
        }


        PostApi jsonObjReq = new PostApi(method,
                serviceUrl, queue.getBlobData(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (App.Debug)
                    Log.d("upDateNotifyServer Asyn", "upDateNotifyServer" + response.toString());
                try {
                    if (response.has("Status")) {
                        String status = response.getString("Status");
                        if (status.equalsIgnoreCase("fail")) {
                            String errorMsg = response.getString("ErrorMsg");

                        } else if (status.equalsIgnoreCase("ok")) {
                            App.mDBHandler.deleteBlobData(queue);
                            if (queue.getBlobType().equalsIgnoreCase("SmlDeviceEntry")) {
                                App.getPref().put(queue.getHashID(), "YES");
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (App.Debug)
                    Log.d("getCurrentSsid", "onErrorResponse" + error.toString());
            }
        });

        App.getVolleyQueue().add(jsonObjReq);
    }

    /**
     * Makes sure the Google API client is connecting, or refreshes the location request, then
     * posts one round of wifiSearchSync and sendNotityLocation 60 s later. sendNotityLocation
     * calls back here, which keeps a one-minute loop running until onDestroy clears mHandler.
     */
    private void scanWifi() {

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            if (mGoogleApiClient != null) {
                createLocationRequest();
                startLocationUpdates();
            }
        }

        Log.d(TAG, "scanWifi: ");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiSearchSync();
                sendNotityLocation();
            }
        }, 60 * 1000);

    }

    //Updates the wifi status of the safe places from the latest wifi scan
    private void wifiSearchSync() {
        // Compares the last Wi-Fi scan with saved safe places and records each place as Connected
        // (its SSID is the current network), Scanned (in range) or Disconnected. A change to
        // Connected or Scanned queues an Entry notice when NotifyEnter is set; a change to
        // Disconnected queues an Exit when NotifyExit is set. Example: a Disconnected place's SSID
        // appears while another network is connected, so it becomes Scanned and an Entry is
        // queued; if a later scan lacks it, it becomes Disconnected and an Exit is queued.
        Log.d(TAG, "wifiSearchSync: ");
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {

            // Without fine-location permission, the method returns without changing any place.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            List<android.net.wifi.ScanResult> results = wifiManager.getScanResults();
            if (results != null) {
                List<String> mListWifiSSID = new ArrayList<String>();
                List<MySafePlace> mySafePlaceList = App.mDBHandler.getAllMyPlaces();
                for (android.net.wifi.ScanResult wifiScanResults : results) {

                    String ssId = wifiScanResults.SSID;
                    Log.d("scanned", ssId);
                    mListWifiSSID.add(wifiScanResults.SSID);
                    MySafePlace mySafePlace = App.mDBHandler.getMyPlacesBySSID(ssId);
                    // A place counts as found when the lookup by SSID returns one with a location
                    // name.
                    if (mySafePlace.getLocationName() != null) {
                        if (!((mySafePlace.getWifiStatus().equalsIgnoreCase("Connected") || mySafePlace.getWifiStatus().equalsIgnoreCase("Scanned")))) {
                            if (wifiScanResults.SSID.equalsIgnoreCase(AppConfig.getCurrentSsid(this))) {
                                mySafePlace.setWifiStatus("Connected");

                            } else {
                                mySafePlace.setWifiStatus("Scanned");
                            }
                            App.mDBHandler.updateMyPlaces(mySafePlace);
                            if (mySafePlace.getNotifyEnter() != 0) {
                                Log.d(TAG, "scanned: status is not connected or scanned push in to DB");

                                QueueData queueData = new QueueData();
                                queueData.setBlobData(createBlobData(mySafePlace, "Entry"));
                                queueData.setHashID("" + mySafePlace.getId());
                                queueData.setStatus(mySafePlace.getWifiStatus());
                                queueData.setRSSID(wifiScanResults.SSID);
                                queueData.setNotificationStatus("NO");
                                queueData.setBlobType("ResQ_SafePlaceNotify");
                                App.mDBHandler.addBlobData(queueData);
                            }
                        }
                    }
                }

                // Exit handling runs only when this scan listed at least one network, so an empty
                // result does not mark every place Disconnected.
                if (mListWifiSSID.size() > 0) {

                    for (MySafePlace mSafe : mySafePlaceList) {
                        if (mSafe.getWifiSSID() != null) {
                            if (!mListWifiSSID.contains(mSafe.getWifiSSID())) {
                                if (!mSafe.getWifiStatus().equalsIgnoreCase("Disconnected")) {
                                    mSafe.setWifiStatus("Disconnected");
                                    App.mDBHandler.updateMyPlaces(mSafe);
                                    if (mSafe.getNotifyExit() != 0) {
                                        QueueData queueData = new QueueData();
                                        queueData.setBlobData(createBlobData(mSafe, "Exit"));
                                        queueData.setHashID("" + mSafe.getId());
                                        queueData.setStatus("Disconnected");
                                        queueData.setRSSID(mSafe.getWifiSSID());
                                        queueData.setNotificationStatus("NO");
                                        queueData.setBlobType("ResQ_SafePlaceNotify");
                                        App.mDBHandler.addBlobData(queueData);
                                    }
                                }
                            } else {
                                // Places still in range are switched between Connected and Scanned
                                // without queueing anything.
                                if (mSafe.getWifiSSID().equalsIgnoreCase(AppConfig.getCurrentSsid(this))) {
                                    mSafe.setWifiStatus("Connected");
                                    App.mDBHandler.updateMyPlaces(mSafe);
                                } else {
                                    mSafe.setWifiStatus("Scanned");
                                    App.mDBHandler.updateMyPlaces(mSafe);

                                }
                            }
                        }
                    }
                }
            }
        } else {
            // With Wi-Fi off, every place that was Connected or Scanned becomes Disconnected, with
            // an Exit notice when NotifyExit is set.
            List<MySafePlace> mySafePlaceList = App.mDBHandler.getAllMyPlaces();
            for (MySafePlace mSafe : mySafePlaceList) {
                if (mSafe.getWifiSSID() != null) {
                    if (mSafe.getWifiStatus().equalsIgnoreCase("Connected") || mSafe.getWifiStatus().equalsIgnoreCase("Scanned")) {
                        mSafe.setWifiStatus("Disconnected");
                        App.mDBHandler.updateMyPlaces(mSafe);
                        if (mSafe.getNotifyExit() != 0) {
                            QueueData queueData = new QueueData();
                            queueData.setBlobData(createBlobData(mSafe, "Exit"));
                            queueData.setHashID("" + mSafe.getId());
                            queueData.setStatus("Disconnected");
                            queueData.setRSSID(mSafe.getWifiSSID());
                            queueData.setNotificationStatus("NO");
                            queueData.setBlobType("ResQ_SafePlaceNotify");
                            App.mDBHandler.addBlobData(queueData);
                        }
                    }
                    Log.d(TAG, "wifiSearchSync: " + mSafe.getLocationName());
                }
            }
        }
    }


    /**
     * Builds the ResQ_SafePlaceNotify body for a Wi-Fi safe place. It holds identity, the saved
     * position (0.0 if none) stamped with the current time, the place's Wi-Fi details and
     * location, its message, up to three contacts, the Entry or Exit type and the place name.
     */
    private JSONObject createBlobData(MySafePlace mySafePlace, String notificationType) {
        String userID = App.myPref.getString("UserID", "null");
        String deviceID = App.myPref.getString("DeviceID", "null");
        double lat = 0.0, longt = 0.0;

        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            lat = Double.parseDouble(App.getPref().getString("prevLatitude"));
            longt = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e("getCurrentSsid", lat + " | " + longt);
        }

        String regID = getSharedPreferences("CreateUser", MODE_PRIVATE)
                .getString("regId", "");

        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("UserID", userID);
            mainObj.put("DeviceID", deviceID);
            mainObj.put("GCMRegKey", regID);
            mainObj.put("GCMProjectKey", GCM_PROJECT_KEY);
            mainObj.put("Username", mySafePlace.getUserName());
            mainObj.put("AppPurchaseState", App.getPref().getBoolean("PurStatus"));
            long tStamp = System.currentTimeMillis() / 1000;
            JSONObject locationsObj = new JSONObject();
            locationsObj.put("Latitude", lat);
            locationsObj.put("Longitude", longt);
            locationsObj.put("Ticks", tStamp);
            mainObj.put("Location", locationsObj);

            /*WifiInfo JSON Object*/
            JSONArray wifiInfoBeanArr = new JSONArray();
            JSONObject wifiInfoObj = new JSONObject();
            wifiInfoObj.put("SSID", mySafePlace.getWifiSSID());
            // An empty or missing BSSID is sent as a fixed placeholder address.
            if (mySafePlace.getWifiBSSID() != null && !mySafePlace.getWifiBSSID().equalsIgnoreCase(""))
                wifiInfoObj.put("BSSID", mySafePlace.getWifiBSSID());
            else wifiInfoObj.put("BSSID", "00:00:00:00:00:00");


            JSONObject locationObj = new JSONObject();
            locationObj.put("Latitude", mySafePlace.getLatitude());
            locationObj.put("Longitude", mySafePlace.getLongitude());
            wifiInfoObj.put("Location", locationObj);
            wifiInfoObj.put("LocDescription", mySafePlace.getFloorAPT());
            wifiInfoBeanArr.put(wifiInfoObj);
            mainObj.put("WiFiInfo", wifiInfoBeanArr);
            mainObj.put("Message", mySafePlace.getMessage());

            JSONArray resQEMailBeanArr = new JSONArray();
            JSONObject email1_Obj = new JSONObject();
            JSONObject email2_Obj = new JSONObject();
            JSONObject email3_Obj = new JSONObject();

            // Each contact goes under Email when it matches Android's email pattern and under
            // Mobile otherwise. The first is always sent; the second and third only when not null
            // or empty.
            if (isEmailValid(mySafePlace.getEmail1())) {
                email1_Obj.put("Email", mySafePlace.getEmail1());
            } else {
                email1_Obj.put("Mobile", mySafePlace.getEmail1());
            }
            resQEMailBeanArr.put(email1_Obj);

            if (mySafePlace.getEmail2() != null && !mySafePlace.getEmail2().equalsIgnoreCase("")) {
                if (isEmailValid(mySafePlace.getEmail2())) {
                    email2_Obj.put("Email", mySafePlace.getEmail2());
                } else {
                    email2_Obj.put("Mobile", mySafePlace.getEmail2());
                }
                resQEMailBeanArr.put(email2_Obj);
            }

            if (mySafePlace.getEmail3() != null && !mySafePlace.getEmail3().equalsIgnoreCase("")) {
                if (isEmailValid(mySafePlace.getEmail3())) {
                    email3_Obj.put("Email", mySafePlace.getEmail3());
                } else {
                    email3_Obj.put("Mobile", mySafePlace.getEmail3());
                }
                resQEMailBeanArr.put(email3_Obj);
            }
            mainObj.put("ResQEmails", resQEMailBeanArr);
            mainObj.put("NotificationType", notificationType);
            mainObj.put("LocationName", mySafePlace.getLocationName());
            Log.d(TAG, "createBlobData: " + mainObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mainObj;
    }

    /**
     * True only when the whole text matches Android's email address pattern.
     */
    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email)
                .matches();
    }

    /**
     * Same body as createBlobData, but for a place linked to a button serial number. SerialNo and
     * the button's safe-place message (SellaRioSafePlaceDesc, set by the caller just before)
     * replace the Wi-Fi details. Here the second and third contacts are checked only for
     * emptiness, so each must be non-null.
     */
    private JSONObject createBlobDataSerialNo(MySafePlace mySafePlace, String notificationType) {
        String userID = App.myPref.getString("UserID", "null");
        String deviceID = App.myPref.getString("DeviceID", "null");
        double lat = 0.0, longt = 0.0;

        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            lat = Double.parseDouble(App.getPref().getString("prevLatitude"));
            longt = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e("getCurrentSsid", lat + " | " + longt);
        }

        String regID = getSharedPreferences("CreateUser", MODE_PRIVATE)
                .getString("regId", "");

        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("UserID", userID);
            mainObj.put("DeviceID", deviceID);
            mainObj.put("GCMRegKey", regID);
            mainObj.put("GCMProjectKey", GCM_PROJECT_KEY);
            mainObj.put("Username", mySafePlace.getUserName());
            mainObj.put("AppPurchaseState", App.getPref().getBoolean("PurStatus"));
            long tStamp = System.currentTimeMillis() / 1000;
            JSONObject locationsObj = new JSONObject();
            locationsObj.put("Latitude", lat);
            locationsObj.put("Longitude", longt);
            locationsObj.put("Ticks", tStamp);
            mainObj.put("Location", locationsObj);

            mainObj.put("SerialNo", mySafePlace.getmSerialNo());

            mainObj.put("Message", mySafePlace.getMessage());
            mainObj.put("SellaRioSafePlaceDesc", mySafePlace.getProcessSafePlaceMessage());
            JSONArray resQEMailBeanArr = new JSONArray();
            JSONObject email1_Obj = new JSONObject();
            JSONObject email2_Obj = new JSONObject();
            JSONObject email3_Obj = new JSONObject();

            if (isEmailValid(mySafePlace.getEmail1())) {
                email1_Obj.put("Email", mySafePlace.getEmail1());
            } else {
                email1_Obj.put("Mobile", mySafePlace.getEmail1());
            }
            resQEMailBeanArr.put(email1_Obj);

            if (!mySafePlace.getEmail2().equalsIgnoreCase("")) {
                if (isEmailValid(mySafePlace.getEmail2())) {
                    email2_Obj.put("Email", mySafePlace.getEmail2());
                } else {
                    email2_Obj.put("Mobile", mySafePlace.getEmail2());
                }
                resQEMailBeanArr.put(email2_Obj);
            }

            if (!mySafePlace.getEmail3().equalsIgnoreCase("")) {
                if (isEmailValid(mySafePlace.getEmail3())) {
                    email3_Obj.put("Email", mySafePlace.getEmail3());
                } else {
                    email3_Obj.put("Mobile", mySafePlace.getEmail3());
                }
                resQEMailBeanArr.put(email3_Obj);
            }
            mainObj.put("ResQEmails", resQEMailBeanArr);
            mainObj.put("NotificationType", notificationType);
            mainObj.put("LocationName", mySafePlace.getLocationName());
            Log.d(TAG, "createBlobData: " + mainObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mainObj;
    }


    /**
     * Requests fused updates with the current mLocationRequest when fine-location permission is
     * granted and the client is connected. A disconnected client, or any error, makes it rebuild
     * the client, whose onConnected callback comes back here after 2 s. Without permission it does
     * nothing.
     */
    protected void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates: ");
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, mLocationRequest, this);
                } else {

                    buildGoogleApiClient();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {

                buildGoogleApiClient();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Removes this listener's updates only when the client is connected.
     */
    protected void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates: ");

        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient,
                    this
            );
        }
    }

    /**
     * Disconnects any existing client, builds a new one with the location API and this object as
     * callbacks, prepares the request and connects. It is synchronized, and both the timer thread
     * and the main thread call it.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
        mGoogleApiClient.connect();
    }

    /**
     * Picks the location interval: the fast 20 s (10 s fastest) when buttons are tracked and at
     * least 600 s have passed since the last fast switch, otherwise the normal 10 min (5 min
     * fastest). Example: created at 1000 s, a call at 1700 s with a button tracked gives diff 700,
     * so fast, and the clock moves to 1700. Another call at 1760 s gives diff 60, so slow again.
     * Priority is always high accuracy.
     */
    @SuppressLint("RestrictedApi")
    protected void createLocationRequest() {
        Log.d(TAG, "createLocationRequest: ");
        // The new request takes effect only at the next startLocationUpdates call.
        mLocationRequest = new LocationRequest();
        long lastlocationrequesttimeDiff = (System.currentTimeMillis() / 1000) - LastLocationAdjustedAt;
        if (!mResQHash.isEmpty() && lastlocationrequesttimeDiff >= 10 * 60) {
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS_REPORT_LOCATION);
            mLocationRequest.setFastestInterval(UPDATE_INTERVAL_IN_MILLISECONDS_REPORT_LOCATION / 2);

            LastLocationAdjustedAt = System.currentTimeMillis() / 1000;

        } else {
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        }


        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Defers setup by 2 s on a Handler of the callback thread, then reads the last location and
     * requests updates.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initialiseGoogleClient();
            }
        }, 2000);
    }

    /**
     * Seeds mCurrentLocation from the last known fix only when none exists yet, then requests
     * updates either way. Without fine-location permission, it does neither.
     */
    private void initialiseGoogleClient() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mCurrentLocation == null) {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                startLocationUpdates();
            } else {
                startLocationUpdates();
            }
        }
    }

    /**
     * Reconnects right away after a suspension; onConnected then restarts updates.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        // Attempting to re-estblish the connection
        mGoogleApiClient.connect();
    }

    /**
     * Stores the fix in the fields and, as strings, in prevLatitude and prevLongitude, which the
     * scan callbacks, blob builders and reportToServer read. It then sends
     * NotificationIntentReciever an explicit broadcast with LocationUpdate and the coordinates.
     */
    @Override
    public void onLocationChanged(Location location) {

        Log.d(TAG, "onLocationChanged: ");
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

        mLatitude = mCurrentLocation.getLatitude();
        mLongitude = mCurrentLocation.getLongitude();
        Log.d(TAG, "onLocationChanged: mLongitude :" + mLatitude + "  mLongitude:" + mLongitude);
        App.getPref().put("prevLatitude", String.valueOf(mCurrentLocation.getLatitude()));
        App.getPref().put("prevLongitude", String.valueOf(mCurrentLocation.getLongitude()));
        if (context != null) {
            Intent intent = new Intent(context, NotificationIntentReciever.class);
            intent.putExtra("LocationUpdate", true);
            intent.putExtra("Latitude", mLatitude);
            intent.putExtra("Longitude", mLongitude);
            sendBroadcast(intent);
        }
    }

    /**
     * Retries the connection immediately after every failure, with no delay or limit.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        mGoogleApiClient.connect();
    }


    //Schedules the repeating location update broadcast.
    private void setUpdateLocationAlarm(Context context) {
        // Arms a repeating wake-up alarm that sends NotificationIntentReciever an UpdateLocation
        // broadcast every six hours, anchored at 6:00 today. Seconds and milliseconds keep their
        // current values: called at 14:25:37, the anchor is 06:00:37 today. That time has already
        // passed, so the system delivers the first alarm at once and repeats every six hours from
        // the anchor.
        if (App.Debug) Log.d(TAG, "setMorningAlarm: inside");
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 6); // 6 AM
        calendar.set(Calendar.MINUTE, 0);   // For 0 minutes


        Intent intent = new Intent(context, NotificationIntentReciever.class);
        intent.putExtra("UpdateLocation", true);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), UPDATE_LOCATION_TIME_INTERVAL, pendingIntent);

    }

    /**
     * Collects the incident code and serial number of every Tracker button in mResQHash and sends
     * them through reportDeviceInRangeToServer; an empty array is sent when none is tracked. The
     * ReportVisibleResQButtons local broadcast triggers it.
     */
    private void reportDeviceInRange() {
        JSONArray trackerDevices = new JSONArray();
        // Same map as mResQHash, not a copy. Any error while reading it is logged, and whatever
        // was collected so far is still sent.
        HashMap<String, ResQHashModel> tempReportHash = mResQHash;
        try {
            if (!tempReportHash.isEmpty()) {
                Iterator i = tempReportHash.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, ResQHashModel> pairs = (Map.Entry<String, ResQHashModel>) i.next();
                    System.out.println("Key = " + pairs.getKey() + ", Value = " + pairs.getValue().getBUTTON_TYPE());

                    if (pairs.getValue().getBUTTON_TYPE() != null && pairs.getValue().getBUTTON_TYPE().equalsIgnoreCase("Tracker")) {
                        System.out.println("Key = " + pairs.getKey() + ", Value = " + pairs.getValue().getBUTTON_TYPE());
                        System.out.println("Key = " + pairs.getKey() + ", Value = " + pairs.getValue().getINCIDENT_CODE());
                        System.out.println("Key = " + pairs.getKey() + ", Value = " + pairs.getValue().getSERIAL_NO());
                        JSONObject trackerDevicesObj = new JSONObject();
                        trackerDevicesObj.put("IncidentCode", pairs.getValue().getINCIDENT_CODE());
                        trackerDevicesObj.put("SerialNo", pairs.getValue().getSERIAL_NO());
                        trackerDevices.put(trackerDevicesObj);
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception E) {
            E.printStackTrace();
        }
        Log.d(TAG, "reportDeviceInRange: TrackerDevices" + trackerDevices.toString());
        trackerDevices = trackerDevices.length() == 0 ? new JSONArray() : trackerDevices;
        reportDeviceInRangeToServer(trackerDevices);


    }

    /**
     * Posts the tracker list to Resq_ReportDevicesInRange with the saved position, the Wi-Fi scan,
     * all unknown BLE devices seen within 30 s and the Location-type buttons. Unlike
     * reportLocation, it sends the BLE list without checking a server flag, and it also removes
     * every visited entry from the map. The reply is only logged.
     */
    private void reportDeviceInRangeToServer(JSONArray trackerDevices) {

        String userID = App.myPref.getString("UserID", "null");
        String deviceID = App.myPref.getString("DeviceID", "null");
        double lat = 0.0, longt = 0.0;

        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            lat = Double.parseDouble(App.getPref().getString("prevLatitude"));
            longt = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e("getCurrentSsid", lat + " | " + longt);
        }

        String regID = getSharedPreferences("CreateUser", MODE_PRIVATE)
                .getString("regId", "");

        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("UserID", userID);
            mainObj.put("DeviceID", deviceID);
            mainObj.put("GCMRegKey", regID);
            mainObj.put("GCMProjectKey", GCM_PROJECT_KEY);
            long tStamp = System.currentTimeMillis() / 1000;
            JSONObject locationsObj = new JSONObject();
            locationsObj.put("Latitude", lat);
            locationsObj.put("Longitude", longt);
            locationsObj.put("Ticks", tStamp);
            locationsObj.put("GPSOn", isLocationEnabled(this));
            mainObj.put("Location", locationsObj);

            mainObj.put("TrackerDevices", trackerDevices);

            WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (mainWifi.isWifiEnabled()) {

                JSONArray wifiNetWorks = new JSONArray();

                List<android.net.wifi.ScanResult> wifiScanList = mainWifi.getScanResults();
                if (wifiScanList != null) {
                    for (android.net.wifi.ScanResult wifiDetectednetworks : wifiScanList) {
                        Log.d("scanned", wifiDetectednetworks.SSID);

                        JSONObject jsonwifiDetectednetworks = new JSONObject();
                        jsonwifiDetectednetworks.put("SSID", wifiDetectednetworks.SSID);
                        jsonwifiDetectednetworks.put("BSSID", wifiDetectednetworks.BSSID);
                        jsonwifiDetectednetworks.put("RSSI", wifiDetectednetworks.level);

                        if (AppConfig.getCurrentSsid(this) != null) {

                            if (AppConfig.getCurrentSsid(getApplicationContext()).equalsIgnoreCase(wifiDetectednetworks.SSID)) {
                                jsonwifiDetectednetworks.put("CONNECTED", "Yes");
                            } else {
                                jsonwifiDetectednetworks.put("CONNECTED", "No");
                            }
                        } else {
                            jsonwifiDetectednetworks.put("CONNECTED", "No");
                        }
                        wifiNetWorks.put(jsonwifiDetectednetworks);

                    }
                }


                mainObj.put("WiFiScanInfo", wifiNetWorks);
            }


            //Report Ble Request to the server

            if (!unKnownDevicesMap.isEmpty()) {
                JSONArray bleNetWorks = new JSONArray();

                Iterator<Map.Entry<String, UnKnownDevices>> i = unKnownDevicesMap.entrySet().iterator();
                while (i.hasNext()) {

                    JSONObject jdevices = new JSONObject();
                    Map.Entry<String, UnKnownDevices> data = i.next();
                    System.out.println(data.getKey() + " = " + data.getValue());
                    UnKnownDevices unKnownDevices = data.getValue();

                    long timeStamp = unKnownDevices.getTimeStamp();
                    long diff = (System.currentTimeMillis() / 1000) - timeStamp;

                    // Name and MAC are never null for these records, because getBluetoothDevices,
                    // the only writer of this map, stores "--" for unnamed devices and skips
                    // devices without an address.
                    if (diff <= 30) {
                        jdevices.put("Name", unKnownDevices.getName().toString());
                        jdevices.put("MACAddr", unKnownDevices.getMACAddress().toString());
                        jdevices.put("ScanData", unKnownDevices.getScanRecords());
                        bleNetWorks.put(jdevices);

                    } else {
                        unKnownDevicesMap.remove(data.getKey());
                    }
                    i.remove();

                }
                mainObj.put("BleScanInfo", bleNetWorks);
            }


            //ArrayOf LocationBeacons
            JSONArray locationBeaconsListArr = new JSONArray();
            Iterator<Map.Entry<String, ResQHashModel>> i = mResQHash.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, ResQHashModel> data = i.next();
                System.out.println(data.getKey() + " = " + data.getValue());
                ResQHashModel resQHashModel = data.getValue();

                if (resQHashModel.getBUTTON_TYPE() != null) {
                    if (resQHashModel.getBUTTON_TYPE().equalsIgnoreCase("Location")) {
                        JSONObject jlocatonBeaconsObj = new JSONObject();
                        jlocatonBeaconsObj.put("UUID", resQHashModel.getHASH_KEY().split(":")[0]);
                        jlocatonBeaconsObj.put("Major", resQHashModel.getHASH_KEY().split(":")[1]);
                        jlocatonBeaconsObj.put("Minor", resQHashModel.getHASH_KEY().split(":")[2]);
                        jlocatonBeaconsObj.put("Radius", resQHashModel.getDISTANCE());
                        locationBeaconsListArr.put(jlocatonBeaconsObj);
                    }
                }

                mainObj.put("LocationBeacons", locationBeaconsListArr);
            }

            //end ArrayofLocationBeacons
            Log.d(TAG, "reportDeviceInRangeToServer: " + mainObj.toString());

            String url = SERVER_BASE_URL + AppConfig.REPORT_LOCATION_PORT + "/rest/Resq_ReportDevicesInRange";


            if (AppConfig.isNetworkAvailable(this)) {

                PostApi jsonObjReq = new PostApi(Request.Method.POST,
                        url, mainObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (App.Debug) Log.d("Report_DeviceInRange  ", response.toString());
                        try {

                            if (response.has("Status")) {
                                String status = response.getString("Status");
                                if (status.equalsIgnoreCase("fail")) {
                                    String errorMsg = response.getString("ErrorMsg");
                                    Log.d(TAG, "onResponse: " + errorMsg);

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {


                        if (App.Debug)
                            Log.d("getCurrentSsid", "onErrorResponse" + error.toString());


                    }
                });

                App.getVolleyQueue().add(jsonObjReq);
            }

        } catch (JSONException E) {
            E.printStackTrace();
        }

    }


    //Main method to access the Device Location service
    public static boolean isLocationEnabled(Context context) {

        // On Android 4.4 and later, any location mode other than off counts as enabled, and a
        // missing setting reads as disabled. Older releases count as enabled when any provider is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // Starting with KitKat location mode setting have been extracted to a secure system setting Settings.Secure.LOCATION_MODE
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
    }


    /**
     * Records a non-matching advertiser under its MAC address, replacing any earlier record, with
     * its name ("--" when absent), raw scan record and time in seconds. Devices without an address
     * are skipped.
     */
    private void getBluetoothDevices(BluetoothDevice btDevice, byte[] scanRecord) {
        String deviceName = btDevice.getName();
        String mac = btDevice.getAddress();

        if (mac == null)
            return;

        UnKnownDevices mUknownBLE_Obj = new UnKnownDevices();

        if (deviceName != null) {
            mUknownBLE_Obj.setName(deviceName);
        } else {
            mUknownBLE_Obj.setName("--");
        }
        if (mac != null) {
            mUknownBLE_Obj.setMACAddress(mac);
        } else {
            mUknownBLE_Obj.setMACAddress("00:00:00:00:00:00");
        }

        mUknownBLE_Obj.setScanRecords(scanRecord);
        mUknownBLE_Obj.setTimeStamp(System.currentTimeMillis() / 1000);

        unKnownDevicesMap.put(mac, mUknownBLE_Obj);


    }

    /**
     * Static and relying only on app-wide state, so it needs no service instance. It posts
     * identity and position to ReportDeviceLocation, using the saved position instead of the
     * arguments whenever one exists, along with the given regID. The reply is only logged, and
     * nothing is queued when offline.
     */
    public static void reportToServer(double lat, double longt, final String regID) {
        Log.d("", "reportToServer: ");

        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            lat = Double.parseDouble(App.getPref().getString("prevLatitude"));
            longt = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e("getCurrentSsid", lat + " | " + longt);
        }


        try {
            String userID = App.myPref.getString("UserID", "");
            String deviceID = App.myPref.getString("DeviceID", "");
            Log.d("", "Beacon reportLocation");
            JSONObject mainObj = new JSONObject();
            mainObj.put("UserID", userID);
            mainObj.put("DeviceID", deviceID);
            mainObj.put("GCMRegKey", regID);
            mainObj.put("GCMProjectKey", GCM_PROJECT_KEY);

            long tStamp = System.currentTimeMillis() / 1000;
            JSONObject locationsObj = new JSONObject();
            locationsObj.put("Latitude", lat);
            locationsObj.put("Longitude", longt);
            locationsObj.put("Ticks", tStamp);
            locationsObj.put("GPSOn", isLocationEnabled(App.getAppContext()));

            mainObj.put("Location", locationsObj);
            String url = SERVER_BASE_URL + AppConfig.Port_ReportDeviceLocation + "/rest/ReportDeviceLocation";
            if (AppConfig.isNetworkAvailable(App.getAppContext())) {

                PostApi jsonObjReq = new PostApi(Request.Method.POST,
                        url, mainObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (App.Debug) Log.d("", "Response : " + response.toString());
                        try {
                            if (response.has("Status")) {
                                String status = response.getString("Status");
                                if (status.equalsIgnoreCase("OK")) {

                                    Log.d("", "onResponse: reportToServer status" + status);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (App.Debug) Log.d("", "Create User Error Response : " + error);
                    }
                });

                App.getVolleyQueue().add(jsonObjReq);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**************
     * BLE SCANNING FOR PRE-LOLLIPOP DEVICES
     **********************/
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Pre-Lollipop scan path, handled like the ScanCallback in startOnStartCommand. It reloads
        // the saved position, then sends configured iBeacon packets to ProcessSellaRioBleInfo and
        // records everything else as an unknown device.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            if (App.Debug) Log.d(TAG, "LeScanCallback");

            if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                if (App.Debug)
                    Log.e(" Location Details", mLatitude + " | " + mLongitude);
            }

            //check for the iBeacon prefix
            if (scanRecord[7] == 0x02 && scanRecord[8] == 0x15) {

                UUID serviceUUID = getUUIDFromByteArray(Arrays.copyOfRange(scanRecord, 9, 25));
                byte majorHigh = scanRecord[25];
                byte majorLow = scanRecord[26];
                byte minorHigh = scanRecord[27];
                byte minorLow = scanRecord[28];

                if (App.Debug) Log.d(TAG, "UUID" + serviceUUID.toString().toUpperCase());
                if (mServiceUUID.contains(serviceUUID.toString().toUpperCase())) {
                    ProcessSellaRioBleInfo(scanRecord, device, serviceUUID, rssi);
                } else {
                    getBluetoothDevices(device, scanRecord);
                }
            } else {

                getBluetoothDevices(device, scanRecord);

            }

        }
    };


    //Handles the SMS settings update and the request to report visible buttons, sent within this app only
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // SMS_SEND stores the SMS switch and egress number that sendDataToServer checks before its
        // offline SMS; ReportVisibleResQButtons sends the tracker report at once.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("SMS_SEND")) {
                Log.d(TAG, "onReceive: SMS_SEND");
                boolean sendSMS = intent.getBooleanExtra("SendSMS", false);
                Log.d(TAG, "onReceive: " + action + " " + sendSMS);
                App.getPref().put("SendSMS", sendSMS);
                Log.d(TAG, "onReceive: " + App.getPref().getBoolean("SendSMS"));
                App.getPref().put("EgressSMSPhoneNumber", intent.getStringExtra("EgressSMSPhoneNumber"));
            } else if (action.equals("ReportVisibleResQButtons")) {
                Log.d(TAG, "onReceive: ReportVisibleResQButtons");
                reportDeviceInRange();
            }

        }
    };

    /**
     * The flag makes a second unregisterScanReceiver call do nothing.
     */
    private void registerScanReceiver() {
        final IntentFilter intentFilter = new IntentFilter("BleDetectedReceiver");
        scanReceiver = new ScanReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, intentFilter);
        isScanReceiverRegistered = true;
    }

    private void unregisterScanReceiver() {
        if (isScanReceiverRegistered) {
            isScanReceiverRegistered = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        }

    }

    /**
     * Core tracking step for each decoded packet. A new key gets an entry with position, signal
     * and distance and is posted once through sendDataToServer. A known key has its sighting
     * refreshed every time, but a presence report is posted only when at least 30 s have passed
     * since the last one and the key is marked YES. Example: first seen at 100 s (entry posted,
     * last report 100); seen at 115 s (diff 15, nothing); seen at 131 s with YES (diff 31, report,
     * last report 131).
     */
    private void leScanReceiver(Intent intent) {
        String uuid = intent.getStringExtra("uuid");
        int major = intent.getIntExtra("major", 0);
        int minor = intent.getIntExtra("minor", 0);
        int rssi = intent.getIntExtra("rssi", 0);
        int txPower = intent.getIntExtra("txPower", 0);

        if (mResQHash.containsKey(uuid.toString().toUpperCase() + ":" + major + ":" + minor)) {
            String incidentKey = uuid.toString().toUpperCase() + ":" + major + ":" + minor;
            long lastReportTime;
            ResQHashModel resQHashModel = mResQHash.get(incidentKey);
            if (resQHashModel != null) {
                lastReportTime = resQHashModel.getLAST_REPORT_TIME();
                long stamp_s = System.currentTimeMillis() / 1000;
                long diff_s = (stamp_s - lastReportTime);
                resQHashModel.setLAST_SEEN_TIME(System.currentTimeMillis() / 1000);
                resQHashModel.setBUTTON_LATITUDE(mLatitude);
                resQHashModel.setBUTTON_LONGITUDE(mLongitude);
                resQHashModel.setRSSI(rssi);
                resQHashModel.setTX_POW(txPower);
                // The stored distance is calculateDistance / 100. Example: rssi -59 with txPower
                // -59 gives 1.01, stored as 0.0101.
                resQHashModel.setDISTANCE(calculateDistance(txPower, rssi) / 100);
                mResQHash.put(incidentKey, resQHashModel);
                // Skips posting while an entry or report call for this key is still in progress.
                if (mPendingDevEntryHash.containsKey(incidentKey)) return;
                if (diff_s >= 30) {
                    if (App.getPref().getString(uuid.toString().toUpperCase() + ":" + major + ":" + minor, "").equalsIgnoreCase("YES")) {
                        mPendingDevEntryHash.put(incidentKey, resQHashModel);
                        reportLocation(uuid.toString().toUpperCase() + ":" + major + ":" + minor, "yes", Integer.toString(rssi), calculateDistance(txPower, rssi));
                        mPendingDevEntryHash.remove(incidentKey);
                        // Times are refreshed after the call, so the next 30 s wait counts from
                        // this attempt, even if the report was dropped offline or held back by the
                        // ignore rule.
                        resQHashModel.setLAST_SEEN_TIME(System.currentTimeMillis() / 1000);
                        resQHashModel.setLAST_REPORT_TIME(System.currentTimeMillis() / 1000);
                        mResQHash.put(incidentKey, resQHashModel);
                    }
                }
            }
        } else {
            String key = uuid.toString().toUpperCase() + ":" + major + ":" + minor;
            if (mPendingDevEntryHash.containsKey(key)) return;
            ResQHashModel resQHashModel = new ResQHashModel();
            resQHashModel.setHASH_KEY(key);
            resQHashModel.setLAST_SEEN_TIME(System.currentTimeMillis() / 1000);
            resQHashModel.setBUTTON_LATITUDE(mLatitude);
            resQHashModel.setBUTTON_LONGITUDE(mLongitude);
            resQHashModel.setRSSI(rssi);
            resQHashModel.setTX_POW(txPower);
            resQHashModel.setDISTANCE(calculateDistance(txPower, rssi) / 100);
            // The last report time starts now, so the first presence report comes at least 30 s
            // after the entry post.
            resQHashModel.setLAST_REPORT_TIME(System.currentTimeMillis() / 1000);
            mResQHash.put(key, resQHashModel);
            mPendingDevEntryHash.put(key, resQHashModel);
            sendDataToServer(uuid.toString().toUpperCase(), major, minor, rssi, calculateDistance(txPower, rssi));
            mPendingDevEntryHash.remove(key);
        }
    }

    /**
     * Maps a distance estimate to a label: -1.0 is Unknown, below 1 is Immediate, below 3 is Near,
     * anything else is Far. Example: 1.01 is Near.
     */
    private String getDistance(double distance) {
        if (distance == -1.0) {
            return "Unknown";
        } else if (distance < 1) {
            return "Immediate";
        } else if (distance < 3) {
            return "Near";
        } else {
            return "Far";
        }
    }

    /**
     * Receives the BleDetectedReceiver local broadcasts registered in registerScanReceiver and
     * passes each intent to leScanReceiver.
     */
    public class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "ScanReceiver");
            leScanReceiver(intent);
        }
    }
}
