package com.sellario.resQ.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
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
import com.sellario.resQ.service.ResQWatchService;
import com.rey.material.widget.Switch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Behaviour is split by mActivity in three places: Init pre-fills from mResponse only in Edit
 * mode, ValidateUI lets Edit mode keep the stored address when no new place was picked, and
 * sendDataToServer sends OpType "Update" instead of "Add".
 */
public class AddLocationButton extends AppCompatActivity {
    private static final String TAG = AddLocationButton.class.getCanonicalName();

    /**
     * Selecting a suggestion in this fragment only stores the Place in mPlace; its coordinates are
     * copied into the address fields later, in ValidateUI.
     */
    private PlaceAutocompleteFragment autocompleteFragment;
    private EditText device_companyname;
    private EditText device_locDes;
    private EditText device_companySerialNo;
    private EditText device_entryMsg;
    private EditText device_exitMsg;
    private EditText device_imageLink;
    private EditText device_onclickLink;
    /**
     * One label per contact slot. A plain click clears that slot's name, phone and email, while a
     * touch on its right-hand drawable (wired in setContactListner) opens the contact picker for
     * the slot instead.
     */
    private TextView emergencyContact_title_clear, emergencyContact_title_clear1, emergencyContact_title_clear2,
            emergencyContact_title_clear3, emergencyContact_title_clear4, emergencyContact_title_clear5;

    /**
     * Anchor view for every Snackbar this screen shows.
     */
    private View snackView;
    private EditText device_nickname;
    /**
     * Its checked state is sent as the boolean "Vehicle" and is restored from the same key in Edit
     * mode.
     */
    private Switch device_location_vehicle_switch;

    /**
     * The contact fields form six slots: the unsuffixed fields are slot 0 and the suffixes 1 to 5
     * are slots 1 to 5, in the same order the JSON "Contacts" array is read and written.
     */
    private EditText mEmergencyName;
    private EditText mEmergencyPhone;
    private EditText mEmergencyEmail;
    private EditText mEmergencyName1;
    private EditText mEmergencyPhone1;
    private EditText mEmergencyEmail1;
    private EditText mEmergencyName2;
    private EditText mEmergencyPhone2;
    private EditText mEmergencyEmail2;
    private EditText mEmergencyName3;
    private EditText mEmergencyPhone3;
    private EditText mEmergencyEmail3;
    private EditText mEmergencyName4;
    private EditText mEmergencyPhone4;
    private EditText mEmergencyEmail4;
    private EditText mEmergencyName5;
    private EditText mEmergencyPhone5;
    private EditText mEmergencyEmail5;
    /**
     * Last saved device position, read from the "prevLatitude"/"prevLongitude" preferences. It
     * stays 0.0 when nothing is saved, and it biases the autocomplete and is sent as "Location",
     * separate from the button's own address.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * Place chosen through the autocomplete fragment or the place picker; null means no new
     * address was chosen in this session.
     */
    private Place mPlace = null;
    /**
     * mActivity defaults to "", so equalsIgnoreCase("Edit") is false in create mode. mResponse is
     * only set, and only parsed, when the "Activity" extra is present.
     */
    private String mActivity = "", mResponse;
    /**
     * Serial number sent in SmlDev. It comes from the Edit response or from the "SerialNo" extra
     * when "autoDetect" is true, and is otherwise "".
     */
    private String mSerialNo = "";
    /**
     * Each add button reveals the next contact slot and hides itself, so at most one add button is
     * visible at a time.
     */
    private TextView mEmergencyContactAdd, mEmergencyContactAdd1, mEmergencyContactAdd2, mEmergencyContactAdd3, mEmergencyContactAdd4, mEmergencyContactAdd5;
    private TextView mEmergencyContact_title, mEmergencyContact_title1, mEmergencyContact_title2, mEmergencyContact_title3, mEmergencyContact_title4, mEmergencyContact_title5;
    /**
     * Request code for the place picker, distinct from the contact codes 101 to 104 so
     * onActivityResult can tell the results apart.
     */
    private static final int PLACE_PICKER_REQUEST = 1;
    /**
     * Coordinates sent as the button's "Address". They are filled from the Edit response and
     * overwritten from mPlace in ValidateUI; in create mode validation stops unless mPlace is set.
     */
    private double mAddressLat, mAddressLong;
    /**
     * Shows the button's address text; a click or a touch on its right drawable opens the place
     * picker.
     */
    EditText editAddresstext;

    /**
     * Intent extras are read before Init because Init branches on mActivity and parses mResponse.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location_button);
        // Up navigation is enabled here and handled as a back press in onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both extras are read only when "Activity" is present; otherwise mResponse stays null,
        // which is never parsed because mActivity stays "".
        if (getIntent().hasExtra("Activity")) {
            mActivity = getIntent().getStringExtra("Activity");
            mResponse = getIntent().getStringExtra("Response");
        }
        Init();

    }

    /**
     * Binds all views, wires the clear, add and contact listeners, sets up the address pickers,
     * and then either pre-fills from the Edit response or prepares every phone field with the
     * country-code prefix. The address field's touch listener is attached last.
     */
    private void Init() {
        // When prevLatitude is null or empty, both coordinates keep 0.0; otherwise prevLatitude
        // and prevLongitude are both parsed, so the two keys are read as a pair.
        if (App.getPref().getString("prevLatitude") == null || App.getPref().getString("prevLatitude").equals("")) {
        } else {
            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location Details", mLatitude + " | " + mLongitude);
        }

        device_companyname = (EditText) findViewById(R.id.device_companyname);
        device_locDes = (EditText) findViewById(R.id.device_locDes);
        device_companySerialNo = (EditText) findViewById(R.id.device_companySerialNo);
        device_entryMsg = (EditText) findViewById(R.id.device_entryMsg);
        device_exitMsg = (EditText) findViewById(R.id.device_exitMsg);
        // Snackbars for network failures in sendDataToServer are attached to this layout.
        snackView = findViewById(R.id.location_button_layout);
        device_nickname = (EditText) findViewById(R.id.device_nickname);
        device_location_vehicle_switch = (Switch) findViewById(R.id.device_location_vehicle_switch);
        device_imageLink = (EditText) findViewById(R.id.device_imageLink);
        device_onclickLink = (EditText) findViewById(R.id.device_onclickLink);
        editAddresstext = (EditText) findViewById(R.id.editAddresstext);
        mEmergencyName = (EditText) findViewById(R.id.device_emergency_name);
        mEmergencyPhone = (EditText) findViewById(R.id.device_emergency_phone);
        mEmergencyEmail = (EditText) findViewById(R.id.device_emergency_email);

        mEmergencyName1 = (EditText) findViewById(R.id.device_emergency_name1);
        mEmergencyPhone1 = (EditText) findViewById(R.id.device_emergency_phone1);
        mEmergencyEmail1 = (EditText) findViewById(R.id.device_emergency_email1);

        mEmergencyName2 = (EditText) findViewById(R.id.device_emergency_name2);
        mEmergencyPhone2 = (EditText) findViewById(R.id.device_emergency_phone2);
        mEmergencyEmail2 = (EditText) findViewById(R.id.device_emergency_email2);

        mEmergencyName3 = (EditText) findViewById(R.id.device_emergency_name3);
        mEmergencyPhone3 = (EditText) findViewById(R.id.device_emergency_phone3);
        mEmergencyEmail3 = (EditText) findViewById(R.id.device_emergency_email3);

        mEmergencyName4 = (EditText) findViewById(R.id.device_emergency_name4);
        mEmergencyPhone4 = (EditText) findViewById(R.id.device_emergency_phone4);
        mEmergencyEmail4 = (EditText) findViewById(R.id.device_emergency_email4);

        mEmergencyName5 = (EditText) findViewById(R.id.device_emergency_name5);
        mEmergencyPhone5 = (EditText) findViewById(R.id.device_emergency_phone5);
        mEmergencyEmail5 = (EditText) findViewById(R.id.device_emergency_email5);

        mEmergencyContactAdd = (TextView) findViewById(R.id.device_emergency_add_button);
        mEmergencyContactAdd1 = (TextView) findViewById(R.id.device_emergency_add_button1);
        mEmergencyContactAdd2 = (TextView) findViewById(R.id.device_emergency_add_button2);
        mEmergencyContactAdd3 = (TextView) findViewById(R.id.device_emergency_add_button3);
        mEmergencyContactAdd4 = (TextView) findViewById(R.id.device_emergency_add_button4);
        mEmergencyContactAdd5 = (TextView) findViewById(R.id.device_emergency_add_button5);

        mEmergencyContact_title = (TextView) findViewById(R.id.emergencyContact_title);
        mEmergencyContact_title1 = (TextView) findViewById(R.id.emergencyContact_title1);
        mEmergencyContact_title2 = (TextView) findViewById(R.id.emergencyContact_title2);
        mEmergencyContact_title3 = (TextView) findViewById(R.id.emergencyContact_title3);
        mEmergencyContact_title4 = (TextView) findViewById(R.id.emergencyContact_title4);
        mEmergencyContact_title5 = (TextView) findViewById(R.id.emergencyContact_title5);

        // Drawable Click set
        emergencyContact_title_clear = (TextView) findViewById(R.id.emergencyContact_title_clear);
        emergencyContact_title_clear1 = (TextView) findViewById(R.id.emergencyContact_title_clear1);
        emergencyContact_title_clear2 = (TextView) findViewById(R.id.emergencyContact_title_clear2);
        emergencyContact_title_clear3 = (TextView) findViewById(R.id.emergencyContact_title_clear3);
        emergencyContact_title_clear4 = (TextView) findViewById(R.id.emergencyContact_title_clear4);
        emergencyContact_title_clear5 = (TextView) findViewById(R.id.emergencyContact_title_clear5);

        // Clearing empties all three fields of slot 0. If the phone field has the prefix watcher
        // from setEditText, that watcher puts a "+" back into it.
        emergencyContact_title_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmergencyName.setText("");
                mEmergencyPhone.setText("");
                mEmergencyEmail.setText("");
            }
        });
        emergencyContact_title_clear1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmergencyName1.setText("");
                mEmergencyPhone1.setText("");
                mEmergencyEmail1.setText("");

            }
        });
        emergencyContact_title_clear2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmergencyName2.setText("");
                mEmergencyPhone2.setText("");
                mEmergencyEmail2.setText("");

            }
        });
        emergencyContact_title_clear3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmergencyName3.setText("");
                mEmergencyPhone3.setText("");
                mEmergencyEmail3.setText("");

            }
        });
        emergencyContact_title_clear4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmergencyName4.setText("");
                mEmergencyPhone4.setText("");
                mEmergencyEmail4.setText("");

            }
        });

        emergencyContact_title_clear5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmergencyName5.setText("");
                mEmergencyPhone5.setText("");
                mEmergencyEmail5.setText("");

            }
        });

        // Add buttons chain through the slots: add button N reveals slot N+1, hides itself and
        // shows add button N+1. The isShown guard makes a tap do nothing when the next slot is
        // already visible, for example after Edit mode showed it.
        mEmergencyContactAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: image add");
                if (!mEmergencyName1.isShown()) {
                    mEmergencyContactAdd.setVisibility(View.GONE);
                    Log.d(TAG, "onClick: mEmergencyName1 not visible");
                    mEmergencyContact_title1.setVisibility(View.VISIBLE);
                    emergencyContact_title_clear1.setVisibility(View.VISIBLE);
                    mEmergencyName1.setVisibility(View.VISIBLE);
                    mEmergencyPhone1.setVisibility(View.VISIBLE);
                    mEmergencyEmail1.setVisibility(View.VISIBLE);
                    mEmergencyContactAdd1.setVisibility(View.VISIBLE);
                    mEmergencyName1.requestFocus();
                    // Revealing a slot also attaches the "+" watcher to its phone field and writes
                    // the country-code prefix into it.
                    setEditText(mEmergencyPhone1, null);
                }
            }
        });
        mEmergencyContactAdd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: image add");
                if (!mEmergencyName2.isShown()) {
                    mEmergencyContactAdd1.setVisibility(View.GONE);
                    Log.d(TAG, "onClick: mEmergencyName1 not visible");
                    mEmergencyContact_title2.setVisibility(View.VISIBLE);
                    emergencyContact_title_clear2.setVisibility(View.VISIBLE);
                    mEmergencyName2.setVisibility(View.VISIBLE);
                    mEmergencyPhone2.setVisibility(View.VISIBLE);
                    mEmergencyEmail2.setVisibility(View.VISIBLE);
                    mEmergencyContactAdd2.setVisibility(View.VISIBLE);
                    mEmergencyName2.requestFocus();
                    setEditText(mEmergencyPhone2, null);
                }
            }
        });
        mEmergencyContactAdd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: image add");
                if (!mEmergencyName3.isShown()) {
                    mEmergencyContactAdd2.setVisibility(View.GONE);
                    Log.d(TAG, "onClick: mEmergencyName1 not visible");
                    mEmergencyContact_title3.setVisibility(View.VISIBLE);
                    emergencyContact_title_clear3.setVisibility(View.VISIBLE);
                    mEmergencyName3.setVisibility(View.VISIBLE);
                    mEmergencyPhone3.setVisibility(View.VISIBLE);
                    mEmergencyEmail3.setVisibility(View.VISIBLE);
                    mEmergencyContactAdd3.setVisibility(View.VISIBLE);
                    mEmergencyName3.requestFocus();
                    setEditText(mEmergencyPhone3, null);
                }
            }
        });
        mEmergencyContactAdd3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: image add");
                if (!mEmergencyName4.isShown()) {
                    mEmergencyContactAdd3.setVisibility(View.GONE);
                    Log.d(TAG, "onClick: mEmergencyName1 not visible");
                    mEmergencyContact_title4.setVisibility(View.VISIBLE);
                    emergencyContact_title_clear4.setVisibility(View.VISIBLE);
                    mEmergencyName4.setVisibility(View.VISIBLE);
                    mEmergencyPhone4.setVisibility(View.VISIBLE);
                    mEmergencyEmail4.setVisibility(View.VISIBLE);
                    mEmergencyContactAdd4.setVisibility(View.VISIBLE);
                    mEmergencyName4.requestFocus();
                    setEditText(mEmergencyPhone4, null);
                }
            }
        });
        mEmergencyContactAdd4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: image add");
                if (!mEmergencyName5.isShown()) {
                    mEmergencyContactAdd4.setVisibility(View.GONE);
                    Log.d(TAG, "onClick: mEmergencyName1 not visible");
                    mEmergencyContact_title5.setVisibility(View.VISIBLE);
                    emergencyContact_title_clear5.setVisibility(View.VISIBLE);
                    mEmergencyName5.setVisibility(View.VISIBLE);
                    mEmergencyPhone5.setVisibility(View.VISIBLE);
                    mEmergencyEmail5.setVisibility(View.VISIBLE);
                    // Slot 5 is the last slot, so add button 5 stays hidden and the chain ends at
                    // six contacts.
                    mEmergencyContactAdd5.setVisibility(View.GONE);
                    mEmergencyName5.requestFocus();
                    setEditText(mEmergencyPhone5, null);
                }
            }
        });


        // Must run after the clear labels are bound above, because it installs touch listeners and
        // drawables on them.
        setContactListner();


        // Initialize the PlaceAutocompleteFragment.
        autocompleteFragment = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // Both corners are the same point, so the bias box has zero area at the saved position, or
        // at 0,0 when no position is saved.
        autocompleteFragment.setBoundsBias(new LatLngBounds(new LatLng(mLatitude, mLongitude), new LatLng(mLatitude, mLongitude)));

        // Set up a PlaceSelectionListener to handle the response.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // Only logs and stores the Place; the address text field is not updated from this
                // fragment, unlike the place-picker result.
                Log.i("TAG", "Place: " + place.getName() + "   " + place.getAddress());
                mPlace = place;

            }

            @Override
            public void onError(Status status) {
                Log.i("TAG", "An error occurred: " + status);
            }
        });

        // The picker's result arrives in onActivityResult under PLACE_PICKER_REQUEST. If Play
        // Services throws here, the exception is only printed and nothing opens.
        editAddresstext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    startActivityForResult(builder.build(AddLocationButton.this), PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });
        // Expected shape: Status, then Data, then SmlDev, then SmlDevUser, then LocationButton
        // with Address and Contacts. Each level is read with getString and re-parsed, so a level
        // may arrive either as a nested object or as a JSON-encoded string. A missing key throws
        // JSONException, which is caught below, so every field after that point keeps whatever it
        // already holds.
        if (mActivity.equalsIgnoreCase("Edit")) {

            try {
                JSONObject reJsonObject = new JSONObject(mResponse);
                Log.d(TAG, "InitUI: " + reJsonObject.toString());
                if (reJsonObject.has("Status")) {

                    // A Status other than OK closes the screen. A reply without Status, or without
                    // Data, leaves the form empty and open.
                    if (reJsonObject.getString("Status").equalsIgnoreCase("OK")) {
                        if (reJsonObject.has("Data")) {
                            Log.d("LocationDetails", "onResponse:DATA " + reJsonObject.get("Data"));
                            JSONObject pointsObject = new JSONObject(reJsonObject.getString("Data"));

                            JSONObject smdevObject = new JSONObject(pointsObject.getString("SmlDev"));
                            Log.d("LocationDetails", "onResponse:SmlDev " + smdevObject.toString());

                            JSONObject smlDevUser = new JSONObject(smdevObject.getString("SmlDevUser"));

                            Log.d("LocationDetails", "onResponse:smlDevUser " + smlDevUser.toString());

                            JSONObject locationButtonObject = new JSONObject(smlDevUser.getString("LocationButton"));
                            Log.d("LocationDetails", "onResponse:LocationButton " + locationButtonObject.toString());

                            JSONObject AddressObject = new JSONObject(locationButtonObject.getString("Address"));

                            // Keeping the serial number lets the later update post the same
                            // SerialNo that was loaded.
                            mSerialNo = smdevObject.getString("SerialNo");

                            device_companyname.setText(locationButtonObject.getString("CompanyName"));
                            device_locDes.setText(locationButtonObject.getString("LocationDesc"));
                            device_companySerialNo.setText(locationButtonObject.getString("GroupSerialNo"));
                            device_entryMsg.setText(locationButtonObject.getString("Title"));
                            device_exitMsg.setText(locationButtonObject.getString("Message"));
                            device_imageLink.setText(locationButtonObject.getString("Image"));
                            device_onclickLink.setText(locationButtonObject.getString("OnClickLink"));
                            device_nickname.setText(smdevObject.getString("NickName"));
                            // Storing these lets an edit that never picks a new place resend the
                            // loaded address, since ValidateUI only overwrites them when mPlace is
                            // set.
                            mAddressLat = AddressObject.getDouble("Latitude");
                            mAddressLong = AddressObject.getDouble("Longitude");
                            editAddresstext.setText(getAddress(AddressObject.getDouble("Latitude"), AddressObject.getDouble("Longitude")));
                            // Sets the switch explicitly in both branches, so the loaded value
                            // replaces the layout default.
                            if (locationButtonObject.getBoolean("Vehicle")) {
                                device_location_vehicle_switch.setChecked(true);
                            } else {
                                device_location_vehicle_switch.setChecked(false);
                            }

                            // The parsed Tracker object is discarded. Its only effect is that a
                            // missing or non-object "Tracker" throws and skips the contact loading
                            // that follows.
                            new JSONObject(smlDevUser.getString("Tracker"));

                            // "Contacts" must be an array. Each entry needs "Name" and "Mobile",
                            // while "Email" is optional and falls back to "".
                            JSONArray jsonArrayContact = locationButtonObject.getJSONArray("Contacts");
                            Log.d("EmergencyContacts", "onResponse: " + jsonArrayContact.toString());
                            Log.d("EmergencyContacts", "onResponse: " + jsonArrayContact.toString());
                            // Entry j goes to slot j. For example, three contacts fill slots 0 to
                            // 2, hide add buttons 0 and 1, and leave add button 2 visible for a
                            // fourth. Entries past index 5 are read but match no slot, so they are
                            // not shown and are not resent.
                            for (int j = 0; j < jsonArrayContact.length(); j++) {
                                String name = jsonArrayContact.getJSONObject(j).getString("Name");
                                String mobile = jsonArrayContact.getJSONObject(j).getString("Mobile");
                                String email = "";
                                if (jsonArrayContact.getJSONObject(j).has("Email")) {
                                    email = jsonArrayContact.getJSONObject(j).getString("Email");
                                }
                                if (j==0){
                                    mEmergencyName.setVisibility(View.VISIBLE);
                                    mEmergencyPhone.setVisibility(View.VISIBLE);
                                    mEmergencyEmail.setVisibility(View.VISIBLE);

                                    mEmergencyName.setText(name);
                                    // The phone number is appended rather than set, so it lands
                                    // after any text the field already holds.
                                    mEmergencyPhone.append(mobile);
                                    mEmergencyEmail.setText(email);
                                    emergencyContact_title_clear.setVisibility(View.VISIBLE);

                                }
                                if (j==1){
                                    mEmergencyName1.setVisibility(View.VISIBLE);
                                    mEmergencyPhone1.setVisibility(View.VISIBLE);
                                    mEmergencyName1.setText(name);
                                    mEmergencyPhone1.append(mobile);
                                    mEmergencyContact_title1.setVisibility(View.VISIBLE);
                                    mEmergencyEmail1.setVisibility(View.VISIBLE);
                                    mEmergencyEmail1.setText(email);
                                    // set image
                                    mEmergencyContactAdd.setVisibility(View.GONE);
                                    mEmergencyContactAdd1.setVisibility(View.VISIBLE);
                                    emergencyContact_title_clear1.setVisibility(View.VISIBLE);

                                }
                                if (j==2){
                                    mEmergencyName2.setVisibility(View.VISIBLE);
                                    mEmergencyPhone2.setVisibility(View.VISIBLE);
                                    mEmergencyName2.setText(name);
                                    mEmergencyPhone2.append(mobile);
                                    mEmergencyContact_title2.setVisibility(View.VISIBLE);
                                    mEmergencyEmail2.setVisibility(View.VISIBLE);
                                    mEmergencyEmail2.setText(email);
                                   //set images
                                    mEmergencyContactAdd.setVisibility(View.GONE);
                                    mEmergencyContactAdd1.setVisibility(View.GONE);
                                    mEmergencyContactAdd2.setVisibility(View.VISIBLE);
                                    emergencyContact_title_clear2.setVisibility(View.VISIBLE);

                                }
                                if (j==3){
                                    mEmergencyName3.setVisibility(View.VISIBLE);
                                    mEmergencyPhone3.setVisibility(View.VISIBLE);
                                    mEmergencyName3.setText(name);
                                    mEmergencyPhone3.append(mobile);
                                    mEmergencyContact_title3.setVisibility(View.VISIBLE);
                                    mEmergencyEmail3.setVisibility(View.VISIBLE);
                                    mEmergencyEmail3.setText(email);
                                    //set images
                                    mEmergencyContactAdd.setVisibility(View.GONE);
                                    mEmergencyContactAdd1.setVisibility(View.GONE);
                                    mEmergencyContactAdd2.setVisibility(View.GONE);
                                    mEmergencyContactAdd3.setVisibility(View.VISIBLE);
                                    emergencyContact_title_clear3.setVisibility(View.VISIBLE);

                                }
                                if (j==4){
                                    mEmergencyName4.setVisibility(View.VISIBLE);
                                    mEmergencyPhone4.setVisibility(View.VISIBLE);
                                    mEmergencyName4.setText(name);
                                    mEmergencyPhone4.append(mobile);
                                    mEmergencyContact_title4.setVisibility(View.VISIBLE);
                                    mEmergencyEmail4.setVisibility(View.VISIBLE);
                                    mEmergencyEmail4.setText(email);
                                    //set images
                                    mEmergencyContactAdd.setVisibility(View.GONE);
                                    mEmergencyContactAdd1.setVisibility(View.GONE);
                                    mEmergencyContactAdd2.setVisibility(View.GONE);
                                    mEmergencyContactAdd3.setVisibility(View.GONE);
                                    mEmergencyContactAdd4.setVisibility(View.VISIBLE);
                                    emergencyContact_title_clear4.setVisibility(View.VISIBLE);

                                }
                                // No add button is made visible for slot 5, matching the end of
                                // the add chain.
                                if (j==5){
                                    mEmergencyName5.setVisibility(View.VISIBLE);
                                    mEmergencyPhone5.setVisibility(View.VISIBLE);
                                    mEmergencyName5.setText(name);
                                    mEmergencyPhone5.append(mobile);
                                    mEmergencyContact_title5.setVisibility(View.VISIBLE);
                                    mEmergencyEmail5.setVisibility(View.VISIBLE);
                                    mEmergencyEmail5.setText(email);
                                    //set images
                                    mEmergencyContactAdd.setVisibility(View.GONE);
                                    mEmergencyContactAdd1.setVisibility(View.GONE);
                                    mEmergencyContactAdd2.setVisibility(View.GONE);
                                    mEmergencyContactAdd3.setVisibility(View.GONE);
                                    mEmergencyContactAdd4.setVisibility(View.GONE);
                                    emergencyContact_title_clear5.setVisibility(View.VISIBLE);

                                }
                            }
                        }

                    } else
                        finish();
                }
            } catch (JSONException e) {
                // A parse failure is only printed; the screen stays open with whatever was filled
                // before the failing key.
                e.printStackTrace();
            }

        } else {
            // In create mode all six phone fields get the prefix watcher and country code up
            // front, including the slots that are still hidden.
            setEditText(mEmergencyPhone, null);
            setEditText(mEmergencyPhone1, null);
            setEditText(mEmergencyPhone2, null);
            setEditText(mEmergencyPhone3, null);
            setEditText(mEmergencyPhone4, null);
            setEditText(mEmergencyPhone5, null);
        }
        // Puts the picker icon at the right edge of the address field. Index 2 of
        // getCompoundDrawables is the right drawable that the touch test below measures.
        editAddresstext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_my_location_tracker, 0);
        editAddresstext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts as on the icon when its raw x is at least the field's right
                    // edge minus the icon width. For example, with a right edge of 1000 and an
                    // icon 48 wide, any release at x 952 or more opens the picker.
                    if (event.getRawX() >= (editAddresstext.getRight() - editAddresstext.getCompoundDrawables()[2].getBounds().width())) {
                        try {
                            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                            startActivityForResult(builder.build(AddLocationButton.this), PLACE_PICKER_REQUEST);
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        }


                        // Returning true consumes the release so the click listener does not
                        // launch a second picker. Returning false for other touches lets the click
                        // listener open the picker anyway.
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Help dialog that cannot be cancelled by back or an outside tap; only its button dismisses
     * it.
     */
    private void getHelpPopup(String title, String message) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddLocationButton.this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setNegativeButton("Ok ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_profile supplies the profile_done item that starts validation and sending.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Done runs validation, which sends only when every check passes; nothing is sent directly
        // from here.
        if (id == R.id.profile_done) {
            ValidateUI();
            return true;
        }
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, putting an error on that
     * field (or showing a toast for the address). Only a full pass reaches sendDataToServer.
     */
    private void ValidateUI() {
        // companyname
        if (device_companyname.getText().toString().isEmpty()) {
            device_companyname.setError("Enter the Company Name");
            return;
        }
        // locDes
        if (device_locDes.getText().toString().isEmpty()) {
            device_locDes.setError("Enter the Company Name");
            return;
        }
        // Title and message must be both filled or both empty. For example, title "Hi" with an
        // empty message flags the message, and an empty title with message "Bye" flags the title.
        if (device_entryMsg.getText().toString().isEmpty()) {
            if (!device_exitMsg.getText().toString().isEmpty()) {
                device_entryMsg.setError("Enter the Title");
                return;
            }
        } else {
            if (device_exitMsg.getText().toString().isEmpty()) {
                device_exitMsg.setError("Enter the Message");
                return;
            }
        }
        // A non-empty image link or click link requires both title and message. With both empty
        // and only an image link given, the title error is shown first.
        if (!device_imageLink.getText().toString().isEmpty()) {
            if (device_entryMsg.getText().toString().isEmpty()) {
                device_entryMsg.setError("Enter the Title");
                return;
            }
        }
        if (!device_imageLink.getText().toString().isEmpty()) {
            if (device_exitMsg.getText().toString().isEmpty()) {
                device_exitMsg.setError("Enter the Message");
                return;
            }
        }
        if (!device_onclickLink.getText().toString().isEmpty()) {
            if (device_entryMsg.getText().toString().isEmpty()) {
                device_entryMsg.setError("Enter the Title");
                return;
            }
        }
        if (!device_onclickLink.getText().toString().isEmpty()) {
            if (device_exitMsg.getText().toString().isEmpty()) {
                device_exitMsg.setError("Enter the Message");
                return;
            }
        }
        // The nickname is required in both modes and is sent as SmlDev "NickName".
        if (device_nickname.getText().toString().isEmpty()) {
            device_nickname.setError("Enter the Nick Name.");
            return;
        }
        // A chosen place always replaces the address coordinates, in Edit mode as well. In Edit
        // mode with no new place, the coordinates loaded from the response are kept.
        if (mPlace != null) {
            Log.d(TAG, ": distance");
            mAddressLat = mPlace.getLatLng().latitude;
            mAddressLong = mPlace.getLatLng().longitude;
        } else if (!mActivity.equalsIgnoreCase("Edit")){
            Toast.makeText(this, "Please Enter the Address", Toast.LENGTH_SHORT).show();
            return;
        }
        sendDataToServer();
    }

    /**
     * Shows a progress dialog, builds the request body from the form and shared fields, and posts
     * it. The dialog is dismissed on every exit path: reply, Volley error, no network, or an
     * exception while building.
     */
    private void sendDataToServer() {
        String message = "Add Location Button";
        if (mActivity.equalsIgnoreCase("Edit")) {
            message = "Updating Location Button";
        }
        final MaterialDialog pDialog = new MaterialDialog.Builder(this)
                .title(message)
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)

                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        if (App.Debug) {
            Log.d(TAG, "sendDataTOServer");
        }

        // check if something from Scanner
        if (getIntent().hasExtra("autoDetect")) {
            if (getIntent().getBooleanExtra("autoDetect", false)) {
                mSerialNo = getIntent().getStringExtra("SerialNo");
            }
        }
        try {
            // The "CreateUser" preferences supply the registration id and user and device ids.
            // Missing ids are sent as the literal string "null" and a missing regId as "".
            SharedPreferences sharedPref = getSharedPreferences("CreateUser",
                    MODE_PRIVATE);

            String regId = sharedPref.getString("regId", "");


            // check last saved location
            if (App.getPref().getString("prevLatitude") == null || App.getPref().getString("prevLatitude").equals("")) {
            } else {

                mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e(TAG + "Location ", mLatitude + " | " + mLongitude);
            }

            JSONObject jsonObject = new JSONObject();
            String UserId = sharedPref.getString("UserID", "null");
            String DeviceId = sharedPref.getString("DeviceID", "null");
            jsonObject.put("UserID", UserId);
            jsonObject.put("DeviceID", DeviceId);
            jsonObject.put("GCMRegKey", regId);
            jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");

            // Ticks is whole seconds from currentTimeMillis; for example 12,345 ms becomes 12,
            // because the long division drops the remainder.
            long UnixTime = System.currentTimeMillis() / 1000L;

            JSONObject joLocation = new JSONObject();

            joLocation.put("Latitude", mLatitude);
            joLocation.put("Longitude", mLongitude);
            joLocation.put("Ticks", UnixTime);
            joLocation.put("GPSOn", ResQWatchService.isLocationEnabled(this));
            jsonObject.put("Location", joLocation);


            // The body nests as SmlDev holding SerialNo, NickName and SmlDevUser, which holds
            // LocationButton with its fields, Address and Contacts. This is the same shape Init
            // reads back in Edit mode, minus the Status/Data wrapper and Tracker.
            JSONObject joSmlDev = new JSONObject();
            joSmlDev.put("SerialNo", mSerialNo);
            joSmlDev.put("NickName", device_nickname.getText().toString());


            JSONObject joSmlDevUser = new JSONObject();

            JSONObject joLocationButton = new JSONObject();
            joLocationButton.put("CompanyName", device_companyname.getText().toString());
            joLocationButton.put("LocationDesc", device_locDes.getText().toString());
            joLocationButton.put("GroupSerialNo", device_companySerialNo.getText().toString());
            joLocationButton.put("Title", device_entryMsg.getText().toString());
            joLocationButton.put("Message", device_exitMsg.getText().toString());
            joLocationButton.put("Image", device_imageLink.getText().toString());
            joLocationButton.put("OnClickLink", device_onclickLink.getText().toString());

            // Sends an explicit true or false so the key is always present.
            if (device_location_vehicle_switch.isChecked())
                joLocationButton.put("Vehicle", true);
            else
                joLocationButton.put("Vehicle", false);
            JSONObject joAddress = new JSONObject();
            joAddress.put("Latitude", mAddressLat);
            joAddress.put("Longitude", mAddressLong);
            joLocationButton.put("Address", joAddress);

            // Only slots with a non-empty name are sent, in slot order, and their phone and email
            // go as typed, so a phone may be just the prefix. Gaps close up: with slot 1 empty and
            // slot 2 filled, slot 2 becomes index 1 and appears in slot 1 on the next edit.
            JSONArray joContactArray = new JSONArray();

            if (!mEmergencyName.getText().toString().equalsIgnoreCase("")) {
                JSONObject jo = new JSONObject();
                jo.put("Name", mEmergencyName.getText().toString());
                jo.put("Mobile", mEmergencyPhone.getText().toString());
                jo.put("Email", mEmergencyEmail.getText().toString());

                joContactArray.put(jo);
            }

            if (!mEmergencyName1.getText().toString().equalsIgnoreCase("")) {
                JSONObject jo1 = new JSONObject();
                jo1.put("Name", mEmergencyName1.getText().toString());
                jo1.put("Mobile", mEmergencyPhone1.getText().toString());
                jo1.put("Email", mEmergencyEmail1.getText().toString());

                joContactArray.put(jo1);
            }
            if (!mEmergencyName2.getText().toString().equalsIgnoreCase("")) {
                JSONObject jo2 = new JSONObject();
                jo2.put("Name", mEmergencyName2.getText().toString());
                jo2.put("Mobile", mEmergencyPhone2.getText().toString());
                jo2.put("Email", mEmergencyEmail2.getText().toString());

                joContactArray.put(jo2);
            }
            if (!mEmergencyName3.getText().toString().equalsIgnoreCase("")) {
                JSONObject jo3 = new JSONObject();
                jo3.put("Name", mEmergencyName3.getText().toString());
                jo3.put("Mobile", mEmergencyPhone3.getText().toString());
                jo3.put("Email", mEmergencyEmail3.getText().toString());
                joContactArray.put(jo3);
            }
            if (!mEmergencyName4.getText().toString().equalsIgnoreCase("")) {
                JSONObject jo4 = new JSONObject();
                jo4.put("Name", mEmergencyName4.getText().toString());
                jo4.put("Mobile", mEmergencyPhone4.getText().toString());
                jo4.put("Email", mEmergencyEmail4.getText().toString());
                joContactArray.put(jo4);
            }
            if (!mEmergencyName5.getText().toString().equalsIgnoreCase("")) {
                JSONObject jo5 = new JSONObject();
                jo5.put("Name", mEmergencyName5.getText().toString());
                jo5.put("Mobile", mEmergencyPhone5.getText().toString());
                jo5.put("Email", mEmergencyEmail5.getText().toString());
                joContactArray.put(jo5);
            }

            // The same endpoint serves both operations; OpType tells it whether to add or update.
            if (mActivity.equalsIgnoreCase("Edit")) {
                jsonObject.put("OpType", "Update");
            } else {
                jsonObject.put("OpType", "Add");
            }

            joLocationButton.put("Contacts", joContactArray);

            joSmlDevUser.put("LocationButton", joLocationButton);

            joSmlDev.put("SmlDevUser", joSmlDevUser);

            jsonObject.put("SmlDev", joSmlDev);

            if (App.Debug) {
                Log.d(TAG, "sendDataTOServer" + jsonObject.toString());
            }

            // The port comes from AppConfig; the path is fixed.
            String url = "https://api.alert-app.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/AddSellaRio";

            // Without a network the request is never queued; the dialog is dismissed and a
            // snackbar is shown instead.
            if (AppConfig.isNetworkAvailable(AddLocationButton.this)) {

                PostApi jsonObjReq = new PostApi(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        if (App.Debug) {
                            Log.d(TAG, "onResponse" + response.toString());
                        }
                        try {
                            if (response.has("Status")) {
                                String status = response.getString("Status");
                                // A "fail" status shows the reply's ErrorMsg; a missing ErrorMsg
                                // throws and is only printed. Any status other than fail or ok
                                // leaves the form open with no message.
                                if (status.equalsIgnoreCase("fail")) {
                                    String errorMsg = response.getString("ErrorMsg");
                                    showErrorMessage("Error", errorMsg);
                                } else if (status.equalsIgnoreCase("ok")) {
                                    Intent intent = new Intent(AddLocationButton.this, LocationButtonDetails.class);
                                    intent.putExtra("SerialNo", mSerialNo);
                                    startActivity(intent);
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
                        // Every Volley error, whatever its cause, is reported with the same
                        // no-connection snackbar.
                        pDialog.dismiss();

                        Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        if (App.Debug) {
                            Log.d(TAG, "onErrorResponse" + error.toString());
                        }
                    }
                });

                App.getVolleyQueue().add(jsonObjReq);
            } else {
                pDialog.dismiss();
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }


        } catch (JSONException e) {
            e.printStackTrace();
            pDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            pDialog.dismiss();
        }

    }

    /**
     * Contact row id looked up in retrieveContactNumber, then used to query phone numbers.
     */
    private String contactID;
    /**
     * Request codes for the permission request and the contact picker, kept distinct from
     * PLACE_PICKER_REQUEST.
     */
    private static final int EMAIL_CONTACT_PICKER_RESULT = 101;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 102;
    private static final int PHONE_CONTACT_PICKER_RESULT = 103;
    private static final int All_CONTACT_PICKER_RESULT = 104;
    /**
     * Uri of the last picked contact, set in onActivityResult and read again by
     * retrieveContactNumber.
     */
    private Uri uriContact;
    /**
     * The slot that the current contact pick will fill. These are set just before the picker or
     * permission request starts and are read when results arrive, so starting another pick
     * retargets them.
     */
    EditText editTextTempName;
    EditText editTextTempEmail;
    EditText editTextTempPhone;

    /**
     * Gives each slot's clear label a contact icon that, when touched, starts a pick for that
     * slot, and gives the four message and link fields a help icon that opens an explanation
     * dialog.
     */
    private void setContactListner() {

        emergencyContact_title_clear.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        emergencyContact_title_clear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Same right-edge hit test as the address field. A touch on the icon consumes
                    // the event so this label's clear-on-click does not run; touches elsewhere
                    // return false and do clear the slot.
                    if (event.getRawX() >= (emergencyContact_title_clear.getRight() - emergencyContact_title_clear.getCompoundDrawables()[2].getBounds().width())) {
                        Toast.makeText(AddLocationButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        // The targets must be set before the picker opens, because
                        // onActivityResult and retrieveContactNumber write to whichever fields
                        // these point at.
                        editTextTempEmail = mEmergencyEmail;
                        editTextTempName = mEmergencyName;
                        editTextTempPhone = mEmergencyPhone;
                        doEmailPhoneContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });

        emergencyContact_title_clear1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        emergencyContact_title_clear1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (emergencyContact_title_clear1.getRight() - emergencyContact_title_clear1.getCompoundDrawables()[2].getBounds().width())) {
                        Toast.makeText(AddLocationButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        editTextTempEmail = mEmergencyEmail1;
                        editTextTempName = mEmergencyName1;
                        editTextTempPhone = mEmergencyPhone1;
                        doEmailPhoneContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });
        emergencyContact_title_clear2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        emergencyContact_title_clear2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (emergencyContact_title_clear2.getRight() - emergencyContact_title_clear2.getCompoundDrawables()[2].getBounds().width())) {
                        Toast.makeText(AddLocationButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        editTextTempEmail = mEmergencyEmail2;
                        editTextTempName = mEmergencyName2;
                        editTextTempPhone = mEmergencyPhone2;
                        doEmailPhoneContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });
        emergencyContact_title_clear3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        emergencyContact_title_clear3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (emergencyContact_title_clear3.getRight() - emergencyContact_title_clear3.getCompoundDrawables()[2].getBounds().width())) {
                        Toast.makeText(AddLocationButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        editTextTempEmail = mEmergencyEmail3;
                        editTextTempName = mEmergencyName3;
                        editTextTempPhone = mEmergencyPhone3;
                        doEmailPhoneContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });
        emergencyContact_title_clear4.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        emergencyContact_title_clear4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (emergencyContact_title_clear4.getRight() - emergencyContact_title_clear4.getCompoundDrawables()[2].getBounds().width())) {
                        Toast.makeText(AddLocationButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        editTextTempEmail = mEmergencyEmail4;
                        editTextTempName = mEmergencyName4;
                        editTextTempPhone = mEmergencyPhone4;
                        doEmailPhoneContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });
        emergencyContact_title_clear5.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        emergencyContact_title_clear5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (emergencyContact_title_clear5.getRight() - emergencyContact_title_clear5.getCompoundDrawables()[2].getBounds().width())) {
                        Toast.makeText(AddLocationButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        editTextTempEmail = mEmergencyEmail5;
                        editTextTempName = mEmergencyName5;
                        editTextTempPhone = mEmergencyPhone5;
                        doEmailPhoneContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });

        // Help icons use the same right-edge test. A tap on the icon shows the popup and is
        // consumed; other touches reach the field normally for editing.
        device_entryMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_add_device_help_black, 0);
        device_entryMsg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (device_entryMsg.getRight() - device_entryMsg.getCompoundDrawables()[2].getBounds().width())) {
                        getHelpPopup("Title Message:", "Enter a Title message (64 chars max)  to be displayed on the customer phone screen when they near this ResQ Button.");
                        return true;
                    }
                }
                return false;
            }
        });

        device_exitMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_add_device_help_black, 0);
        device_exitMsg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (device_exitMsg.getRight() - device_exitMsg.getCompoundDrawables()[2].getBounds().width())) {
                        getHelpPopup("Brief Message:", "Enter a  message (100 chars max), to be displayed on the customer phone screen when they near this ResQ Button.");
                        return true;
                    }
                }
                return false;
            }
        });

        device_imageLink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_add_device_help_black, 0);
        device_imageLink.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (device_imageLink.getRight() - device_imageLink.getCompoundDrawables()[2].getBounds().width())) {
                        getHelpPopup("HTTP Link to Image:", "Please add a link to a PNG/JPG file, which will be displayed on the customer phone screen when they near this ResQ Button in addition to Title & Brief Message (Google Drive links are also okay).");
                        return true;
                    }
                }
                return false;
            }
        });
        device_onclickLink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_add_device_help_black, 0);
        device_onclickLink.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (device_onclickLink.getRight() - device_onclickLink.getCompoundDrawables()[2].getBounds().width())) {
                        getHelpPopup("On Click play Audio/Website:", "Please add a link to the relevant content information e.g. Google Forms to capture registration or to a Website where they can learn additional information or to a MP3 file, to play an audio about the exhibit as they near this ResQ Button.");
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Without READ_CONTACTS this asks for the permission, also after an earlier denial, and
     * onRequestPermissionsResult opens the picker after a grant. With the permission already
     * granted, the picker opens immediately.
     */
    public void doEmailPhoneContactPicker() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            getAllContactList();
        }
    }

    /**
     * ACTION_PICK on the Contacts table returns a contact Uri whose last path segment is the
     * contact id used in the email query.
     */
    private void getAllContactList() {
        Intent intentContactPicker = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intentContactPicker, All_CONTACT_PICKER_RESULT);
    }

    /**
     * Only RESULT_OK results are handled; a cancelled contact or place picker is logged and
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // check whether the result is ok
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Queries the picked contact's emails by CONTACT_ID and its display name from the
                // contact Uri, fills the name, offers the emails, and then moves on to phone
                // numbers. The email list opens first and the phone list or its error dialog opens
                // right after it, on top.
                case All_CONTACT_PICKER_RESULT:
                    String emailAddress = "";
                    String name = "";
                    List<String> emailId = new ArrayList<>();
                    Cursor cursorEmail = null;
                    try {
                        //load up the cursor with contact details
                        Uri returnUri = intent.getData();
                        Log.v(TAG, "Got a contact result: " + returnUri.toString());

                        // Saved in a field because retrieveContactNumber runs after this block and
                        // queries the same contact again.
                        uriContact = returnUri;

                        // get the contact id from the Uri
                        String id = returnUri.getLastPathSegment();

                        // query the contact's emails
                        cursorEmail = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id},
                                null);
                        int nameId = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        int emailIdx = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                        // collect every email of the contact
                        if (cursorEmail != null) {
                            // Every email row is collected; for example, a contact with two
                            // addresses yields a two-item list in the chooser.
                            while (cursorEmail.moveToNext()) {
                                emailAddress = cursorEmail.getString(emailIdx);
                                emailId.add(emailAddress);
                                Log.v(TAG, "Got email: " + emailId);
                            }

                            ContentResolver cr = AddLocationButton.this.getContentResolver();
                            Cursor cursor = cr.query(uriContact, null, null, null, null);
                            // The display name comes from the contact row itself, not from the
                            // email rows, so a contact without emails still gets its name filled.
                            if (cursor.moveToFirst()) {
                                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            }
                            cursor.close();

                        } else {
                            Log.w(TAG, "No results");
                            editTextTempEmail.setText("");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to get email data", e);
                    } finally {
                        if (cursorEmail != null) {
                            cursorEmail.close();
                        }

                        // An empty or missing name leaves the slot's current name untouched.
                        if (name != null && !name.equalsIgnoreCase("")) {
                            editTextTempName.setText(name);
                        }

                        // With no emails a toast is shown and the email field keeps its text;
                        // otherwise the chooser writes the picked email into the slot's email
                        // field.
                        if (emailId.isEmpty()) {
                            Toast.makeText(this, "No Email for Selected Contact", Toast.LENGTH_LONG).show();

                        } else {
                            showListContact(emailId, "Email", editTextTempEmail);
                        }
                    }
                    // Runs even when the email lookup threw, because it comes after the finally
                    // block.
                    retrieveContactNumber();
                    break;

                case PLACE_PICKER_REQUEST:
                    // The place is stored for ValidateUI, which copies its coordinates, and its
                    // address text is shown right away.
                    Place place = PlacePicker.getPlace(intent, this);
                    String toastMsg = String.format("Place: %s", place.getName());
                    mPlace = place;

                    editAddresstext.setText(place.getAddress());
                    break;
            }

        } else {
            // gracefully handle failure
            Log.w(TAG, "Warning: activity result not ok");
        }
    }

    /**
     * Looks up the contact's _ID from uriContact, then queries all phone rows with that CONTACT_ID
     * and collects their numbers. An empty result shows an error dialog; otherwise a chooser
     * writes the picked number into editTextTempPhone.
     */
    private void retrieveContactNumber() {
        String contactNumber = "";
        List<String> allNumbers = new ArrayList<>();
        Cursor cursorNumber = null;
        try {
            // getting contacts ID
            cursorNumber = getContentResolver().query(uriContact, new String[]{ContactsContract.Contacts._ID},
                    null, null, null);

            // contactID keeps its previous value when this cursor has no row, so the phone query
            // then uses the id from an earlier pick.
            if (cursorNumber.moveToFirst()) {
                contactID = cursorNumber.getString(cursorNumber.getColumnIndex(ContactsContract.Contacts._ID));
            }

            cursorNumber.close();

            Log.d(TAG, "Contact ID: " + contactID);

            // Using the contact ID now we will get contact phone number
            cursorNumber = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},

                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND 12",

                    new String[]{contactID},
                    null);

            if (cursorNumber != null) {
                while (cursorNumber.moveToNext()) {
                    contactNumber = cursorNumber.getString(cursorNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    allNumbers.add(contactNumber);
                    Log.d(TAG, "Contact Phone Number: " + contactNumber);
                }
            }
            cursorNumber.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get email data", e);
        } finally {
            if (cursorNumber != null) {
                cursorNumber.close();
            }
            // Runs after success and after failure alike, so a failed query shows the same
            // no-phone-number dialog as a contact without numbers.
            if (allNumbers.isEmpty()) {
                showErrorMessage("Error", "No Phone Number for Selected Contact.");
            } else {
                showListContact(allNumbers, "Phone Number", editTextTempPhone);
            }
        }
    }

    /**
     * The slot targets were already set before the permission request, so after a grant the picker
     * fills the slot that was touched; a denial only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    getAllContactList();

                } else {
                    Toast.makeText(this, "Permission not Granted", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Lists the items in a single-choice dialog. Tapping one opens a confirm dialog showing that
     * value, and Ok writes it into editTextTemp. For example, with items "first" and "second",
     * tapping the second and pressing Ok puts "second" into the field.
     */
    private void showListContact(List<String> items, String tittle, final EditText editTextTemp) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Select " + tittle);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
            for (int i = 0; i < items.size(); i++) {
                arrayAdapter.add(items.get(i));
            }

            // Cancel closes the list without changing the target field.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    final String strName = arrayAdapter.getItem(which);
                    AlertDialog.Builder builderInner = new AlertDialog.Builder(AddLocationButton.this);

                    builderInner.setMessage(strName);
                    builderInner.setTitle("You have selected  ");

                    builderInner.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A field whose id is device_phone is emptied and the value appended;
                            // any other field has its whole text replaced with the value.
                            if (editTextTemp.getId() == R.id.device_phone) {
                                editTextTemp.setText("");
                                editTextTemp.append(strName);
                            } else
                                editTextTemp.setText(strName);


                            dialog.dismiss();

                        }
                    });


                    builderInner.show();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Reverse-geocodes to the first matching address and joins all of its address lines with no
     * separator; for example, lines "12 Main St" and "Springfield" give "12 Main StSpringfield".
     * Only the joined string is returned, and it is null when the geocoder has no result.
     */
    private String getAddress(double latitude, double longitude) {
        String PickedAddress = "";
        String address1 = " ";
        String city = " ";
        String state = " ";
        String country = " ";
        String postalCode = " ";

        String knownName = " ";
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty())
                return null;
            // The bound is inclusive because getMaxAddressLineIndex is the last valid index; when
            // it is -1 the loop never runs and "" is returned.
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                PickedAddress += addresses.get(0).getAddressLine(i);

            }
            address1 = addresses.get(0).getAddressLine(0);
            city = addresses.get(0).getLocality();
            state = addresses.get(0).getAdminArea();
            country = addresses.get(0).getCountryName();
            postalCode = addresses.get(0).getPostalCode();
            knownName = addresses.get(0).getFeatureName(); // Only if available else return NULL

            Log.d(TAG, "getAddress: ");

            return PickedAddress;
        } catch (IOException e) {
            e.printStackTrace();
            // On a geocoder IOException, as when nothing is found, this returns null. The caller
            // passes that straight to setText.
            return null;
        }

    }

    // Keeps a leading "+" with the country code in a phone field
    private void setEditText(final EditText tmpEditText, EditText text1) {

        // Any phone field passed here keeps a leading "+". A change at position 0 moves the caret
        // to the end. Text without a "+" gets one put before it, so clearing the field leaves just
        // "+" and a number set without "+" keeps its digits after the "+".
        tmpEditText.addTextChangedListener(new TextWatcher() {

            // beforeTextChanged and onTextChanged only log, except for the caret move at position
            // 0.
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                Log.i("beforeTextChanged", s.toString());
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Log.i("onTextChanged", s.toString());
                if (start == 0) {
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());
                }
            }

            public void afterTextChanged(Editable s) {
                // Setting the text here fires this watcher again. The new text contains "+", so it
                // is not changed again and the recursion stops after one extra pass.
                if (!s.toString().contains("+")) {
                    tmpEditText.setText("+" + s);
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());
                } else if (tmpEditText.getText().length() > 1) {
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());
                }
            }
        });

        // The watcher is already attached, so this bold prefix fires it once. Because the text
        // contains "+", it is not rewritten, and only the caret moves to the end.
        tmpEditText.setText(Html.fromHtml("<b>+" + AppConfig.GetCountryZipCode(this) + "</b>"));
        // The focus listener is empty; focus changes do nothing to the prefix.
        tmpEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });

        // onCreateActionMode returns false, which stops the text-selection action mode from
        // starting, so no cut, copy or paste menu appears for this field.
        tmpEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                return false;
            }
        });
    }


    /**
     * Unlike getHelpPopup, this dialog keeps the default cancelable setting, so back or an outside
     * tap also closes it.
     */
    private void showErrorMessage(String title, String message) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddLocationButton.this);
        alertDialog.setMessage(message);
        alertDialog.setTitle(title);

        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

        alertDialog.show();
    }
}
