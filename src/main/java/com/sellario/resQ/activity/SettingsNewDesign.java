/*
 * Main screen after sign-in: it sends users without a stored setup flag to SignInUser, shows an
 * image carousel and a navigation drawer, and routes drawer and tile taps to other activities or
 * dialogs. One GoogleApiClient serves both Google sign-out and fused location. Each location fix
 * is saved as prevLatitude/prevLongitude, and the request builders read those values back.
 * Notification intents reach onNewIntent, which opens a disable-code dialog, sends a volunteer
 * reply, installs a shared safe place or opens a URL. Server calls are Volley JSON posts whose
 * replies update preferences or the local database, or start short Bluetooth LE beacon broadcasts.
 */
package com.sellario.resQ.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.sellario.resQ.R;
import com.sellario.resQ.alarm.NotificationAlarmReceiver;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.model.MySafePlace;
import com.sellario.resQ.model.VideoListModel;
import com.sellario.resQ.service.ResQWatchService;
import com.sellario.resQ.utils.RingtoneImporter;
import com.rey.material.widget.Switch;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.philio.pinentry.PinEntryView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the connection and failure callback of its GoogleApiClient, as
 * the fused-location listener, and as the drawer's item listener. The callbacks below are
 * therefore entered by Play services and the NavigationView, not only by this class's own calls.
 */
public class SettingsNewDesign extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        NavigationView.OnNavigationItemSelectedListener {
    protected static final String TAG = SettingsNewDesign.class.getName();
    View header;
    CarouselView carouselView;
    /**
     * Carousel pages: setPageCount uses the array length (4), and the ImageListener loads the
     * entry at the page position, so positions run from 0 to 3.
     */
    int[] sampleImages = {R.drawable.applanding1_new, R.drawable.applanding2_new, R.drawable.applanding3_new, R.drawable.applanding4_new};
    /**
     * Extras of the last intent handled by onNewIntent. The no-argument transmitBeacon reads its
     * beacon ids from here, so that method relies on onNewIntent having run first with those keys.
     */
    Bundle extras;
    Switch device_notify_switch;
    private ImageView volenteer_image;
    private ImageView logout_icon;
    private RelativeLayout mMySafePlaces, mNotifications, mProfile, mAbout, mTellAFriend, mMydevices;
    private NavigationView navigationView;
    private RelativeLayout mMyalexaenabled;
    private DrawerLayout drawer;
    private Switch WillVolunteer;
    /**
     * Created in init and also called directly by helpNotification and by the notification tile
     * with a null view. This works because the listener reads only the checked flag.
     */
    private Switch.OnCheckedChangeListener listener;
    /**
     * CreateUser preferences, assigned at the end of init. onResume and updateToServer read it,
     * and both run after init has finished.
     */
    private SharedPreferences prefs;
    private PinEntryView newPassword;
    Point point;
    /**
     * Request code for the system dialog that checkBluetooth opens to switch Bluetooth on.
     */
    private int REQUEST_ENABLE_BT = 1;
    /**
     * Transmitter used by the no-argument transmitBeacon. Each call replaces it, and that call's
     * delayed stop reads it again after 15 s.
     */
    private BeaconTransmitter mBeaconTransmitter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.deviceinuse = false;
        // finish() only marks the activity to close. The rest of onCreate still runs for this
        // instance, so the layout, carousel and API client are still set up.
        if (!getLoginStatus()) {
            Intent intent = new Intent(this, SignInUser.class);
            startActivity(intent);
            finish();
        }
        //Open the notification's URL in a browser
        if (getIntent().hasExtra("onClickURL")) {
            String url = getIntent().getStringExtra("onClickURL");
            if (url != null && !url.equalsIgnoreCase("")) {
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "https://" + url;
                Intent inta = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(inta);
            }
        }
        // The client is built before init inflates the layout. buildGoogleApiClient also creates
        // the LocationRequest before calling connect(), so it exists when onConnected or onResume
        // use it.
        buildGoogleApiClient();
        init();
        //check ringtones are copied or not
        if (!App.getPref().getBoolean(RingtoneImporter.COPIED_KEY)) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        carouselView = (CarouselView) findViewById(R.id.carouselView);
        carouselView.setPageCount(sampleImages.length);
        // The listener is called once per visible page and sets that page's image from
        // sampleImages by index.
        ImageListener imageListener = new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                imageView.setImageResource(sampleImages[position]);
            }
        };
        carouselView.setImageListener(imageListener);
        checkBluetooth();
        // A notification tap that starts this screen brings its action here, as onNewIntent does while it runs
        if (!getIntent().hasExtra("onClickURL")) onNewIntent(getIntent());
    }

    private void checkBluetooth() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // When the adapter is off, the system enable dialog is launched, and its answer returns
        // under REQUEST_ENABLE_BT.
        BluetoothAdapter adapter = manager.getAdapter();
        if (
                !adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    private boolean getLoginStatus() {
        // Signed in means the CreateUser preferences hold a non-empty IsSETUP value. A missing key
        // reads as the default "", which counts as signed out; logout writes "" back under the
        // same key.
        SharedPreferences pref = getSharedPreferences("CreateUser", MODE_PRIVATE);
        String setupStatus = pref.getString("IsSETUP", "");
        if (setupStatus.isEmpty()) {
            Log.i(TAG, "Calling Create User.");
            return false;
        }
        Log.i(TAG, "Calling DashBoard User.");
        return true;
    }


    /*****
     * Variables for Google location Client
     */
    protected static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    protected static final String LOCATION_KEY = "location-key";
    protected static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    /**
     * Request code 300 for write-storage permission. On a grant, onRequestPermissionsResult copies
     * the ringtones.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 300;
    /**
     * Provides the entry point to Google Play services.
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    protected LocationRequest mLocationRequest;

    /**
     * Represents a geographical location.
     */
    protected Location mCurrentLocation;
    /**
     * Coordinates shared by most request builders. They are loaded from the stored
     * prevLatitude/prevLongitude strings, not from mCurrentLocation, and stay 0 until a stored fix
     * exists.
     */
    double mLatitude, mLongitude;

    /**
     * Two codes ask for the same permission so a grant can resume the caller that asked: 100
     * resumes initialiseGoogleClient and 200 resumes startLocationUpdates.
     */
    private static final int REQUEST_LOCATION = 100;
    private static final int REQUEST_LOCATION_INI = 200;
    /**
     * Time when the location was updated represented as a String.
     */
    protected String mLastUpdateTime;
    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Start Location Updates
     */
    protected void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates: ");
        // Without fine-location permission, it asks under REQUEST_LOCATION_INI. The grant handler
        // calls this method again, and it then registers the activity as the update listener.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_INI);
        else {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }

    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates: ");
        // Updates are removed only while the client is connected. When it is already disconnected,
        // this call does nothing.
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);

    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        // One client carries both Google sign-in, used by signOut, and LocationServices. The
        // ID-token request uses the server client id from string resources.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        createLocationRequest();
        // connect() returns at once; the result arrives later through onConnected,
        // onConnectionSuspended or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    /**
     * Sets up the location request.
     */
    protected void createLocationRequest() {
        Log.d(TAG, "createLocationRequest: ");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");
        initialiseGoogleClient();
    }

    private void initialiseGoogleClient() {
        // Takes the last known location only while mCurrentLocation is still null, so a fix saved
        // earlier is kept. getLastLocation can return null, which leaves the field null for the
        // next connection to try again.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        else {
            if (mCurrentLocation == null) {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            }
        }
    }

    /**
     * Callback that fires when the location changes.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: ");
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        // Each fix is stored as strings, and the request builders parse them back. Both keys are
        // written together, which is why readers check only prevLatitude.
        App.getPref().put("prevLatitude", String.valueOf(mCurrentLocation.getLatitude()));
        App.getPref().put("prevLongitude", String.valueOf(mCurrentLocation.getLongitude()));

    }

    /**
     * Runs when the GoogleApiClient object connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        // Reconnects at once, with no delay or retry limit.
        mGoogleApiClient.connect();
    }

    /**
     * Runs when the GoogleApiClient object connection fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failure is only logged. No resolution is attempted, so location and Google sign-out stay
        // unavailable until the next connect in onStart.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // history_notification breaks out of the switch, so it returns super's result. The other
        // two cases return true themselves.
        switch (item.getItemId()) {
            case R.id.history_notification:
                Log.d(TAG, "notify history: ");
                // notification
                Intent intent = new Intent(this, NotificationHistory.class);
                startActivity(intent);
                break;

            case android.R.id.home:
                // Calls the superclass directly, which skips this class's drawer check and
                // double-back exit logic.
                super.onBackPressed();
                return true;

            case R.id.info:
                Log.d(TAG, "info: ");
                String localLink = App.getPref().getString("FAQ_LinkAddress", "http://vendor.example/");
                if (!localLink.startsWith("http://") && !localLink.startsWith("https://"))
                    localLink = "https://" + localLink;
                Intent inta = new Intent(Intent.ACTION_VIEW, Uri.parse(localLink));
                startActivity(inta);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sign-out from google
     */
    private void signOut() {
        // The sign-out result is ignored; logout goes on without waiting for this callback.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // connect() is posted 2000 ms after start. onStop disconnects, so the client reconnects
        // each time the screen returns to the foreground.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGoogleApiClient.connect();
            }
        }, 2000);
        // The dialling code is only logged here. GetCountryZipCode reads the SIM country, so it
        // also runs on every start.
        Log.d(TAG, "onStart: " + GetCountryZipCode());
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: ");
        // Extras are kept in the field for transmitBeacon. Each key below is checked on its own,
        // so one intent can trigger several actions.
        extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("DisableCodePopup")) {
                // The two code values are compared with the SHA-256 hex of the PIN the user enters
                // in submitTicket, not with the PIN itself.
                submitTicket(extras.getString("DisableCodePopup"), extras.getString("IncidentCode"), extras.getString("EmergencyCode"));
            }
            if (extras.containsKey("willHelp")) {
                // A willHelp tap reports the answer YES for the given incident.
                informVolunteerResponseStatus(extras.getString("IncidentCode"), "YES");
            }
            if (extras.containsKey("install")) {
                Log.d(TAG, "onNewIntent: install " + extras.getString("install").toString());
                Log.d(TAG, "onNewIntent: Identifier " + extras.getString("Identifier").toString());
                Log.d(TAG, "onNewIntent: notifyScreenTransitsTo " + extras.getString("notifyScreenTransitsTo").toString());
                Log.d(TAG, "onNewIntent: notificationId " + extras.getInt("notificationId"));
                Log.d(TAG, "onNewIntent: install " + extras.getString("install").toString());
                // Install cancels the tapped notification by its id, then fetches and registers
                // the shared safe place named by Identifier.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(extras.getInt("notificationId"));
                updateServerShareAFriend(extras.getString("Identifier").toString());
            }
            // Ignore only removes the notification and sends nothing to the server.
            if (extras.containsKey("ignore")) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(extras.getInt("notificationId"));
            }
            if (extras.containsKey("onClickURL")) {
                String localLink = extras.getString("onClickURL");
                if (localLink != null && !localLink.equalsIgnoreCase("")) {
                    if (!localLink.startsWith("http://") && !localLink.startsWith("https://"))
                        localLink = "https://" + localLink;
                    Intent inta = new Intent(Intent.ACTION_VIEW, Uri.parse(localLink));
                    startActivity(inta);
                }
            }
        }
    }

    private void updateServerShareAFriend(String identifier) {
        // First step of the chain: posts the identifier to ResQ_FetchSafePlace, builds a
        // MySafePlace from the reply and passes it to updateToServer, which registers and stores
        // it. The progress dialog is dismissed on the reply, on an error and when there is no
        // network.
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title("Installing Safe Place")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        JSONObject postDataJson = new JSONObject();
        String mUserId = App.myPref.getString("UserID", "null");
        String mDeviceID = App.myPref.getString("DeviceID", "null");
        // These locals shadow the fields, so this request sends 0,0 when no fix is stored and
        // leaves the shared fields unchanged.
        double mLatitude = 0;
        double mLongitude = 0;

        if (!((App.getPref().getString("prevLatitude") == null) ||
                App.getPref().getString("prevLatitude").equals(""))) {
            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location", mLatitude + " | " + mLongitude);
        }
        SharedPreferences prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);
        String GCMRegID = prefs.getString("regId", "");
        // Ticks is Unix time in whole seconds; for example, 12,345,678 ms becomes 12345.
        long unixTimestamp = System.currentTimeMillis() / 1000;
        JSONObject locationJson = new JSONObject();
        try {
            postDataJson.put("UserID", mUserId);
            postDataJson.put("DeviceID", mDeviceID);
            postDataJson.put("GCMRegKey", GCMRegID);
            postDataJson.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");
            locationJson.put("Latitude", mLatitude);
            locationJson.put("Longitude", mLongitude);
            locationJson.put("Ticks", unixTimestamp);
            postDataJson.put("Location", locationJson);

            postDataJson.put("Identifier", identifier);
            postDataJson.put("AppPurchaseState", false);
            postDataJson.put("Type", "Shared");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String mURL = "https://apps.vendor.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/ResQ_FetchSafePlace";
        if (AppConfig.isNetworkAvailable(SettingsNewDesign.this)) {

            PostApi post = new PostApi(Request.Method.POST, mURL, postDataJson,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            materialDialog.dismiss();
                            Log.d(TAG, "onResponse" + response.toString());
                            if (App.Debug)
                                Log.d(TAG, "onResponse" + response.toString());
                            try {
                                if (response.has("Status")) {
                                    String serverResponse = response.getString("Status");
                                    // On fail, the server's ErrorMsg is shown. Only ok goes on,
                                    // and any other status does nothing beyond the dialog already
                                    // being dismissed.
                                    if (serverResponse.equalsIgnoreCase("fail")) {
                                        String responseMsg = response.getString("ErrorMsg");
                                        Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                                    } else if (serverResponse.equalsIgnoreCase("ok")) {
                                        MySafePlace place = new MySafePlace();
                                        // The place's user name is the UNAME value from the
                                        // CreateUser preferences read above.
                                        place.setUserName(prefs.getString("UNAME", ""));
                                        if (response.has("Data")) {
                                            // Data is read as a string and parsed again. getString
                                            // returns an object's JSON text, so both an embedded
                                            // object and a JSON string parse here.
                                            JSONObject mData = new JSONObject(response.getString("Data"));
                                            if (mData.has("Identifier")) {
                                                place.setIdentifier(mData.getString("Identifier"));
                                            }
                                            if (mData.has("WiFiInfo")) {
                                                JSONArray mWiFiInfoArray = mData.getJSONArray("WiFiInfo");
                                                // Only the first WiFiInfo entry is read. An empty
                                                // array makes getJSONObject(0) throw, which ends in
                                                // the Fail to get the info toast.
                                                for (int i = 0; i < 1; i++) {
                                                    JSONObject mWiFiInfoJSON = mWiFiInfoArray.getJSONObject(i);
                                                    place.setWifiSSID(mWiFiInfoJSON.getString("SSID"));
                                                    place.setWifiBSSID(mWiFiInfoJSON.getString("BSSID"));

                                                    if (mWiFiInfoJSON.has("Location")) {
                                                        JSONObject mLocation = mWiFiInfoJSON.getJSONObject("Location");
                                                        place.setLatitude(mLocation.getString("Latitude"));
                                                        place.setLongitude(mLocation.getString("Longitude"));

                                                        Geocoder geocoder = new Geocoder(SettingsNewDesign.this, Locale.getDefault());
                                                        // The geocoder runs inside the Volley callback on
                                                        // the main thread. It can throw IOException, which
                                                        // the second catch turns into the same failure
                                                        // toast.
                                                        List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(mLocation.getString("Latitude")),
                                                                Double.parseDouble(mLocation.getString("Longitude")), 1);

                                                        // The geocoder may know no address, or fewer than four lines of one
                                                        if (addresses != null && !addresses.isEmpty()) {
                                                            String city = addresses.get(0).getLocality();
                                                            String state = addresses.get(0).getAdminArea();
                                                            String country = addresses.get(0).getCountryName();
                                                            String postalCode = addresses.get(0).getPostalCode();
                                                            String address = "";
                                                            for (int line = 0; line <= Math.min(3, addresses.get(0).getMaxAddressLineIndex()); line++)
                                                                address += addresses.get(0).getAddressLine(line);
                                                            place.setAddress(address);
                                                        }
                                                    }
                                                    // LocDescription is stored as the floor/apartment
                                                    // text and sent back as LocDescription by
                                                    // updateToServer.
                                                    if (mWiFiInfoJSON.has("LocDescription")) {
                                                        place.setFloorAPT(mWiFiInfoJSON.getString("LocDescription"));
                                                    }
                                                }
                                            }
                                            if (mData.has("LocationName")) {
                                                place.setLocationName(mData.getString("LocationName"));
                                            }
                                            if (mData.has("Message")) {
                                                place.setMessage(mData.getString("Message"));
                                            }
                                            // These two statuses are set to fixed values for every
                                            // fetched place, whatever the reply holds.
                                            place.setWifiStatus("Connected");
                                            place.setNotificationStatus("Yes");
                                            if (mData.has("ResQEmails")) {
                                                JSONArray mResQEmailsArray = mData.getJSONArray("ResQEmails");
                                                // Only indexes 0 to 2 fill email1 to email3, so a
                                                // fourth contact or later is dropped. For each slot,
                                                // Email wins over Mobile, and an entry with neither
                                                // leaves the slot unset.
                                                for (int i = 0; i < mResQEmailsArray.length(); i++) {

                                                    if (i == 0) {
                                                        if (mResQEmailsArray.getJSONObject(i).has("Email")) {
                                                            place.setEmail1(mResQEmailsArray.getJSONObject(i).getString("Email"));

                                                        } else if (mResQEmailsArray.getJSONObject(i).has("Mobile")) {
                                                            place.setEmail1(mResQEmailsArray.getJSONObject(i).getString("Mobile"));

                                                        }
                                                    }
                                                    if (i == 1) {
                                                        if (mResQEmailsArray.getJSONObject(i).has("Email")) {
                                                            place.setEmail2(mResQEmailsArray.getJSONObject(i).getString("Email"));
                                                        } else if (mResQEmailsArray.getJSONObject(i).has("Mobile")) {
                                                            place.setEmail2(mResQEmailsArray.getJSONObject(i).getString("Mobile"));
                                                        }
                                                    }
                                                    if (i == 2) {
                                                        if (mResQEmailsArray.getJSONObject(i).has("Email")) {
                                                            place.setEmail3(mResQEmailsArray.getJSONObject(i).getString("Email"));
                                                        } else if (mResQEmailsArray.getJSONObject(i).has("Mobile")) {
                                                            place.setEmail3(mResQEmailsArray.getJSONObject(i).getString("Mobile"));
                                                        }
                                                    }
                                                }
                                            }
                                            // Whether SerialNo is present decides later which
                                            // payload updateToServer builds and which database
                                            // table stores the place.
                                            if (mData.has("SerialNo")) {
                                                place.setmSerialNo(mData.getString("SerialNo"));
                                            }
                                        }
                                        Log.d(TAG, "onResponse: " + place.getIdentifier());
                                        updateToServer(place);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(SettingsNewDesign.this, "Fail to get the info", Toast.LENGTH_SHORT).show();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(SettingsNewDesign.this, "Fail to get the info", Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    materialDialog.dismiss();
                    Toast.makeText(SettingsNewDesign.this, "No Internet ", Toast.LENGTH_SHORT).show();
                    if (App.Debug)
                        Log.d(TAG, "onErrorResponse" + error.toString());
                }
            }
            );
            App.getVolleyQueue().add(post);
        } else {
            materialDialog.dismiss();
            Toast.makeText(SettingsNewDesign.this, "No Internet ", Toast.LENGTH_SHORT).show();
        }
    }

    private void init() {
        // The layout must be inflated first, because every findViewById here and in
        // setNavigationDrawer depends on it.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setNavigationDrawer(toolbar);

        mAbout = (RelativeLayout) findViewById(R.id.about);
        mTellAFriend = (RelativeLayout) findViewById(R.id.tellus);
        mProfile = (RelativeLayout) findViewById(R.id.profile);
        mNotifications = (RelativeLayout) findViewById(R.id.voluenter_notification);
        mMydevices = (RelativeLayout) findViewById(R.id.mydevice);
        mMySafePlaces = (RelativeLayout) findViewById(R.id.mysafeplaces);
        mMyalexaenabled = (RelativeLayout) findViewById(R.id.myalexaenabled);

        volenteer_image = (ImageView) findViewById(R.id.volenteer_image);
        logout_icon = (ImageView) findViewById(R.id.logout_icon);

        // Each tile gets its own Listener instance; Listener tells the tiles apart by view id.
        mAbout.setOnClickListener(new Listener());
        mAbout.setBackgroundColor(Color.WHITE);
        mTellAFriend.setOnClickListener(new Listener());
        mProfile.setOnClickListener(new Listener());
        mNotifications.setOnClickListener(new Listener());
        mMydevices.setOnClickListener(new Listener());
        mMySafePlaces.setOnClickListener(new Listener());
        mMyalexaenabled.setOnClickListener(new Listener());

        // A single receiver instance is captured by the listener below and used both to set and to
        // cancel the alarm.
        final NotificationAlarmReceiver alarm = new NotificationAlarmReceiver();

        // The tile icon shows the stored volunteer flag when the screen opens. Tile taps update it
        // again later.
        if (App.getPref().getBoolean("isWillingToVolunteer")) {
            volenteer_image.setImageResource(R.drawable.ic_volenteer_notification);
        } else {
            volenteer_image.setImageResource(R.drawable.ic_volenteer_notification_inactive);
        }

        listener = new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {

                // The flag is saved first. Enabling volunteering cancels the
                // NotificationAlarmReceiver alarm, and disabling it sets the alarm.
                if (checked) {
                    App.getPref().put("isWillingToVolunteer", true);
                    alarm.cancelAlarm(getBaseContext());
                    Log.d("Settings", "Alarm Cancelled");

                } else {
                    App.getPref().put("isWillingToVolunteer", false);
                    alarm.setAlarm(getBaseContext());
                    Log.d("Settings", "Alarm set");

                }

            }
        };
        logout_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
        // Assigned last, so nothing earlier in init may read the prefs field.
        prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);

    }

    private void setNavigationDrawer(Toolbar toolbar) {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer. syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setNavigationViewTitle();
    }

    private void setNavigationViewTitle() {
        header = navigationView.getHeaderView(0);
        TextView name = (TextView) header.findViewById(R.id.profile_name);
        TextView email_id = (TextView) header.findViewById(R.id.profile_email_id);
        // The second header line shows UNAME from App.myPref, and the name line shows NAME; logout
        // blanks NAME and UNAME through App.getPref.
        email_id.setText(App.myPref.getString("UNAME", ""));
        name.setText(App.getPref().getString("NAME", " "));
        email_id.setTextColor(Color.BLACK);
        email_id.setTextColor(Color.BLACK);


        setNavigationViewItem();


    }

    private void setMenuItemColor() {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            // Each title is wrapped in a SpannableString with a black span covering its full
            // length, so the drawer text is black whatever the theme.
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            menuItem.setTitle(spanString);
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() gives this item its own drawable state, so the black filter does not
                // tint other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void setNavigationViewItem() {
        // The drawer icon shows the stored volunteer flag; helpNotification calls this again after
        // flipping the flag.
        MenuItem volunteerNotification = navigationView.getMenu().findItem(R.id.help_notification);
        if (App.getPref().getBoolean("isWillingToVolunteer")) {
            volunteerNotification.setIcon(getResources().getDrawable(R.drawable.ic_volenteer_notification));
        } else {
            volunteerNotification.setIcon(getResources().getDrawable(R.drawable.ic_volenteer_slash));
        }
        // Recolouring runs after the icon swap so the new icon also gets the black filter.
        setMenuItemColor();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Updates start here only if the client is already connected. Otherwise the position comes
        // from the last-location read in initialiseGoogleClient.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
        // Starts the watch service only when it is not found among running services. From Android
        // O on, an app starting a service from the background must use startForegroundService.
        if (!isMyServiceRunning(ResQWatchService.class)) {
            Log.d("ResQ", "service is running   " + prefs.getString("UserID", ""));
            Intent service = new Intent(this, ResQWatchService.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(service);
            } else {
                startForegroundService(service);
            }
        }
        if (carouselView != null)
            carouselView.playCarousel();
    }

    public String GetCountryZipCode() {
        // Looks up the SIM country ISO, upper-cased, in the CountryCodes array, whose entries are
        // "code,ISO". With entry "1,US" and SIM "us", it returns "1"; with no match, it returns
        // "".
        String CountryID = "";
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        CountryID = manager.getSimCountryIso().toUpperCase();
        String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < rl.length; i++) {
            // An entry without a comma has no g[1] and throws ArrayIndexOutOfBoundsException.
            String[] g = rl[i].split(",");
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }
        return CountryZipCode;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the auto-scroll that onResume starts, so the carousel runs only while the screen
        // is in front.
        carouselView.pauseCarousel();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, which happens when the request is interrupted, is treated as a
        // denial in each case.
        switch (requestCode) {
            case REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
                    initialiseGoogleClient();
                } else {
                    // After a denial, Re-Try asks again with the same code, so a later grant
                    // resumes the same caller. I'M SURE does nothing.
                    showDialogOK(
                            "Without this permission the app is unable to find your location. Are you sure you want to deny this permission?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(SettingsNewDesign.this,
                                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                    REQUEST_LOCATION);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            });

                }
                break;

            case REQUEST_LOCATION_INI:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
                    startLocationUpdates();
                } else {
                    showDialogOK(
                            "Without this permission the app is unable to find your location. Are you sure you want to deny this permission?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(SettingsNewDesign.this,
                                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                    REQUEST_LOCATION_INI);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            });
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The ringtone copy runs only after this grant; a denial leaves the copied
                    // flag unset, so onCreate asks again next time.
                    RingtoneImporter.installToStorage(SettingsNewDesign.this);
                }
                break;
        }
    }

    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        // Both buttons share okListener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Re-Try", okListener)
                .setNegativeButton("I'M SURE", okListener)
                .create()
                .show();
    }

    @Override
    protected void onStop() {
        // Disconnects before super.onStop; onStart reconnects 2000 ms after the screen becomes
        // visible again.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Uses the connected check in stopLocationUpdates, since onStop normally disconnects the
        // client before this runs.
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * Asks for the PIN and compares its SHA-256 hex first with the disable hash, reported as
     * Resolved, then with the emergency hash, reported as Emergency. A mismatch shows a toast and
     * opens a new dialog, so the user can retry until Cancel.
     */
    public void submitTicket(final String mDisableUUID, final String mIncidentCode, final String mEmergencyUUID) {

        Log.e("Disable Code", "Disable code received");

        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .title("Please Enter your disable code")
                .positiveText("Submit")
                .negativeText("Cancel")
                .cancelable(false)
                .negativeColorRes(R.color.colorPrimary)
                .positiveColorRes(R.color.colorPrimaryDark)
                .customView(R.layout.change_password_dialog, true)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            // hash256 declares NoSuchAlgorithmException. If it is thrown, the
                            // dialog closes with no report and no retry.
                            String mEnteredCode = hash256(newPassword.getText().toString());

                            if (mEnteredCode.equals(mDisableUUID)) {
                                informIncident(mIncidentCode, "Resolved");

                            } else if (mEnteredCode.equals(mEmergencyUUID)) {
                                informIncident(mIncidentCode, "Emergency");
                            } else {
                                Toast.makeText(getBaseContext(), "The entered pin doesn't match." , Toast.LENGTH_LONG).show();
                                submitTicket(mDisableUUID, mIncidentCode, mEmergencyUUID);
                            }
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }
                })
                .build();

        // newPassword is set to this dialog's PIN view before show, so onPositive reads the view
        // of its own dialog even after retries.
        newPassword = (PinEntryView) dialog.getCustomView().findViewById(R.id.newpassword);
        dialog.show();
    }

    /**
     * Reports the volunteer's answer for an incident with the last stored position. A fail status
     * shows a toast, and an ok status has no visible effect.
     */
    private void informVolunteerResponseStatus(final String mIncidentCode, final String mWillHelp) {
        Log.d(TAG, "Volunteer Response: ");
        final String mURL = "https://apps.vendor.example:" + AppConfig.VOLUNTEER_PORT
                + "/rest/VolunteerNotificationResponseStatus";
        if (AppConfig.isNetworkAvailable(SettingsNewDesign.this)) {

            SharedPreferences preferenc = getSharedPreferences("CreateUser",
                    MODE_PRIVATE);
            String GCMRegID = preferenc.getString("regId", "");
            try {
                String mUserId = App.myPref.getString("UserID", "");
                String mDeviceID = App.myPref.getString("DeviceID", "");

                JSONObject postDataJson = new JSONObject();
                postDataJson.put("UserID", mUserId);
                postDataJson.put("DeviceID", mDeviceID);
                postDataJson.put("GCMRegKey", GCMRegID);
                postDataJson.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");

                long unixTimestamp = System.currentTimeMillis() / 1000;
                // Unlike updateServerShareAFriend, this writes the shared mLatitude/mLongitude
                // fields, which later requests reuse.
                if (!((App.getPref().getString("prevLatitude") == null) ||
                        App.getPref().getString("prevLatitude").equals(""))) {
                    mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                    mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                }

                JSONObject locationJSON = new JSONObject();
                locationJSON.put("Latitude", mLatitude);
                locationJSON.put("Longitude", mLongitude);
                locationJSON.put("Ticks", unixTimestamp);

                postDataJson.put("Location", locationJSON);

                postDataJson.put("IncidentCode", mIncidentCode);
                postDataJson.put("WillHelp", mWillHelp);

                Log.d(TAG, "Inform Volunteer status: Postdata" + postDataJson.toString());
                if (AppConfig.isNetworkAvailable(SettingsNewDesign.this)) {
                    PostApi post = new PostApi(Request.Method.POST, mURL, postDataJson,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("Inform Volunteer", "" + response.toString());
                                    try {
                                        if (response.has("Status")) {
                                            String mStatus = response.getString("Status");
                                            if (mStatus.equalsIgnoreCase("OK")) {
                                                // Nothing further to do on success
                                            } else if (mStatus.equalsIgnoreCase("fail")) {
                                                Toast.makeText(getApplicationContext(), "Fail to get the info",
                                                        Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley errors can have a null message, so toString is the fallback
                            // text.
                            Toast.makeText(getApplicationContext(),
                                    error.getMessage() != null ? error.getMessage() : error.toString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    App.getVolleyQueue().add(post);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the outcome chosen in submitTicket. An OK reply shows the server message and can
     * start a beacon broadcast; a fail reply relaunches this activity.
     */
    private void informIncident(final String mIncidentCode, final String mIncidentType) {
        Log.d(TAG, "informIncident: ");
        final String mURL = "https://apps.vendor.example:" + AppConfig.REPORT_INCIDENT_TYPE_PORT
                + "/rest/ReportIncidentType";
        if (AppConfig.isNetworkAvailable(SettingsNewDesign.this)) {
            SharedPreferences preferenc = getSharedPreferences("CreateUser", MODE_PRIVATE);
            String GCMRegID = preferenc.getString("regId", "");
            try {
                String mUserId = App.myPref.getString("UserID", "");
                String mDeviceID = App.myPref.getString("DeviceID", "");
                JSONObject postDataJson = new JSONObject();
                postDataJson.put("UserID", mUserId);
                postDataJson.put("DeviceID", mDeviceID);
                postDataJson.put("GCMRegKey", GCMRegID);
                postDataJson.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");

                long unixTimestamp = System.currentTimeMillis() / 1000;
                JSONObject locationJSON = new JSONObject();
                // The stored fix is reloaded when either field is 0; for example, latitude 12.5
                // with longitude 0 reloads both from preferences.
                if ((mLatitude == 0 || mLongitude == 0) && App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                    mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                    mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                }
                // GPSOn is true only when both coordinates are non-zero; both branches still send
                // the coordinates as they are.
                if (mLatitude != 0 && mLongitude != 0) {

                    locationJSON.put("Latitude", mLatitude);
                    locationJSON.put("Longitude", mLongitude);
                    locationJSON.put("Ticks", unixTimestamp);
                    locationJSON.put("GPSOn", true);
                } else {
                    locationJSON.put("Latitude", mLatitude);
                    locationJSON.put("Longitude", mLongitude);
                    locationJSON.put("Ticks", unixTimestamp);
                    locationJSON.put("GPSOn", false);
                }

                postDataJson.put("Location", locationJSON);

                postDataJson.put("IncidentCode", mIncidentCode);
                postDataJson.put("IncidentType", mIncidentType);


                Log.d(TAG, "informIncident: Postdata" + postDataJson.toString());
                if (AppConfig.isNetworkAvailable(SettingsNewDesign.this)) {
                    PostApi post = new PostApi(Request.Method.POST, mURL, postDataJson,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("IncidentDetail", "" + response.toString());
                                    try {
                                        if (response.has("Status")) {
                                            String mStatus = response.getString("Status");
                                            if (mStatus.equalsIgnoreCase("OK")) {
                                                if (response.has("Data")) {
                                                    JSONObject mDataJson = response.getJSONObject("Data");
                                                    // The popup comes before the beacon check, and
                                                    // IncidentPopup may itself start the disable-code
                                                    // beacon.
                                                    IncidentPopup(mDataJson.getString("ReportMessage"));
                                                    if (mDataJson.has("BroadcastUUID")) {
                                                        JSONObject mBroadCastUUID = mDataJson.getJSONObject("BroadcastUUID");
                                                        String mPresent = mBroadCastUUID.getString("Present");
                                                        // The broadcast runs only when Present is exactly
                                                        // YES, which is case-sensitive, using the UUID,
                                                        // Major and Minor from the reply.
                                                        if (mPresent.equals("YES")) {
                                                            Log.e("BroadcastUUID", "Present");
                                                            String mIncidentUUID = mBroadCastUUID.getString("UUID");
                                                            String mIncidentMajor = mBroadCastUUID.getString("Major");
                                                            String mIncidentMinor = mBroadCastUUID.getString("Minor");
                                                            Log.e("Beacon Transmittor", mIncidentUUID + "|" + mIncidentMajor + "|" + mIncidentMinor);
                                                            transmitBeacon(mIncidentUUID, mIncidentMajor, mIncidentMinor);
                                                        } else {
                                                            Log.e("BroadcastUUID", "Absent");
                                                        }
                                                    }
                                                }

                                            } else if (mStatus.equalsIgnoreCase("fail")) {
                                                // On fail, a generic toast and then ErrorMsg are
                                                // shown, and a new instance of this activity
                                                // replaces the current one.
                                                Toast.makeText(getApplicationContext(), "Fail to get the info",
                                                        Toast.LENGTH_SHORT).show();
                                                try {
                                                    if (mStatus.equalsIgnoreCase("fail")) {
                                                        String responseMsg = response.getString("ErrorMsg");
                                                        Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                                                        Intent i = new Intent(SettingsNewDesign.this, SettingsNewDesign.class);
                                                        startActivity(i);
                                                        finish();
                                                    } else {
                                                        finish();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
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
                            Toast.makeText(getApplicationContext(),
                                    error.getMessage() != null ? error.getMessage() : error.toString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    App.getVolleyQueue().add(post);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the DisableUUID preference exists, it first broadcasts the beacon taken from the stored
     * extras. OK closes the dialog and finishes the activity; show is skipped when the activity is
     * already finishing.
     */
    public void IncidentPopup(String mIncidentMsg) {
        Log.d(TAG, "forgotPopup");

        if (App.getPref().getString("DisableUUID")!= null){
            transmitBeacon() ;
        }
        final Dialog dialog = new Dialog(SettingsNewDesign.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.forgot_password_popup);
        final TextView forgot_title = (TextView) dialog.findViewById(R.id.forgot_title);
        forgot_title.setText(mIncidentMsg);
        Button mSubmit = (Button) dialog.findViewById(R.id.forgot_passwd_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Beacon ids come from the extras field under mDisableUUID, mDisableMajor and mDisableMinor,
     * so the keys onNewIntent stored decide what is broadcast.
     */
    public void transmitBeacon(){
        BluetoothManager blemanager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = blemanager.getAdapter();

        /**
         * Check if bluetooth LE advertising is supported by the hardware
         */
        if (adapter.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Hardware support is only logged. Advertising is attempted anyway, and a failure is
            // caught around startAdvertising.
            Log.e("isSupported", "" + adapter.isMultipleAdvertisementSupported());
        }
        BeaconTransmitter.checkTransmissionSupported(getBaseContext());

        mBeaconTransmitter = new BeaconTransmitter(SettingsNewDesign.this, new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        Beacon beacon = new Beacon.Builder().setId1(extras.getString("mDisableUUID")).setId2(extras.getString("mDisableMajor")).setId3(extras.getString("mDisableMinor"))
                .setBeaconTypeCode(0x0215) // iBeacon type code
                .setManufacturer(0x004c) // Apple manufacturer id
                .setTxPower(-59)
                .build();
        /**
         * Transmit Beacon after stopping any prior beacon ads
         */
        mBeaconTransmitter.stopAdvertising();
        Log.e("started Advertising", App.getPref().getString("DisableUUID") + " | " + App.getPref().getString("DisableMajorNo") + " | " + App.getPref().getString("DisableMinorNo"));
        try {
            mBeaconTransmitter.startAdvertising(beacon);
            // Stops after 15 * 1000 = 15000 ms. The Runnable reads the field when it runs, so if
            // another call replaced the field within 15 s, the newer transmitter is the one
            // stopped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBeaconTransmitter.stopAdvertising();
                }
            }, 15 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("" + TAG, "Bluetooth Advertising not supported");
        }
    }
    /**
     * Works like the no-argument version, but the ids come from the server's BroadcastUUID reply
     * and the transmitter is a local, so each delayed stop ends its own broadcast.
     */
    public void transmitBeacon(String mIncidentUUID, String mIncidentMajor, String mIncidentMinor) {

        BluetoothManager blemanager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = blemanager.getAdapter();

        /**
         * Check if bluetooth LE advertising is supported by the hardware
         */
        if (adapter.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.e("isSupported", "" + adapter.isMultipleAdvertisementSupported());
        }
        BeaconTransmitter.checkTransmissionSupported(getBaseContext());

        BeaconTransmitter mBeaconTransmitter = new BeaconTransmitter(SettingsNewDesign.this, new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        Beacon beacon = new Beacon.Builder().setId1(mIncidentUUID).setId2(mIncidentMajor).setId3(mIncidentMinor)
                .setBeaconTypeCode(0x0215) // iBeacon type code
                .setManufacturer(0x004c) // Apple manufacturer id
                .setTxPower(-59)
                .build();
        /**
         * Transmit Beacon after stopping any prior beacon ads
         */
        try {
            // Stopping before any start can throw, so it is wrapped and only logged, and the start
            // below still runs.
            mBeaconTransmitter.stopAdvertising();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Advertising not Started");
        }
        Log.e("started Advertising", mIncidentUUID + " | " + mIncidentMajor + " | " + mIncidentMinor);
        try {
            mBeaconTransmitter.startAdvertising(beacon);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBeaconTransmitter.stopAdvertising();
                }
            }, 15 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Bluetooth Advertising not supported");
        }
    }

    /**
     * Shows the tell-a-friend form. The email must match the email pattern, while the phone text
     * is sent unchecked, apart from the watcher keeping a leading plus.
     */
    private void tellAFriend() {
        final Dialog mTellAFriendSubmit = new Dialog(this);
        mTellAFriendSubmit.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTellAFriendSubmit.setContentView(R.layout.tell_friend_layout);
        mTellAFriendSubmit.show();

        final EditText email = (EditText) mTellAFriendSubmit.findViewById(R.id.tell_friend_email);
        final EditText phone = (EditText) mTellAFriendSubmit.findViewById(R.id.tell_friend_phone);

        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                Log.i("beforeTextChanged", s.toString());
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("onTextChanged", s.toString());
                // An edit at position 0 moves the cursor to the end, keeping typing after the plus
                // sign.
                if(start == 0){
                    Selection.setSelection(phone.getText(), phone.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text without a plus is replaced by a lone plus; for example, clearing the field
                // yields "+". setText re-enters the watcher, which finds the plus with length 1
                // and stops. Typing into a field with no plus also replaces what was typed.
                if(!s.toString().contains("+")){
                    phone.setText(Html.fromHtml("+"));
                    Selection.setSelection(phone.getText(), phone.getText().length());
                }else if(phone.getText().length()>1){
                    Selection.setSelection(phone.getText(), phone.getText().length());
                }

            }
        });
        Button mSubmit = (Button) mTellAFriendSubmit.findViewById(R.id.tell_friend_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty and invalid emails get the same error; only a valid email sends the
                // request and closes the form.
                if (!(email.getText().toString().equalsIgnoreCase(""))) {
                    if (isEmailValid(email.getText().toString())) {
                        updateServerTellFriend(email.getText().toString(), phone.getText().toString());
                        mTellAFriendSubmit.dismiss();
                    } else {
                        email.setError("Please Enter the Email");

                    }
                } else {
                    email.setError("Please Enter the Email");
                }
            }
        });
    }

    private boolean isEmailValid(CharSequence email) {
        // Uses the platform's EMAIL_ADDRESS pattern on the whole text; updateToServer uses this to
        // choose between the Email and Mobile keys.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Sends one FriendList entry holding the email and phone text, which may be just "+". An ok
     * reply has no effect beyond closing the progress dialog.
     */
    private void updateServerTellFriend(final String mTellEmail,final String mTellPhone) {
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title("Tell a friend")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        JSONObject postDataJson = new JSONObject();
        String mUserId = App.myPref.getString("UserID", "null");
        String mDeviceID = App.myPref.getString("DeviceID", "null");

        if (!((App.getPref().getString("prevLatitude") == null) ||
                App.getPref().getString("prevLatitude").equals(""))) {
            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location", mLatitude +" | "+mLongitude);
        }
        SharedPreferences prefs = getSharedPreferences("CreateUser",
                MODE_PRIVATE);
        String GCMRegID = prefs.getString("regId", "");
        long unixTimestamp =  (System.currentTimeMillis()/1000);
        JSONObject locationJson = new JSONObject();
        try {
            postDataJson.put("UserID", mUserId);
            postDataJson.put("DeviceID",mDeviceID);
            postDataJson.put("GCMRegKey",GCMRegID);
            postDataJson.put("GCMProjectKey","YOUR_GCM_PROJECT_NUMBER");

            locationJson.put("Latitude",mLatitude);
            locationJson.put("Longitude",mLongitude);
            locationJson.put("Ticks",unixTimestamp);
            postDataJson.put("Location", locationJson);

            JSONArray mFriendListArray = new JSONArray();
            JSONObject mFriendListJSON = new JSONObject();

            mFriendListJSON.put("Email", mTellEmail);
            mFriendListJSON.put("Phone",mTellPhone);
            mFriendListArray.put(mFriendListJSON);

            postDataJson.put("FriendList", mFriendListArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String mURL = "https://apps.vendor.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/TellAFriend";
        if(AppConfig.isNetworkAvailable(SettingsNewDesign.this)) {
            PostApi post = new PostApi(Request.Method.POST, mURL, postDataJson, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    materialDialog.dismiss();
                    if (App.Debug)
                        Log.d(TAG, "onResponse" + response.toString());
                    try {
                        if (response.has("Status")) {
                            String serverResponse = response.getString("Status");
                            if (serverResponse.equalsIgnoreCase("fail")) {
                                String responseMsg =response.getString("ErrorMsg");
                                Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                            } else if (serverResponse.equalsIgnoreCase("ok")) {

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    materialDialog.dismiss();
                    Toast.makeText(SettingsNewDesign.this, "No Internet ", Toast.LENGTH_SHORT).show();
                    if (App.Debug)
                        Log.d(TAG, "onErrorResponse" + error.toString());
                }
            }
            );
            App.getVolleyQueue().add(post);
        }else{
            materialDialog.dismiss();
            Toast.makeText(SettingsNewDesign.this, "No Internet ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The input is encoded with the platform default charset, and SHA-256 gives 32 bytes, which
     * become 64 lowercase hex characters.
     */
    public String hash256(String input) throws NoSuchAlgorithmException {
        MessageDigest mMessageDigest = MessageDigest.getInstance("SHA-256");
        mMessageDigest.update(input.getBytes());
        byte[] digest = mMessageDigest.digest();
        return bytesToHex(digest);
    }

    public String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        // Adding 0x100 forces three hex digits so substring(1) keeps two with a leading zero: byte
        // 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then "ff".
        for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    /**
     * Logout from the App
     */
    public void logout() {

        // After confirmation, it clears the setup flag and the stored names, signs out of Google
        // and Facebook, and starts SignInUser in a new, cleared task.
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsNewDesign.this);
        builder.setMessage("Are you sure you want to Logout?");
        builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)

            {
                dialog.dismiss();
                SharedPreferences.Editor editor = App.myPref.edit();
                editor.putString("IsSETUP", "");
                App.getPref().put("NAME", "");
                App.getPref().put("UNAME", "");
                // commit writes synchronously, so IsSETUP is already empty when SignInUser starts.
                editor.commit();
                signOut();
                LoginManager.getInstance().logOut();
                Intent intent = new Intent(SettingsNewDesign.this, SignInUser.class);
                // NEW_TASK with CLEAR_TASK plus finishAffinity removes this screen and the
                // activities below it, so Back cannot return to signed-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finishAffinity();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

    }


    /**
     * Double-back flag: it is true for 3 s after the first Back press.
     */
    private Boolean exit = false;
    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the first Back shows a hint and arms the flag,
        // and a second Back within 3000 ms opens the home screen and ends the process with
        // System.exit(0).
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (exit) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                System.exit(0);
            } else {
                Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
                exit = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 3 * 1000);
            }

        }
    }



    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every item closes the drawer and returns true, which marks the item as selected. Items
        // that are not matched do nothing else.
        if (id == R.id.my_Account) {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        } else if (id == R.id.my_Alerts) {
            Log.d(TAG, "notify history: ");
            Intent intent = new Intent(this, NotificationHistory.class);
            startActivity(intent);
        } else if (id == R.id.help_notification) {
            helpNotification();
        } else if (id == R.id.settings) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }else if (id == R.id.rate_this_app) {
            rateThisApp();
        } else if (id == R.id.tell_a_friend) {
            shareIt();
        } else if (id == R.id.help) {
            help();
        } else if (id == R.id.feedback) {
            sendFeedback();
        } else if (id == R.id.logout) {
            logout();
        } else if (id == R.id.video) {
            getVideoList();
        }else if(id == R.id.but_resq_button){
            Intent intent = new Intent(this, BuySellaRio.class);
            startActivity(intent);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Fetches the port mapping, which also refreshes stored ports and links. The video list opens
     * only if the mapping contains YouTubeVideoID. The progress dialog is created inside the
     * network check, so the offline path only shows a toast.
     */
    private void getVideoList() {

        SharedPreferences prefs = getSharedPreferences("CreateUser",
                MODE_PRIVATE);
        String GCMRegID = prefs.getString("regId", "");
        if (AppConfig.isNetworkAvailable(SettingsNewDesign.this)) {
            final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                    .title("Getting Videos.")
                    .content(R.string.pleasewait)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .contentColor(getResources().getColor(R.color.black))
                    .titleColor(getResources().getColor(R.color.black))
                    .show();
            JSONObject mLocJson = new JSONObject();
            String mUserId = App.myPref.getString("UserID", "null");
            String mDeviceID = App.myPref.getString("DeviceID", "null");

            if (!((App.getPref().getString("prevLatitude") == null) ||
                    App.getPref().getString("prevLatitude").equals(""))) {
                mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e(" Location", mLatitude +" | "+mLongitude);
            }
            long unixTimestamp = (System.currentTimeMillis() / 1000);
            JSONObject location = new JSONObject();
            try {
                mLocJson.put("UserID", mUserId);
                mLocJson.put("DeviceID", mDeviceID);
                mLocJson.put("GCMRegKey", GCMRegID);
                mLocJson.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");
                location.put("Latitude", mLatitude);
                location.put("Longitude", mLongitude);
                location.put("Ticks", unixTimestamp);
                mLocJson.put("Location", location);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String mPortMappingURL = "https://apps.vendor.example:" + AppConfig.ADD_SML_DEV_PORT
                    + "/rest/ResQ_GetPortMapping";
            Log.d(TAG, "getVideoList: URL" + mPortMappingURL);

            PostApi post = new PostApi(Request.Method.POST, mPortMappingURL, mLocJson,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            materialDialog.dismiss();
                            Log.d(TAG, "onResponse" + response.toString());
                            try {

                                if (response.has("Status")) {
                                    String serverResponse = response.getString("Status");
                                    if (serverResponse.equalsIgnoreCase("fail")) {
                                        String responseMsg = response.getString("ErrorMsg");
                                        Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                                    } else if (serverResponse.equalsIgnoreCase("ok")) {
                                        if (response.has("Data")) {
                                            JSONObject responseData = response.getJSONObject("Data");
                                            String mUserId = responseData.getString("UserID");
                                            String mDeviceID = responseData.getString("DeviceID");

                                            // The ids from the reply are written through
                                            // App.getPref, and PortMapping is parsed from its
                                            // string form as in updateServerShareAFriend.
                                            App.getPref().put("UserID", mUserId);
                                            App.getPref().put("DeviceID", mDeviceID);
                                            JSONObject mPortMappingJson = new JSONObject(responseData.getString("PortMapping"));
                                            portMapping(mPortMappingJson);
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
                    materialDialog.dismiss();
                    Toast.makeText(SettingsNewDesign.this, "No Internet ", Toast.LENGTH_SHORT).show();
                    if (App.Debug)
                        Log.d(TAG, "onErrorResponse" + error.toString());
                }
            }
            );
            App.getVolleyQueue().add(post);
        }else{
            Toast.makeText(SettingsNewDesign.this, "No Internet ", Toast.LENGTH_SHORT).show();
        }
    }

    private void rateThisApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Without a Play Store app to handle market: URIs, the same listing opens on the web store
        // page.
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Opens the FAQ address with the same default and scheme rule as the info menu item.
     */
    private void help() {
        Log.d(TAG, "help: ");
        String localLink = App.getPref().getString("FAQ_LinkAddress", "http://vendor.example/");
        if (!localLink.startsWith("http://") && !localLink.startsWith("https://"))
            localLink = "https://" + localLink;
        Intent inta = new Intent(Intent.ACTION_VIEW, Uri.parse(localLink));
        startActivity(inta);
    }

    /**
     * The button label names the action the press performs: Disable when the user volunteers,
     * Enable otherwise. The press flips the flag through listener, which also cancels or sets the
     * alarm, then refreshes the drawer icon.
     */
    private void helpNotification() {
      String buttonLabel = "Disable";
        if (App.getPref().getBoolean("isWillingToVolunteer")) {
            buttonLabel = "Disable";
        } else {
            buttonLabel = "Enable";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsNewDesign.this);
        builder.setMessage("Are you sure you want Volunteer Notification(s)?");
        builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)

            {
                if (App.getPref().getBoolean("isWillingToVolunteer")) {
                    listener.onCheckedChanged(null, false);
                    Toast.makeText(SettingsNewDesign.this, "Volunteer Notification(s) Disabled", Toast.LENGTH_SHORT).show();
                } else {
                    listener.onCheckedChanged(null, true);
                    Toast.makeText(SettingsNewDesign.this, "Volunteer Notification(s) Enabled", Toast.LENGTH_SHORT).show();
                }
                setNavigationViewItem();
                dialog.dismiss();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void shareIt() {
        // Plain-text share through a chooser, so the user picks the target app.
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"Checkout ResQ Button App");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hi There,\n" +
                "I have started using ResQ Button App for my security.\n" +
                " \n" +
                "It automatically notifies my family when I reach or leave Office, Home or College automatically based on the Wi-Fi, so no more battery drain from GPS.\n" +
                " \n" +
                "They also sell a small (18mm diameter) wearable Panic button. In an emergency I can call for help secretly. The Panic ResQ Button when activated broadcasts distress signal which can be picked up any other ResQ Button App phone in the nearby vicinity, so even if my phone is dead signal goes out through someone else\u2019s ResQ Button App phone in the vicinity.\n" +
                " \n" +
                "They use Cloud Technology, so even if my emergency contacts are far away they find other ResQ Button App users near me and ask them to come and help me.  It works across the world and they also inform nearest Police through SMS.\n" +
                " \n" +
                "Please download the App and help someone in need and be their Hero.\n" +
                "\n" +
                "You can download the app here:\n" +
                "\n" +
                "\n" +
                "https://download.vendor.example/app\n" +
                "\n" +
                "You can check out the company website at\n" +
                "\n" +
                "https://vendor.example");
        startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send_to)));
    }

    private void sendFeedback() {
        // The chooser lists apps that accept this MIME type, with the support address and subject
        // prefilled.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.item/email");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, "Send mail using..."));
    }

    /**
     * Only keys present in the reply overwrite preferences; absent keys keep earlier values,
     * except MaxPanicButtonEmergencyContacts, which falls back to 6. A JSONException part-way
     * leaves the earlier keys written and skips the rest, including the video screen.
     */
    private void portMapping(JSONObject mPortMapping) {
        Log.d(TAG, "portMapping: ");
        try {

            Log.d("PortMapping", "PortMapping: "+mPortMapping.toString());
            if (mPortMapping.has("Port_CreateUser")){
                Log.d("portMapping", "Port_CreateUser: "+mPortMapping.getString("Port_CreateUser"));
                App.getPref().put("Port_CreateUser",mPortMapping.getString("Port_CreateUser"));
            }
            if (mPortMapping.has("Port_SetupUserProfile")) {
                App.getPref().put("Port_SetupUserProfile",mPortMapping.getString("Port_SetupUserProfile"));
            }
            if (mPortMapping.has("Port_GetUserProfile")) {
                App.getPref().put("Port_GetUserProfile",mPortMapping.getString("Port_GetUserProfile"));
            }
            if (mPortMapping.has("Port_AddSellaRio")) {
                App.getPref().put("Port_AddSellaRio",mPortMapping.getString("Port_AddSellaRio"));
            }
            if (mPortMapping.has("Port_GetSellaRioInfo")) {
                App.getPref().put("Port_GetSellaRioInfo",mPortMapping.getString("Port_GetSellaRioInfo"));
            }
            if (mPortMapping.has("Port_GetMyResQButtons")) {
                App.getPref().put("Port_GetMyResQButtons",mPortMapping.getString("Port_GetMyResQButtons"));
            }
            if (mPortMapping.has("Port_ReportSellaRioEntry")) {
                App.getPref().put("Port_ReportSellaRioEntry",mPortMapping.getString("Port_ReportSellaRioEntry"));
            }
            if (mPortMapping.has("Port_ReportSellaRioLoc")) {
                App.getPref().put("Port_ReportSellaRioLoc",mPortMapping.getString("Port_ReportSellaRioLoc"));
            }
            if (mPortMapping.has("Port_GetIncidentDetail")) {
                App.getPref().put("Port_GetIncidentDetail",mPortMapping.getString("Port_GetIncidentDetail"));
            }
            if (mPortMapping.has("Port_ReportIncidentType")) {
                App.getPref().put("Port_ReportIncidentType",mPortMapping.getString("Port_ReportIncidentType"));
            }
            if (mPortMapping.has("Port_VolunteerOps")) {
                App.getPref().put("Port_VolunteerOps",mPortMapping.getString("Port_VolunteerOps"));
            }
            if (mPortMapping.has("Port_AsyncNotification")) {
                App.getPref().put("Port_AsyncNotification",mPortMapping.getString("Port_AsyncNotification"));
            }
            if (mPortMapping.has("Port_TestSellaRio")) {
                App.getPref().put("Port_TestSellaRio",mPortMapping.getString("Port_TestSellaRio"));
            }
            if (mPortMapping.has("Port_DeleteSellaRio")) {
                App.getPref().put("Port_DeleteSellaRio",mPortMapping.getString("Port_DeleteSellaRio"));
            }
            if (mPortMapping.has("Port_AddSafePlace")) {
                App.getPref().put("Port_AddSafePlace",mPortMapping.getString("Port_AddSafePlace"));
            }
            if (mPortMapping.has("Port_SafePlaceNotify")) {
                App.getPref().put("Port_SafePlaceNotify",mPortMapping.getString("Port_SafePlaceNotify"));
            }
            if (mPortMapping.has("EgressSMSPhoneNumber")) {
                App.getPref().put("EgressSMSPhoneNumber",mPortMapping.getString("EgressSMSPhoneNumber"));
            }
            if (mPortMapping.has("Port_ReportDeviceLocation")) {
                App.getPref().put("Port_ReportDeviceLocation",mPortMapping.getString("Port_ReportDeviceLocation"));
            }
            if (mPortMapping.has("FAQ_LinkAddress")) {
                App.getPref().put("FAQ_LinkAddress",mPortMapping.getString("FAQ_LinkAddress"));
            }
            if (mPortMapping.has("AllowSellaRioFeature")) {
                // AllowSellaRioFeature is stored as a boolean and MaxPanicButtonEmergencyContacts
                // as an int; the other values are stored as strings.
                App.getPref().put("AllowSellaRioFeature",mPortMapping.getBoolean("AllowSellaRioFeature"));
            }
            if (mPortMapping.has("EgressSMSPhoneNumber")) {
                App.getPref().put("EgressSMSPhoneNumber",mPortMapping.getString("EgressSMSPhoneNumber"));
            }
            if (mPortMapping.has("TandC_LinkAddress")) {
                App.getPref().put("TandC_LinkAddress",mPortMapping.getString("TandC_LinkAddress"));
            }
            if (mPortMapping.has("Privacy_LinkAddress")) {
                App.getPref().put("Privacy_LinkAddress",mPortMapping.getString("Privacy_LinkAddress"));
            }
            if (mPortMapping.has("BuyButton")) {
                App.getPref().put("BuyButton",mPortMapping.getString("BuyButton"));
            }
            if (mPortMapping.has("MaxPanicButtonEmergencyContacts")) {
                App.getPref().put("MaxPanicButtonEmergencyContacts",mPortMapping.getInt("MaxPanicButtonEmergencyContacts"));
            }else{
                App.getPref().put("MaxPanicButtonEmergencyContacts", 6);
            }
            if (mPortMapping.has("YouTubeVideoID")) {
                // Each video entry must have Title, Description and VideoID; a missing one throws
                // and skips opening the list.
                JSONArray mYouTubeArrayList = mPortMapping.getJSONArray("YouTubeVideoID");
                ArrayList<VideoListModel> videoList = new ArrayList<VideoListModel>();
                for (int i = 0; i < mYouTubeArrayList.length(); i++) {
                    VideoListModel videoModel = new VideoListModel();
                    videoModel.setTitle((mYouTubeArrayList.getJSONObject(i).getString("Title")));
                    videoModel.setDescription(mYouTubeArrayList.getJSONObject(i).getString("Description"));
                    videoModel.setVideoID(mYouTubeArrayList.getJSONObject(i).getString("VideoID"));
                    videoList.add(videoModel);
                }
                Log.d(TAG, "portMapping: "+videoList.size());
                Intent mYoutubeVideoIntent = new Intent(this, VideoListActivity.class);
                mYoutubeVideoIntent.putExtra("Data", videoList);
                startActivity(mYoutubeVideoIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Registers the place with ResQ_AddSafePlace. On ok, it saves the returned Identifier and
     * stores the place locally, in the button table when a serial number is set and in the places
     * table otherwise, then opens SafePlaces.
     */
    private void updateToServer(MySafePlace mPlace) {
        String mTitle = getResources().getString(R.string.Add_Safe_Places);
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(mTitle)
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        if (App.Debug)
            Log.d(TAG, "sendDataTOServer");
        try {
            String mUserId = App.myPref.getString("UserID", "null");
            String mDeviceID = App.myPref.getString("DeviceID", "null");

            if (!((App.getPref().getString("prevLatitude") == null) ||
                    App.getPref().getString("prevLatitude").equals(""))) {
                mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e(TAG + " Location Details", mLatitude +" | "+mLongitude);
            }
            String GCMRegID = prefs.getString("regId", "");
            JSONObject postDataJson = new JSONObject();

            postDataJson.put("UserID", mUserId);
            postDataJson.put("DeviceID", mDeviceID);
            postDataJson.put("GCMRegKey", GCMRegID);
            postDataJson.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");
            postDataJson.put("Username", mPlace.getUserName());
            postDataJson.put("AppPurchaseState", App.getPref().getBoolean("PurStatus"));
            long unixTimestamp = System.currentTimeMillis() / 1000;
            JSONObject locJSON = new JSONObject();
            locJSON.put("Latitude", mLatitude);
            locJSON.put("Longitude", mLongitude);
            locJSON.put("Ticks", unixTimestamp);
            postDataJson.put("Location", locJSON);
            // Without a serial number, the place is described by one WiFiInfo entry carrying its
            // own coordinates; with one, only SerialNo is sent.
            if (mPlace.getmSerialNo() == null) {
                JSONArray mWifiArray = new JSONArray();
                JSONObject mWifiJSON = new JSONObject();

                mWifiJSON.put("SSID", mPlace.getWifiSSID());
                // A blank or missing BSSID is replaced by a fixed placeholder address.
                if (mPlace.getWifiBSSID() != null && !mPlace.getWifiBSSID().equalsIgnoreCase(""))
                    mWifiJSON.put("BSSID", mPlace.getWifiBSSID());
                else
                    mWifiJSON.put("BSSID", "00:00:00:00:00:00");

                JSONObject locate = new JSONObject();
                locate.put("Latitude", Double.parseDouble(mPlace.getLatitude()));
                locate.put("Longitude", Double.parseDouble(mPlace.getLongitude()));
                locate.put("Ticks", unixTimestamp);
                mWifiJSON.put("Location", locate);
                mWifiJSON.put("LocDescription", mPlace.getFloorAPT());
                mWifiArray.put(mWifiJSON);
                postDataJson.put("WiFiInfo", mWifiArray);
            }else{
                postDataJson.put("SerialNo",mPlace.getmSerialNo());
            }
            JSONArray mResQEmailsArray = new JSONArray();
            JSONObject mResQEmails = new JSONObject();
            JSONObject mResQEmails2 = new JSONObject();
            JSONObject mResQEmails3 = new JSONObject();

            if(isEmailValid(mPlace.getEmail1())) {
                mResQEmails.put("Email", mPlace.getEmail1());
            }else{
                mResQEmails.put("Mobile", mPlace.getEmail1());
            }
            mResQEmailsArray.put(mResQEmails);
            if (mPlace.getEmail2() != null && !mPlace.getEmail2().equalsIgnoreCase("")) {
                if(isEmailValid(mPlace.getEmail2())) {
                    mResQEmails2.put("Email", mPlace.getEmail2());
                }else{
                    mResQEmails2.put("Mobile", mPlace.getEmail2());
                }
                mResQEmailsArray.put(mResQEmails2);
            }
            if (mPlace.getEmail3() != null && !mPlace.getEmail3().equalsIgnoreCase("")) {
                if(isEmailValid(mPlace.getEmail3())) {
                    mResQEmails3.put("Email", mPlace.getEmail3());
                }else{
                    mResQEmails3.put("Mobile", mPlace.getEmail3());
                }
                mResQEmailsArray.put(mResQEmails3);
            }
            postDataJson.put("ResQEmails", mResQEmailsArray);
            // Both notify flags are set on the object after the payload fields, so they reach only
            // the local database copy stored on success.
            mPlace.setNotifyExit(1);
            mPlace.setNotifyEnter(1);
            postDataJson.put("LocationName", mPlace.getLocationName());
            postDataJson.put("Message", mPlace.getMessage());

            if (App.Debug)
                Log.d(TAG, "sendDataTOServer" + postDataJson.toString());

            String mURL = "https://apps.vendor.example:" + AppConfig.Port_AddSafePlace + "/rest/ResQ_AddSafePlace";
            if (AppConfig.isNetworkAvailable(SettingsNewDesign.this)) {
                PostApi post = new PostApi(Request.Method.POST, mURL, postDataJson,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                materialDialog.dismiss();
                                if (App.Debug)
                                    Log.d(TAG, "onResponse" + response.toString());
                                try {
                                    if (response.has("Status")) {
                                        String serverResponse = response.getString("Status");
                                        if (serverResponse.equalsIgnoreCase("fail")) {
                                            String responseMsg = response.getString("ErrorMsg");
                                            // A fail status shows ErrorMsg in a dialog rather than
                                            // a toast, and the place is not stored.
                                            showErrorMessage("Error", responseMsg);

                                        } else if (serverResponse.equalsIgnoreCase("ok")) {
                                            String mID = "";
                                            if (response.has("Data")) {
                                                JSONObject mData = response.getJSONObject("Data");
                                                // Without Data, the place is stored with an empty
                                                // identifier.
                                                mID = mData.getString("Identifier");
                                            }
                                            mPlace.setIdentifier(mID);
                                            if (mPlace.getmSerialNo() != null) {
                                                App.mDBHandler.addMyPlacesButton(mPlace);
                                            } else {
                                                App.mDBHandler.addMyPlaces(mPlace);
                                            }
                                            Intent mMyPlaces = new Intent(SettingsNewDesign.this, SafePlaces.class);
                                            startActivity(mMyPlaces);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error only closes the progress dialog, with no message and no
                        // local save.
                        materialDialog.dismiss();
                        if (App.Debug)
                            Log.d(TAG, "onErrorResponse" + error.toString());
                    }
                }
                );
                App.getVolleyQueue().add(post);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A simple titled alert whose Ok button only dismisses it.
     */
    private void showErrorMessage(String title,String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    /**
     * One click handler shared by all the tiles. It matches the clicked view's id against each
     * tile field, so those fields must be set before any click, which init ensures.
     */
    class Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == mAbout.getId()) {
                Intent about = new Intent(SettingsNewDesign.this, AboutActivity.class);
                startActivity(about);
            } else if (v.getId() == mTellAFriend.getId()) {
                tellAFriend();
            } else if (v.getId() == mMydevices.getId()) {
                Intent mYourResQbuttons = new Intent(SettingsNewDesign.this,
                        ResQbuttonsGridView.class);
                startActivity(mYourResQbuttons);
            } else if (v.getId() == mProfile.getId()) {
                Intent profile = new Intent(SettingsNewDesign.this, ProfileActivity.class);
                startActivity(profile);
            } else if (v.getId() == mNotifications.getId()) {
              // Flips the volunteer flag through listener, which also updates the alarm, then sets
              // the tile icon to match. The drawer icon is refreshed only from helpNotification.
              if (App.getPref().getBoolean("isWillingToVolunteer")){
                  listener.onCheckedChanged(null, false);
                  volenteer_image.setImageResource(R.drawable.ic_volenteer_notification_inactive);
                  Toast.makeText(SettingsNewDesign.this, " Volunteer Notification(s) Disabled", Toast.LENGTH_SHORT).show();
              } else{
                  listener.onCheckedChanged(null, true);
                  volenteer_image.setImageResource(R.drawable.ic_volenteer_notification);
                  Toast.makeText(SettingsNewDesign.this, "Volunteer Notification(s) Enabled", Toast.LENGTH_SHORT).show();
              }
            }else if (v.getId() == mMySafePlaces.getId()) {
                Intent mMyPlaces = new Intent(SettingsNewDesign.this, SafePlaces.class);
                startActivity(mMyPlaces);
            } else if (v.getId() ==mMyalexaenabled.getId()) {
                Intent myAlexaEnabled = new Intent(SettingsNewDesign.this, MyAlexaEnabled.class);
                startActivity(myAlexaEnabled);
            }
        }
    }
}
