/*
 * Provides a screen that creates or edits a safe place record (a name, a message, up to three
 * email or phone contacts, an address, a WiFi network and entry and exit notification flags) and
 * sends it to the server. onCreate chooses add or edit mode from the launching intent, builds the
 * location client and loads the last stored coordinates, and init then wires the views and the
 * WiFi spinner. The done menu item runs ValidateUI, which fills the shared mMySafePlace model and
 * calls updateToServer only when every check passes. On an ok reply the record is written to the
 * local database, a notification request built by createBlobData is posted, and the activity
 * finishes. mLatitude and mLongitude are shared by the autocomplete bias, the 200 m address check
 * and both request bodies; location updates refresh them and persist them to preferences.
 */
package com.sellario.resQ.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.model.MySafePlace;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the fused location listener and the Google API client callback target, so
 * this one instance receives location fixes, connection events, permission results and picker
 * results.
 */
public class AddSafePlace extends AppCompatActivity implements
        LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for the system contact picker, routed in onActivityResult. The five request
     * codes here all differ, so activity results and permission callbacks can be told apart by
     * code alone.
     */
    private static final int CONTACT_PICKER_RESULT = 101;
    /**
     * Lower bound for the time between fused location fixes, 5 s, even when other clients on the
     * device receive fixes more often.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Permission request code for READ_CONTACTS; a grant continues straight into the contact
     * picker.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 102;
    /**
     * Preferred time between fused location fixes, 10 s; fixes may arrive sooner, down to the
     * fastest interval.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Request code for the place picker launched from the address field.
     */
    private static final int PLACE_PICKER_REQUEST = 1;
    /**
     * Permission request code used after the client connects; a grant runs initialiseGoogleClient
     * again to load the last known location.
     */
    private static final int REQUEST_LOCATION = 100;
    /**
     * Permission request code used by startLocationUpdates; a grant calls startLocationUpdates
     * again.
     */
    private static final int REQUEST_LOCATION_INI = 200;
    private final String TAG = getClass().getName();
    /**
     * Formatted wall-clock time of the latest fix, set together with mCurrentLocation.
     */
    protected String mLastUpdateTime;
    /**
     * The "CreateUser" preferences, read for UNAME in ValidateUI and for regId in updateToServer.
     */
    SharedPreferences prefs;
    /**
     * Reference point for the 200 m address check and the "Location" object of the request. It is
     * seeded from the persisted prevLatitude and prevLongitude, overwritten by every fix, and
     * stays 0,0 when neither exists.
     */
    double mLatitude, mLongitude;
    /**
     * safeplace_email, safeplace_email1 and safeplace_email2 hold the first, second and third
     * contact and map to Email1, Email2 and Email3 of the model; each may be an email or a phone
     * entry.
     */
    private EditText safeplace_address, safeplace_email, safeplace_email1, safeplace_email2, safeplace_location_name, safeplace_floor, editAddresstext, safeplace_message;
    private LinearLayout edit_address_layout, add_address_layout;
    /**
     * Place chosen through autocomplete or the place picker. It stays null until one is picked,
     * which ValidateUI treats as an error in add mode and as keeping the stored address in edit
     * mode.
     */
    private Place mPlace = null;
    /**
     * Value of the "Activity" intent extra; only "Edit", compared case-insensitively, selects edit
     * mode, and any other value or a missing extra means add mode.
     */
    private String mActivity = "";
    private PlaceAutocompleteFragment autocompleteFragment;
    private Switch safePlace_Notify_on_Entry_switch, safePlace_Notify_on_Exit_switch;
    private Spinner safeplace_wifi_ssid;
    /**
     * Backing list for the WiFi spinner; it holds each SSID once.
     */
    private List<String> safeplace_wifi_ssid_list;
    /**
     * Maps each SSID in the spinner to the BSSID sent with it; ValidateUI looks the selected SSID
     * up here.
     */
    private HashMap<String, String> wifiDetails;
    private View snackView;
    /**
     * The record being built or edited; ValidateUI fills it, and the response handler stores it in
     * the database.
     */
    private MySafePlace mMySafePlace;
    private String contactID;
    /**
     * URI of the contact chosen in the picker, stored in onActivityResult before
     * retrieveContactNumber reads it.
     */
    private Uri uriContact;
    /**
     * Represents a geographical location.
     */
    protected Location mCurrentLocation;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Field that receives the number chosen in showEmailList. A touch listener sets it just before
     * the picker opens, because the choice only arrives later through activity and dialog
     * callbacks.
     */
    EditText editTextTemp;
    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    protected LocationRequest mLocationRequest;
    /**
     * SSID the record had when edit mode started, passed together with the updated record to
     * updateMyPlacesAddPlace; it stays empty in add mode.
     */
    private String oldSSID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_safe_place);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Starts from an empty model so add mode has something to fill; edit mode replaces it with
        // the record from the intent.
        mMySafePlace = new MySafePlace();

        if (getIntent().hasExtra("Activity")) {

            mActivity = getIntent().getStringExtra("Activity");
            // The record arrives as a Serializable under "Data" and is read whenever "Activity" is
            // present, even when the value is not "Edit".
            mMySafePlace = (MySafePlace) getIntent().getExtras().getSerializable("Data");
            Log.d(TAG, "onCreate: " + mActivity + "  " + mMySafePlace.getId());
            oldSSID = mMySafePlace.getWifiSSID();
        }

        // The client is only built here. It is connected later, either by the retry path in
        // ValidateUI or in onConnectionSuspended, and onResume starts updates only on a connected
        // client.
        buildGoogleApiClient();
        // Seeds the reference point from the last persisted fix. onLocationChanged always writes
        // both keys together, so only the latitude key is tested; parseDouble throws on text that
        // is not a number.
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {

            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));

            Log.e(" Location Details", mLatitude + " | " + mLongitude);
        }
        prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);

        // init branches on mActivity and reads mMySafePlace, so it must run after both are set
        // above.
        init();
    }

    private void init() {

        safeplace_wifi_ssid = (Spinner) findViewById(R.id.safeplace_wifi_ssid);
        safeplace_wifi_ssid_list = new ArrayList<>();

        safeplace_location_name = (EditText) findViewById(R.id.safeplace_location_name);
        safeplace_message = (EditText) findViewById(R.id.safeplace_message);
        safeplace_floor = (EditText) findViewById(R.id.safeplace_floor);
        safeplace_email = (EditText) findViewById(R.id.safeplace_email);
        safeplace_email1 = (EditText) findViewById(R.id.safeplace_email1);
        safeplace_email2 = (EditText) findViewById(R.id.safeplace_email2);

        editAddresstext = (EditText) findViewById(R.id.editAddresstext);

        safeplace_address = (EditText) findViewById(R.id.safeplace_address);

        safePlace_Notify_on_Exit_switch = (Switch) findViewById(R.id.safePlace_Notify_on_Exit_switch);
        safePlace_Notify_on_Entry_switch = (Switch) findViewById(R.id.safePlace_Notify_on_Entry_switch);
        snackView = findViewById(R.id.safeplacesLayout);
        edit_address_layout = (LinearLayout) findViewById(R.id.edit_address_layout);
        add_address_layout = (LinearLayout) findViewById(R.id.add_address_layout);

        // The contact icons are attached to the email fields found just above, so this call has to
        // come after those lookups.
        setContactListner();

        wifiDetails = new HashMap<>();

        // In add mode the spinner offers networks from the last WiFi scan. In edit mode it offers
        // only the stored SSID, so the network cannot be changed while editing.
        if (!mActivity.equalsIgnoreCase("Edit")) {

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getScanResults returns the results of the last completed scan rather than starting a
            // new one; a null result leaves the list empty.
            List<ScanResult> results = wifiManager.getScanResults();
            wifiManager.getConfiguredNetworks();
            if (results != null) {

                for (ScanResult result : results) {

                    Log.d("scanned", result.SSID);

                    // An SSID seen from several access points is listed once, and the BSSID kept
                    // for it is the one from the first matching scan result.
                    if (!safeplace_wifi_ssid_list.contains(result.SSID)) {

                        safeplace_wifi_ssid_list.add(result.SSID);
                        wifiDetails.put(result.SSID, result.BSSID);

                        Log.d("scanned BSSID", result.BSSID);
                    }
                }
            }
        } else {

            safeplace_wifi_ssid_list.add(mMySafePlace.getWifiSSID());
            wifiDetails.put(mMySafePlace.getWifiSSID(), mMySafePlace.getWifiBSSID());
        }

        // An empty list leaves the spinner with no selected item, which ValidateUI reports as no
        // WiFi available.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.wifi_ssid_item, safeplace_wifi_ssid_list);
        adapter.setDropDownViewResource(R.layout.wifi_ssid_item);

        safeplace_wifi_ssid.setAdapter(adapter);

        autocompleteFragment = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // Biases autocomplete toward the reference point using a zero-size box whose two corners
        // are the same point; with no stored fix this is 0,0.
        autocompleteFragment.setBoundsBias(new LatLngBounds(new LatLng(mLatitude, mLongitude), new LatLng(mLatitude, mLongitude)));
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {

            @Override
            public void onPlaceSelected(Place place) {
                Log.i("TAG", "Place: " + place.getName() + "   " + place.getAddress());
                // Only stores the selection; ValidateUI reads mPlace when done is pressed.
                mPlace = place;
            }

            @Override
            public void onError(Status status) {
                Log.i("TAG", "An error occurred: " + status);
            }
        });
        // Edit mode fills every field from the loaded record and shows the stored address instead
        // of the search box.
        if (mActivity.equalsIgnoreCase("Edit")) {

            safeplace_location_name.setText(mMySafePlace.getLocationName());
            safeplace_message.setText(mMySafePlace.getMessage());
            autocompleteFragment.setText(mMySafePlace.getAddress());
            safeplace_floor.setText(mMySafePlace.getFloorAPT());
            safeplace_email.setText(mMySafePlace.getEmail1());
            safeplace_email1.setText(mMySafePlace.getEmail2());
            safeplace_email2.setText(mMySafePlace.getEmail3());

            // The switches are only ever turned off here. A stored value of 1 leaves whatever
            // checked state the layout gives them, and updateToServer reads the switches back into
            // the model.
            if (mMySafePlace.getNotifyEnter() == 0) {

                safePlace_Notify_on_Entry_switch.setChecked(false);
            }

            if (mMySafePlace.getNotifyExit() == 0) {

                safePlace_Notify_on_Exit_switch.setChecked(false);
            }

            editAddresstext.setText(mMySafePlace.getAddress());
            // The address is shown read-only and the add layout is hidden, so in edit mode the
            // stored address is kept unless a place is picked some other way.
            editAddresstext.setEnabled(false);

            edit_address_layout.setVisibility(View.VISIBLE);
            add_address_layout.setVisibility(View.GONE);
        } else {

            // Add mode opens the place picker when the address field is clicked. Both Play
            // services exceptions are only logged, so the picker simply does not open.
            editAddresstext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                        startActivityForResult(builder.build(AddSafePlace.this), PLACE_PICKER_REQUEST);
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Index 2 of getCompoundDrawables is the right drawable, the icon that the touch listener
        // below tests against.
        editAddresstext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_my_location_tracker, 0);
        editAddresstext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as tapping the icon when the raw X is at or beyond the
                    // right edge minus the icon width; for example, a right edge of 1000 with a 48
                    // px icon accepts X values of 952 or more.
                    if (event.getRawX() >= (editAddresstext.getRight() - editAddresstext.getCompoundDrawables()[DRAWABLE_RIGHT]
                            .getBounds().width())) {

                        try {
                            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                            startActivityForResult(builder.build(AddSafePlace.this), PLACE_PICKER_REQUEST);
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        }

                        // Returning true consumes the release, so the click listener does not open
                        // a second picker for the same tap.
                        return true;
                    }
                }
                // Touches off the icon return false, so normal handling continues, including the
                // click listener in add mode.
                return false;
            }
        });
    }

    //Add Contact Listner
    private void setContactListner() {

        // Index of the right drawable in the array from getCompoundDrawables, which is ordered
        // left, top, right, bottom.
        final int DRAWABLE_RIGHT = 2;

        safeplace_email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        safeplace_email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Icon taps open the picker only while the PurStatus preference is false;
                    // otherwise the touch falls through to normal text handling.
                    if (!App.getPref().getBoolean("PurStatus")) {
                        if (event.getRawX() >= (safeplace_email.getRight() - safeplace_email.getCompoundDrawables()[DRAWABLE_RIGHT]
                                .getBounds().width())) {

                            Toast.makeText(AddSafePlace.this, "Trying to connect ", Toast.LENGTH_SHORT).show();

                            // Records the target field before launching, since the chosen number
                            // arrives later in showEmailList and is written into editTextTemp.
                            editTextTemp = safeplace_email;
                            doLaunchContactPicker();

                            return true;
                        }
                    }
                }
                return false;
            }
        });

        safeplace_email1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        // Same icon hit test and PurStatus rule as the first field, with safeplace_email1 as the
        // target.
        safeplace_email1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!App.getPref().getBoolean("PurStatus")) {
                        if (event.getRawX() >= (safeplace_email1.getRight() - safeplace_email1.getCompoundDrawables()[DRAWABLE_RIGHT]
                                .getBounds().width())) {

                            Toast.makeText(AddSafePlace.this, "Trying to connect ", Toast.LENGTH_SHORT).show();

                            editTextTemp = safeplace_email1;
                            doLaunchContactPicker();

                            return true;
                        }
                    }
                }
                return false;
            }
        });

        safeplace_email2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        // Same icon hit test and PurStatus rule as the first field, with safeplace_email2 as the
        // target.
        safeplace_email2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!App.getPref().getBoolean("PurStatus")) {
                        if (event.getRawX() >= (safeplace_email2.getRight() - safeplace_email2.getCompoundDrawables()[DRAWABLE_RIGHT]
                                .getBounds().width())) {

                            Toast.makeText(AddSafePlace.this, "Trying to connect ", Toast.LENGTH_SHORT).show();

                            editTextTemp = safeplace_email2;
                            doLaunchContactPicker();

                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    //region Android Life Cycle

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates can be requested only on a connected client. onConnected loads just the last
        // location, so periodic updates start on a later resume or on the retry path in
        // ValidateUI.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();

        // Done runs validation and submission, and returns true whether or not the form passes.
        if (id == R.id.profile_done) {
            ValidateUI();
            return true;
        } else if (id == android.R.id.home) {
            // The Up button acts like Back and leaves without saving.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the form in screen order, copies each accepted value into mMySafePlace, and stops at
     * the first failure by marking the field or showing a dialog; it calls updateToServer only
     * when every check passes. Because it returns early, a failed attempt can leave the model
     * partly updated, and the next attempt overwrites those values.
     */
    private void ValidateUI() {

        // Falls back to an empty user name when UNAME is missing from the CreateUser preferences.
        mMySafePlace.setUserName(prefs.getString("UNAME", ""));


        // equalsIgnoreCase("") matches only empty text, so a name made only of spaces passes.
        if (safeplace_location_name.getText().toString().equalsIgnoreCase("")) {

            safeplace_location_name.setError("Please Enter Location Name");
            safeplace_location_name.requestFocus();
            return;
        } else {
            mMySafePlace.setLocationName(safeplace_location_name.getText().toString());
        }

        if (safeplace_message.getText().toString().equalsIgnoreCase("")) {

            safeplace_message.setError("Please Enter a Valid Message");
            safeplace_message.requestFocus();
            return;
        } else {
            mMySafePlace.setMessage(safeplace_message.getText().toString());
        }

        // Clears all three contacts first, so a field emptied since the last attempt or since the
        // record was loaded does not keep its old value.
        mMySafePlace.setEmail1("");
        mMySafePlace.setEmail2("");
        mMySafePlace.setEmail3("");

        // A contact is accepted as an email when it matches Patterns.EMAIL_ADDRESS; otherwise it
        // is accepted as a phone entry only if it has no ASCII letter and none of the listed
        // symbols. For example, "555 0100" and "+15550100" pass, while "abc" (letter) and
        // "555-0100" (hyphen) are rejected.
        if (!safeplace_email.getText().toString().equalsIgnoreCase("")) {

            if (isEmailValid(safeplace_email.getText().toString())) {

                mMySafePlace.setEmail1(safeplace_email.getText().toString());
            } else {

                boolean hasAlphabet = Pattern.compile("[a-z]",
                        Pattern.CASE_INSENSITIVE).matcher(safeplace_email.getText().toString()).find();
                boolean hasSpecial = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]").matcher(safeplace_email.getText().toString()).find();
                if (hasAlphabet || hasSpecial) {

                    safeplace_email.setError("Please Enter Email/Phone");
                    safeplace_email.requestFocus();
                    return;
                } else {

                    mMySafePlace.setEmail1(safeplace_email.getText().toString());
                }
            }
        } else {

            // An empty field is an error only when the other two are also empty, so at least one
            // contact is required. When all three are empty the first field gets the error because
            // it is checked first.
            if (safeplace_email1.getText().toString().equalsIgnoreCase("") && safeplace_email2.getText().toString().equalsIgnoreCase("")) {

                safeplace_email.setError("Please Enter Email/Phone");
                safeplace_email.requestFocus();
                return;
            }
        }

        // The second contact follows the same rules and is stored as Email2; only the error text
        // differs.
        if (!safeplace_email1.getText().toString().equalsIgnoreCase("")) {

            if (isEmailValid(safeplace_email1.getText().toString())) {
                mMySafePlace.setEmail2(safeplace_email1.getText().toString());
            } else {
                boolean hasAlphabet = Pattern.compile("[a-z]",
                        Pattern.CASE_INSENSITIVE).matcher(safeplace_email1.getText().toString()).find();
                boolean hasSpecial = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]").matcher(safeplace_email1.getText().toString()).find();
                if (hasAlphabet || hasSpecial) {

                    safeplace_email1.setError("Please Enter Correct email address");
                    safeplace_email1.requestFocus();
                    return;
                } else {

                    mMySafePlace.setEmail2(safeplace_email1.getText().toString());
                }
            }
        } else {

            if (safeplace_email.getText().toString().equalsIgnoreCase("") && safeplace_email2.getText().toString().equalsIgnoreCase("")) {

                safeplace_email1.setError("Please Enter Email/Phone");
                safeplace_email1.requestFocus();
                return;
            }
        }

        // The third contact follows the same rules and is stored as Email3.
        if (!safeplace_email2.getText().toString().equalsIgnoreCase("")) {

            if (isEmailValid(safeplace_email2.getText().toString())) {

                mMySafePlace.setEmail3(safeplace_email2.getText().toString());
            } else {
                boolean hasAlphabet = Pattern.compile("[a-z]",
                        Pattern.CASE_INSENSITIVE).matcher(safeplace_email2.getText().toString()).find();
                boolean hasSpecial = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]").matcher(safeplace_email2.getText().toString()).find();
                if (hasAlphabet || hasSpecial) {

                    safeplace_email2.setError("Please Enter Correct Email/Phone");
                    safeplace_email2.requestFocus();
                    return;
                } else {

                    mMySafePlace.setEmail3(safeplace_email2.getText().toString());
                }
            }
        } else {

            if (safeplace_email.getText().toString().equalsIgnoreCase("") && safeplace_email1.getText().toString().equalsIgnoreCase("")) {

                safeplace_email2.setError("Please Enter Email/Phone");
                safeplace_email2.requestFocus();
                return;
            }
        }

        // A picked place supplies the address and coordinates and must lie within 200 m of the
        // reference point. For example, a place 0.002 degrees of latitude north is about 222 m
        // away and is rejected.
        if (mPlace != null) {
            // The address is copied only when present, but the coordinates are always taken from
            // the place.
            if (mPlace.getAddress() != null) {
                mMySafePlace.setAddress(mPlace.getAddress().toString());
            }
            mMySafePlace.setLatitude(mPlace.getLatLng().latitude + "");
            mMySafePlace.setLongitude(mPlace.getLatLng().longitude + "");

            Location locationA = new Location("locationA");

            locationA.setLatitude(mPlace.getLatLng().latitude);
            locationA.setLongitude(mPlace.getLatLng().longitude);

            Location locationB = new Location("locationB");

            locationB.setLatitude(mLatitude);
            locationB.setLongitude(mLongitude);

            // distanceTo returns metres along the ellipsoid between the picked place and the last
            // known fix.
            double distance = locationA.distanceTo(locationB);
            Log.d(TAG, ": distance" + distance);

            // On rejection the reference point is refreshed, by starting updates when connected or
            // by connecting otherwise, so a newer fix may be in place before the user tries again.
            if (distance > 200.0) {

                showErrorMessage("Error", "Please Enter the Correct Address");

                if (mGoogleApiClient.isConnected())
                    startLocationUpdates();
                else {
                    mGoogleApiClient.connect();

                }
                return;
            }
        } else if (!mActivity.equalsIgnoreCase("Edit")) {

            showErrorMessage("Error", "Please Enter the Address");
            return;
        }

        // The floor or apartment value may be empty and is stored as typed.
        mMySafePlace.setFloorAPT(safeplace_floor.getText().toString());


        // The selected item is null only when the spinner list is empty.
        if (safeplace_wifi_ssid.getSelectedItem() == null) {
            showErrorMessage("Error", "There is no WiFi available. Please move to some WiFi zone.");
            return;
        } else {
            String wifi_ssid = safeplace_wifi_ssid.getSelectedItem().toString();
            // Looks up the BSSID recorded for this SSID; in edit mode this is the stored BSSID.
            String wifi_bssid = wifiDetails.get(wifi_ssid);

            // An empty selected SSID leaves the model's SSID and BSSID unchanged.
            if (!wifi_ssid.equalsIgnoreCase("")) {
                mMySafePlace.setWifiSSID(wifi_ssid);
                mMySafePlace.setWifiBSSID(wifi_bssid);
            }
        }
        // The status is "Connected" when the chosen SSID equals the one AppConfig reports as
        // current (ignoring case), and "Scanned" otherwise.
        if(mMySafePlace.getWifiSSID().equalsIgnoreCase(AppConfig.getCurrentSsid(this)))
        { mMySafePlace.setWifiStatus("Connected");}
        else
        {mMySafePlace.setWifiStatus("Scanned");}

        // Every record that passes validation is saved with notifications on.
        mMySafePlace.setNotificationStatus("Yes");
        updateToServer();
    }

    @Override
    protected void onStop() {
        // After disconnecting, isConnected is false, so onResume and stopLocationUpdates do
        // nothing until something calls connect again.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // stopLocationUpdates removes updates only while the client is still connected.
        stopLocationUpdates();
        super.onDestroy();
    }

    //endregion
    //region Upadate To Server
    private void updateToServer() {

        // Posts the add-safe-place request built from mMySafePlace through Volley while an
        // indeterminate progress dialog is shown. The dialog is dismissed on the response, error
        // and no-network paths, and edit mode uses a different title.
        String strTitle = getResources().getString(R.string.Add_Safe_Places);
        if (mActivity.equalsIgnoreCase("Edit")) {
            strTitle = "Updating Safe Places";
        }

        final MaterialDialog materialDialog = new MaterialDialog.Builder(this).title(strTitle).
                content(R.string.pleasewait).progress(true, 0).progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black)).titleColor(getResources().getColor(R.color.black)).show();

        // App.Debug gates verbose request logging.
        if (App.Debug)
            Log.d(TAG, "sendDataTOServer");

        try {

            // UserID and DeviceID fall back to the literal text "null" when unset.
            String userId = App.myPref.getString("UserID", "null");
            String deviceId = App.myPref.getString("DeviceID", "null");
            // Reloads the reference point from preferences so the reported current location is the
            // latest persisted fix.
            if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {

                mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));

                Log.e(TAG + " Location Details", mLatitude + " | " + mLongitude);
            }
            // regId comes from the CreateUser preferences and falls back to an empty string.
            String regId = prefs.getString("regId", "");

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("UserID", userId);
            jsonObject.put("DeviceID", deviceId);
            jsonObject.put("GCMRegKey", regId);
            jsonObject.put("GCMProjectKey", "YOUR_GCM_SENDER_ID");
            jsonObject.put("Username", mMySafePlace.getUserName());
            jsonObject.put("AppPurchaseState", App.getPref().getBoolean("PurStatus"));
            // Whole seconds since the epoch, shared by both location objects; for example, 12,345
            // ms becomes 12.
            long unixTime = System.currentTimeMillis() / 1000L;
            JSONObject jsonObjectCurrentLocation = new JSONObject();

            jsonObjectCurrentLocation.put("Latitude", mLatitude);
            jsonObjectCurrentLocation.put("Longitude", mLongitude);
            jsonObjectCurrentLocation.put("Ticks", unixTime);

            jsonObject.put("Location", jsonObjectCurrentLocation);

            // The WiFiInfo array always carries exactly one entry, for the chosen network.
            JSONArray jsonArrayWiFiInfo = new JSONArray();

            JSONObject jsonObjectWiFiInfo = new JSONObject();

            jsonObjectWiFiInfo.put("SSID", mMySafePlace.getWifiSSID());

            // A null or empty BSSID is replaced by a fixed literal, so the BSSID key is always
            // present.
            if (!(mMySafePlace.getWifiBSSID() == null || mMySafePlace.getWifiBSSID().equalsIgnoreCase(""))) {
                jsonObjectWiFiInfo.put("BSSID", mMySafePlace.getWifiBSSID());
            } else {
                jsonObjectWiFiInfo.put("BSSID", "00:00:00:00:00:00");
            }

            JSONObject jsonObjectWiFiLocation = new JSONObject();

            // The model's coordinate strings are parsed back to doubles. They come from the picked
            // place or, in edit mode, the loaded record; parseDouble throws an unchecked exception
            // for null or non-numeric text.
            jsonObjectWiFiLocation.put("Latitude", Double.parseDouble(mMySafePlace.getLatitude()));
            jsonObjectWiFiLocation.put("Longitude", Double.parseDouble(mMySafePlace.getLongitude()));
            jsonObjectWiFiLocation.put("Ticks", unixTime);

            jsonObjectWiFiInfo.put("Location", jsonObjectWiFiLocation);
            jsonObjectWiFiInfo.put("LocDescription", mMySafePlace.getFloorAPT());

            jsonArrayWiFiInfo.put(jsonObjectWiFiInfo);
            jsonObject.put("WiFiInfo", jsonArrayWiFiInfo);


            JSONArray jsonArrayResQEmails = new JSONArray();

            JSONObject jsonObjectResQEmail = new JSONObject();
            JSONObject jsonObjectResQEmail1 = new JSONObject();
            JSONObject jsonObjectResQEmail2 = new JSONObject();

            // The first contact entry is always added: a valid email goes under "Email", and
            // anything else, including an empty value, goes under "Mobile". The second and third
            // are added only when non-empty, so the array holds one to three objects.
            if (isEmailValid(mMySafePlace.getEmail1())) {
                jsonObjectResQEmail.put("Email", mMySafePlace.getEmail1());
            } else {
                jsonObjectResQEmail.put("Mobile", mMySafePlace.getEmail1());
            }

            jsonArrayResQEmails.put(jsonObjectResQEmail);

            if (!mMySafePlace.getEmail2().equalsIgnoreCase("")) {

                if (isEmailValid(mMySafePlace.getEmail2())) {
                    jsonObjectResQEmail1.put("Email", mMySafePlace.getEmail2());
                } else {
                    jsonObjectResQEmail1.put("Mobile", mMySafePlace.getEmail2());
                }
                jsonArrayResQEmails.put(jsonObjectResQEmail1);
            }

            if (!mMySafePlace.getEmail3().equalsIgnoreCase("")) {


                if (isEmailValid(mMySafePlace.getEmail3())) {

                    jsonObjectResQEmail2.put("Email", mMySafePlace.getEmail3());
                } else {

                    jsonObjectResQEmail2.put("Mobile", mMySafePlace.getEmail3());
                }

                jsonArrayResQEmails.put(jsonObjectResQEmail2);
            }

            jsonObject.put("ResQEmails", jsonArrayResQEmails);

            // The switch states are copied into the model here because the database write in the
            // response handler stores them; they are not part of this request body.
            if (safePlace_Notify_on_Exit_switch.isChecked()) {
                mMySafePlace.setNotifyExit(1);
            } else {
                mMySafePlace.setNotifyExit(0);
            }

            if (safePlace_Notify_on_Entry_switch.isChecked()) {
                mMySafePlace.setNotifyEnter(1);
            } else {
                mMySafePlace.setNotifyEnter(0);
            }
            jsonObject.put("LocationName", mMySafePlace.getLocationName());
            jsonObject.put("Message", mMySafePlace.getMessage());

            if (App.Debug)
                Log.d(TAG, "sendDataTOServer" + jsonObject.toString());

            // The port comes from AppConfig.Port_AddSafePlace, so the add and notify requests can
            // use different ports.
            String postUrl = "https://app-server.example:" + AppConfig.Port_AddSafePlace + "/rest/ResQ_AddSafePlace";

            // Without a network no request is queued; the dialog is closed and a snackbar is shown
            // instead.
            if (AppConfig.isNetworkAvailable(this)) {

                final PostApi jsonObjectRequest = new PostApi(Request.Method.POST, postUrl, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        materialDialog.dismiss();
                        if (App.Debug)
                            Log.d(TAG, "onResponse" + response.toString());

                        try {

                            // A reply without a Status key only closes the dialog, and the
                            // activity stays open.
                            if (response.has("Status")) {

                                String htmlCode = response.getString("Status");

                                // A "fail" status shows the server's ErrorMsg and keeps the form
                                // open for another attempt.
                                if (htmlCode.equalsIgnoreCase("fail")) {

                                    String message = response.getString("ErrorMsg");
                                    showErrorMessage("Error", message );

                                } else if (htmlCode.equalsIgnoreCase("ok")) {

                                    // The identifier stays empty when Data is absent; getString
                                    // throws JSONException when Data lacks Identifier, which skips
                                    // the database write and finish.
                                    JSONObject jsonObjectData = null;
                                    String identifier = "";
                                    if (response.has("Data")) {

                                        jsonObjectData = response.getJSONObject("Data");
                                        identifier = jsonObjectData.getString("Identifier");
                                    }
                                    // Edit mode updates the existing row using oldSSID; add mode
                                    // inserts a new row.
                                    if(mActivity.equalsIgnoreCase("Edit")) {

                                        mMySafePlace.setIdentifier(identifier);
                                        //Update this Object
                                        App.mDBHandler.updateMyPlacesAddPlace(mMySafePlace,oldSSID);
                                    }else {

                                        mMySafePlace.setIdentifier(identifier);
                                        //Insert the Object
                                        App.mDBHandler.addMyPlaces(mMySafePlace);
                                    }

                                    // After the local write, an "Entry" notification request is
                                    // queued, and finish runs right away without waiting for that
                                    // reply.
                                    JSONObject notificationObject = createBlobData(mMySafePlace, "Entry");

                                    upDateNotifyServer(notificationObject);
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
                        // Every Volley error, including timeouts and server error codes, shows the
                        // same no-internet snackbar.
                        materialDialog.dismiss();
                        Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();

                        if (App.Debug)
                            Log.d(TAG, "onErrorResponse" + error.toString());
                    }
                });
                // Queuing is asynchronous; both listeners run later on the main thread.
                App.getVolleyQueue().add(jsonObjectRequest);
            } else {
                materialDialog.dismiss();
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }

        } catch (JSONException e) {
            // A JSON building failure is only logged, and no request is sent.
            e.printStackTrace();
        }
    }
    //endregion

    // Validate EMail
    private boolean isEmailValid(CharSequence email) {
        // The whole text must match Android's EMAIL_ADDRESS pattern. An empty string does not
        // match, so callers route it to the phone branch.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //region Create Notification Update Data
    private JSONObject createBlobData(MySafePlace mySafePlaceData, String notifyType) {

        // Builds the notification body. It mirrors the add request but has no LocationName, adds
        // NotificationType, sends the WiFi coordinates as the model's strings without Ticks, and
        // reads regId from App.getPref instead of the CreateUser preferences.
        String userId = App.myPref.getString("UserID", "null");
        String deviceId = App.myPref.getString("DeviceID", "null");
        // These locals hide the fields of the same name and stay 0,0 when no fix has been
        // persisted.
        double mLongitude=0,mLatitude=0;
        if (App.getPref().getString("prevLatitude") != null && !(App.getPref().getString("prevLatitude")).equals("")) {

            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));

            Log.e("getCurrentSsid", mLatitude + " | " + mLongitude);
        }
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("UserID", userId);
            jsonObject.put("DeviceID", deviceId);
            jsonObject.put("GCMRegKey", App.getPref().getString("regId", ""));
            jsonObject.put("GCMProjectKey", "YOUR_GCM_SENDER_ID");
            jsonObject.put("Username", mySafePlaceData.getUserName());
            jsonObject.put("AppPurchaseState", App.getPref().getBoolean("PurStatus"));
            long unixTime = System.currentTimeMillis() / 1000L;
            JSONObject jsonObjectCurrentLocation = new JSONObject();

            jsonObjectCurrentLocation.put("Latitude", mLatitude);
            jsonObjectCurrentLocation.put("Longitude", mLongitude);
            jsonObjectCurrentLocation.put("Ticks", unixTime);
            jsonObject.put("Location", jsonObjectCurrentLocation);

            JSONArray jsonArrayWiFiInfo = new JSONArray();

            JSONObject jsonObjectWiFiInfo = new JSONObject();
            jsonObjectWiFiInfo.put("SSID", mySafePlaceData.getWifiSSID());

            if (!(mySafePlaceData.getWifiBSSID()==null || mySafePlaceData.getWifiBSSID().equalsIgnoreCase(""))) {
                jsonObjectWiFiInfo.put("BSSID", mySafePlaceData.getWifiBSSID());
            }else
            {
                jsonObjectWiFiInfo.put("BSSID", "00:00:00:00:00:00");
            }

            JSONObject jsonObjectWiFiLocation = new JSONObject();

            jsonObjectWiFiLocation.put("Latitude", mySafePlaceData.getLatitude());
            jsonObjectWiFiLocation.put("Longitude", mySafePlaceData.getLongitude());

            jsonObjectWiFiInfo.put("Location", jsonObjectWiFiLocation);
            jsonObjectWiFiInfo.put("LocDescription", mySafePlaceData.getFloorAPT());

            jsonArrayWiFiInfo.put(jsonObjectWiFiInfo);
            jsonObject.put("WiFiInfo", jsonArrayWiFiInfo);
            jsonObject.put("Message", mySafePlaceData.getMessage());


            JSONArray jsonArrayResQEmails = new JSONArray();

            JSONObject jsonObjectResQEmail = new JSONObject();
            JSONObject jsonObjectResQEmail1 = new JSONObject();
            JSONObject jsonObjectResQEmail2 = new JSONObject();

            // Same contact encoding as updateToServer: the first entry is always present, and the
            // others are added only when non-empty.
            if (isEmailValid(mySafePlaceData.getEmail1())) {
                jsonObjectResQEmail.put("Email", mySafePlaceData.getEmail1());
            } else {
                jsonObjectResQEmail.put("Mobile", mySafePlaceData.getEmail1());
            }

            jsonArrayResQEmails.put(jsonObjectResQEmail);

            if (!mySafePlaceData.getEmail2().equalsIgnoreCase("")) {

                if (isEmailValid(mySafePlaceData.getEmail2())) {
                    jsonObjectResQEmail1.put("Email", mySafePlaceData.getEmail2());
                } else {
                    jsonObjectResQEmail1.put("Mobile", mySafePlaceData.getEmail2());
                }

                jsonArrayResQEmails.put(jsonObjectResQEmail1);
            }

            if (!mySafePlaceData.getEmail3().equalsIgnoreCase("")) {

                if (isEmailValid(mySafePlaceData.getEmail3())) {
                    jsonObjectResQEmail2.put("Email", mySafePlaceData.getEmail3());
                } else {
                    jsonObjectResQEmail2.put("Mobile", mySafePlaceData.getEmail3());
                }
                jsonArrayResQEmails.put(jsonObjectResQEmail2);
            }

            jsonObject.put("ResQEmails", jsonArrayResQEmails);

            // The caller chooses the type; the only call in this class passes "Entry".
            jsonObject.put("NotificationType", notifyType);


            Log.d(TAG, "createBlobData: " + jsonObject.toString());

        } catch (JSONException e) {
            // A failed put is only logged, and the object is returned with whatever keys were
            // added before the failure.
            e.printStackTrace();
        }

        return jsonObject;
    }

    //endregion
    //region GooApi Client And Location Update

    protected void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates: ");
        // Requests fine location under REQUEST_LOCATION_INI when it is missing; otherwise it asks
        // for periodic fixes. onResume and ValidateUI check isConnected before calling, but the
        // permission callback calls it directly.
        if ((ActivityCompat.checkSelfPermission(AddSafePlace.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {


            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_INI);
        } else {

            // Passing this makes onLocationChanged receive each fix at the intervals set in
            // createLocationRequest.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    protected void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates: ");
        // Removal is attempted only on a connected client.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
    }

    /**
     * Registers this activity for connection callbacks and failures, adds the location API, then
     * prepares mLocationRequest. onCreate calls it before anything else touches mGoogleApiClient.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    /**
     * Prepares a high-accuracy request for a fix every 10 s, delivered no more often than every 5
     * s.
     */
    protected void createLocationRequest() {
        Log.d(TAG, "createLocationRequest: ");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // A connection only loads the last known location; it does not start periodic updates.
        Log.i(TAG, "Connected to GoogleApiClient");
        initialiseGoogleClient();
    }

    /**
     * Requests fine location under REQUEST_LOCATION when it is missing. Otherwise it reads the
     * last known location once, and only while mCurrentLocation is still null, so a fix from
     * onLocationChanged is never replaced; the value is kept only in mCurrentLocation, not in the
     * reference point.
     */
    private void initialiseGoogleClient() {
        if ((ActivityCompat.checkSelfPermission(AddSafePlace.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else if (mCurrentLocation == null) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        // Reconnects after a suspension; onConnected then runs again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: ");
        // Each fix moves the reference point and persists it as strings under prevLatitude and
        // prevLongitude, which onCreate, updateToServer and createBlobData read back.
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();

        App.getPref().put("prevLatitude", String.valueOf(mCurrentLocation.getLatitude()));
        App.getPref().put("prevLongitude", String.valueOf(mCurrentLocation.getLongitude()));

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failure is only logged, and no resolution is attempted.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                // An empty grantResults, as when the request is cancelled, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(AddSafePlace.this, "Permission Granted", Toast.LENGTH_SHORT).show();
                    initialiseGoogleClient();
                } else {
                    // On denial, Re-Try asks for the permission again under the same code, while
                    // I'M SURE does nothing and leaves location unavailable.
                    showDialogOK("Without this permission the app is unable to find your location. Are you sure you want to deny this permission?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(AddSafePlace.this,
                                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:

                                            break;
                                    }
                                }
                            });
                }
                break;

            case REQUEST_LOCATION_INI:

                // A grant calls startLocationUpdates again, which now requests updates.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(AddSafePlace.this, "Permission Granted", Toast.LENGTH_SHORT).show();
                    startLocationUpdates();

                } else {
                    showDialogOK("Without this permission the app is unable to find your location. Are you sure you want to deny this permission?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(AddSafePlace.this,
                                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_INI);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:

                                            break;
                                    }
                                }
                            });

                }
                break;
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                // A grant opens the contact picker directly; a denial only shows a toast, and the
                // icon tap has no further effect.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContactList();

                } else {
                    Toast.makeText(this, "Permission not found . Please GoTo Apps Setting and Enable the Permission", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument:
     * BUTTON_POSITIVE for Re-Try and BUTTON_NEGATIVE for I'M SURE.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Re-Try", okListener)
                .setNegativeButton("I'M SURE", okListener)
                .create()
                .show();
    }

    // Update Data
    private void upDateNotifyServer(final JSONObject jsonObject) {

        // Posts the notification body without any UI and only logs the reply. With no network
        // nothing is sent and nothing is shown.
        Log.d(TAG, "upDateNotifyServer:After Asyn ");

        // The port comes from AppConfig.Port_SafePlaceNotify.
        String notificationChangeUrl = "https://app-server.example:" + AppConfig.Port_SafePlaceNotify + "/rest/ResQ_SafePlaceNotify";
        if (AppConfig.isNetworkAvailable(this)) {

            final PostApi jsonObjectRequest = new PostApi(Request.Method.POST, notificationChangeUrl, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (App.Debug)
                        Log.d("upDateNotifyServer Asyn", "upDateNotifyServer" + response.toString());

                    try {
                        if (response.has("Status")) {

                            String htmlCode = response.getString("Status");

                            if (htmlCode.equalsIgnoreCase("fail")) {

                                response.getString("ErrorMsg");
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
            App.getVolleyQueue().add(jsonObjectRequest);
        }
    }
    //endregion

    //region Launch Contact Picker
    public void doLaunchContactPicker() {

        // When READ_CONTACTS is missing, the picker opens from onRequestPermissionsResult after a
        // grant instead of here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // The permission is requested again after an earlier denial too.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            getContactList();
        }
    }

    /**
     * Opens the system contact picker; the chosen contact's URI comes back to onActivityResult
     * under CONTACT_PICKER_RESULT.
     */
    private void getContactList() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled picker, is only logged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case PLACE_PICKER_REQUEST:

                    if (requestCode == PLACE_PICKER_REQUEST) {

                        if (resultCode == RESULT_OK) {
                            // Stores the picked place for ValidateUI and shows its address in the
                            // field.
                            Place place = PlacePicker.getPlace(data, this);
                            String toastMsg = String.format("Place: %s", place.getName());

                            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();

                            mPlace = place;
                            editAddresstext.setText(place.getAddress());
                        }
                    }
                    break;

                case CONTACT_PICKER_RESULT:

                    Cursor cursorContactData = null;
                    List<String> emailList = new ArrayList<String>();

                    try {
                        Uri result = data.getData();
                        Log.v(TAG, "Got a contact result: " + result.toString());
                        // retrieveContactNumber reads uriContact, so it must be set before that
                        // call below.
                        uriContact = result;
                        String id = result.getLastPathSegment();

                        cursorContactData = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);

                        int nameIdx = cursorContactData.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        int emailIdx = cursorContactData.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                        // The list offered to the user comes from retrieveContactNumber, which
                        // returns the contact's phone numbers.
                        emailList = retrieveContactNumber();

                    } catch (Exception e) {
                        Log.e(TAG, "Failed to get email data", e);
                    } finally {
                        if (cursorContactData != null) {
                            cursorContactData.close();
                        }

                        // This runs in finally, so after an exception the still-empty list leads
                        // to the "No Email" toast instead of a dialog.
                        if (emailList.isEmpty()) {

                            Toast.makeText(this, "No Email for Selected Contact", Toast.LENGTH_LONG).show();
                        } else {

                            showEmailList(emailList);
                        }
                    }
                    break;
            }

        } else {
            Log.w(TAG, "Warning: activity result not ok");
        }
    }
    //endregion


    private List<String> retrieveContactNumber() {

        // Resolves the picked contact URI to its _ID, then collects every phone number row for
        // that id in cursor order. Duplicates are kept, and a contact with no numbers yields an
        // empty list.
        List<String> contactNumbers = new ArrayList<String>();


        Cursor contactLookupCursor = getContentResolver().query(uriContact,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        // When the lookup returns no row, contactID keeps its value from an earlier pick.
        if (contactLookupCursor.moveToFirst()) {
            contactID = contactLookupCursor.getString(contactLookupCursor.getColumnIndex(ContactsContract.Contacts._ID));
        }
        contactLookupCursor.close();

        Log.d(TAG, "Contact ID: " + contactID);

        // Using the contact ID now we will get contact phone number
        Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                "contact_id = ? AND 12", new String[]{contactID}, null);

        String contactPhone = null;
        if (phoneCursor != null) {

            // Loop Through All The Numbers
            while (phoneCursor.moveToNext()) {

                contactPhone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Add Phone Number
                contactNumbers.add(contactPhone);

                Log.d(TAG, "Contact Phone Number: " + contactPhone);
            }
        }
        phoneCursor.close();

        Log.d(TAG, "Contact Phone Number: " + contactPhone);

        return contactNumbers;
    }

    //region Show Email List
    private void showEmailList(final List<String> emailList) {
        // Shows the numbers as a single-choice list. Picking one opens a confirmation dialog, and
        // only its Ok writes the value into editTextTemp, the field whose icon started the flow;
        // Cancel or dismissing leaves the field unchanged.
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddSafePlace.this);

            alertDialog.setTitle("Select Phone ");

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(AddSafePlace.this, android.R.layout.select_dialog_singlechoice);

            for (int i = 0; i < emailList.size(); i++) {
                arrayAdapter.add(emailList.get(i));
            }

            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }

                    });

            alertDialog.setAdapter(arrayAdapter,
                    new DialogInterface.OnClickListener() {

                        public void onClick(
                                final DialogInterface dialog,
                                int which) {

                            // The item is captured before the inner dialog opens, because that
                            // dialog's listener runs later.
                            final String strName = arrayAdapter.getItem(which);

                            AlertDialog.Builder builderInner = new AlertDialog.Builder(
                                    AddSafePlace.this);
                            builderInner.setMessage(strName);
                            builderInner.setTitle("You have selected. ");
                            builderInner.setPositiveButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            editTextTemp.setText(strName);
                                            dialog.dismiss();
                                        }
                                    });
                            builderInner.show();

                        }
                    });

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Show Message
    private void showErrorMessage(String title, String message) {

        // Shows a titled dialog whose Ok only dismisses it; callers return right after showing it,
        // so nothing waits for the user.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                AddSafePlace.this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

        builder.show();
    }
    //endregion

    private boolean checkPhoneNumber(String strPhoneNumber) {

        // Applies the same phone rule as ValidateUI: true when the text has no ASCII letter and
        // none of the listed symbols. For example, "555 0100" gives true, "555-0100" gives false,
        // and an empty string gives true.
        boolean hasAlphabet = Pattern.compile("[a-z]",
                Pattern.CASE_INSENSITIVE).matcher(strPhoneNumber).find();
        boolean hasSpecial = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]").matcher(strPhoneNumber).find();

        if (hasAlphabet || hasSpecial)
            return false;

        return true;
    }

}
