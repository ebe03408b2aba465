/*
 * Registers a new account. The screen collects a username (an email address or an all-digit mobile
 * login), a password entered twice, a salutation, first and last names, a mobile number and a
 * switch, while the fused location provider reports the device position. Each location fix is
 * written to the App preferences as "prevLatitude"/"prevLongitude", and sendDataToServer reads
 * those values back when it builds its payload. On submit, validateUI checks the fields, hashes
 * the password with SHA-256 and stages the credentials on a shared preferences editor.
 * sendDataToServer then posts a nested JSON document through Volley. An "OK" reply commits the
 * returned IDs, times and port settings and opens SetupUserProfile. The lifecycle drives location:
 * onCreate builds the client, onResume connects it or restarts updates, and onStop disconnects it.
 */
package com.sellario.resQ.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.app.Constants;
import com.rey.material.widget.Switch;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Play services connection callback, failure listener and location
 * listener, so the client built in buildGoogleApiClient reports connect, suspend and failure
 * events and each new fix to the methods below.
 */
public class CreateUser extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private EditText mUsername, mPasswd, mRepasswd, mFirstName, mLastName, mPhoneMobile;
    private Button mSubmit;
    private static final String TAG = "CreateUser";

    private Switch mGuardianAngel;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected Location mCurrentLocation;
    protected String mLastUpdateTime;
    /**
     * Starting coordinates that go into the payload when no fix has arrived in this run and no
     * coordinates are stored in the App preferences.
     */
    private double mLatitude = 0.1, mLongitude = 0.1;
    private View snackView;
    private SharedPreferences mSharedpreferences;
    private String mUserName, mPassword;
    private SharedPreferences.Editor editor;
    private Spinner mSalutation;
    private List<String> mSalutations;
    /**
     * Set to true only when READ_PHONE_STATE is granted. It gates the device name, call capability
     * and serial number fields in the Device section of the create request.
     */
    private boolean permission = false;


    /**
     * Desired interval between location updates: 10000 ms, or 10 seconds.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * Half the desired interval, 10000 / 2 = 5000 ms, the fastest rate at which fixes are
     * accepted.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Request codes for permission requests.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private static final int REQUEST_LOCATION = 100;
    /**
     * This code is used both for the READ_PHONE_STATE request in onCreate and for the fine
     * location request in startLocationUpdates. onRequestPermissionsResult therefore also checks
     * permissions[0] to tell the two apart.
     */
    private static final int REQUEST_LOCATION_INI = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is hidden and the up arrow is shown. onOptionsItemSelected maps that arrow to
        // a back press.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The client and location request are built here but not connected. onResume runs after
        // onCreate and calls connect.
        buildGoogleApiClient();
        if (App.Debug) Log.d(TAG, "onCreate ");

        // The permission request is asynchronous. If the grant arrives later,
        // onRequestPermissionsResult sets the flag instead of this branch.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CreateUser.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_LOCATION_INI);

        } else {
            permission = true;
        }
        // Views are bound whatever the permission state. A later grant runs Init a second time
        // from onRequestPermissionsResult.
        Init();
        // One editor is created and kept for the activity's lifetime. validateUI and the success
        // response both write to it, and nothing is persisted until the commit in the create
        // response handler.
        editor = App.myPref.edit();


    }

    /**
     * If fine location is not held, this asks for it instead of subscribing. The grant is not
     * acted on in onRequestPermissionsResult, so updates begin on a later call, such as onResume
     * once the permission is present.
     */
    protected void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates: ");
        // The final argument to {@code requestLocationUpdates()} is a LocationListener.

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                ) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_INI);

        } else {
            // Passing this as the listener routes every fix to onLocationChanged at the intervals
            // set in createLocationRequest.
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    protected void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates: ");

        // Updates can only be removed through a connected client, so a disconnected client is
        // skipped.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Builds the GoogleApiClient and sets up the location request.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        // The builder only registers callbacks and the location API. The connection starts when
        // connect is called from onResume, validateUI or onConnectionSuspended.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The request is built with the client, so mLocationRequest exists before onConnected can
        // reach startLocationUpdates.
        createLocationRequest();
    }

    /**
     * Sets up the location request with a fast update interval (5 seconds) and high accuracy.
     */
    protected void createLocationRequest() {
        Log.d(TAG, "createLocationRequest: ");
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // High accuracy asks the fused provider to favour GPS-quality fixes over coarser network
        // positions.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Connected to GoogleApiClient");
        // Permission checks and the first location read happen only after the client reports it is
        // connected, because the location API calls need a connected client.
        initialiseGoogleClient();
    }

    /**
     * Without fine location, this requests it under REQUEST_LOCATION, a code that
     * onRequestPermissionsResult does not handle. With the permission, it seeds mCurrentLocation
     * from the last known fix only while it is still null, then subscribes to updates. The seeded
     * fix does not change mLatitude, mLongitude or the stored preferences; only onLocationChanged
     * does that.
     */
    private void initialiseGoogleClient() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                ) {
            ActivityCompat.requestPermissions(CreateUser.this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        } else {

            if (mCurrentLocation == null) {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

            }
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
        // Reconnects straight away. A successful reconnection goes through onConnected again and
        // resubscribes.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: ");
        // Each fix replaces the current location and timestamp. The coordinates are stored as
        // strings in the App preferences, which lets sendDataToServer use them even in a later
        // session before any new fix arrives.
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        App.getPref().put("prevLatitude", String.valueOf(mCurrentLocation.getLatitude()));
        App.getPref().put("prevLongitude", String.valueOf(mCurrentLocation.getLongitude()));
        mLatitude = mCurrentLocation.getLatitude();
        mLongitude = mCurrentLocation.getLongitude();

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        // A fresh client and location request replace the failed ones but are not connected here.
        // The next onResume or validateUI call connects the new client.
        buildGoogleApiClient();
    }


    /**
     * Binds the form views and sets up the salutation spinner and the mobile number watcher. It
     * can run twice, from onCreate and again after READ_PHONE_STATE is granted.
     */
    private void Init() {
        snackView = findViewById(R.id.createuser_layout);
        mUsername = (EditText) findViewById(R.id.create_UserID);
        mPasswd = (EditText) findViewById(R.id.create_passwd);
        mRepasswd = (EditText) findViewById(R.id.create_repasswd);
        mSubmit = (Button) findViewById(R.id.create_submit);
        mFirstName = (EditText) findViewById(R.id.profile_name_first);
        mLastName = (EditText) findViewById(R.id.profile_name_last);
        mPhoneMobile = (EditText) findViewById(R.id.profile_phone_mobile);
        mSalutation = (Spinner) findViewById(R.id.blood_spinner);
        // The spinner holds exactly these three choices in this order. sendDataToServer sends the
        // selected one as "Salutation".
        mSalutations = new ArrayList<>();
        mSalutations.add("Mr.");
        mSalutations.add("Ms.");
        mSalutations.add("Mrs.");
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(this, R.layout.bloodgroup_item, mSalutations);
        arrayAdapter.setDropDownViewResource(R.layout.bloodgroup_item);
        mSalutation.setAdapter(arrayAdapter);

        mGuardianAngel = (Switch) findViewById(R.id.profile_switch);
        // Keeps a leading "+" in the mobile number and the cursor at the end
        mPhoneMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("beforeTextChanged", s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("onTextChanged", s.toString());
                // An edit that starts at position 0, such as typing before the "+" or replacing
                // the whole text, moves the cursor back to the end.
                if (start == 0) {
                    Selection.setSelection(mPhoneMobile.getText(), mPhoneMobile.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // If the text no longer contains "+", the whole field is reset to "+". For
                // example, deleting the "+" from "+44" leaves "44", which is replaced by "+". The
                // setText call fires this watcher again, and "+" then matches neither branch, so
                // the recursion stops.
                if (!s.toString().contains("+")) {
                    mPhoneMobile.setText(Html.fromHtml("+"));
                    Selection.setSelection(mPhoneMobile.getText(), mPhoneMobile.getText().length());

                } else if (mPhoneMobile.getText().length() > 1) {
                    Selection.setSelection(mPhoneMobile.getText(), mPhoneMobile.getText().length());

                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (App.Debug) Log.d(TAG, "onStart ");

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (App.Debug) Log.d(TAG, "onResume ");
        // A connected client only needs its subscription restarted. Otherwise connect leads
        // through onConnected and initialiseGoogleClient to startLocationUpdates.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        } else {
            mGoogleApiClient.connect();
        }

        // The listener is set again on every resume. Each call replaces the previous one, so one
        // tap sends at most one request.
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateUI()) {
                    sendDataToServer();
                }
            }
        });
    }

    /**
     * Attaches to tmpEditText the same "+"-keeping watcher used for the mobile field. When
     * tmpEditTextvisible is given, that second field is shown only while the first holds more than
     * two characters; for example, "+12" (length 3) shows it and "+1" hides it.
     */
    private void setEditText(final EditText tmpEditText, final EditText tmpEditTextvisible) {
        tmpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("beforeTextChanged", s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("onTextChanged", s.toString());
                if (start == 0) {
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().contains("+")) {
                    tmpEditText.setText(Html.fromHtml("+"));
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());

                } else if (tmpEditText.getText().length() > 1) {
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());

                }
                if (tmpEditTextvisible != null) {
                    if (s.length() > 2) {
                        tmpEditTextvisible.setVisibility(View.VISIBLE);
                    } else {
                        tmpEditTextvisible.setVisibility(View.GONE);
                    }

                }

            }
        });
        // Places the cursor at the end of whatever the field holds when the watcher is attached.
        Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());
        tmpEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change, gained or lost, replaces the field's contents with a bold "+"
                // markup, so text typed before leaving the field does not survive the focus
                // change.
                tmpEditText.setText(Html.fromHtml("<b>+</b> "));

            }
        });
        // Every callback returns false, and returning false from onCreateActionMode stops the
        // selection menu from opening. As a result, cut, copy and paste are unavailable on this
        // field.
        tmpEditText.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode actionMode) {
            }
        });


    }


    private boolean validateUI() {
        // As a side effect, a disconnected client is reconnected so that location updates can
        // resume before the request is sent.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        if (mUsername.getText().toString().isEmpty()) {
            mUsername.setError(getString(R.string.Please_Enter_Username));
            return false;
        }
        if (!isEmailValid(mUsername.getText().toString()) && mUsername.getText().toString().matches(".*[a-zA-Z]+.*")) {
            mUsername.setError("Please enter a Valid EMail format or Mobile");
            return false;
        }
        // Both fields must be non-empty and identical. An empty field marks both inputs, and a
        // mismatch marks only the confirmation field.
        if (mPasswd.getText().toString().isEmpty()
                || mRepasswd.getText().toString().isEmpty()) {
            mPasswd.setError(getString(R.string.Please_Enter_Password));
            mRepasswd.setError("Passwords do not match");
            return false;
        } else if (!mPasswd.getText().toString().equals(mRepasswd.getText().toString())) {
            mRepasswd.setError("Passwords do not match");
            return false;
        } else {
            try {
                mUserName = mUsername.getText().toString();
                // Only the SHA-256 hex digest of the password is kept and sent; the plain text is
                // not stored in a field.
                mPassword = hash256(mPasswd.getText().toString());
                // These entries are only staged. They reach storage when the create response
                // handler calls commit on this same editor.
                editor.putString("UNAME", mUserName);
                editor.putString("PASSWD", mPassword);
                String firstName = mFirstName.getText().toString();
                String lastName = mLastName.getText().toString();
                String PhoneMobile = mPhoneMobile.getText().toString();


            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    boolean isEmailValid(CharSequence email) {
        // EMAIL_ADDRESS must match the whole text, so a valid address with extra characters around
        // it fails.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar up arrow behaves like the system back button and leaves this screen.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendDataToServer() {
        if (App.Debug) Log.d(TAG, "sendDataToServer ");
        // Stored coordinates take precedence over the in-memory defaults. Both values are written
        // together in onLocationChanged, so the longitude is read whenever the latitude is present
        // and non-empty.
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location Details", mLatitude + " | " + mLongitude);

        }
        try {
            // The progress dialog is shown before the payload is built. Each network listener
            // dismisses it.
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title("Creating User")
                    .content(R.string.pleasewait)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .contentColor(getResources().getColor(R.color.black))
                    .titleColor(getResources().getColor(R.color.black))
                    .show();
            // Top-level payload keys are User (name and hashed password), Locations, UserProfile,
            // Device and Application.
            JSONObject userDetails = new JSONObject();
            JSONObject userMain = new JSONObject();
            userMain.put("Name", mUserName);
            userMain.put("Passwd", mPassword);
            userDetails.put("User", userMain);
            // Seconds since the epoch, truncated by integer division. For example, 1234567 ms
            // gives 1234.
            long ticks = System.currentTimeMillis() / 1000;
            JSONObject location = new JSONObject();
            location.put("Latitude", mLatitude);
            location.put("Longitude", mLongitude);
            location.put("Ticks", ticks);
            userDetails.put("Locations", location);

            String firstName = mFirstName.getText().toString();
            String lastName = mLastName.getText().toString();
            String mobile = mPhoneMobile.getText().toString();
            boolean guardianAngel = mGuardianAngel.isChecked();
            JSONObject userProfile = new JSONObject();
            // getSelectedItem returns one of the three salutations bound in Init.
            userProfile.put("Salutation", mSalutation.getSelectedItem().toString());
            userProfile.put("FirstName", firstName);
            userProfile.put("LastName", lastName);
            JSONObject userProfilePhone = new JSONObject();
            userProfilePhone.put("Mobile", mobile);
            userProfile.put("Phone", userProfilePhone);

            userProfile.put("GuardianAngel", guardianAngel);
            userDetails.put("UserProfile", userProfile);

            // Reads the registration id from this activity's own private preferences file. An
            // empty string is sent when none is stored.
            SharedPreferences pref = getSharedPreferences("CreateUser", MODE_PRIVATE);
            JSONObject device = new JSONObject();
            device.put("ModelNo", Build.MODEL);
            device.put("OS", Build.VERSION.SDK_INT);
            device.put("WiFiMAC", AppConfig.getWiFiMac(this));
            device.put("BleMAC", AppConfig.getBluetoothMac());
            device.put("GPS", AppConfig.getGPSAvail(this));
            device.put("GCMRegKey", pref.getString("regId", ""));
            device.put("GCMProjectKey", "YOUR_GCM_PROJECT_ID");
            // These device fields are added only when READ_PHONE_STATE is granted, so without it
            // the Device object omits DeviceName, Phone and DeviceSerialNo.
            if (permission) {
                device.put("DeviceName", AppConfig.getPhoneName());
                if (AppConfig.canMakeCalls(this)) {
                    device.put("Phone", "Yes");
                } else {
                    device.put("Phone", "No");
                }
                device.put("DeviceSerialNo", AppConfig.getPhoneNumber("IMEI"));
            }
            device.put("PhoneNumber", mobile);
            // The mobile number is also saved to the App preferences, as well as being sent.
            App.getPref().put("PhoneNumber", mobile);
            userDetails.put("Device", device);
            // If this package name is not installed, NameNotFoundException skips the rest and is
            // caught at the end, so nothing is sent.
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.sellario.resQ", 0);
            // Install time in milliseconds is divided by 10^3 and cast to long, giving whole
            // seconds. For example, 1234567 ms becomes 1234.567, then 1234.
            long firstInstallTime = (long) (packageInfo.firstInstallTime / (Math.pow(10, 3)));
            JSONObject application = new JSONObject();
            application.put("Version", Constants.version);
            application.put("RelDate", "10-MAY-2018");
            application.put("InstallDate", firstInstallTime);
            userDetails.put("Application", application);

            if (App.Debug) Log.d(TAG, "sendDataToServer " + userDetails.toString());
            // The port comes from AppConfig, not from the per-endpoint ports that portMapping
            // stores.
            String URL = "https://apps.rescue-service.example:" + AppConfig.CREATE_USER_PORT + "/rest/CreateUser";
            // Without a network the request is never queued and only a snackbar is shown.
            if (AppConfig.isNetworkAvailable(CreateUser.this)) {

                PostApi jsonReq = new PostApi(Request.Method.POST, URL, userDetails,

                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (App.Debug)
                                    Log.d(TAG, "Create User Success Response : " + response.toString());
                                dialog.dismiss();
                                try {
                                    // Only "OK" with a Data object, or "Fail", leads to further
                                    // action. Any other Status, or none at all, ends after the
                                    // dialog is dismissed.
                                    if (response.has("Status")) {
                                        if (response.getString("Status").equalsIgnoreCase("OK")) {
                                            if (response.has("Data")) {
                                                JSONObject object = response.getJSONObject("Data");
                                                String userId = object.getString("UserID");
                                                String deviceId = object.getString("DeviceID");
                                                // The server times are read as ints and widened to
                                                // long before storing.
                                                long DeviceCreatedTime = object.getInt("DeviceCreatedTime");
                                                long CurrentTime = object.getInt("CurrentTime");
                                                if (App.Debug)
                                                    Log.d(TAG, "userid " + userId + "DeviceID" + deviceId);
                                                if (App.Debug)
                                                    Log.d(TAG, "onResponse: CurrentTime : " + CurrentTime + "DeviceCreatedTime : " + DeviceCreatedTime);
                                                editor.putString("UserID", userId);
                                                editor.putString("DeviceID", deviceId);
                                                editor.putString("Email", mUserName);
                                                editor.putLong("CurrentTime", CurrentTime);
                                                editor.putLong("DeviceCreatedTime", DeviceCreatedTime);
                                                // commit writes synchronously all staged values: the
                                                // UNAME and PASSWD entries from validateUI plus the
                                                // IDs, email and times set just above.
                                                editor.commit();
                                                // PortMapping arrives as a string holding JSON, so
                                                // it is parsed again before its values are copied.
                                                JSONObject PortMappingObject = new JSONObject(object.getString("PortMapping"));
                                                portMapping(PortMappingObject);

                                                String firstName = mFirstName.getText().toString();
                                                String lastName = mLastName.getText().toString();
                                                String PhoneMobile = mPhoneMobile.getText().toString();
                                                boolean guardianAngel = mGuardianAngel.isChecked();
                                                // finish removes this screen, so back from the
                                                // profile setup does not return to the create form.
                                                Intent i = new Intent(CreateUser.this, SetupUserProfile.class);
                                                startActivity(i);
                                                finish();
                                            }

                                        } else if (response.getString("Status").equalsIgnoreCase("Fail")) {
                                            // getString throws if ErrorMsg is missing. The catch
                                            // below then only prints the exception and no dialog
                                            // appears.
                                            String message = response.getString("ErrorMsg");
                                            showErrorMessage("Error", message);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a transport or HTTP error the dialog is dismissed and an indefinite
                        // snackbar stays until the user dismisses it.
                        dialog.dismiss();
                        Snackbar.make(snackView, "Could not connect to Server. Please retry after sometime", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Action", null).show();
                        if (App.Debug) Log.d(TAG, "Create User Error Response : " + error);
                    }
                });
                // Adding request to request queue
                App.getVolleyQueue().add(jsonReq);
            } else {
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Action", null).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal alert with the given title and message, closed by its single Ok button.
     */
    private void showErrorMessage(String title, String message) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(message);
        dlgAlert.setTitle(title);
        dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgAlert.show();

    }
    /**
     * Copies each known key present in the mapping into the App preferences. Absent keys keep
     * their previous stored values. Port values and links are stored as strings and one flag as a
     * boolean. Because a single try covers every step, a value of the wrong type ends the copy,
     * and the keys after it are not stored.
     */
    private void portMapping(JSONObject object){
        Log.d(TAG, "portMapping: ");

        try {
            Log.d("PortMapping", "PortMapping: "+object.toString());
            if (object.has("Port_CreateUser")) {
                Log.d("portMapping", "Port_CreateUser: "+object.getString("Port_CreateUser"));
                App.getPref().put("Port_CreateUser", object.getString("Port_CreateUser"));
            }
            if (object.has("Port_SetupUserProfile")) {
                App.getPref().put("Port_SetupUserProfile", object.getString("Port_SetupUserProfile"));

            }
            if (object.has("Port_GetUserProfile")) {
                App.getPref().put("Port_GetUserProfile", object.getString("Port_GetUserProfile"));
            }
            if (object.has("Port_AddSellaRio")) {
                App.getPref().put("Port_AddSellaRio", object.getString("Port_AddSellaRio"));
            }
            if (object.has("Port_GetSellaRioInfo")) {
                App.getPref().put("Port_GetSellaRioInfo", object.getString("Port_GetSellaRioInfo"));
            }
            if (object.has("Port_GetMyResQButtons")) {
                App.getPref().put("Port_GetMyResQButtons", object.getString("Port_GetMyResQButtons"));
            }
            if (object.has("Port_ReportSellaRioEntry")) {
                App.getPref().put("Port_ReportSellaRioEntry", object.getString("Port_ReportSellaRioEntry"));
            }
            if (object.has("Port_ReportSellaRioLoc")) {
                App.getPref().put("Port_ReportSellaRioLoc", object.getString("Port_ReportSellaRioLoc"));
            }
            if (object.has("Port_GetIncidentDetail")) {
                App.getPref().put("Port_GetIncidentDetail", object.getString("Port_GetIncidentDetail"));
            }
            if (object.has("Port_ReportIncidentType")) {
                App.getPref().put("Port_ReportIncidentType", object.getString("Port_ReportIncidentType"));
            }
            if (object.has("Port_VolunteerOps")) {
                App.getPref().put("Port_VolunteerOps", object.getString("Port_VolunteerOps"));
            }
            if (object.has("Port_AsyncNotification")) {
                App.getPref().put("Port_AsyncNotification", object.getString("Port_AsyncNotification"));
            }
            if (object.has("Port_TestSellaRio")) {
                App.getPref().put("Port_TestSellaRio", object.getString("Port_TestSellaRio"));
            }
            if (object.has("Port_DeleteSellaRio")) {
                App.getPref().put("Port_DeleteSellaRio", object.getString("Port_DeleteSellaRio"));
            }
            if (object.has("Port_AddSafePlace")) {
                App.getPref().put("Port_AddSafePlace", object.getString("Port_AddSafePlace"));
            }
            if (object.has("Port_SafePlaceNotify")) {
                App.getPref().put("Port_SafePlaceNotify", object.getString("Port_SafePlaceNotify"));
            }
            if (object.has("EgressSMSPhoneNumber")) {
                App.getPref().put("EgressSMSPhoneNumber", object.getString("EgressSMSPhoneNumber"));
            }
            if (object.has("Port_ReportDeviceLocation")) {
                App.getPref().put("Port_ReportDeviceLocation", object.getString("Port_ReportDeviceLocation"));
            }
            if (object.has("FAQ_LinkAddress")) {
                App.getPref().put("FAQ_LinkAddress", object.getString("FAQ_LinkAddress"));
            }

            if (object.has("AllowSellaRioFeature")) {
                App.getPref().put("AllowSellaRioFeature", object.getBoolean("AllowSellaRioFeature"));
            }
            if (object.has("EgressSMSPhoneNumber")) {
                App.getPref().put("EgressSMSPhoneNumber", object.getString("EgressSMSPhoneNumber"));
            }
            if (object.has("TandC_LinkAddress")) {
                App.getPref().put("TandC_LinkAddress", object.getString("TandC_LinkAddress"));
            }
            if (object.has("Privacy_LinkAddress")) {
                App.getPref().put("Privacy_LinkAddress", object.getString("Privacy_LinkAddress"));
            }

            if (object.has("BuyButton")) {

                App.getPref().put("BuyButton", object.getString("BuyButton"));
            }
            if (object.has("MaxPanicButtonEmergencyContacts")) {

                App.getPref().put("MaxPanicButtonEmergencyContacts", object.getInt("MaxPanicButtonEmergencyContacts"));
            } else {

                // When the server omits the limit, 6 is stored so later screens always find a
                // value.
                App.getPref().put("MaxPanicButtonEmergencyContacts", 6);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a profile update for the account created earlier. UserID and DeviceID are read from
     * the values the create response committed, location is resolved as in sendDataToServer, and
     * the phone and email maps carry home, work and mobile entries. An "OK" reply opens
     * SettingsNewDesign in a new cleared task and finishes every activity of this affinity. Any
     * other Status clears "IsSETUP" and returns to SignInUser.
     */
    private void sendDataTOServerProfile(String firstName, String lastName, String PhoneMobile, String PhoneHome, String PhoneWork, String userID, String EmailHome, String EmailWork, String userName, boolean guardianAngel) {
        if (App.Debug) Log.d(TAG, "sendDataTOServer");
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location Details", mLatitude + " | " + mLongitude);

        }


        try {
            SharedPreferences pref = getSharedPreferences("CreateUser", MODE_PRIVATE);
            String regId = pref.getString("regId", "");
            JSONObject userProfileDetails = new JSONObject();
            String USERID = App.myPref.getString("UserID", "");
            String DEVICEID = App.myPref.getString("DeviceID", "");
            userProfileDetails.put("UserID", USERID);
            userProfileDetails.put("DeviceID", DEVICEID);
            userProfileDetails.put("GCMRegKey", regId);
            userProfileDetails.put("GCMProjectKey", "YOUR_GCM_PROJECT_ID");
            long ticks = System.currentTimeMillis() / 1000;
            JSONObject location = new JSONObject();
            location.put("Latitude", mLatitude);
            location.put("Longitude", mLongitude);
            location.put("Ticks", ticks);
            // This request uses the key "Location", while the create request uses "Locations".
            userProfileDetails.put("Location", location);
            JSONObject userMain = new JSONObject();
            userMain.put("Salutation", mSalutation.getSelectedItem().toString());
            userMain.put("FirstName", firstName);
            userMain.put("LastName", lastName);
            JSONObject userProfilePhone = new JSONObject();
            userProfilePhone.put("Work", PhoneWork);
            userProfilePhone.put("Home", PhoneHome);
            userProfilePhone.put("Mobile", PhoneMobile);
            userMain.put("Phone", userProfilePhone);

            JSONObject userProfileEmail = new JSONObject();
            userProfileEmail.put("Home", EmailHome);
            userProfileEmail.put("Work", EmailWork);
            userMain.put("Email", userProfileEmail);

            userMain.put("GuardianAngel", guardianAngel);
            userProfileDetails.put("UserProfile", userMain);
            if (App.Debug) Log.d(TAG, "sendDataTOServer" + userProfileDetails.toString());
            String URL = "https://apps.rescue-service.example:" + AppConfig.SETUP_USER_PROFILE_PORT + "/rest/SetupUserProfile";

            // Unlike the create request, this dialog is shown after the payload is built but still
            // before the network check.
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.profile_dialog)
                    .content(R.string.pleasewait)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .contentColor(getResources().getColor(R.color.black))
                    .titleColor(getResources().getColor(R.color.black))
                    .show();
            if (AppConfig.isNetworkAvailable(CreateUser.this)) {

                PostApi jsonReq = new PostApi(Request.Method.POST, URL, userProfileDetails,

                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                dialog.dismiss();
                                if (App.Debug)
                                    Log.d(TAG, "PostApi onResponse  " + response.toString());
                                try {
                                    if (response.has("Status")) {
                                        if (response.getString("Status").equalsIgnoreCase("OK")) {
                                            Intent i = new Intent(CreateUser.this, SettingsNewDesign.class);
                                            // NEW_TASK together with CLEAR_TASK empties the
                                            // existing task, so back from settings does not return
                                            // to registration screens.
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                            finishAffinity();
                                        } else {
                                            Toast.makeText(CreateUser.this, "Please Try again Later ..", Toast.LENGTH_LONG).show();
                                            // Clearing this flag and committing it straight away
                                            // records that setup did not finish before sign-in is
                                            // shown.
                                            editor.putString("IsSETUP", "");
                                            editor.commit();
                                            Intent i = new Intent(CreateUser.this, SignInUser.class);
                                            startActivity(i);
                                            finish();

                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        Snackbar.make(snackView, "Could not connect to Server. Please retry after sometime", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Action", null).show();

                        if (App.Debug) Log.d(TAG, "PostApi onErrorResponse  " + error.toString());
                    }
                });
                // Adding request to request queue
                App.getVolleyQueue().add(jsonReq);
            } else {
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset, which is UTF-8 on Android, and
     * returns the 32-byte digest as 64 lowercase hex characters.
     */
    public static String hash256(String key) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key.getBytes());
        return bytesToHex(digest.digest());
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        // Adding 0x100 to the unsigned byte gives a value from 256 to 511, which always prints as
        // three hex digits, and substring(1) drops the leading "1". For example, 0x0a gives 266,
        // "10a", then "0a", and byte -1 gives 511, "1ff", then "ff".
        for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting ends the client's connection while the activity is stopped. onResume
        // connects it again.
        mGoogleApiClient.disconnect();
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permissions[0] check separates the READ_PHONE_STATE result from the fine location
        // request that shares this code. Location results are not handled here.
        if (requestCode == REQUEST_LOCATION_INI && permissions.length > 0
                && Manifest.permission.READ_PHONE_STATE.equals(permissions[0])) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permission = true;

                // Init runs again after a grant, rebinding the views and attaching another watcher
                // to the mobile field.
                Init();
            } else {
                permission = false;

            }
        }
    }

}
