/*
 * Shows the stored details of one device, chosen by the "SerialNo" intent extra, and lets the user
 * edit it, delete it or hand it to a new owner. On each start it posts the user, device,
 * registration key and last stored position to a REST endpoint, then copies the JSON reply into a
 * form of owner fields and twelve emergency contact slots, where slots 1 to 11 stay hidden until
 * the reply fills them. A fused location client, connected two seconds after each start, writes
 * every fix into App preferences as "prevLatitude" and "prevLongitude". The profile and
 * owner-change requests read those values back later, while the delete request uses the fix held
 * in memory. The lifecycle methods keep that client in step: onCreate builds it, onStart connects
 * it, onConnected and onResume start updates, onStop removes them and onDestroy disconnects it.
 */
package com.sellario.resQ.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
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
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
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
import com.sellario.resQ.service.ResQWatchService;

import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the connection callback of the GoogleApiClient and the LocationListener
 * passed to requestLocationUpdates, so connection events and location fixes all arrive here and
 * are stored in this activity's fields.
 */
public class SellaRioDetails extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Holds the fully qualified class name, because getClass().getName() includes the package, and
     * serves as the log tag for most messages.
     */
    private final String TAG = getClass().getName();
    private EditText mSerialno, mNickName, mAddress;
    private EditText mFirstName, mLastName, mEmail;
    /**
     * Emergency contact slots 1 to 11, three fields each. init hides all of them, and
     * FillEmergencyContactInfo shows a slot only when the reply has a contact at that array index.
     * Slots 6 to 11 are bound only when init's size argument is greater than the slot number.
     */
    private EditText mEmergencyName1, mEmergencyEmail1, mEmergencyPhone1;
    private EditText mEmergencyName2, mEmergencyEmail2, mEmergencyPhone2;
    private EditText mEmergencyName3, mEmergencyEmail3, mEmergencyPhone3;
    private EditText mEmergencyName4, mEmergencyEmail4, mEmergencyPhone4;
    private EditText mEmergencyName5, mEmergencyEmail5, mEmergencyPhone5;
    private EditText mEmergencyName6, mEmergencyEmail6, mEmergencyPhone6;
    private EditText mEmergencyName7, mEmergencyEmail7, mEmergencyPhone7;
    private EditText mEmergencyName8, mEmergencyEmail8, mEmergencyPhone8;
    private EditText mEmergencyName9, mEmergencyEmail9, mEmergencyPhone9;
    private EditText mEmergencyName10, mEmergencyEmail10, mEmergencyPhone10;
    private EditText mEmergencyName11, mEmergencyEmail11, mEmergencyPhone11;

    /**
     * Slot 0 of the emergency contacts. Unlike slots 1 to 11, init never hides these fields, so
     * they stay visible even when the reply has no contacts.
     */
    private EditText mEmergencyName, mEmergencyEmail, mEmergencyPhone;

    /**
     * mMobile gets the "+" prefix watcher from setEditText. mSalutation is bound to the view with
     * id blood_spinner.
     */
    private EditText mMobile, mHome, mWork, mSalutation;
    /**
     * Local wall-clock time of the latest fix, formatted with the default time format. It is set
     * by onLocationChanged and by the first last-known read in initialiseGoogleClient.
     */
    protected String mLastUpdateTime;
    /**
     * mDeviceID comes from preferences and falls back to the four-letter string "null", not Java
     * null. mSerialNo comes from the intent. mResponse keeps the raw text of the latest profile
     * reply, which is handed to the edit screen.
     */
    private String mDeviceID, mSerialNo, mResponse;
    private Switch mNotifyPolice;
    private Switch mNotifyVolunteer;
    /**
     * Stays null until getLastLocation returns a fix or the first onLocationChanged arrives.
     * deleteButton sends no coordinates while it is null.
     */
    protected Location mCurrentLocation;
    /**
     * Request codes that tell apart the permission request made from initialiseGoogleClient (100)
     * and the one made from startLocationUpdates (200).
     */
    private static final int REQUEST_LOCATION = 100;
    private static final int REQUEST_LOCATION_INI = 200;
    /**
     * Anchor view for every Snackbar in this screen; it is bound to the buttondetail view in init.
     */
    private View snackView;
    /**
     * Falls back to an empty string, while updateServerShareAFriend reads the same key with a
     * fallback of "null", so the two requests can send different user IDs when the key is absent.
     */
    private String mUserID;
    private TextView mEmergencyContact_title, mEmergencyContact_title1,
            mEmergencyContact_title2, mEmergencyContact_title3, mEmergencyContact_title4,
            mEmergencyContact_title5, mEmergencyContact_title6,mEmergencyContact_title7,
            mEmergencyContact_title8,mEmergencyContact_title9,mEmergencyContact_title10,
    mEmergencyContact_title11;
    /**
     * Built once in onCreate and used from the delayed connect, the location calls and onDestroy,
     * so every lifecycle method that touches it can rely on it being non-null.
     */
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    /**
     * Created during construction on the main thread, so it is bound to the main looper. It holds
     * the delayed connect posted by onStart, and onStop clears all of its pending messages.
     */
    private final Handler mHandler = new Handler();
    /**
     * Updates are requested every 10000 ms, and may arrive as often as every 5000 ms, which is
     * half of that.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    protected static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    protected static final String LOCATION_KEY = "location-key";
    protected static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before init, because every findViewById call in init looks up
        // views in it.
        setContentView(R.layout.activity_my_beacons_details);
        // With size 12 all six conditional blocks in init run, since 12 is greater than 6 through
        // 11, so slots 6 to 11 are bound. A smaller size, such as 8, would bind only slots 6 and
        // 7, leaving the fields of slots 8 to 11 null when FillEmergencyContactInfo reaches them.
        init(12);
        // Sent as "SerialNo" in every request body. If the extra is absent the value is null, and
        // org.json's put with a null value leaves the key out of the body.
        mSerialNo = getIntent().getStringExtra("SerialNo");
        // Only builds the client here. Connecting is left to onStart, so the first connection
        // happens after the screen becomes visible.
        buildGoogleApiClient();
    }

    /**
     * Binds every view, hides emergency slots 1 to 11 together with their three fields, and reads
     * the stored user and device IDs. It must run before any other method, because they all use
     * the fields it sets.
     */
    private void init(int size) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so the menu from onCreateOptionsMenu appears on it.
        // Its up arrow arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mSerialno = (EditText) findViewById(R.id.device_serialno);
        mNickName = (EditText) findViewById(R.id.device_nickname);
        mFirstName = (EditText) findViewById(R.id.device_firstname);
        mLastName = (EditText) findViewById(R.id.device_lastname);
        mEmail = (EditText) findViewById(R.id.device_email);
        mMobile = (EditText) findViewById(R.id.device_phone);
        // No companion field is passed, so the watcher only keeps the "+" prefix and never toggles
        // another view.
        setEditText(mMobile, null);

        mEmergencyName = (EditText) findViewById(R.id.device_emergency_name);
        mEmergencyPhone = (EditText) findViewById(R.id.device_emergency_phone);
        mEmergencyEmail = (EditText) findViewById(R.id.device_emergency_email);

        mEmergencyName1 = (EditText) findViewById(R.id.device_emergency_name1);
        mEmergencyPhone1 = (EditText) findViewById(R.id.device_emergency_phone1);
        mEmergencyEmail1 = (EditText) findViewById(R.id.device_emergency_email1);
        // Slot 1 becomes visible only when the reply's contact array has at least two entries,
        // since array index 1 maps to slot 1.
        mEmergencyName1.setVisibility(View.GONE);
        mEmergencyPhone1.setVisibility(View.GONE);
        mEmergencyEmail1.setVisibility(View.GONE);

        mEmergencyName2 = (EditText) findViewById(R.id.device_emergency_name2);
        mEmergencyPhone2 = (EditText) findViewById(R.id.device_emergency_phone2);
        mEmergencyEmail2 = (EditText) findViewById(R.id.device_emergency_email2);

        mEmergencyPhone2.setVisibility(View.GONE);
        mEmergencyEmail2.setVisibility(View.GONE);

        mEmergencyName2.setVisibility(View.GONE);

        mEmergencyName3 = (EditText) findViewById(R.id.device_emergency_name3);
        mEmergencyPhone3 = (EditText) findViewById(R.id.device_emergency_phone3);
        mEmergencyEmail3 = (EditText) findViewById(R.id.device_emergency_email3);

        mEmergencyPhone3.setVisibility(View.GONE);
        mEmergencyEmail3.setVisibility(View.GONE);

        mEmergencyName3.setVisibility(View.GONE);

        mEmergencyName4 = (EditText) findViewById(R.id.device_emergency_name4);
        mEmergencyPhone4 = (EditText) findViewById(R.id.device_emergency_phone4);
        mEmergencyEmail4 = (EditText) findViewById(R.id.device_emergency_email4);

        mEmergencyPhone4.setVisibility(View.GONE);
        mEmergencyEmail4.setVisibility(View.GONE);

        mEmergencyName4.setVisibility(View.GONE);

        mEmergencyName5 = (EditText) findViewById(R.id.device_emergency_name5);
        mEmergencyPhone5 = (EditText) findViewById(R.id.device_emergency_phone5);
        mEmergencyEmail5 = (EditText) findViewById(R.id.device_emergency_email5);

        mEmergencyPhone5.setVisibility(View.GONE);
        mEmergencyEmail5.setVisibility(View.GONE);

        mEmergencyName5.setVisibility(View.GONE);

        mEmergencyContact_title = (TextView) findViewById(R.id.emergencyContact_title);
        mEmergencyContact_title1 = (TextView) findViewById(R.id.emergencyContact_title1);

        mEmergencyContact_title2 = (TextView) findViewById(R.id.emergencyContact_title2);

        mEmergencyContact_title3 = (TextView) findViewById(R.id.emergencyContact_title3);
        mEmergencyContact_title4 = (TextView) findViewById(R.id.emergencyContact_title4);
        mEmergencyContact_title5 = (TextView) findViewById(R.id.emergencyContact_title5);

        // Each guard compares the size argument with the slot number. The same pattern repeats for
        // slots 7 to 11, and every guard is true for the value 12 passed from onCreate.
        if(size >6){

            mEmergencyName6 = (EditText) findViewById(R.id.device_emergency_name6);
            mEmergencyPhone6 = (EditText) findViewById(R.id.device_emergency_phone6);
            mEmergencyEmail6 = (EditText) findViewById(R.id.device_emergency_email6);

            mEmergencyPhone6.setVisibility(View.GONE);
            mEmergencyEmail6.setVisibility(View.GONE);

            mEmergencyName6.setVisibility(View.GONE);
               mEmergencyContact_title6 = (TextView) findViewById(R.id.emergencyContact_title6);
        }

        if(size >7){

            mEmergencyName7 = (EditText) findViewById(R.id.device_emergency_name7);
            mEmergencyPhone7 = (EditText) findViewById(R.id.device_emergency_phone7);
            mEmergencyEmail7 = (EditText) findViewById(R.id.device_emergency_email7);

            mEmergencyPhone7.setVisibility(View.GONE);
            mEmergencyEmail7.setVisibility(View.GONE);

            mEmergencyName7.setVisibility(View.GONE);
            mEmergencyContact_title7 = (TextView) findViewById(R.id.emergencyContact_title7);
        }
        if(size >8){

            mEmergencyName8 = (EditText) findViewById(R.id.device_emergency_name8);
            mEmergencyPhone8 = (EditText) findViewById(R.id.device_emergency_phone8);
            mEmergencyEmail8 = (EditText) findViewById(R.id.device_emergency_email8);

            mEmergencyPhone8.setVisibility(View.GONE);
            mEmergencyEmail8.setVisibility(View.GONE);

            mEmergencyName8.setVisibility(View.GONE);
            mEmergencyContact_title8 = (TextView) findViewById(R.id.emergencyContact_title8);
        }
        if(size >9){

            mEmergencyName9 = (EditText) findViewById(R.id.device_emergency_name9);
            mEmergencyPhone9 = (EditText) findViewById(R.id.device_emergency_phone9);
            mEmergencyEmail9 = (EditText) findViewById(R.id.device_emergency_email9);

            mEmergencyPhone9.setVisibility(View.GONE);
            mEmergencyEmail9.setVisibility(View.GONE);

            mEmergencyName9.setVisibility(View.GONE);
            mEmergencyContact_title9 = (TextView) findViewById(R.id.emergencyContact_title9);
        }
        if(size >10){

            mEmergencyName10 = (EditText) findViewById(R.id.device_emergency_name10);
            mEmergencyPhone10 = (EditText) findViewById(R.id.device_emergency_phone10);
            mEmergencyEmail10 = (EditText) findViewById(R.id.device_emergency_email10);

            mEmergencyPhone10.setVisibility(View.GONE);
            mEmergencyEmail10.setVisibility(View.GONE);

            mEmergencyName10.setVisibility(View.GONE);

            mEmergencyContact_title10 = (TextView) findViewById(R.id.emergencyContact_title10);

        }

        if(size >11){

            mEmergencyName11 = (EditText) findViewById(R.id.device_emergency_name11);
            mEmergencyPhone11 = (EditText) findViewById(R.id.device_emergency_phone11);
            mEmergencyEmail11 = (EditText) findViewById(R.id.device_emergency_email11);

            mEmergencyPhone11.setVisibility(View.GONE);
            mEmergencyEmail11.setVisibility(View.GONE);

            mEmergencyName11.setVisibility(View.GONE);

            mEmergencyContact_title11 = (TextView) findViewById(R.id.emergencyContact_title11);
        }

        mSalutation = (EditText) findViewById(R.id.blood_spinner);

        mNotifyPolice = (Switch) findViewById(R.id.device_notify_switch);
        mNotifyVolunteer = (Switch) findViewById(R.id.device_notify_volunteers_switch);
        mAddress = (EditText) findViewById(R.id.device_address);
        // All "No Internet Connection" snackbars in this screen attach to this view.
        snackView = findViewById(R.id.buttondetail);
        mUserID = App.myPref.getString("UserID", "");
        // Both IDs are read once here, so a value changed in preferences after onCreate is not
        // seen by getProfileDetail or deleteButton.
        mDeviceID = App.myPref.getString("DeviceID", "null");
    }

    // Keeps the field prefixed with "+" and the cursor at its end
    private void setEditText(final EditText tmpEditText, final EditText tmpEditTextvisible) {
        // The watcher fires on every change, including the setText calls made inside it and the
        // ones in the profile reply handler, so its logic must settle after one nested call.
        tmpEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only logs the text; changes are handled in the two callbacks below.
                Log.i("beforeTextChanged", s.toString());
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                Log.i("onTextChanged", s.toString());
                // A change that starts at index 0, such as a paste before the "+", moves the
                // cursor to the end so further typing lands after the prefix.
                if (start == 0) {
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());
                }

            }

            public void afterTextChanged(Editable s) {

                // If the "+" is gone anywhere in the text, the whole field is replaced by a single
                // "+", and any digits are dropped with it. For example, deleting the "+" from
                // "+123" leaves "123", which is replaced by "+". That setText re-enters the
                // watcher with "+", which contains "+" and has length 1, so neither branch runs
                // again and the recursion stops.
                if (!s.toString().contains("+")) {
                    tmpEditText.setText(Html.fromHtml("+"));
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());
                } else if (tmpEditText.getText().length() > 1) {
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());
                }
                if (tmpEditTextvisible != null) {
                    // The companion field is shown once the text is longer than two characters.
                    // For example, "+91" (length 3) shows it, while "+9" hides it again.
                    if (s.length() > 2) {
                        tmpEditTextvisible.setVisibility(View.VISIBLE);
                    } else {
                        tmpEditTextvisible.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Seeds the field with a bold "+" before any server data arrives. The profile response
        // then sets "+" and the mobile number.
        tmpEditText.setText(Html.fromHtml("<b>+</b> "));
        // Puts the cursor after the seeded prefix, so the first keystroke lands after it.
        Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());


        tmpEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus)
            {

            }
        });


        // When onCreateActionMode returns false, the selection action mode never starts, so the
        // cut, copy and paste bar does not appear for this field.
        tmpEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so after returning from the edit screen the form is reloaded from
        // the server.
        getProfileDetail();
        // The client connects 2000 ms after each onStart, unless the screen stops first. On a
        // fresh start onResume runs before that, so periodic updates start from onConnected.
        mHandler.postDelayed(new Runnable() {
            public void run() {

                // onStop does not disconnect, so on a later start the client is already connected.
                // Calling connect on it then does nothing, and onConnected does not fire again.
                mGoogleApiClient.connect();
            }
        }, 2000);

    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        // Registers this activity for both connection callbacks and adds only the LocationServices
        // API, which is the one the fused location calls need.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Building the request here makes it ready before the first onConnected can reach
        // startLocationUpdates.
        createLocationRequest();
    }

    /**
     * Sets the 10 s interval and 5 s fastest interval at high accuracy. This request object is
     * used for every requestLocationUpdates call.
     */
    protected void createLocationRequest() {
        Log.d(TAG, "createLocationRequest: ");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    /**
     * Maps a contact's index in the reply array to a form slot. Index 0 fills the unnumbered
     * fields without touching a title, indexes 1 to 11 show the slot's title and three fields
     * before filling them, and index 12 or higher falls to the default case and is dropped. For
     * example, a three-contact array fills slot 0 and shows slots 1 and 2, while slots 3 to 11
     * stay hidden. Nothing here hides a slot again, so a slot shown by an earlier reload stays
     * visible.
     */
    private void FillEmergencyContactInfo(int count, String mName, String mPhone, String mEmail) {
        switch (count) {
            case 0:
                mEmergencyName.setVisibility(View.VISIBLE);
                mEmergencyPhone.setVisibility(View.VISIBLE);
                mEmergencyEmail.setVisibility(View.VISIBLE);

                mEmergencyName.setText(mName);
                mEmergencyPhone.setText(mPhone);
                mEmergencyEmail.setText(mEmail);
                break;
            case 1:
                mEmergencyContact_title1.setVisibility(View.VISIBLE);

                mEmergencyName1.setVisibility(View.VISIBLE);
                mEmergencyPhone1.setVisibility(View.VISIBLE);
                mEmergencyEmail1.setVisibility(View.VISIBLE);

                mEmergencyName1.setText(mName);
                mEmergencyPhone1.setText(mPhone);
                mEmergencyEmail1.setText(mEmail);

                break;
            case 2:
                mEmergencyContact_title2.setVisibility(View.VISIBLE);

                mEmergencyName2.setVisibility(View.VISIBLE);
                mEmergencyPhone2.setVisibility(View.VISIBLE);
                mEmergencyEmail2.setVisibility(View.VISIBLE);

                mEmergencyName2.setText(mName);
                mEmergencyPhone2.setText(mPhone);
                mEmergencyEmail2.setText(mEmail);
                break;
            case 3:
                mEmergencyContact_title3.setVisibility(View.VISIBLE);
                mEmergencyName3.setVisibility(View.VISIBLE);
                mEmergencyPhone3.setVisibility(View.VISIBLE);
                mEmergencyEmail3.setVisibility(View.VISIBLE);

                mEmergencyName3.setText(mName);
                mEmergencyPhone3.setText(mPhone);
                mEmergencyEmail3.setText(mEmail);
                break;
            case 4:
                mEmergencyContact_title4.setVisibility(View.VISIBLE);
                mEmergencyName4.setVisibility(View.VISIBLE);
                mEmergencyPhone4.setVisibility(View.VISIBLE);
                mEmergencyEmail4.setVisibility(View.VISIBLE);

                mEmergencyName4.setText(mName);
                mEmergencyPhone4.setText(mPhone);
                mEmergencyEmail4.setText(mEmail);
                break;
            case 5:
                mEmergencyContact_title5.setVisibility(View.VISIBLE);
                mEmergencyName5.setVisibility(View.VISIBLE);
                mEmergencyPhone5.setVisibility(View.VISIBLE);
                mEmergencyEmail5.setVisibility(View.VISIBLE);

                mEmergencyName5.setText(mName);
                mEmergencyPhone5.setText(mPhone);
                mEmergencyEmail5.setText(mEmail);
                break;
            case 6:
                mEmergencyContact_title6.setVisibility(View.VISIBLE);
                mEmergencyName6.setVisibility(View.VISIBLE);
                mEmergencyPhone6.setVisibility(View.VISIBLE);
                mEmergencyEmail6.setVisibility(View.VISIBLE);

                mEmergencyName6.setText(mName);
                mEmergencyPhone6.setText(mPhone);
                mEmergencyEmail6.setText(mEmail);
                break;
            case 7:
                mEmergencyContact_title7.setVisibility(View.VISIBLE);
                mEmergencyName7.setVisibility(View.VISIBLE);
                mEmergencyPhone7.setVisibility(View.VISIBLE);
                mEmergencyEmail7.setVisibility(View.VISIBLE);

                mEmergencyName7.setText(mName);
                mEmergencyPhone7.setText(mPhone);
                mEmergencyEmail7.setText(mEmail);
                break;
            case 8:
                mEmergencyContact_title8.setVisibility(View.VISIBLE);
                mEmergencyName8.setVisibility(View.VISIBLE);
                mEmergencyPhone8.setVisibility(View.VISIBLE);
                mEmergencyEmail8.setVisibility(View.VISIBLE);

                mEmergencyName8.setText(mName);
                mEmergencyPhone8.setText(mPhone);
                mEmergencyEmail8.setText(mEmail);
                break;
            case 9:
                mEmergencyContact_title9.setVisibility(View.VISIBLE);
                mEmergencyName9.setVisibility(View.VISIBLE);
                mEmergencyPhone9.setVisibility(View.VISIBLE);
                mEmergencyEmail9.setVisibility(View.VISIBLE);

                mEmergencyName9.setText(mName);
                mEmergencyPhone9.setText(mPhone);
                mEmergencyEmail9.setText(mEmail);
                break;
            case 10:
                mEmergencyContact_title10.setVisibility(View.VISIBLE);
                mEmergencyName10.setVisibility(View.VISIBLE);
                mEmergencyPhone10.setVisibility(View.VISIBLE);
                mEmergencyEmail10.setVisibility(View.VISIBLE);

                mEmergencyName10.setText(mName);
                mEmergencyPhone10.setText(mPhone);
                mEmergencyEmail10.setText(mEmail);
                break;

            case 11:
                mEmergencyContact_title11.setVisibility(View.VISIBLE);
                mEmergencyName11.setVisibility(View.VISIBLE);
                mEmergencyPhone11.setVisibility(View.VISIBLE);
                mEmergencyEmail11.setVisibility(View.VISIBLE);

                mEmergencyName11.setText(mName);
                mEmergencyPhone11.setText(mPhone);
                mEmergencyEmail11.setText(mEmail);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a progress dialog, builds the request body, queues a POST and fills the form from the
     * reply. Only the success path and the two error paths dismiss the dialog. A reply that fails
     * to parse midway leaves it showing, with the form partly filled.
     */
    private void getProfileDetail() {
        final MaterialDialog build = new MaterialDialog.Builder(this)
                .title("Fetching ...").content(R.string.pleasewait)
                .progress(true, 0).progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black)).show();

        // The port comes from AppConfig, so each endpoint in this screen can sit on its own port.
        String KEY_url = "https://api.service.example:"
                + AppConfig.GET_SML_DEV_INFO_PORT + "/rest/GetSmlDeviceInfo";

        if (AppConfig.isNetworkAvailable(SellaRioDetails.this)) {
            // The registration key is read from the "CreateUser" preferences, and defaults to an
            // empty string when none is stored.
            SharedPreferences preferences = getSharedPreferences("CreateUser",
                    MODE_PRIVATE);
            String regId = preferences.getString("regId", "");

            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("UserID", mUserID);
                jsonObject.put("DeviceID", mDeviceID);
                jsonObject.put("GCMRegKey", regId);
                jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_ID");

                // The Location object is added only when a latitude is stored and is not empty.
                // onLocationChanged writes both keys together, so a stored latitude normally comes
                // with a longitude. A value that does not parse throws NumberFormatException,
                // which the outer generic catch logs, and no request is sent.
                if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {

                    double prevlatitude = Double.parseDouble(App.getPref()
                            .getString("prevLatitude"));
                    double prevlongitude = Double.parseDouble(App.getPref()
                            .getString("prevLongitude"));
                    Log.e(" Location Details", prevlatitude + " | "
                            + prevlongitude);
                    // Ticks is in whole seconds: for example, 1500000123456 ms divided by 1000
                    // gives 1500000123, and the remainder is dropped.
                    long lastUpdateTime = System.currentTimeMillis() / 1000;

                    JSONObject jsonLocation = new JSONObject();
                    jsonLocation.put("Latitude", prevlatitude);
                    jsonLocation.put("Longitude", prevlongitude);
                    jsonLocation.put("Ticks", lastUpdateTime);
                    // GPSOn comes from ResQWatchService.isLocationEnabled, evaluated at the moment
                    // the body is built.
                    jsonLocation.put("GPSOn", ResQWatchService.isLocationEnabled(this));
                    jsonObject.put("Location", jsonLocation);
                }
                jsonObject.put("SerialNo", mSerialNo);

                Log.d("MyBeaconsDetails", "getProfileDetail: " + jsonObject.toString());

                boolean network = AppConfig
                        .isNetworkAvailable(SellaRioDetails.this);
                if (network) {
                    // Volley delivers both listeners on the main thread, so the handlers below can
                    // update views directly.
                    PostApi postApi = new PostApi(Request.Method.POST, KEY_url, jsonObject,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("MyBeaconsDetails", ""
                                            + response.toString());
                                    // The raw reply is stored before the status is checked, so
                                    // even a fail reply is what the edit screen receives.
                                    mResponse = response.toString();
                                    try {
                                        // Expects Status, then Data.SmlDev with SerialNo, NickName
                                        // and SmlDevUser. SmlDevUser holds Salutation, FirstName,
                                        // LastName, Phone.Mobile, Email, Address,
                                        // EmergencyContacts, CallPolice and CallVolunteers. Any
                                        // key that is absent throws JSONException from getString
                                        // or getJSONObject, and the catch below only logs it.
                                        if (response.has("Status")) {
                                            String status = response.getString("Status");
                                            if (status.equalsIgnoreCase("OK")) {
                                                // With Status OK but no Data key, nothing is filled,
                                                // and the dialog is left to the error paths.
                                                if (response.has("Data")) {
                                                    JSONObject data = response.getJSONObject("Data");
                                                    JSONObject smldev = data.getJSONObject("SmlDev");
                                                    Log.d("TAG", "onResponse:SmlDev  " + smldev.toString());

                                                    String Serialno = smldev.getString("SerialNo");
                                                    String nickName = smldev.getString("NickName");

                                                    mSerialno.setText(Serialno);
                                                    mNickName.setText(nickName);

                                                    JSONObject smldevuser = smldev.getJSONObject("SmlDevUser");
                                                    String mSaluatation = smldevuser.getString("Salutation");
                                                    mSalutation.setText(mSaluatation);

                                                    String First_Name = smldevuser.getString("FirstName");
                                                    String Last_Name = smldevuser.getString("LastName");
                                                    mFirstName.setText(First_Name);
                                                    mLastName.setText(Last_Name);

                                                    JSONObject phone = smldevuser.getJSONObject("Phone");
                                                    Log.d("Phone", "onResponse: " + phone.toString());
                                                    String Mobile = phone.getString("Mobile");
                                                    // Set after a "+", so a reload on return from the
                                                    // edit screen does not repeat the number. An empty
                                                    // number leaves just the "+".
                                                    if(!Mobile.equalsIgnoreCase(""))
                                                        mMobile.setText("+" + phone.getString("Mobile"));

                                                    String Email = smldevuser.getString("Email");
                                                    mEmail.setText(Email);
                                                    String address = smldevuser.getString("Address");
                                                    mAddress.setText(address);

                                                    JSONArray jArray = smldevuser
                                                            .getJSONArray("EmergencyContacts");

                                                    Log.d("EmergencyContacts",
                                                            "onResponse: "
                                                                    + jArray.toString());

                                                    // Each contact's array index doubles as its slot
                                                    // number. Name, Phone and Email must all be present,
                                                    // or the loop stops at that contact through a
                                                    // JSONException.
                                                    for(int count = 0; count < jArray.length(); count++){
                                                        String mName = jArray.getJSONObject(count).getString("Name");
                                                        String mPhone = jArray.getJSONObject(count).getString("Phone");
                                                        String mEmail = jArray.getJSONObject(count).getString("Email");

                                                        FillEmergencyContactInfo(count, mName, mPhone, mEmail);
                                                    }

                                                    String CallPolice = smldevuser.getString("CallPolice");
                                                    // The switch is checked only for "Yes" in any letter
                                                    // case. "No", an empty string or any other value
                                                    // unchecks it.
                                                    if (CallPolice.equalsIgnoreCase("Yes")) {
                                                        mNotifyPolice.setChecked(true);
                                                    } else {
                                                        mNotifyPolice.setChecked(false);
                                                    }
                                                    String mCallVolunteers = smldevuser.getString("CallVolunteers");
                                                    if (mCallVolunteers.equalsIgnoreCase("Yes")) {
                                                        mNotifyVolunteer.setChecked(true);
                                                    } else {
                                                        mNotifyVolunteer.setChecked(false);
                                                    }

                                                    // The volunteer switch is made read-only after it is
                                                    // set, while the police switch stays enabled.
                                                    mNotifyVolunteer.setEnabled(false);
                                                    // Reached only after every field above has been read
                                                    // without an exception.
                                                    build.dismiss();
                                                }

                                            } else if (status.equalsIgnoreCase("fail")) {

                                                try {
                                                    if (status.equalsIgnoreCase("fail")) {
                                                        // The server's ErrorMsg text is shown as a toast. If
                                                        // that key is absent, the JSONException is caught
                                                        // just below and no toast appears.
                                                        String error = response.getString("ErrorMsg");
                                                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                                        build.dismiss();
                                                    } else {
                                                        SellaRioDetails.this.finish();
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or server error only closes the dialog, so the form keeps
                            // whatever an earlier load put in it.
                            build.dismiss();
                        }
                    });
                    // Queuing returns at once, and the form is filled later from the listener.
                    App.getVolleyQueue().add(postApi);
                } else {
                    // LENGTH_INDEFINITE keeps the snackbar up until it is swiped away or replaced.
                    Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Action", null).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // When there is no network the dialog is closed before the snackbar is shown, and no
            // body is built.
            build.dismiss();
            Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Action", null).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a fresh start the connect is still two seconds away, so this is false and onConnected
        // starts updates instead. When the user returns after onStop, the client is still
        // connected and updates restart here.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The edit screen gets the mode "Edit" and the raw profile reply. Before the first reply
        // arrives, mResponse is null and that null is what it receives.
        if (id == R.id.profile_edit) {
            Intent intent = new Intent(SellaRioDetails.this, AddButton.class);
            intent.putExtra("Activity", "Edit");
            intent.putExtra("Response", mResponse);
            Log.d(TAG, "EDIT_BUTTON Selected " + mResponse);
            startActivity(intent);
            return true;
        }
        else if(id == R.id.profile_delete){
            // deleteButton runs only from the positive button, so the server is not called unless
            // the user confirms.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to Delete?");
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    deleteButton();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return true;
        }
        else if(id == R.id.profile_owner){
            changeOwner();
            return true;
        }
        else if (id == android.R.id.home) {
            // The toolbar's up arrow acts like the back button and returns to whichever screen is
            // below in the stack.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void changeOwner() {
        Log.d(TAG, "changeOwner: ");
        shareOwner();
    }

    /**
     * Reuses the tell-a-friend layout and hides its phone field, so one text field takes either an
     * email address or a phone number. The dialog closes only after the input passes validation
     * and the request has been queued.
     */
    private void shareOwner() {
        Log.d(TAG, "shareOwner: ");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tell_friend_layout);
        dialog.show();

        final EditText email = (EditText) dialog.findViewById(R.id.tell_friend_email);
        EditText phone = (EditText) dialog.findViewById(R.id.tell_friend_phone);
        Button submit = (Button) dialog.findViewById(R.id.tell_friend_submit);

        phone.setVisibility(View.GONE);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!email.getText().toString().equalsIgnoreCase("")) {
                    // The email check runs first. Input that is not an email is still accepted if
                    // checkPhoneNumber allows it, so "+1 555 0100" passes and is later sent as a
                    // Mobile value.
                    if (isEmailValid(email.getText().toString()) || checkPhoneNumber(email.getText().toString())) {
                        updateServerShareAFriend(email.getText().toString());
                        dialog.dismiss();
                    } else
                        email.setError("Please Enter Valid Email/Phone no.");
                } else
                    email.setError("Please Enter the Email/Phone");
            }
        });
    }

    /**
     * Used only for a fail status in the owner change, where the server's ErrorMsg becomes the
     * dialog message.
     */
    private void showErrorMessage(String title, String errorMessage) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(errorMessage);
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

    /**
     * Accepts any text with no ASCII letter, case-insensitive, and none of the listed symbols. It
     * does not require digits or a minimum length. For example, "+1 555 0100" passes because "+"
     * and spaces are not in the class, "12-34" fails on the "-", and "abc" fails on the letters.
     * An empty string would pass, but shareOwner rejects empty input before calling this.
     */
    private boolean checkPhoneNumber(String phone) {
        Pattern pR = Pattern.compile("[a-z]", Pattern.CASE_INSENSITIVE);
        Matcher m = pR.matcher(phone);
        boolean hasLetter = m.find();

        // The "-" at the end of the bracket class is a literal hyphen, and "[" and "]" are escaped
        // so they count as symbols too.
        String regex = "[!@#$%&*_=|<>?{}\\[\\]~-]";
        Pattern p = Pattern.compile(regex);
        Matcher m1 = p.matcher(phone);
        boolean hasSymbol = m1.find();

        if (!hasLetter && !hasSymbol) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isEmailValid(CharSequence email) {
        // Uses Android's built-in email pattern, which must match the whole string, not just part
        // of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Builds an owner-change body and posts it. On OK it opens the device grid and closes this
     * screen. Unlike getProfileDetail, it always sends a Location object, using 0.0 and 0.0 when
     * no position is stored.
     */
    private void updateServerShareAFriend(String contact) {
        Log.d(TAG, "updateServerShareAFriend: ");
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title("Changing ResQ Button Owner")
                .content(R.string.pleasewait).progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black)).show();

        JSONObject jsonObject = new JSONObject();
        // These IDs are re-read from preferences with a "null" string fallback, instead of using
        // the fields set in init.
        String Userid = App.myPref.getString("UserID", "null");
        String Deviceid = App.myPref.getString("DeviceID", "null");
        double mlatitude = 0.0, mlongitude = 0.0;
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            mlatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mlongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location", mlatitude + " | " + mlongitude);
        }

        SharedPreferences preferences = getSharedPreferences("CreateUser", MODE_PRIVATE);
        String regId = preferences.getString("regId", "");
        long lastUpdateTime = System.currentTimeMillis() / 1000;
        JSONObject location = new JSONObject();
        try {
            jsonObject.put("UserID", Userid);
            jsonObject.put("DeviceID", Deviceid);
            jsonObject.put("GCMRegKey", regId);
            jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_ID");

            location.put("Latitude", mlatitude);
            location.put("Longitude", mlongitude);
            location.put("Ticks", lastUpdateTime);
            location.put("GPSOn", ResQWatchService.isLocationEnabled(this));
            jsonObject.put("Location", location);
            jsonObject.put("SerialNo", mSerialNo);

            JSONArray array = new JSONArray();
            JSONObject newOwner = new JSONObject();
            if (isEmailValid(contact)) {
                newOwner.put("Email", contact);
            } else
                newOwner.put("Mobile", contact);

            array.put(newOwner);
            jsonObject.put("NewOwner", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.service.example:"
                + AppConfig.ADD_SML_DEV_PORT + "/rest/ResQ_ChangeButtonOwner";
        if (AppConfig.isNetworkAvailable(this)) {
            PostApi postApi = new PostApi(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    materialDialog.dismiss();
                    if (App.Debug)
                        Log.d(TAG, "onResponse" + response.toString());

                    try {
                        if (response.has("Status")) {
                            String status = response.getString("Status");
                            // ErrorMsg is read for both outcomes. On OK its text is shown as the
                            // success toast, and if the key is absent the JSONException skips both
                            // branches.
                            String errorMsg = response.getString("ErrorMsg");
                            if (status.equalsIgnoreCase("fail")) {

                                showErrorMessage("Error", errorMsg);
                            } else if (status.equalsIgnoreCase("ok")) {
                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                // The grid is started before finish(), so back navigation from the
                                // grid does not return to this device's screen.
                                startActivity(new Intent(SellaRioDetails.this, ResQbuttonsGridView.class));
                                SellaRioDetails.this.finish();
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
                    Toast.makeText(SellaRioDetails.this, "No Internet ", Toast.LENGTH_SHORT).show();
                    if (App.Debug)
                        Log.d(TAG, "onErrorResponse" + error.toString());
                }
            });
            App.getVolleyQueue().add(postApi);
        } else {
            Toast.makeText(this, "No Internet ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to remove the device from the account and then returns to the grid. Unlike
     * the other requests, it reports the position from mCurrentLocation rather than from stored
     * preferences.
     */
    private void deleteButton() {

        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title("Deleting ResQ Button from your Account")
                .content(R.string.pleasewait).progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black)).show();

        if (App.Debug)
            Log.d(TAG, "sendDataTOServer");

        try {
            SharedPreferences preferences = getSharedPreferences("CreateUser",
                    MODE_PRIVATE);
            String regId = preferences.getString("regId", "");
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("UserID", mUserID);

            jsonObject.put("DeviceID", mDeviceID);
            jsonObject.put("GCMRegKey", regId);
            jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_ID");

            long lastUpdateTime = System.currentTimeMillis() / 1000;

            JSONObject jsonLocation = new JSONObject();

            // A location held in memory is sent with GPSOn true and the current time in seconds.
            // Without one, only GPSOn false is sent and the coordinates and Ticks are left out.
            if (mCurrentLocation != null) {
                jsonLocation.put("Latitude", mCurrentLocation.getLatitude());
                jsonLocation.put("Longitude", mCurrentLocation.getLongitude());
                jsonLocation.put("Ticks", lastUpdateTime);
                jsonLocation.put("GPSOn", true);
            } else
                jsonLocation.put("GPSOn", false);

            jsonObject.put("Location", jsonLocation);
            jsonObject.put("SerialNo", mSerialNo);

            if (App.Debug)
                Log.d(TAG, "sendDataTOServer" + jsonObject.toString());

            String KEY_url = "https://api.service.example:"
                    + AppConfig.Port_DeleteSellaRio + "/rest/DeleteSellaRio";
            boolean network = AppConfig.isNetworkAvailable(this);

            if (network) {
                PostApi postApi = new PostApi(Request.Method.POST, KEY_url, jsonObject,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                materialDialog.dismiss();
                                if (App.Debug)
                                    Log.d(TAG, "onResponse"
                                            + response.toString());

                                try {
                                    if (response.has("Status")) {
                                        String status = response.getString("Status");

                                        // A fail status shows the server's ErrorMsg and leaves the
                                        // user on this screen. Any status other than fail or ok
                                        // does nothing beyond closing the dialog.
                                        if (status.equalsIgnoreCase("fail")) {
                                            String error = response.getString("ErrorMsg");
                                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                                        } else if (status.equalsIgnoreCase("ok")) {
                                            Toast.makeText(SellaRioDetails.this, "ResQ Button is removed from your account.", Toast.LENGTH_SHORT).show();
                                            // Opens the grid before finish(), so this screen for
                                            // the deleted device cannot be reached with back.
                                            startActivity(new Intent(SellaRioDetails.this, ResQbuttonsGridView.class));
                                            SellaRioDetails.this.finish();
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
                        // Any Volley error, not only a lost connection, shows this same snackbar
                        // message.
                        Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        if (App.Debug)
                            Log.d(TAG, "onErrorResponse" + error.toString());
                    }
                });
                App.getVolleyQueue().add(postApi);
            } else {
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_profile_act, menu);
        MenuItem item = menu.findItem(R.id.profile_share);
        // The share item from the shared profile menu is hidden here. Edit, delete, owner and home
        // are handled in onOptionsItemSelected.
        item.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Reads the last known location and starts periodic updates.
        initialiseGoogleClient();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
        // Reconnects at once. A later onConnected runs initialiseGoogleClient again, which
        // restarts updates.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: ");
        // Each fix replaces the in-memory location that deleteButton reads.
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

        // Both coordinates are stored as decimal strings, which getProfileDetail and
        // updateServerShareAFriend parse with Double.parseDouble on their next call.
        App.getPref().put("prevLatitude",
                String.valueOf(mCurrentLocation.getLatitude()));
        App.getPref().put("prevLongitude",
                String.valueOf(mCurrentLocation.getLongitude()));
    }

    /**
     * Without the fine location permission it only requests it, using code 100, and starts
     * nothing. With it, it seeds the location from the last known fix and starts periodic updates.
     */
    private void initialiseGoogleClient() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        } else {
            // The last known fix is read only while nothing is held, so a newer fix from
            // onLocationChanged is not replaced. getLastLocation can return null when no fix is
            // known, which leaves the field null.
            if (mCurrentLocation == null) {
                mCurrentLocation = LocationServices.FusedLocationApi
                        .getLastLocation(mGoogleApiClient);
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            }
            startLocationUpdates();
        }
    }
    protected void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates: ");
        // The permission is checked again because onResume calls this method directly, not only
        // through initialiseGoogleClient.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_INI);
        } else {
            // This activity is the listener, so every fix goes to onLocationChanged at the
            // request's 5 to 10 s rate.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates: ");
        // removeLocationUpdates needs a connected client, and onStop can run before the delayed
        // connect has happened, so the call is skipped then.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // A connect still pending is dropped (onStart posts it again), and the location updates
        // are removed while the client stays connected. After a later onStart, the onResume
        // check finds it connected and restarts updates.
        mHandler.removeCallbacksAndMessages(null);
        // Runs after the pending connect is cleared, so a connect that has not fired yet cannot
        // start updates after the screen stops.
        stopLocationUpdates();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is built only in onCreate, so it is disconnected only here, at the end of the
        // activity's life.
        mGoogleApiClient.disconnect();
    }

}
