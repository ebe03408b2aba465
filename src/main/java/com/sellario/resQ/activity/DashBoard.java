/*
 * Shows, on a map, an incident the user responds to as a volunteer, and keeps that incident's
 * marker up to date while the screen is in front. onStart and onNewIntent choose the incident
 * code, from the launching intent or else from stored preferences. onResume or onNewIntent then
 * calls getIncidentDetail and informVolunteerResponseStatus; both post JSON with the device's last
 * known position held in mLatitude and mLongitude. getIncidentDetail waits for onMapReady if the
 * map is not ready yet, and each reply redraws the marker and may schedule the next fetch. onPause
 * stops that polling and cancels the pending fetch, and taps on the marker hand the incident on to
 * IncidentDetail and close this screen.
 */
package com.sellario.resQ.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.service.ResQWatchService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback to receive the map from the fragment, and
 * GoogleApiClient.ConnectionCallbacks because TurnOnGps registers this activity on its client.
 */
public class DashBoard extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks {

    /**
     * Null until onMapReady runs; getIncidentDetail checks it before touching the map.
     */
    private GoogleMap mGoogleMap;
    private MapFragment mapFragment;
    private String TAG = "DashBoard";
    private LocationManager manager;
    /**
     * Code of the incident being shown; an empty or null value means there is nothing to load.
     */
    private String IncidentCode;
    private SharedPreferences prefs;
    /**
     * Device position sent in both requests: the saved previous fix at creation, then the last
     * known GPS fix, then live GPS updates. Both stay 0.0 if none of these exist.
     */
    double mLatitude, mLongitude;
    /**
     * Set to this in onCreate and onResume, and nulled just before IncidentDetail is launched, so
     * a late "Resolved" reply no longer opens the popup.
     */
    Activity mDashBoard;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private Button mMyDevices;
    private Button mAddDevice;
    private Button mAlert;
    private Button mSettings;
    private LinearLayout mDashboardMenu;
    private LinearLayout nameMenu;
    TextView emergency_phone_number;
    GoogleMap.OnMyLocationChangeListener myLocationChangeListener;
    private View snackView;
    /**
     * Handler and Runnable of the pending refresh. Each reply that schedules a refresh replaces
     * both, and onPause removes the latest runnable.
     */
    Handler mHandler;
    Runnable mRunnable;
    /**
     * Starts false and is only ever set to true by a reply with at least one icon flag of "yes".
     * After that the tap listeners stay enabled for later replies.
     */
    boolean incidentReportTypeScreen = false;
    /**
     * Set when a fetch is asked for before the map exists; onMapReady runs the fetch and clears
     * it, and onPause clears it too.
     */
    private boolean fetchOnMapReady = false;
    /**
     * Lets onResume skip a second load right after onNewIntent has just done one.
     */
    private boolean loadedOnNewIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_board);

        // Removes the notification posted under id 10, if it is still showing.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(10);

        // init starts getMapAsync, so onMapReady arrives later on the main thread, not during this
        // call.
        init();
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e("previous Location", mLatitude + " | " + mLongitude);
        }

        mDashBoard = this;

        if (App.Debug)
            Log.d(TAG, "onCreate");


        // Only updates the in-memory coordinates; unlike the last-known fix below, these are not
        // written to preferences.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                //if GPS is Enabled location will be updated here
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // needed by onStart and onResume even when location permission is missing
        prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);
        snackView = findViewById(R.id.dash_map_layout);

        // Without fine or coarse location permission, GPS registration is skipped, because
        // requestLocationUpdates would throw SecurityException. The map and incident loading still
        // work, using the saved or zero coordinates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A minimum time and distance of 0 deliver every GPS fix to the listener.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);

        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0,
                    0, mLocationListener);

            if (mLocationManager != null) {
                Location location = mLocationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A last known GPS fix replaces the saved coordinates and is stored for the next
                // launch. With no fix, the values read from preferences stay in use.
                if (location != null) {
                    mLatitude = location.getLatitude();
                    mLongitude = location.getLongitude();
                    App.getPref().put("prevLatitude", String.valueOf(mLatitude));
                    App.getPref().put("prevLongitude", String.valueOf(mLongitude));
                    Log.e("Previous Loc", mLatitude + "|" + mLongitude);
                }
                Log.e("Previous Loc", "Returned Null");
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: ");
        // onStart reads the intent again when the activity was stopped, so it must be this one.
        setIntent(intent);
        // Same choice as in onStart: an IncidentCode extra wins, otherwise the code stored under
        // INCIDENTCODE is used.
        if (intent.hasExtra("IncidentCode")) {
            IncidentCode = intent.getStringExtra("IncidentCode");
        } else {
            IncidentCode = prefs.getString("INCIDENTCODE", "");
        }
        if (!TextUtils.isEmpty(IncidentCode)) {
            getIncidentDetail();
            // Reports "YES" for this incident each time it is loaded.
            informVolunteerResponseStatus(IncidentCode,"YES");
            // onResume, which always follows, leaves the loading to this call.
            loadedOnNewIntent = true;
        }
    }

    /**
     * Called from onResume when location is off. It builds a one-use Play Services client to check
     * the settings that a high-accuracy request needs and, if they can be resolved, shows the
     * system prompt to turn location on.
     */
    void TurnOnGps() {
        GoogleApiClient googleApiClient;

        googleApiClient = new GoogleApiClient.Builder(DashBoard.this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(DashBoard.this)
                .build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Intervals in milliseconds: 30 s normal and 5 s fastest. They only describe the request
        // whose settings are checked; no updates are requested here.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Asks the Settings API to always show its resolution dialog for this request.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // The client was built for this check alone.
                googleApiClient.disconnect();


                // SUCCESS only logs. RESOLUTION_REQUIRED shows the prompt with request code 1000.
                // Any other status code falls through with no action.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        Log.d("SUCCESS==========", "initialize location");

                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        Log.d("RESOLUTION_REQUIRED", "=====showing the user");
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(DashBoard.this, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;


                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (App.Debug)
            Log.d(TAG, "onStart");

        // Runs before every onResume, so the code chosen here is the one onResume loads. getIntent
        // is the latest intent, because onNewIntent calls setIntent.
        if (getIntent().hasExtra("IncidentCode")) {
            IncidentCode = getIntent().getStringExtra("IncidentCode");
        } else {
            IncidentCode = prefs.getString("INCIDENTCODE", "");
        }

    }


    private void init() {
        mDashboardMenu = (LinearLayout) findViewById(R.id.dashboard_menu);
        // Both menu layouts start hidden; no code here shows them again.
        mDashboardMenu.setVisibility(View.GONE);
        nameMenu = (LinearLayout) findViewById(R.id.layout_info);
        nameMenu.setVisibility(View.GONE);
        emergency_phone_number = (TextView) findViewById(R.id.emergency_phone_number);
        // ACTION_DIAL opens the dialer with the number filled in and places no call, so no call
        // permission is needed. The text is the incident's Mobile number, set by
        // getIncidentDetail.
        emergency_phone_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse("tel:" + emergency_phone_number.getText().toString()));
                startActivity(dialIntent);
            }
        });

        // The layout's fragment must be a MapFragment, or the cast throws.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.dash_board_map);
        mapFragment.getMapAsync(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (App.Debug)
            Log.d(TAG, "onResume");

        // ResQWatchService.isLocationEnabled decides whether the settings prompt is shown; it runs
        // on each resume while location stays off.
        if (!ResQWatchService.isLocationEnabled(this)) {
            TurnOnGps();
        }
        mDashBoard = this;
        // Only warns the user; both requests below check the network again themselves and do
        // nothing when it is down.
        if (!AppConfig.isNetworkAvailable(this)) {
            Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        // Reloads the incident on every resume, which also restarts polling that onPause stopped,
        // unless onNewIntent has just loaded it.
        if (!TextUtils.isEmpty(IncidentCode) && !loadedOnNewIntent) {
            getIncidentDetail();
            informVolunteerResponseStatus(IncidentCode,"YES");
        }
        // Cleared every time, so the next resume loads again.
        loadedOnNewIntent = false;


        // Handed to the map in onMapReady through setOnMyLocationChangeListener.
        myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
            }
        };

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Posts the user, device, push registration key, current position and incident code, with
     * WillHelp as given. This request carries no tag, so the cancelAll in onPause does not remove
     * it. A "fail" status opens an error dialog, and Volley errors are ignored.
     */
    private void informVolunteerResponseStatus(String incidentCode,String WillHelp) {

        Log.d(TAG, "Volunteer Response: ");
        String url = "https://api.service.example:" + AppConfig.VOLUNTEER_PORT + "/rest/VolunteerNotificationResponseStatus";
        // An offline device sends nothing and does not retry later.
        if (AppConfig.isNetworkAvailable(this)) {
            SharedPreferences prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);
            String regId = prefs.getString("regId", "");
            try {
                // UserID and DeviceID default to empty strings when they are not stored.
                String UserID = App.myPref.getString("UserID", "");
                String DeviceID = App.myPref.getString("DeviceID", "");

                JSONObject requestJson = new JSONObject();
                requestJson.put("UserID", UserID);
                requestJson.put("DeviceID", DeviceID);
                requestJson.put("GCMRegKey", regId);
                requestJson.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");
                // Seconds since the epoch: for example, 1234567 ms becomes 1234 after integer
                // division.
                long time_stamp = System.currentTimeMillis() / 1000;
                JSONObject Location = new JSONObject();
                Location.put("Latitude", mLatitude);
                Location.put("Longitude", mLongitude);
                Location.put("Ticks", time_stamp);
                requestJson.put("Location", Location);
                requestJson.put("IncidentCode",incidentCode);
                requestJson.put("WillHelp",WillHelp);
                Log.d(TAG, "Inform Volunteer status: Postdata" + requestJson.toString());
                if (AppConfig.isNetworkAvailable(this)) {
                    PostApi postApi = new PostApi(Request.Method.POST, url, requestJson, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            Log.d("Inform Volunteer", response.toString() + "");

                            try {
                                if (response.has("Status")) {
                                    String status = response.getString("Status");
                                    if (status.equalsIgnoreCase("OK")) {
                                        if (response.has("Data")) {

                                        }
                                    } else if (status.equalsIgnoreCase("fail")) {
                                        showErrorMessage("Error", "Fail to get the info.");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error != null) {
                                String msg = error.getMessage();
                            }
                        }
                    });
                    App.getVolleyQueue().add(postApi);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Uses the forgot_password_popup layout as a plain message box: msg goes into the title view,
     * and OK only dismisses, unlike IncidentPopup, which also finishes.
     */
    public void volunteerInformation(String msg) {
        Log.d(TAG, "volunteerInformation");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.forgot_password_popup);
        TextView forgot_title = (TextView) dialog.findViewById(R.id.forgot_title);
        forgot_title.setText(msg);
        Button btn_ok = (Button) dialog.findViewById(R.id.forgot_passwd_submit);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Titled alert whose Ok button only closes it; this screen stays open.
     */
    private void showErrorMessage(String title, String msg) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DashBoard.this);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.show();
    }


    private void getIncidentDetail() {
        // The reply is drawn on the map, so until onMapReady has set it the fetch waits for it.
        if (mGoogleMap == null) {
            fetchOnMapReady = true;
            return;
        }
        if (AppConfig.isNetworkAvailable(this)) {

            try {
                // DeviceID defaults to the text "null" here, while informVolunteerResponseStatus
                // defaults it to an empty string.
                String regId = "";

                SharedPreferences prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);
                regId = prefs.getString("regId", "");

                NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

                JSONObject requestJson = new JSONObject();
                String UserID = App.myPref.getString("UserID", "");
                String deviceId = App.myPref.getString("DeviceID", "null");

                requestJson.put("UserID", UserID);
                requestJson.put("DeviceID", deviceId);
                requestJson.put("GCMRegKey", regId);
                requestJson.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");
                requestJson.put("IncidentCode", IncidentCode);


                long time_stamp = System.currentTimeMillis() / 1000;
                JSONObject Location = new JSONObject();
                Location.put("Latitude", mLatitude);
                Location.put("Longitude", mLongitude);
                Location.put("Ticks", time_stamp);
                requestJson.put("Location", Location);

                Log.d(TAG, "onResume: " + IncidentCode);

                String RequestURL = "https://api.service.example:" + AppConfig.GET_INCIDENT_DETAIL_PORT + "/rest/GetIncidentDetail";
                PostApi api = new PostApi(Request.Method.POST, RequestURL, requestJson, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (App.Debug)
                            Log.d(TAG, "onResponse" + response);

                        try {
                            // Drawing and polling only happen for Status OK with a Data object.
                            // Any other reply, a Volley error or a JSONException ends polling
                            // until the next onResume or onNewIntent.
                            if (response.has("Status")) {
                                String status = response.getString("Status");
                                if (status.equalsIgnoreCase("OK")) {
                                    if (response.has("Data")) {
                                        // getJSONObject throws JSONException if Location,
                                        // Incident, Phone or Icons is missing. The catch below
                                        // then skips the whole reply, including the next refresh.
                                        JSONObject data = response.getJSONObject("Data");
                                        JSONObject location = data.getJSONObject("Location");
                                        JSONObject incident = data.getJSONObject("Incident");
                                        JSONObject phone = incident.getJSONObject("Phone");
                                        final JSONObject icons = incident.getJSONObject("Icons");

                                        if (incident.has("Type")) {
                                            Log.d(TAG, "onResponse inside type");
                                            // Type is compared without regard to case. For a
                                            // resolved incident, stored notifications for this
                                            // code are deleted, and the popup's OK closes the
                                            // screen.
                                            if (incident.getString("Type").equalsIgnoreCase("Resolved") && mDashBoard != null) {
                                                App.mDBHandler.deleteNotifications(IncidentCode);
                                                IncidentPopup("This incident is already resolved , Thank you for being a champion in helping a stranger in need. ");
                                            } else {
                                                emergency_phone_number.setVisibility(View.VISIBLE);
                                                Log.d(TAG, "onResponse: type" + incident.getString("Type"));
                                                final String incidentcode = data.getString("IncidentCode");
                                                emergency_phone_number.setText(phone.getString("Mobile"));
                                                Log.d(TAG, location.get("Latitude") + "");
                                                Log.d(TAG, location.get("Longitude") + "");
                                                Log.d(TAG, location.get("LocationDesc") + "");
                                                Log.d(TAG, "Address: " + location.get("Address"));
                                                // getString also returns numeric JSON values as
                                                // text, so coordinates sent as numbers or as strings
                                                // both parse.
                                                final double latitude = Double.parseDouble(location.getString("Latitude"));
                                                final double longitude = Double.parseDouble(location.getString("Longitude"));
                                                Double.parseDouble(location.getString("Radius"));
                                                final String address = location.getString("Address");
                                                final String name = incident.getString("HelpRequiredFor");
                                                final String location_desc = location.getString("LocationDesc");
                                                final String mobile = phone.getString("Mobile");
                                                final String home = phone.getString("Home");
                                                final String work = phone.getString("Work");
                                                String police = icons.getString("Police");
                                                String ambulance = icons.getString("Ambulance");
                                                String fire = icons.getString("Fire");
                                                String falsealarm = icons.getString("FalseAlarm");
                                                String resolved = icons.getString("Resolved");
                                                String volunteer = icons.getString("Volunteer");

                                                // The chain sets the flag when any of the six icon
                                                // fields equals "yes", ignoring case. For example,
                                                // Police "no" and Fire "YES" give true; all "no"
                                                // leaves the flag as it was.
                                                if (police.equalsIgnoreCase("yes")) {
                                                    incidentReportTypeScreen = true;
                                                } else {
                                                    if (ambulance.equalsIgnoreCase("yes")) {
                                                        incidentReportTypeScreen = true;
                                                    } else {
                                                        if (fire.equalsIgnoreCase("yes")) {
                                                            incidentReportTypeScreen = true;
                                                        } else {
                                                            if (falsealarm.equalsIgnoreCase("yes")) {
                                                                incidentReportTypeScreen = true;
                                                            } else {
                                                                if (resolved.equalsIgnoreCase("yes")) {
                                                                    incidentReportTypeScreen = true;
                                                                } else {
                                                                    if (volunteer.equalsIgnoreCase("yes")) {
                                                                        incidentReportTypeScreen = true;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                final LatLng ll = new LatLng(latitude, longitude);
                                                // Clears the previous reply's marker and circle
                                                // before drawing, so only one incident marker is
                                                // ever on the map.
                                                mGoogleMap.clear();
                                                mGoogleMap.addMarker(new MarkerOptions().position(ll).title(name)).showInfoWindow();
                                                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 16));

                                                // The circle always has a 50 m radius; the server's
                                                // Radius value is not used for it. The ARGB fill
                                                // 0x200000FF is blue with an alpha of 0x20, so it is
                                                // mostly transparent.
                                                CircleOptions circleOptions = new CircleOptions();
                                                circleOptions.center(new LatLng(latitude, longitude))
                                                        .radius(50)
                                                        .strokeColor(Color.BLUE)
                                                        .strokeWidth(3)
                                                        .fillColor(0x200000FF);
                                                mGoogleMap.addCircle(circleOptions);
                                                getZoomLevel(circleOptions);

                                                if (incidentReportTypeScreen) {
                                                    // Tapping the info window and tapping the marker
                                                    // both lead to the same IncidentDetail launch, with
                                                    // the Icons JSON.
                                                    mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                                                        @Override
                                                        public void onInfoWindowClick(Marker marker) {
                                                            Log.d(TAG, "onInfoWindowClick: clicked ==================================");
                                                            if (incidentReportTypeScreen) {
                                                                Intent incidentDetail = new Intent(DashBoard.this, IncidentDetail.class);
                                                                emergency_phone_number.setVisibility(View.GONE);
                                                                incidentDetail.putExtra("Latitude", latitude);
                                                                incidentDetail.putExtra("Longitude", longitude);
                                                                incidentDetail.putExtra("Name", name);
                                                                incidentDetail.putExtra("IncidentCode", incidentcode);
                                                                incidentDetail.putExtra("Address", address);
                                                                // LocationDesc is added only when it is non-empty.
                                                                // Phone is the first non-empty value of Mobile, Home
                                                                // and Work; if all three are empty, no Phone extra
                                                                // is sent.
                                                                if (location_desc != null && !location_desc.equalsIgnoreCase("")) {
                                                                    incidentDetail.putExtra("LocationDesc", location_desc);
                                                                }
                                                                if (!mobile.equalsIgnoreCase("")) {
                                                                    incidentDetail.putExtra("Phone", mobile);
                                                                } else if (!home.equalsIgnoreCase("")) {
                                                                    incidentDetail.putExtra("Phone", home);
                                                                } else if (!work.equalsIgnoreCase("")) {
                                                                    incidentDetail.putExtra("Phone", work);
                                                                }


                                                                incidentDetail.putExtra("Icons", icons.toString());
                                                                // Nulled before leaving, so a reply still in flight
                                                                // will not open the resolved popup.
                                                                mDashBoard = null;
                                                                startActivity(incidentDetail);
                                                                // The dashboard leaves the back stack, so going back
                                                                // from IncidentDetail does not return here.
                                                                finish();
                                                            }

                                                        }
                                                    });
                                                }

                                                if (incidentReportTypeScreen) {
                                                    // Returning true consumes the tap, so the map
                                                    // neither centres the marker nor opens its info
                                                    // window on its own.
                                                    mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                                        @Override
                                                        public boolean onMarkerClick(Marker marker) {
                                                            if (incidentReportTypeScreen) {
                                                                Intent incidentDetail = new Intent(DashBoard.this, IncidentDetail.class);
                                                                emergency_phone_number.setVisibility(View.GONE);
                                                                incidentDetail.putExtra("Latitude", latitude);
                                                                incidentDetail.putExtra("Longitude", longitude);
                                                                incidentDetail.putExtra("Name", name);
                                                                incidentDetail.putExtra("IncidentCode", incidentcode);
                                                                incidentDetail.putExtra("Address", address);
                                                                if (location_desc != null && !location_desc.equalsIgnoreCase("")) {
                                                                    incidentDetail.putExtra("LocationDesc", location_desc);
                                                                }
                                                                if (!mobile.equalsIgnoreCase("")) {
                                                                    incidentDetail.putExtra("Phone", mobile);
                                                                } else if (!home.equalsIgnoreCase("")) {
                                                                    incidentDetail.putExtra("Phone", home);
                                                                } else if (!work.equalsIgnoreCase("")) {
                                                                    incidentDetail.putExtra("Phone", work);
                                                                }
                                                                incidentDetail.putExtra("Icons", icons.toString());
                                                                mDashBoard = null;
                                                                startActivity(incidentDetail);
                                                                finish();
                                                            }
                                                            return true;
                                                        }
                                                    });


                                                }

                                            }

                                        }


                                        // RefreshMap is a delay in seconds, and "0" turns polling
                                        // off. For example, "30" schedules the next fetch after
                                        // 30000 ms. Each fetch schedules the next one, so polling
                                        // goes on for as long as the server keeps sending a
                                        // nonzero value for an incident that is not resolved.
                                        if (!incident.getString("RefreshMap").equalsIgnoreCase("0") && !incident.optString("Type").equalsIgnoreCase("Resolved")) {
                                            // RefreshMap must be integer text; "2.5" makes
                                            // parseInt throw NumberFormatException, which this
                                            // catch block does not handle.
                                            int delayTime = Integer.parseInt(incident.getString("RefreshMap"));
                                            // Volley delivers replies on the main thread, so this
                                            // Handler runs the refresh there as well.
                                            mHandler = new Handler();
                                            mHandler.postDelayed(mRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // mGoogleMap cannot be null here, because the fetch
                                                    // that scheduled this run only started once the map
                                                    // existed.
                                                    mGoogleMap.clear();
                                                    getIncidentDetail();
                                                }
                                            }, delayTime * 1000);
                                        }

                                    }

                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    // Errors are dropped with no retry, so a failed request also stops polling.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                // The tag lets the cancelAll(this) in onPause cancel this request before its reply
                // schedules another refresh.
                api.setTag(this);
                App.getVolleyQueue().add(api);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // setMyLocationEnabled throws SecurityException without permission, so the blue-dot layer
        // is turned on only when fine or coarse location is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        mGoogleMap.setOnMyLocationChangeListener(myLocationChangeListener);
        // Runs the fetch that getIncidentDetail put off because the map was not yet set.
        if (fetchOnMapReady) {
            fetchOnMapReady = false;
            getIncidentDetail();
        }
    }


    /**
     * Required by the callbacks registered on the TurnOnGps client; connecting needs no further
     * step here.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Computes 16 - log2(radius / 500), truncated to an int. For radius 500, scale 1 gives 16; for
     * 50, scale 0.1 gives 16 + 3.32, so 19. A null circle returns 0, and radius 0 makes the log
     * negative infinity, which the cast turns into Integer.MAX_VALUE.
     */
    public int getZoomLevel(CircleOptions circle) {
        int zoomLevel = 0;
        if (circle != null) {
            double radius = circle.getRadius();
            double scale = radius / 500;
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }


    /**
     * Message dialog whose OK both dismisses it and finishes this activity. It is not shown if the
     * activity is already finishing.
     */
    public void IncidentPopup(String msg) {
        Log.d(TAG, "forgotPopup");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.forgot_password_popup);

        TextView forgot_title = (TextView) dialog.findViewById(R.id.forgot_title);
        forgot_title.setText(msg);
        Button btn_ok = (Button) dialog.findViewById(R.id.forgot_passwd_submit);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        if (!isFinishing())
            dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // mHandler stays null until a reply has scheduled a refresh.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        // A reply still on its way, or a fetch waiting for the map, would schedule the next
        // refresh while paused; onResume fetches again.
        App.getVolleyQueue().cancelAll(this);
        fetchOnMapReady = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The permission check mirrors onCreate. Without permission no listener was registered, so
        // nothing needs to be removed.
        if (mLocationManager != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Stops the GPS updates started in onCreate, which would otherwise keep calling a
            // destroyed activity's listener.
            mLocationManager.removeUpdates(mLocationListener);
        }
    }
}
