/*
 * Creates or updates a tracker button: it gathers a name, description, salutation, up to four
 * notify recipients, four location devices, six emergency contacts, entry and exit notification
 * texts and four in-range emails, then posts them as nested JSON. onCreate reads the Activity and
 * Response extras. Init binds the views and wires the listeners, then either fills the form from
 * the Response JSON in Edit mode or asks for the button type. The done menu item runs ValidateUI,
 * which calls sendDataToServer when every check passes. The contact picker writes into the
 * editTextTemp fields, which the touched slot sets before the picker opens.
 */
package com.sellario.resQ.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.service.ResQWatchService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view is held in a field so that the click handlers, the edit-mode fill and the send code
 * can all reach it. Init must bind these fields before any of that code runs.
 */
public class AddTrackerButton extends AppCompatActivity {

    private final static String TAG = AddTrackerButton.class.getName();
    /**
     * In code, only the edit-mode fill shows or hides these. When the stored tracker notifies all
     * devices in range, notifemaillayout and notifcontentlayout show and inrangelay hides;
     * otherwise it is the reverse.
     */
    private LinearLayout inrangelay,notifcontentlayout,notifemaillayout;
    /**
     * Its checked state is sent as NotifyAllDevicesComeInRange. Edit mode checks it when the
     * stored value reads true.
     */
    private Switch notify_all_mobile;
    /**
     * tracker_notify_email_N and tracker_location_device_email_N take either an email or a phone
     * number. sendDataToServer sends a value as Email if it matches the email pattern and as
     * Mobile otherwise. notify_email_N hold plain emails sent as EmailWhenInRange. The entry and
     * exit trios become the OnEntry and OnExit objects.
     */
    private EditText tracker_name_first, tracker_description, entrytitle, entrymassage, entryclick
            , exittitle, exitmassage, exitclick, tracker_notify_email_1, tracker_notify_email_2
            , tracker_notify_email_3, tracker_notify_email_4, notify_email_1, notify_email_2, notify_email_3, notify_email_4, tracker_location_device_email_1, tracker_location_device_email_2, tracker_location_device_email_3, tracker_location_device_email_4;
    /**
     * Anchor for the No Internet Connection snackbars.
     */
    private View snackView;
    private Spinner tracker_spinner;
    /**
     * Six emergency contact slots, numbered 0 to 5. Slot 0 is filled in place, and the add buttons
     * reveal slots 1 to 5 one at a time. A slot is sent only if its name is non-empty.
     */
    private EditText mEmergencyName, mEmergencyPhone, mEmergencyEmail;
    private EditText mEmergencyName1, mEmergencyPhone1, mEmergencyEmail1;
    private EditText mEmergencyName2, mEmergencyPhone2, mEmergencyEmail2;
    private EditText mEmergencyName3, mEmergencyPhone3, mEmergencyEmail3;
    private EditText mEmergencyName4, mEmergencyPhone4, mEmergencyEmail4;
    private EditText mEmergencyName5, mEmergencyPhone5, mEmergencyEmail5;
    /**
     * Each add button reveals the next slot and passes the add role to the following button, so
     * the slots open in order.
     */
    private TextView mEmergencyContactAdd;
    private TextView mEmergencyContactAdd1;
    private TextView mEmergencyContactAdd2;
    private TextView mEmergencyContactAdd3;
    private TextView mEmergencyContactAdd4;
    private TextView mEmergencyContactAdd5;

    /**
     * Slot headings, which the edit-mode fill shows for each slot it loads.
     */
    private TextView mEmergencyContact_title;
    private TextView mEmergencyContact_title1;
    private TextView mEmergencyContact_title2;
    private TextView mEmergencyContact_title3;
    private TextView mEmergencyContact_title4;
    private TextView mEmergencyContact_title5;

    /**
     * A click clears the slot's name, phone and email. A release over the right-hand contact icon
     * opens the contact picker for that slot instead; see setContactListner.
     */
    private TextView emergencyContact_title_clear;
    private TextView emergencyContact_title_clear1;
    private TextView emergencyContact_title_clear2;
    private TextView emergencyContact_title_clear3;
    private TextView emergencyContact_title_clear4;
    private TextView emergencyContact_title_clear5;

    /**
     * Its right-hand icon opens the Notify In/Out Range help.
     */
    private TextView title_notify_email;
    /**
     * Bound to the same view as title_locationDevice_root. A click anywhere on it opens the
     * In-Range of Devices help.
     */
    private TextView title_locationDevice_email;
    /**
     * Four location device rows. Row 1 is present from the start, and rows 2 to 4 open in turn
     * through the three add buttons. A row counts only when its name is non-empty.
     */
    private EditText tracker_location_device_name1, tracker_location_device_name2, tracker_location_device_name3, tracker_location_device_name4, tracker_location_device_group_no1, tracker_location_device_group_no2, tracker_location_device_group_no3, tracker_location_device_group_no4;
    private TextView tracker_location_device_add_button1;
    private TextView tracker_location_device_add_button2;
    private TextView tracker_location_device_add_button3;
    private LinearLayout device_layout_1, device_layout_2, device_layout_3, device_layout_4, device_layout_root;
    private TextView title_locationDevice_root;
    /**
     * Compared case-insensitively with Edit. Any other value means add mode, including the empty
     * default used when no Activity extra is given.
     */
    private String mActivity = "";
    /**
     * In edit mode this comes from SmlDev.SerialNo; at send time the SerialNo extra replaces it
     * when autoDetect is true. It is sent as SmlDev.SerialNo and passed on to
     * TrackerButtonDetails, and otherwise stays empty.
     */
    private String mSerialNo = "";
    /**
     * Set by the type dialog, or in edit mode from the tracker's stored LocationButton, and sent as
     * LocationButton.
     */
    private boolean loactionButton;
    /**
     * contactlayN, contactlayN1 and contactlayN2 are the three rows of emergency slot N, and they
     * are shown together when that slot is revealed.
     */
    private LinearLayout contactlay1,contactlay11,contactlay12,contactlay31,contactlay32,contactlay21,contactlay22,contactlay2,contactlay41,contactlay42,contactlay4,contactlay51,contactlay52,contactlay5,contactlay3;
    /**
     * The Response extra as a JSON string. Init parses it only in edit mode.
     */
    private String mResponse;
    /**
     * These start at 0.0. sendDataToServer replaces them only when a prevLatitude preference is
     * stored.
     */
    private double mLatitude;
    private double mLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tracker_button);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both extras are read only when Activity is present. Without it, mActivity stays empty
        // and mResponse stays null, so the screen runs in add mode.
        if (getIntent().hasExtra("Activity")) {
            mActivity = getIntent().getStringExtra("Activity");
            mResponse = getIntent().getStringExtra("Response");
        }
        // Init runs after setContentView because it looks up every view in that layout.
        Init();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu supplies the profile_done item that submits the form.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Done only starts validation here; ValidateUI itself calls sendDataToServer once every
        // check passes.
        if (id == R.id.profile_done) {
            ValidateUI();
            return true;
        }
        // Up navigation leaves the screen without saving anything.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds every view and wires the clear, add and picker listeners, then branches. In edit mode
     * it fills the form from mResponse. Otherwise it primes the six phone fields with the dial
     * code and opens the type dialog.
     */
    private void Init() {
        inrangelay=(LinearLayout) findViewById(R.id.inrangelay);
        notifcontentlayout=(LinearLayout) findViewById(R.id.notifcontentlayout);
        notifemaillayout=(LinearLayout) findViewById(R.id.notifemaillayout);
        notify_all_mobile = (Switch) findViewById(R.id.notify_all_mobile);
        tracker_name_first = (EditText) findViewById(R.id.tracker_name_first);
        tracker_description = (EditText) findViewById(R.id.tracker_description);
        contactlay1=(LinearLayout)findViewById(R.id.contactlay1);
        contactlay11=(LinearLayout)findViewById(R.id.contactlay11);
        contactlay12=(LinearLayout)findViewById(R.id.contactlay12);
        contactlay2=(LinearLayout)findViewById(R.id.contactlay2);
        contactlay21=(LinearLayout)findViewById(R.id.contactlay21);
        contactlay22=(LinearLayout)findViewById(R.id.contactlay22);
        contactlay3=(LinearLayout)findViewById(R.id.contactlay3);
        contactlay31=(LinearLayout)findViewById(R.id.contactlay31);
        contactlay32=(LinearLayout)findViewById(R.id.contactlay32);
        contactlay4=(LinearLayout)findViewById(R.id.contactlay4);
        contactlay41=(LinearLayout)findViewById(R.id.contactlay41);
        contactlay42=(LinearLayout)findViewById(R.id.contactlay42);
        contactlay5=(LinearLayout)findViewById(R.id.contactlay5);
        contactlay51=(LinearLayout)findViewById(R.id.contactlay51);
        contactlay52=(LinearLayout)findViewById(R.id.contactlay52);
        entrytitle = (EditText) findViewById(R.id.entrytitle);
        entrymassage = (EditText) findViewById(R.id.entrymassage);
        entryclick = (EditText) findViewById(R.id.entryclick);
        exittitle = (EditText) findViewById(R.id.exittitle);
        exitmassage = (EditText) findViewById(R.id.exitmassage);
        exitclick = (EditText) findViewById(R.id.exitclick);
        tracker_notify_email_1 = (EditText) findViewById(R.id.tracker_notify_email_1);
        tracker_notify_email_2 = (EditText) findViewById(R.id.tracker_notify_email_2);
        tracker_notify_email_3 = (EditText) findViewById(R.id.tracker_notify_email_3);
        tracker_notify_email_4 = (EditText) findViewById(R.id.tracker_notify_email_4);
        notify_email_1 = (EditText) findViewById(R.id.notify_email_1);
        notify_email_2 = (EditText) findViewById(R.id.notify_email_2);
        notify_email_3 = (EditText) findViewById(R.id.notify_email_3);
        notify_email_4 = (EditText) findViewById(R.id.notify_email_4);
        tracker_location_device_email_1 = (EditText) findViewById(R.id.tracker_location_device_email_1);
        tracker_location_device_email_2 =( EditText) findViewById(R.id.tracker_location_device_email_2);
        tracker_location_device_email_3 = (EditText) findViewById(R.id.tracker_location_device_email_3);
        tracker_location_device_email_4 = (EditText) findViewById(R.id.tracker_location_device_email_4);
        snackView = findViewById(R.id.snackView);
        tracker_spinner = (Spinner) findViewById(R.id.tracker_spinner);
        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        // The edit-mode fill selects the stored Salutation by exact string through
        // dataAdapter.getPosition, so stored values have to match these entries.
        categories.add("Mr.");
        categories.add("Ms.");
        categories.add("Mrs.");
        // bloodgroup_item serves both as the selected-item view and, just below, as the drop-down
        // row layout.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.bloodgroup_item, categories);
        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.bloodgroup_item);
        // attaching data adapter to spinner
        tracker_spinner.setAdapter(dataAdapter);
        // Slot 0 fields carry no suffix, and slots 1 to 5 use suffixes 1 to 5, matching the layout
        // ids.
        mEmergencyName = (EditText) findViewById(R.id.device_emergency_name);
        mEmergencyPhone = (EditText) findViewById(R.id.device_emergency_phone);
        mEmergencyEmail = (EditText) findViewById(R.id.device_emergency_email);
        mEmergencyName1= (EditText) findViewById(R.id.device_emergency_name1);
        mEmergencyPhone1 = (EditText) findViewById(R.id.device_emergency_phone1);
        mEmergencyEmail1 = (EditText) findViewById(R.id.device_emergency_email1);
        mEmergencyName2 = (EditText) findViewById(R.id.device_emergency_name2);
        mEmergencyPhone2 = (EditText) findViewById(R.id.device_emergency_phone2);
        mEmergencyEmail2 = (EditText) findViewById(R.id.device_emergency_email2);
        mEmergencyName3 = (EditText) findViewById(R.id.device_emergency_name3);
        mEmergencyPhone3 = (EditText) findViewById(R.id.device_emergency_phone3);
        mEmergencyEmail3 = (EditText) findViewById(R.id.device_emergency_email3);
        mEmergencyName4= (EditText) findViewById(R.id.device_emergency_name4);
        mEmergencyPhone4 = (EditText) findViewById(R.id.device_emergency_phone4);
        mEmergencyEmail4 = (EditText) findViewById(R.id.device_emergency_email4);
        mEmergencyName5= (EditText) findViewById(R.id.device_emergency_name5);
        mEmergencyPhone5 = (EditText) findViewById(R.id.device_emergency_phone5);
        mEmergencyEmail5= (EditText) findViewById(R.id.device_emergency_email5);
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
        emergencyContact_title_clear = (TextView) findViewById(R.id.emergencyContact_title_clear);
        emergencyContact_title_clear1= (TextView) findViewById(R.id.emergencyContact_title_clear1);
        emergencyContact_title_clear2 = (TextView) findViewById(R.id.emergencyContact_title_clear2);
        emergencyContact_title_clear3 = (TextView) findViewById(R.id.emergencyContact_title_clear3);
        emergencyContact_title_clear4 = (TextView) findViewById(R.id.emergencyContact_title_clear4);
        emergencyContact_title_clear5 = (TextView) findViewById(R.id.emergencyContact_title_clear5);
        title_notify_email = (TextView) findViewById(R.id.title_notify_email);
        // title_locationDevice_email and, further down, title_locationDevice_root are bound to the
        // same view id, so both fields point at one view.
        title_locationDevice_email = (TextView) findViewById(R.id.title_locationDevice_root);
        tracker_location_device_name1 = (EditText) findViewById(R.id.tracker_location_device_name1);
        tracker_location_device_name2 = (EditText) findViewById(R.id.tracker_location_device_name2);
        tracker_location_device_name3 = (EditText) findViewById(R.id.tracker_location_device_name3);
        tracker_location_device_name4 = (EditText) findViewById(R.id.tracker_location_device_name4);
        tracker_location_device_group_no1 = (EditText) findViewById(R.id.tracker_location_device_group_no1);
        tracker_location_device_group_no2 = (EditText) findViewById(R.id.tracker_location_device_group_no2);
        tracker_location_device_group_no3 = (EditText) findViewById(R.id.tracker_location_device_group_no3);
        tracker_location_device_group_no4 = (EditText) findViewById(R.id.tracker_location_device_group_no4);
        tracker_location_device_add_button1 = (TextView) findViewById(R.id.tracker_location_device_add_button1);
        tracker_location_device_add_button2 = (TextView) findViewById(R.id.tracker_location_device_add_button2);
        tracker_location_device_add_button3 = (TextView) findViewById(R.id.tracker_location_device_add_button3);
        title_locationDevice_root = (TextView) findViewById(R.id.title_locationDevice_root);
        device_layout_root = (LinearLayout) findViewById(R.id.device_layout_root);
        device_layout_1 = (LinearLayout) findViewById(R.id.device_layout_1);
        device_layout_2 = (LinearLayout) findViewById(R.id.device_layout_2);
        device_layout_3 = (LinearLayout) findViewById(R.id.device_layout_3);
        device_layout_4 = (LinearLayout) findViewById(R.id.device_layout_4);

        // Each clear view empties only its own slot's three fields; the slot itself stays visible.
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
        // Reveals slot 1 if it is not yet on screen. It shows the slot's three rows, swaps this
        // button for mEmergencyContactAdd1, focuses the name and primes the phone. isShown is
        // false when the view or any ancestor is hidden, so a hidden contactlay1 counts as not
        // shown.
        mEmergencyContactAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: image add");
                if(!mEmergencyName1.isShown()){
                    mEmergencyContactAdd.setVisibility(View.GONE);
                    Log.d(TAG, "onClick: mEmergencyName1 not visible");
                    contactlay1.setVisibility(View.VISIBLE);
                    contactlay11.setVisibility(View.VISIBLE);
                    contactlay12.setVisibility(View.VISIBLE);
                    mEmergencyContactAdd1.setVisibility(View.VISIBLE);
                    mEmergencyName1.requestFocus();
                    // setEditText installs the plus-sign watcher and also resets the phone text to
                    // the country dial code, so any earlier text in this field is replaced.
                    setEditText(mEmergencyPhone1,null);
                    }
            }
        });
        // The same pattern one step on: it reveals slot 2 and passes the add role to
        // mEmergencyContactAdd2.
        mEmergencyContactAdd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: image add");
                if(!mEmergencyName2.isShown()){
                    mEmergencyContactAdd1.setVisibility(View.GONE);
                    Log.d(TAG, "onClick: mEmergencyName1 not visible");
                    contactlay2.setVisibility(View.VISIBLE);
                    contactlay21.setVisibility(View.VISIBLE);
                    contactlay22.setVisibility(View.VISIBLE);
                    mEmergencyContactAdd2.setVisibility(View.VISIBLE);
                    mEmergencyName2.requestFocus();
                    setEditText(mEmergencyPhone2,null);
                }
            }
        });
        mEmergencyContactAdd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: image add");
                if(!mEmergencyName3.isShown()){
                    mEmergencyContactAdd2.setVisibility(View.GONE);
                    Log.d(TAG, "onClick: mEmergencyName1 not visible");
                    contactlay3.setVisibility(View.VISIBLE);
                    contactlay31.setVisibility(View.VISIBLE);
                    contactlay32.setVisibility(View.VISIBLE);
                    mEmergencyContactAdd3.setVisibility(View.VISIBLE);
                    mEmergencyName3.requestFocus();
                    setEditText(mEmergencyPhone3,null);
                }
            }
        });
        mEmergencyContactAdd3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: image add");
                if(!mEmergencyName4.isShown()){
                    mEmergencyContactAdd3.setVisibility(View.GONE);
                    Log.d(TAG, "onClick: mEmergencyName1 not visible");
                    contactlay4.setVisibility(View.VISIBLE);
                    contactlay41.setVisibility(View.VISIBLE);
                    contactlay42.setVisibility(View.VISIBLE);
                    mEmergencyContactAdd4.setVisibility(View.VISIBLE);
                    mEmergencyName4.requestFocus();
                    setEditText(mEmergencyPhone4,null);
                }
            }
        });
        // Reveals the last slot, slot 5. Unlike the earlier buttons it shows no further add
        // button, which keeps the form at six contacts.
        mEmergencyContactAdd4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: image add");
                if(!mEmergencyName5.isShown()){
                    mEmergencyContactAdd4.setVisibility(View.GONE);
                    Log.d(TAG, "onClick: mEmergencyName1 not visible");
                    contactlay5.setVisibility(View.VISIBLE);
                    contactlay51.setVisibility(View.VISIBLE);
                    contactlay52.setVisibility(View.VISIBLE);
                    mEmergencyName5.requestFocus();
                    setEditText(mEmergencyPhone5,null);
                }
            }
        });
        // Adds the picker and help touch handlers and the device add buttons. It has to follow the
        // binding above because it uses those fields.
        setContactListner();
        // Edit mode. The payload nests Data, SmlDev, SmlDevUser and Tracker, and each level is
        // read with getString and parsed again, so it may be a nested object or a string holding
        // one. A JSONException, such as one from a missing key, stops the fill where it happens:
        // fields already set keep their values and the screen stays open.
        if (mActivity.equalsIgnoreCase("Edit")) {
            try {
                JSONObject response = new JSONObject(mResponse);
                Log.d(TAG, "InitUI: "+response.toString());
                // Without a Status key nothing is filled. With Status OK but no Data, nothing is
                // filled either.
                if (response.has("Status")) {
                    String Status = response.getString("Status");
                    if (Status.equalsIgnoreCase("OK")) {
                        if (response.has("Data")) {
                            Log.d("LocationDetails", "onResponse:DATA " + response.get("Data"));
                            JSONObject jsonObject = new JSONObject(response.getString("Data"));
                            JSONObject jsonObjectSmlDev = new JSONObject(jsonObject.getString("SmlDev"));
                            Log.d("LocationDetails", "onResponse:SmlDev " + jsonObjectSmlDev.toString());
                            JSONObject jsonObjectSmlDevUser = new JSONObject(jsonObjectSmlDev.getString("SmlDevUser"));
                            Log.d("LocationDetails", "onResponse:smlDevUser " + jsonObjectSmlDevUser.toString());
                            JSONObject jsonObjectTracker = new JSONObject(jsonObjectSmlDevUser.getString("Tracker"));
                            Log.d("LocationDetails", "onResponse:Tracker " + jsonObjectTracker.toString());
                            // Kept for the update request and for the details screen opened after
                            // a successful save.
                            mSerialNo = jsonObjectSmlDev.getString("SerialNo");

                            tracker_name_first.setText(jsonObjectTracker.getString("Name"));
                            tracker_description.setText(jsonObjectTracker.getString("Description"));
                            tracker_spinner.setSelection(dataAdapter.getPosition(jsonObjectTracker.getString("Salutation")));
                            // getBoolean also accepts the strings true and false, so the stored
                            // flag may be in either form.
                            loactionButton = jsonObjectTracker.getBoolean("LocationButton");
                            // Entries 0 to 3 fill the four notify fields in order, and later
                            // entries are ignored. If an entry has both a non-empty Email and a
                            // non-empty Mobile, Mobile wins because it is written second, with a
                            // plus sign added: {"Mobile":"15550100"} shows as +15550100.
                            JSONArray jsonArrayNotifyEmail = new JSONArray(jsonObjectTracker.getString("NotifyEmail"));
                            for (int i = 0; i < jsonArrayNotifyEmail.length(); i++) {
                                JSONObject jsonObjectI = jsonArrayNotifyEmail.getJSONObject(i);
                                if (i == 0) {
                                    if (jsonObjectI.has("Email")) {
                                        if (jsonObjectI.getString("Email").length() > 0)
                                            tracker_notify_email_1.setText(jsonObjectI.getString("Email"));
                                    }
                                    if (jsonObjectI.has("Mobile")) {
                                        if (jsonObjectI.getString("Mobile").length() > 0)
                                            tracker_notify_email_1.setText("+"+jsonObjectI.getString("Mobile"));
                                    }
                                }
                                if (i == 1) {
                                    if (jsonObjectI.has("Email")) {
                                        if (jsonObjectI.getString("Email").length() > 0)
                                            tracker_notify_email_2.setText(jsonObjectI.getString("Email"));
                                    }
                                    if (jsonObjectI.has("Mobile")) {
                                        if (jsonObjectI.getString("Mobile").length() > 0)
                                            tracker_notify_email_2.setText("+"+jsonObjectI.getString("Mobile"));
                                    }
                                }
                                if (i == 2) {
                                    if (jsonObjectI.has("Email")) {
                                        if (jsonObjectI.getString("Email").length() > 0)
                                            tracker_notify_email_3.setText(jsonObjectI.getString("Email"));
                                    }
                                    if (jsonObjectI.has("Mobile")) {
                                        if (jsonObjectI.getString("Mobile").length() > 0)
                                            tracker_notify_email_3.setText("+"+jsonObjectI.getString("Mobile"));
                                    }
                                }
                                if (i == 3) {
                                    if (jsonObjectI.has("Email")) {
                                        if (jsonObjectI.getString("Email").length() > 0)
                                            tracker_notify_email_4.setText(jsonObjectI.getString("Email"));
                                    }
                                    if (jsonObjectI.has("Mobile")) {
                                        if (jsonObjectI.getString("Mobile").length() > 0)
                                            tracker_notify_email_4.setText("+"+jsonObjectI.getString("Mobile"));
                                    }
                                }
                            }
                            // Index 0 fills row 1 in place. Indexes 1 to 3 also reveal rows 2 to 4
                            // and hide the add button that would have revealed each one. Name and
                            // GroupNo are set whenever the key exists, even when empty. Email and
                            // Mobile are set only when non-empty, and Mobile again overrides
                            // Email.
                            JSONArray jsonArrayLocationDevice = new JSONArray(jsonObjectTracker.getString("LocationDevice"));
                            for (int i = 0; i < jsonArrayLocationDevice.length(); i++) {
                                JSONObject jsonObjectI = jsonArrayLocationDevice.getJSONObject(i);
                                if (i == 0) {
                                    if (jsonObjectI.has("Name"))
                                        tracker_location_device_name1.setText(jsonObjectI.getString("Name"));
                                    if (jsonObjectI.has("GroupNo"))
                                        tracker_location_device_group_no1.setText(jsonObjectI.getString("GroupNo"));
                                    if (jsonObjectI.has("Email")){
                                        if (jsonObjectI.getString("Email").length() > 0){
                                            tracker_location_device_email_1.setText(jsonObjectI.getString("Email"));
                                        }
                                    }
                                    if (jsonObjectI.has("Mobile")) {
                                        if (jsonObjectI.getString("Mobile").length() > 0) {
                                            tracker_location_device_email_1.setText("+"+jsonObjectI.getString("Mobile"));
                                        }
                                    }
                                }
                                if (i == 1) {
                                    device_layout_2.setVisibility(View.VISIBLE);
                                    tracker_location_device_add_button1.setVisibility(View.GONE);
                                    if (jsonObjectI.has("Name"))
                                        tracker_location_device_name2.setText(jsonObjectI.getString("Name"));
                                    if (jsonObjectI.has("GroupNo"))
                                        tracker_location_device_group_no2.setText(jsonObjectI.getString("GroupNo"));
                                    if (jsonObjectI.has("Email")){
                                        if (jsonObjectI.getString("Email").length() > 0){
                                            tracker_location_device_email_2.setText(jsonObjectI.getString("Email"));
                                        }
                                    }
                                    if (jsonObjectI.has("Mobile")) {
                                        if (jsonObjectI.getString("Mobile").length() > 0) {
                                            tracker_location_device_email_2.setText("+"+jsonObjectI.getString("Mobile"));
                                        }
                                    }
                                }
                                if (i == 2) {
                                    device_layout_3.setVisibility(View.VISIBLE);
                                    tracker_location_device_add_button2.setVisibility(View.GONE);
                                    if (jsonObjectI.has("Name"))
                                        tracker_location_device_name3.setText(jsonObjectI.getString("Name"));
                                    if (jsonObjectI.has("GroupNo"))
                                        tracker_location_device_group_no3.setText(jsonObjectI.getString("GroupNo"));
                                    if (jsonObjectI.has("Email")){
                                        if (jsonObjectI.getString("Email").length() > 0){
                                            tracker_location_device_email_3.setText(jsonObjectI.getString("Email"));
                                        }
                                    }
                                    if (jsonObjectI.has("Mobile")) {
                                        if (jsonObjectI.getString("Mobile").length() > 0) {
                                            tracker_location_device_email_3.setText("+"+jsonObjectI.getString("Mobile"));
                                        }
                                    }
                                }
                                if (i == 3) {
                                    device_layout_4.setVisibility(View.VISIBLE);
                                    tracker_location_device_add_button3.setVisibility(View.GONE);
                                    if (jsonObjectI.has("Name"))
                                        tracker_location_device_name4.setText(jsonObjectI.getString("Name"));
                                    if (jsonObjectI.has("GroupNo"))
                                        tracker_location_device_group_no4.setText(jsonObjectI.getString("GroupNo"));
                                    if (jsonObjectI.has("Email")){
                                        if (jsonObjectI.getString("Email").length() > 0){
                                            tracker_location_device_email_4.setText(jsonObjectI.getString("Email"));
                                        }
                                    }
                                    if (jsonObjectI.has("Mobile")) {
                                        if (jsonObjectI.getString("Mobile").length() > 0) {
                                            tracker_location_device_email_4.setText("+"+jsonObjectI.getString("Mobile"));
                                        }
                                    }
                                }

                            }
                            // Unlike NotifyEmail and LocationDevice, Contacts is read with
                            // getJSONArray, so it must be a real JSON array rather than a string
                            // holding one. Each contact needs Name and Mobile, since getString
                            // throws without them. Email is optional and defaults to empty.
                            // Indexes above 5 are ignored.
                            JSONArray jsonArray = jsonObjectTracker.getJSONArray("Contacts");
                            Log.d("EmergencyContacts", "onResponse: " + jsonArray.toString());
                            Log.d("EmergencyContacts", "onResponse: " + jsonArray.toString());
                            for (int k = 0; k < jsonArray.length(); k++) {
                                String name = jsonArray.getJSONObject(k).getString("Name");
                                String mobile = jsonArray.getJSONObject(k).getString("Mobile");
                                String email = "";
                                if (jsonArray.getJSONObject(k).has("Email")) {
                                    email = jsonArray.getJSONObject(k).getString("Email");
                                }

                                if (k == 0) {
                                    // Slot 0 belongs to the base layout, so only its fields and
                                    // its clear view are made visible.
                                    mEmergencyName.setVisibility(View.VISIBLE);
                                    mEmergencyPhone.setVisibility(View.VISIBLE);
                                    mEmergencyEmail.setVisibility(View.VISIBLE);
                                    mEmergencyName.setText(name);
                                    // append adds the stored mobile after whatever the phone field
                                    // already holds, instead of replacing it.
                                    mEmergencyPhone.append(mobile);
                                    mEmergencyEmail.setText(email);
                                    emergencyContact_title_clear.setVisibility(View.VISIBLE);
                                }

                                // Loading slot k shows its rows and heading and leaves only add
                                // button k visible. With three contacts, slots 0 to 2 are filled
                                // and mEmergencyContactAdd2 is left to offer slot 3.
                                if (k == 1) {
                                    contactlay1.setVisibility(View.VISIBLE);
                                    contactlay11.setVisibility(View.VISIBLE);
                                    contactlay12.setVisibility(View.VISIBLE);
                                    mEmergencyName1.setVisibility(View.VISIBLE);
                                    mEmergencyPhone1.setVisibility(View.VISIBLE);
                                    mEmergencyName1.setText(name);
                                    mEmergencyPhone1.append(mobile);
                                    mEmergencyContact_title1.setVisibility(View.VISIBLE);
                                    mEmergencyEmail1.setVisibility(View.VISIBLE);
                                    mEmergencyEmail1.setText(email);
                                    mEmergencyContactAdd.setVisibility(View.GONE);
                                    mEmergencyContactAdd1.setVisibility(View.VISIBLE);
                                    emergencyContact_title_clear1.setVisibility(View.VISIBLE);
                                }
                                if (k == 2) {
                                    contactlay2.setVisibility(View.VISIBLE);
                                    contactlay21.setVisibility(View.VISIBLE);
                                    contactlay22.setVisibility(View.VISIBLE);
                                    mEmergencyName2.setVisibility(View.VISIBLE);
                                    mEmergencyName2.setVisibility(View.VISIBLE);
                                    mEmergencyName2.setText(name);
                                    mEmergencyPhone2.append(mobile);
                                    mEmergencyContact_title2.setVisibility(View.VISIBLE);
                                    mEmergencyEmail2.setVisibility(View.VISIBLE);
                                    mEmergencyEmail2.setText(email);
                                    mEmergencyContactAdd.setVisibility(View.GONE);
                                    mEmergencyContactAdd1.setVisibility(View.GONE);
                                    mEmergencyContactAdd2.setVisibility(View.VISIBLE);
                                    emergencyContact_title_clear2.setVisibility(View.VISIBLE);
                                }
                                if (k == 3) {
                                    contactlay3.setVisibility(View.VISIBLE);
                                    contactlay31.setVisibility(View.VISIBLE);
                                    contactlay32.setVisibility(View.VISIBLE);
                                    mEmergencyName3.setVisibility(View.VISIBLE);
                                    mEmergencyPhone3.setVisibility(View.VISIBLE);
                                    mEmergencyName3.setText(name);
                                    mEmergencyPhone3.append(mobile);
                                    mEmergencyContact_title3.setVisibility(View.VISIBLE);
                                    mEmergencyEmail3.setVisibility(View.VISIBLE);
                                    mEmergencyEmail3.setText(email);
                                    mEmergencyContactAdd.setVisibility(View.GONE);
                                    mEmergencyContactAdd1.setVisibility(View.GONE);
                                    mEmergencyContactAdd2.setVisibility(View.GONE);
                                    mEmergencyContactAdd3.setVisibility(View.VISIBLE);
                                    emergencyContact_title_clear3.setVisibility(View.VISIBLE);
                                }
                                if (k == 4) {
                                    contactlay4.setVisibility(View.VISIBLE);
                                    contactlay41.setVisibility(View.VISIBLE);
                                    contactlay42.setVisibility(View.VISIBLE);
                                    mEmergencyName4.setVisibility(View.VISIBLE);
                                    mEmergencyPhone4.setVisibility(View.VISIBLE);
                                    mEmergencyName4.setText(name);
                                    mEmergencyPhone4.append(mobile);
                                    mEmergencyContact_title4.setVisibility(View.VISIBLE);
                                    mEmergencyEmail4.setVisibility(View.VISIBLE);
                                    mEmergencyEmail4.setText(email);
                                    mEmergencyContactAdd.setVisibility(View.GONE);
                                    mEmergencyContactAdd1.setVisibility(View.GONE);
                                    mEmergencyContactAdd2.setVisibility(View.GONE);
                                    mEmergencyContactAdd3.setVisibility(View.GONE);
                                    mEmergencyContactAdd4.setVisibility(View.VISIBLE);
                                    emergencyContact_title_clear4.setVisibility(View.VISIBLE);
                                }
                                // A sixth contact hides add buttons 0 to 4, since no slot remains.
                                if (k == 5) {
                                    contactlay5.setVisibility(View.VISIBLE);
                                    contactlay51.setVisibility(View.VISIBLE);
                                    contactlay52.setVisibility(View.VISIBLE);
                                    mEmergencyName5.setVisibility(View.VISIBLE);
                                    mEmergencyPhone5.setVisibility(View.VISIBLE);
                                    mEmergencyName5.setText(name);
                                    mEmergencyPhone5.append(mobile);
                                    mEmergencyContact_title5.setVisibility(View.VISIBLE);
                                    mEmergencyEmail5.setVisibility(View.VISIBLE);
                                    mEmergencyEmail5.setText(email);
                                    mEmergencyContactAdd.setVisibility(View.GONE);
                                    mEmergencyContactAdd1.setVisibility(View.GONE);
                                    mEmergencyContactAdd2.setVisibility(View.GONE);
                                    mEmergencyContactAdd3.setVisibility(View.GONE);
                                    mEmergencyContactAdd4.setVisibility(View.GONE);
                                    emergencyContact_title_clear5.setVisibility(View.VISIBLE);
                                }

                            }
                            // Read as a string, so both a boolean true and the text true pass
                            // equalsIgnoreCase. When it is true, the entry, exit and in-range
                            // email sections are shown and filled, and OnEntry, OnExit and
                            // EmailWhenInRange must all be present or the fill stops.
                            String NotifyAllDevicesComeInRange = jsonObjectTracker.getString("NotifyAllDevicesComeInRange");
                            if (NotifyAllDevicesComeInRange.equalsIgnoreCase("true")) {
                                notify_all_mobile.setChecked(true);
                                notifemaillayout.setVisibility(View.VISIBLE);
                                notifcontentlayout.setVisibility(View.VISIBLE);
                                inrangelay.setVisibility(View.GONE);

                                // Title, Body and Link are each required here; a missing one
                                // raises JSONException.
                                JSONObject jsonObjectOnEntry = jsonObjectTracker.getJSONObject("OnEntry");
                                entrytitle.setText(jsonObjectOnEntry.getString("Title"));
                                entrymassage.setText(jsonObjectOnEntry.getString("Body"));
                                entryclick.setText(jsonObjectOnEntry.getString("Link"));
                                JSONObject jsonObjectOnExit = jsonObjectTracker.getJSONObject("OnExit");
                                exittitle.setText(jsonObjectOnExit.getString("Title"));
                                exitmassage.setText(jsonObjectOnExit.getString("Body"));
                                exitclick.setText(jsonObjectOnExit.getString("Link"));
                                JSONArray jsonArrayEmailWhenInRange = jsonObjectTracker.getJSONArray("EmailWhenInRange");
                                // Only the first four entries count. An entry without Email leaves
                                // its field empty but still uses up its position, so [{}, {Email:
                                // e}] puts e into notify_email_2.
                                for (int j = 0; j < jsonArrayEmailWhenInRange.length(); j++) {
                                    if (jsonArrayEmailWhenInRange.getJSONObject(j).has("Email")) {
                                        if (j == 0) {
                                            notify_email_1.setText(jsonArrayEmailWhenInRange.getJSONObject(j).getString("Email"));
                                        } else if (j == 1) {
                                            notify_email_2.setText(jsonArrayEmailWhenInRange.getJSONObject(j).getString("Email"));
                                        } else if (j == 2) {
                                            notify_email_3.setText(jsonArrayEmailWhenInRange.getJSONObject(j).getString("Email"));
                                        } else if (j == 3) {
                                            notify_email_4.setText(jsonArrayEmailWhenInRange.getJSONObject(j).getString("Email"));
                                        }
                                    }
                                }
                            }
                            else{
                                // When the tracker does not notify all devices, the in-range
                                // layout shows instead of the notification sections.
                                notifemaillayout.setVisibility(View.GONE);
                                notifcontentlayout.setVisibility(View.GONE);
                                inrangelay.setVisibility(View.VISIBLE);

                            }
                        }
                    }
                    else{
                        // A Status other than OK closes the screen without filling anything.
                        finish();
                    }
                }
            } catch (JSONException e) {
                // Parse errors are only printed, and the partly filled form stays usable.
                e.printStackTrace();
            }

        } else {
            // Add mode. Each phone field gets the plus-sign watcher and starts with the country
            // dial code, and then the type dialog sets loactionButton.
            setEditText(mEmergencyPhone, null);
            setEditText(mEmergencyPhone1, null);
            setEditText(mEmergencyPhone2, null);
            setEditText(mEmergencyPhone3, null);
            setEditText(mEmergencyPhone4, null);
            setEditText(mEmergencyPhone5, null);
            popupSellaRioType();
        }
    }

    /**
     * Shows a non-cancelable dialog with two choices: radioButton sets loactionButton to true and
     * radioButton1 sets it to false. Next closes the dialog only once a choice is checked. Cancel
     * closes both the dialog and the activity, so add mode cannot go on without a choice.
     */
    private void popupSellaRioType() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_resqbuttontype, null);
        dialogBuilder.setView(dialogView);

        LinearLayout lay = (LinearLayout) dialogView.findViewById(R.id.lay);
        LinearLayout lay1 = (LinearLayout) dialogView.findViewById(R.id.lay1);
        LinearLayout cancelbutton = (LinearLayout) dialogView.findViewById(R.id.cancelbutton);
        LinearLayout nextbutton = (LinearLayout) dialogView.findViewById(R.id.nextbutton);
        final RadioButton radioButton = (RadioButton) dialogView.findViewById(R.id.radioButton);
        final RadioButton radioButton1 = (RadioButton) dialogView.findViewById(R.id.radioButton1);
        final TextView nextbuttontext=(TextView)dialogView.findViewById(R.id.nextbuttontext);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        // Tapping either row checks its radio button, which then runs the listeners below.
        lay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                radioButton.setChecked(true);
            }
        });
        lay1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                radioButton1.setChecked(true);
            }
        });
        // The two buttons are kept exclusive by hand. CompoundButton fires a listener only on a
        // real change, so the nested setChecked calls settle. With radioButton checked, tapping
        // radioButton1 runs its listener, which sets false and unchecks radioButton. That runs
        // radioButton's listener once, which also sets false, and the remaining setChecked calls
        // change nothing.
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nextbuttontext.setTextColor(getResources().getColor(R.color.blue_color));

                if (radioButton.isChecked()) {
                    loactionButton= true;
                    radioButton.setChecked(true);
                    radioButton1.setChecked(false);
                } else {
                    loactionButton = false;
                    radioButton.setChecked(false);
                    radioButton1.setChecked(true);
                }
            }
        });
        radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nextbuttontext.setTextColor(getResources().getColor(R.color.blue_color));

                if (radioButton1.isChecked()) {
                    loactionButton = false;
                    radioButton.setChecked(false);
                    radioButton1.setChecked(true);
                } else {
                    loactionButton = true;
                    radioButton.setChecked(true);
                    radioButton1.setChecked(false);
                }
            }
        });
        nextbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    // Presses on Next are ignored until one of the two buttons is checked.
                    if (radioButton1.isChecked()|| radioButton.isChecked()) {
                        alertDialog.dismiss();
                    }
            }
        });
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
                finish();
            }
        });
    }


    /**
     * Runs the checks in a fixed order and stops at the first failure, marking that field with
     * setError or showing a Toast. Only when all checks pass, including the entry and exit
     * completeness test at the end, does it call sendDataToServer.
     */
    private void ValidateUI() {
        if (tracker_name_first.getText().toString().isEmpty()) {
            tracker_name_first.setError("Enter the  Name");
            return;
        }
        if (tracker_description.getText().toString().isEmpty()) {
            tracker_description.setError("Enter the Description");
            return;
        }
        // A notify value fails only if it is non-empty, not a valid email, and contains a letter.
        // So +15550100 passes as a mobile, a full email passes, and abc fails. A value with no
        // letters, such as 12-34, also passes and is later sent as Mobile.
        if (!tracker_notify_email_1.getText().toString().isEmpty() && !isEmailValid(tracker_notify_email_1.getText().toString()) && tracker_notify_email_1.getText().toString().matches(".*[a-zA-Z]+.*")) {
            tracker_notify_email_1.setError("Enter correct Mobile or Email.");
            return;
        }
        if (!tracker_notify_email_2.getText().toString().isEmpty() && !isEmailValid(tracker_notify_email_2.getText().toString()) && tracker_notify_email_2.getText().toString().matches(".*[a-zA-Z]+.*")) {
            tracker_notify_email_2.setError("Enter correct Mobile or Email.");
            return;
        }
        if (!tracker_notify_email_3.getText().toString().isEmpty() && !isEmailValid(tracker_notify_email_3.getText().toString()) && tracker_notify_email_3.getText().toString().matches(".*[a-zA-Z]+.*")) {
            tracker_notify_email_3.setError("Enter correct Mobile or Email.");
            return;
        }
        if (!tracker_notify_email_4.getText().toString().isEmpty() && !isEmailValid(tracker_notify_email_4.getText().toString()) && tracker_notify_email_4.getText().toString().matches(".*[a-zA-Z]+.*")) {
            tracker_notify_email_4.setError("Enter correct Mobile or Email.");
            return;
        }
        // A location device row with a name needs a group number or an email or mobile. A row
        // without a name is skipped here and is never sent.
        if (!tracker_location_device_name1.getText().toString().isEmpty()) {
            if (tracker_location_device_email_1.getText().toString().isEmpty() && tracker_location_device_group_no1.getText().toString().isEmpty()) {
                Toast.makeText(this, "Please Enter Group No. or Email.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!tracker_location_device_email_1.getText().toString().isEmpty() && !isEmailValid(tracker_location_device_email_1.getText().toString()) && tracker_location_device_email_1.getText().toString().matches(".*[a-zA-Z]+.*")) {
                tracker_location_device_email_1.setError("Enter correct Mobile or Email.");
                return;
            }
        }
        if (!tracker_location_device_name2.getText().toString().isEmpty()) {
            if (tracker_location_device_email_2.getText().toString().isEmpty() && tracker_location_device_group_no2.getText().toString().isEmpty()) {
                Toast.makeText(this, "Please Enter Group No. or Email.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!tracker_location_device_email_2.getText().toString().isEmpty() && !isEmailValid(tracker_location_device_email_2.getText().toString()) && tracker_location_device_email_2.getText().toString().matches(".*[a-zA-Z]+.*")) {
                tracker_location_device_email_2.setError("Enter correct Mobile or Email.");
                return;
            }
        }
        if (!tracker_location_device_name3.getText().toString().isEmpty()) {
            if (tracker_location_device_email_3.getText().toString().isEmpty() && tracker_location_device_group_no3.getText().toString().isEmpty()) {
                Toast.makeText(this, "Please Enter Group No. or Email.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!tracker_location_device_email_3.getText().toString().isEmpty() && !isEmailValid(tracker_location_device_email_3.getText().toString()) && tracker_location_device_email_3.getText().toString().matches(".*[a-zA-Z]+.*")) {
                tracker_location_device_email_3.setError("Enter correct Mobile or Email.");
                return;
            }
        }
        if (!tracker_location_device_name4.getText().toString().isEmpty()) {
            if (tracker_location_device_email_4.getText().toString().isEmpty() && tracker_location_device_group_no4.getText().toString().isEmpty()) {
                Toast.makeText(this, "Please Enter Group No. or Email.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!tracker_location_device_email_4.getText().toString().isEmpty() && !isEmailValid(tracker_location_device_email_4.getText().toString()) && tracker_location_device_email_4.getText().toString().matches(".*[a-zA-Z]+.*")) {
                tracker_location_device_email_4.setError("Enter correct Mobile or Email.");
                return;
            }
        }
        // Emergency and in-range emails may be empty, but when given they must match the email
        // pattern; unlike the notify fields, these do not accept a phone number.
        if (!mEmergencyEmail.getText().toString().equalsIgnoreCase("") && !isEmailValid(mEmergencyEmail.getText().toString())) {
            mEmergencyEmail.setError("Please Enter Valid Email.");
            return;
        }
        if (!mEmergencyEmail1.getText().toString().equalsIgnoreCase("") && !isEmailValid(mEmergencyEmail1.getText().toString())) {
            mEmergencyEmail1.setError("Please Enter Valid Email.");
            return;
        }
        if (!mEmergencyEmail2.getText().toString().equalsIgnoreCase("") && !isEmailValid(mEmergencyEmail2.getText().toString())) {
            mEmergencyEmail2.setError("Please Enter Valid Email.");
            return;
        }
        if (!mEmergencyEmail3.getText().toString().equalsIgnoreCase("") && !isEmailValid(mEmergencyEmail3.getText().toString())) {
            mEmergencyEmail3.setError("Please Enter Valid Email.");
            return;
        }
        if (!mEmergencyEmail4.getText().toString().equalsIgnoreCase("") && !isEmailValid(mEmergencyEmail4.getText().toString())) {
            mEmergencyEmail4.setError("Please Enter Valid Email.");
            return;
        }
        if (!mEmergencyEmail5.getText().toString().equalsIgnoreCase("") && !isEmailValid(mEmergencyEmail5.getText().toString())) {
            mEmergencyEmail5.setError("Please Enter Valid Email.");
            return;
        }
        if (!notify_email_1.getText().toString().equalsIgnoreCase("") && !isEmailValid(notify_email_1.getText().toString())) {
            notify_email_1.setError("Please Enter Valid Email.");
            return;
        }
        if (!notify_email_2.getText().toString().equalsIgnoreCase("") && !isEmailValid(notify_email_2.getText().toString())) {
            notify_email_2.setError("Please Enter Valid Email.");
            return;
        }
        if (!notify_email_3.getText().toString().equalsIgnoreCase("") && !isEmailValid(notify_email_3.getText().toString())) {
            notify_email_3.setError("Please Enter Valid Email.");
            return;
        }
        if (!notify_email_4.getText().toString().equalsIgnoreCase("") && !isEmailValid(notify_email_4.getText().toString())) {
            notify_email_4.setError("Please Enter Valid Email.");
            return;
        }
        // This block and the exit block below flag every missing part of a partly filled
        // notification, and such a notification is not sent.
        if (!entrytitle.getText().toString().equalsIgnoreCase("")) {
            if (entrymassage.getText().toString().equalsIgnoreCase(""))
                entrymassage.setError("Entry Massage is required.");

            if (entryclick.getText().toString().equalsIgnoreCase(""))
                entryclick.setError("Entry OnClick Link is required.");
        }
        if (!entrymassage.getText().toString().equalsIgnoreCase("")) {
            if (entrytitle.getText().toString().equalsIgnoreCase(""))
                entrytitle.setError("Entry Title is required.");

            if (entryclick.getText().toString().equalsIgnoreCase(""))
                entryclick.setError("Entry OnClick Link is required.");
        }
        if (!entryclick.getText().toString().equalsIgnoreCase("")) {
            if (entrymassage.getText().toString().equalsIgnoreCase(""))
                entrymassage.setError("Entry Massage is required.");

            if (entrytitle.getText().toString().equalsIgnoreCase(""))
                entrytitle.setError("Entry Title Link is required.");
        }

        if (!exittitle.getText().toString().equalsIgnoreCase("")) {
            if (exitmassage.getText().toString().equalsIgnoreCase(""))
                exitmassage.setError("Exit Massage is required.");

            if (exitclick.getText().toString().equalsIgnoreCase(""))
                exitclick.setError("Exit OnClick Link is required.");
        }
        if (!exitmassage.getText().toString().equalsIgnoreCase("")) {
            if (exittitle.getText().toString().equalsIgnoreCase(""))
                exittitle.setError("Exit Title is required.");

            if (exitclick.getText().toString().equalsIgnoreCase(""))
                exitclick.setError("Exit OnClick Link is required.");
        }
        if (!exitclick.getText().toString().equalsIgnoreCase("")) {
            if (exitmassage.getText().toString().equalsIgnoreCase(""))
                exitmassage.setError("Exit Massage is required.");

            if (exittitle.getText().toString().equalsIgnoreCase(""))
                exittitle.setError("Exit Title Link is required.");
        }
        // Blocks the send unless each trio is all empty or all filled, by requiring equal
        // emptiness between neighbouring fields. A title with no message makes the first pair
        // differ, so the method returns and the errors set above stay on screen.
        if (entrytitle.getText().toString().isEmpty() != entrymassage.getText().toString().isEmpty()
                || entrymassage.getText().toString().isEmpty() != entryclick.getText().toString().isEmpty()
                || exittitle.getText().toString().isEmpty() != exitmassage.getText().toString().isEmpty()
                || exitmassage.getText().toString().isEmpty() != exitclick.getText().toString().isEmpty())
            return;
        sendDataToServer();
    }

    /**
     * Builds the request from the current form and posts it with Volley. The top level holds
     * UserID, DeviceID, GCMRegKey, GCMProjectKey, Location, OpType and SmlDev, and SmlDev holds
     * SerialNo, NickName and SmlDevUser.Tracker. The progress dialog stays up until a response, a
     * Volley error, a missing network or a build failure dismisses it.
     */
    private void sendDataToServer() {
        String content = "Add Tracker Button";
        // The dialog title follows the mode, so edits show the updating text.
        if (mActivity.equalsIgnoreCase("Edit")) content = "Updating Tracker Button";
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(content)
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        if (App.Debug) Log.d(TAG, "sendDataTOServer");
        // With autoDetect true, the SerialNo extra replaces any serial number taken from the edit
        // payload.
        if ((getIntent().hasExtra("autoDetect")) && (getIntent().getBooleanExtra("autoDetect", false)))
        {
            mSerialNo = getIntent().getStringExtra("SerialNo");
        }
        try {
            // The registration id, user id and device id come from the CreateUser preferences.
            // Missing user and device ids are sent as the text null.
            SharedPreferences prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);
            String mRegistrationId = prefs.getString("regId", "");
            // The last stored position is used when prevLatitude is set, and prevLongitude is then
            // parsed as well. A value that is not a number throws NumberFormatException; the
            // general catch below handles it by closing the dialog without sending.
            if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e(TAG + "Location ", mLatitude + " | " + mLongitude);
            }
            JSONObject jsonObjectRequestMain = new JSONObject();
            String uid = prefs.getString("UserID", "null");
            String deviceID = prefs.getString("DeviceID", "null");

            jsonObjectRequestMain.put("UserID", uid);
            jsonObjectRequestMain.put("DeviceID", deviceID);
            jsonObjectRequestMain.put("GCMRegKey", mRegistrationId);
            jsonObjectRequestMain.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

            // Ticks is the current time in whole seconds, so 12,345,678 ms becomes 12,345.
            long ticks = System.currentTimeMillis() / 1000L;
            JSONObject jsonObjectLocation = new JSONObject();
            jsonObjectLocation.put("Latitude", mLatitude);
            jsonObjectLocation.put("Longitude", mLongitude);
            jsonObjectLocation.put("Ticks", ticks);
            jsonObjectLocation.put("GPSOn", ResQWatchService.isLocationEnabled(this));
            jsonObjectRequestMain.put("Location", jsonObjectLocation);

            JSONObject jsonObjectSmlDev = new JSONObject();
            jsonObjectSmlDev.put("SerialNo", mSerialNo);
            // The tracker name doubles as the device's NickName.
            jsonObjectSmlDev.put("NickName",tracker_name_first.getText().toString());

            JSONObject jsonObjectSmlDevUser = new JSONObject();
            JSONObject jsonObjectTracker = new JSONObject();
            jsonObjectTracker.put("Name",tracker_name_first.getText().toString());
            jsonObjectTracker.put("Description",tracker_description.getText().toString());
            jsonObjectTracker.put("Salutation", tracker_spinner.getSelectedItem().toString());

            // Empty notify fields are skipped, so the array is compacted. If fields 1 and 3 are
            // filled, two entries are sent, and a later edit load puts them in fields 1 and 2.
            // Each value goes out exactly as typed, as Email when it matches the pattern and as
            // Mobile otherwise.
            JSONArray jsonArrayNotifyEmail = new JSONArray();
            JSONObject jsonObjectNotifyEmail1 = new JSONObject();
            if (!tracker_notify_email_1.getText().toString().equalsIgnoreCase("")) {
                if (isEmailValid(tracker_notify_email_1.getText().toString()))
                    jsonObjectNotifyEmail1.put("Email", tracker_notify_email_1.getText().toString());
                else
                    jsonObjectNotifyEmail1.put("Mobile", tracker_notify_email_1.getText().toString());

                jsonArrayNotifyEmail.put(jsonObjectNotifyEmail1);
            }
            JSONObject jsonObjectNotifyEmail2 = new JSONObject();
            if (!tracker_notify_email_2.getText().toString().equalsIgnoreCase("")) {
                if (isEmailValid(tracker_notify_email_2.getText().toString()))
                    jsonObjectNotifyEmail2.put("Email", tracker_notify_email_2.getText().toString());
                else
                    jsonObjectNotifyEmail2.put("Mobile", tracker_notify_email_2.getText().toString());

                jsonArrayNotifyEmail.put(jsonObjectNotifyEmail2);
            }
            JSONObject jsonObjectNotifyEmail3 = new JSONObject();
            if (!tracker_notify_email_3.getText().toString().equalsIgnoreCase("")) {
                if (isEmailValid(tracker_notify_email_3.getText().toString()))
                    jsonObjectNotifyEmail3.put("Email", tracker_notify_email_3.getText().toString());
                else
                    jsonObjectNotifyEmail3.put("Mobile", tracker_notify_email_3.getText().toString());

                jsonArrayNotifyEmail.put(jsonObjectNotifyEmail3);
            }
            JSONObject jsonObjectNotifyEmail4 = new JSONObject();
            if (!tracker_notify_email_4.getText().toString().equalsIgnoreCase("")) {
                if (isEmailValid(tracker_notify_email_4.getText().toString()))
                    jsonObjectNotifyEmail4.put("Email", tracker_notify_email_4.getText().toString());
                else
                    jsonObjectNotifyEmail4.put("Mobile", tracker_notify_email_4.getText().toString());

                jsonArrayNotifyEmail.put(jsonObjectNotifyEmail4);
            }
            jsonObjectTracker.put("NotifyEmail", jsonArrayNotifyEmail);
            JSONArray jsonArrayLocationDevice = new JSONArray();
            JSONObject jsonObjectLocationDevice1 = new JSONObject();
            // A row is sent only when its name is set. Its email or mobile and its GroupNo are
            // each added only when non-empty, so a row may carry either one or both.
            if(!tracker_location_device_name1.getText().toString().isEmpty()) {
                jsonObjectLocationDevice1.put("Name", tracker_location_device_name1.getText().toString());
                if (!tracker_location_device_email_1.getText().toString().equalsIgnoreCase("")) {
                    if (isEmailValid(tracker_location_device_email_1.getText().toString()))
                        jsonObjectLocationDevice1.put("Email", tracker_location_device_email_1.getText().toString());
                    else
                        jsonObjectLocationDevice1.put("Mobile", tracker_location_device_email_1.getText().toString());
                    }
                    if (!tracker_location_device_group_no1.getText().toString().equalsIgnoreCase(""))
                    jsonObjectLocationDevice1.put("GroupNo", tracker_location_device_group_no1.getText().toString());
                jsonArrayLocationDevice.put(jsonObjectLocationDevice1);
            }
            JSONObject jsonObjectLocationDevice2 = new JSONObject();
            if(!tracker_location_device_name2.getText().toString().isEmpty()) {
                jsonObjectLocationDevice2.put("Name", tracker_location_device_name2.getText().toString());
                if (!tracker_location_device_email_2.getText().toString().equalsIgnoreCase("")) {
                    if (isEmailValid(tracker_location_device_email_2.getText().toString()))
                        jsonObjectLocationDevice2.put("Email", tracker_location_device_email_2.getText().toString());
                    else
                        jsonObjectLocationDevice2.put("Mobile", tracker_location_device_email_2.getText().toString());
                }
                if (!tracker_location_device_group_no2.getText().toString().equalsIgnoreCase(""))
                    jsonObjectLocationDevice2.put("GroupNo", tracker_location_device_group_no2.getText().toString());
                jsonArrayLocationDevice.put(jsonObjectLocationDevice2);
            }
            JSONObject jsonObjectLocationDevice3 = new JSONObject();
            if(!tracker_location_device_name3.getText().toString().isEmpty()) {
                jsonObjectLocationDevice3.put("Name", tracker_location_device_name3.getText().toString());
                if (!tracker_location_device_email_3.getText().toString().equalsIgnoreCase("")) {
                    if (isEmailValid(tracker_location_device_email_3.getText().toString()))
                        jsonObjectLocationDevice3.put("Email", tracker_location_device_email_3.getText().toString());
                    else
                        jsonObjectLocationDevice3.put("Mobile", tracker_location_device_email_3.getText().toString());
                }
                if (!tracker_location_device_group_no3.getText().toString().equalsIgnoreCase(""))
                    jsonObjectLocationDevice3.put("GroupNo", tracker_location_device_group_no3.getText().toString());
                jsonArrayLocationDevice.put(jsonObjectLocationDevice3);
            }
            JSONObject jsonObjectLocationDevice4 = new JSONObject();
            if(!tracker_location_device_name4.getText().toString().isEmpty()) {
                jsonObjectLocationDevice4.put("Name", tracker_location_device_name4.getText().toString());
                if (!tracker_location_device_email_4.getText().toString().equalsIgnoreCase("")) {
                    if (isEmailValid(tracker_location_device_email_4.getText().toString()))
                        jsonObjectLocationDevice4.put("Email", tracker_location_device_email_4.getText().toString());
                    else
                        jsonObjectLocationDevice4.put("Mobile", tracker_location_device_email_4.getText().toString());
                }
                if (!tracker_location_device_group_no4.getText().toString().equalsIgnoreCase(""))
                    jsonObjectLocationDevice4.put("GroupNo", tracker_location_device_group_no4.getText().toString());
                jsonArrayLocationDevice.put(jsonObjectLocationDevice4);
            }
            jsonObjectTracker.put("LocationDevice", jsonArrayLocationDevice);
            jsonObjectTracker.put("LocationButton", loactionButton);

            // Sent whether or not the in-range sections are visible.
            jsonObjectTracker.put("NotifyAllDevicesComeInRange", notify_all_mobile.isChecked());
            // add onEntry json object
            JSONObject jsonObjectOnEntry = new JSONObject();
            // OnEntry and OnExit are always sent, with empty strings when a trio is empty;
            // ValidateUI has already made each trio all or nothing.
            jsonObjectOnEntry.put("Title", entrytitle.getText().toString());
            jsonObjectOnEntry.put("Body", entrymassage.getText().toString());
            jsonObjectOnEntry.put("Link", entryclick.getText().toString());
            jsonObjectTracker.put("OnEntry", jsonObjectOnEntry);

            // add onExit json object
            JSONObject jsonObjectOnExit = new JSONObject();
            jsonObjectOnExit.put("Title", exittitle.getText().toString());
            jsonObjectOnExit.put("Body", exitmassage.getText().toString());
            jsonObjectOnExit.put("Link", exitclick.getText().toString());
            jsonObjectTracker.put("OnExit", jsonObjectOnExit);

            // emails to notify when devices are in range
            JSONArray jsonArrayEmailWhenInRange = new JSONArray();
            // Only non-empty in-range emails are added, compacted the same way as NotifyEmail.
            if (!notify_email_1.getText().toString().equalsIgnoreCase("")) {
                JSONObject jsonObjectEmailWhenInRange1 = new JSONObject();
                jsonObjectEmailWhenInRange1.put("Email", notify_email_1.getText().toString());
                jsonArrayEmailWhenInRange.put(jsonObjectEmailWhenInRange1);
            }
            if (!notify_email_2.getText().toString().equalsIgnoreCase("")) {
                JSONObject jsonObjectEmailWhenInRange2 = new JSONObject();
                jsonObjectEmailWhenInRange2.put("Email", notify_email_2.getText().toString());
                jsonArrayEmailWhenInRange.put(jsonObjectEmailWhenInRange2);
            }
            if (!notify_email_3.getText().toString().equalsIgnoreCase("")) {
                JSONObject jsonObjectEmailWhenInRange3 = new JSONObject();
                jsonObjectEmailWhenInRange3.put("Email", notify_email_3.getText().toString());
                jsonArrayEmailWhenInRange.put(jsonObjectEmailWhenInRange3);
            }
            if (!notify_email_4.getText().toString().equalsIgnoreCase("")) {
                JSONObject jsonObjectEmailWhenInRange4 = new JSONObject();
                jsonObjectEmailWhenInRange4.put("Email", notify_email_4.getText().toString());
                jsonArrayEmailWhenInRange.put(jsonObjectEmailWhenInRange4);
            }
            jsonObjectTracker.put("EmailWhenInRange", jsonArrayEmailWhenInRange);



            // A contact is sent when its name is non-empty. Mobile and Email go along even when
            // empty, and Mobile includes the plus sign and dial code shown in the field.
            JSONArray jsonArray = new JSONArray();
            if (!mEmergencyName.getText().toString().equalsIgnoreCase("")) {
                JSONObject jsonObjectContact = new JSONObject();
                jsonObjectContact.put("Name", mEmergencyName.getText().toString());
                jsonObjectContact.put("Mobile", mEmergencyPhone.getText().toString());
                jsonObjectContact.put("Email", mEmergencyEmail.getText().toString());
                jsonArray.put(jsonObjectContact);
            }
            if (!mEmergencyName1.getText().toString().equalsIgnoreCase("")) {
                JSONObject jsonObjectContact1 = new JSONObject();
                jsonObjectContact1.put("Name", mEmergencyName1.getText().toString());
                jsonObjectContact1.put("Mobile", mEmergencyPhone1.getText().toString());
                jsonObjectContact1.put("Email", mEmergencyEmail1.getText().toString());
                jsonArray.put(jsonObjectContact1);
            }
            if (!mEmergencyName2.getText().toString().equalsIgnoreCase("")) {
                JSONObject jsonObjectContact2 = new JSONObject();
                jsonObjectContact2.put("Name", mEmergencyName2.getText().toString());
                jsonObjectContact2.put("Mobile", mEmergencyPhone2.getText().toString());
                jsonObjectContact2.put("Email", mEmergencyEmail2.getText().toString());
                jsonArray.put(jsonObjectContact2);
            }
            if (!mEmergencyName3.getText().toString().equalsIgnoreCase("")) {
                JSONObject jsonObjectContact3 = new JSONObject();
                jsonObjectContact3.put("Name", mEmergencyName3.getText().toString());
                jsonObjectContact3.put("Mobile", mEmergencyPhone3.getText().toString());
                jsonObjectContact3.put("Email", mEmergencyEmail3.getText().toString());
                jsonArray.put(jsonObjectContact3);
            }
            if (!mEmergencyName4.getText().toString().equalsIgnoreCase("")) {
                JSONObject jsonObjectContact4 = new JSONObject();
                jsonObjectContact4.put("Name", mEmergencyName4.getText().toString());
                jsonObjectContact4.put("Mobile", mEmergencyPhone4.getText().toString());
                jsonObjectContact4.put("Email", mEmergencyEmail4.getText().toString());
                jsonArray.put(jsonObjectContact4);
            }
            if (!mEmergencyName5.getText().toString().equalsIgnoreCase("")) {
                JSONObject jsonObjectContact5 = new JSONObject();
                jsonObjectContact5.put("Name", mEmergencyName5.getText().toString());
                jsonObjectContact5.put("Mobile", mEmergencyPhone5.getText().toString());
                jsonObjectContact5.put("Email", mEmergencyEmail5.getText().toString());
                jsonArray.put(jsonObjectContact5);
            }

            // OpType follows mActivity, so an edit is sent as Update and anything else as Add.
            if (mActivity.equalsIgnoreCase("Edit"))
                jsonObjectRequestMain.put("OpType", "Update");
            else
                jsonObjectRequestMain.put("OpType", "Add");

            // The nesting is completed from the inside out: Contacts into Tracker, Tracker into
            // SmlDevUser, SmlDevUser into SmlDev, and SmlDev into the request.
            jsonObjectTracker.put("Contacts", jsonArray);
            jsonObjectSmlDevUser.put("Tracker", jsonObjectTracker);
            jsonObjectSmlDev.put("SmlDevUser", jsonObjectSmlDevUser);
            jsonObjectRequestMain.put("SmlDev", jsonObjectSmlDev);

            if (App.Debug) Log.d(TAG, "sendDataTOServer" + jsonObjectRequestMain.toString());
            // The endpoint port comes from AppConfig.ADD_SML_DEV_PORT.
            String url = "https://apps.tracker-service.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/AddSellaRio";
            // Without a network the request is never queued; the dialog closes and a snackbar
            // reports it.
            if (AppConfig.isNetworkAvailable(this)) {

                PostApi sendData = new PostApi(Request.Method.POST, url, jsonObjectRequestMain,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                materialDialog.dismiss();
                                if (App.Debug) Log.d(TAG, "onResponse" + response.toString());
                                try {
                                    if (response.has("Status")) {
                                        String Status = response.getString("Status");
                                        if (Status.equalsIgnoreCase("fail")) {
                                            // A fail response without ErrorMsg throws
                                            // JSONException, which is printed, and no message is
                                            // shown.
                                            String ErrorMsg = response.getString("ErrorMsg");
                                            showErrorMessage("Error", ErrorMsg);
                                        } else if (Status.equalsIgnoreCase("ok")) {
                                            Intent trackerBtnDetails= new Intent(AddTrackerButton.this, TrackerButtonDetails.class);
                                            trackerBtnDetails.putExtra("SerialNo",mSerialNo);
                                            startActivity(trackerBtnDetails);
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
                        materialDialog.dismiss();
                        Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        if (App.Debug)
                            Log.d(TAG, "onErrorResponse" + error.toString());
                    }
                });
                // add the request object to the queue to be executed
                App.getVolleyQueue().add(sendData);
            } else {
                materialDialog.dismiss();
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } catch (JSONException e) {
            // Any exception while building the request stops the send: a stack trace is printed
            // and the progress dialog closes.
            e.printStackTrace();
            materialDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            materialDialog.dismiss();
        }

    }

    /**
     * A full match against Patterns.EMAIL_ADDRESS, which needs a dot in the domain part. A value
     * without one is sent as a mobile, and ValidateUI rejects it in the notify and device fields
     * if it has letters.
     */
    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * All_CONTACT_PICKER_RESULT tags the contact pick and MY_PERMISSIONS_REQUEST_READ_CONTACTS
     * tags the permission request; onActivityResult and onRequestPermissionsResult match on them.
     */
    private static final int PHONE_CONTACT_PICKER_RESULT = 103;
    private static final int All_CONTACT_PICKER_RESULT = 104;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 102;
    private static final int EMAIL_CONTACT_PICKER_RESULT = 101;
    /**
     * The picked contact's URI, stored by onActivityResult and read afterwards by
     * retrieveContactNumber.
     */
    private Uri uriContact;

    /**
     * Filled by retrieveContactNumber from the picked contact's _ID and used to select its phone
     * rows.
     */
    private String contactID;
    /**
     * Targets of the current pick. The touched slot's handler sets them just before the picker
     * opens, and results are written into whatever they point at when those results come back.
     */
    private EditText editTextTempEmail, editTextTempPhone, editTextTempName;

    /**
     * Gives each emergency clear view a right-hand contact icon and a touch handler, and gives the
     * notify heading a help icon. It also makes the device heading open help and makes the three
     * device add buttons reveal rows 2 to 4 in turn.
     */
    private void setContactListner() {
        emergencyContact_title_clear.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        // On release, a touch counts as on the icon when its raw x reaches the view's right edge
        // minus the icon width: with the right edge at 600 and a 48-wide icon, x must be 552 or
        // more. Returning true consumes the release so the clear click does not fire. Any other
        // touch returns false, and the click clears the slot.
        emergencyContact_title_clear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // touch released over the right-hand drawable
                    if (event.getRawX() >= (emergencyContact_title_clear.getRight() - emergencyContact_title_clear.getCompoundDrawables()[2].getBounds().width())) {
                        Toast.makeText(AddTrackerButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        // Points the shared targets at slot 0 before starting the pick.
                        editTextTempEmail = mEmergencyEmail;
                        editTextTempName  = mEmergencyName;
                        editTextTempPhone = mEmergencyPhone;
                        doEmailPhoneContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });
        // Slots 1 to 5 repeat the slot 0 handler with their own fields.
        emergencyContact_title_clear1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        emergencyContact_title_clear1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (emergencyContact_title_clear1.getRight() - emergencyContact_title_clear1.getCompoundDrawables()[2].getBounds().width())) {
                        Toast.makeText(AddTrackerButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        editTextTempEmail = mEmergencyEmail1;
                        editTextTempName  = mEmergencyName1;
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
                        Toast.makeText(AddTrackerButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        editTextTempEmail = mEmergencyEmail2;
                        editTextTempName  = mEmergencyName2;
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
                        Toast.makeText(AddTrackerButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        editTextTempEmail = mEmergencyEmail3;
                        editTextTempName  = mEmergencyName3;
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
                        Toast.makeText(AddTrackerButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        editTextTempEmail = mEmergencyEmail4;
                        editTextTempName  = mEmergencyName4;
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
                        Toast.makeText(AddTrackerButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        editTextTempEmail = mEmergencyEmail5;
                        editTextTempName  = mEmergencyName5;
                        editTextTempPhone = mEmergencyPhone5;
                        doEmailPhoneContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });
        title_notify_email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_add_device_help_black, 0);
        // Unlike the contact handlers, this one returns true for every event, so the heading's own
        // click handling never runs. Only a release over the help icon opens the popup.
        title_notify_email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (title_notify_email.getRight() - title_notify_email.getCompoundDrawables()[2].getBounds().width())) {
                        getHelpPopup("Notify In/Out Range",1);
                        Log.d(TAG, "onTouch: Notify Email:");
                        return true;
                    }
                }
                return true;
            }
        });
        // A click anywhere on the heading opens the device help.
        title_locationDevice_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHelpPopup("In-Range of Devices",2);
                Log.d(TAG, "onTouch: Notify Email:");
            }
        });
        // Each device add button reveals the next row and hides itself, so rows open in the order
        // 2, 3, 4.
        tracker_location_device_add_button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                device_layout_2.setVisibility(View.VISIBLE);
                tracker_location_device_add_button1.setVisibility(View.GONE);
            }
        });
        tracker_location_device_add_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                device_layout_3.setVisibility(View.VISIBLE);
                tracker_location_device_add_button2.setVisibility(View.GONE);
            }
        });
        tracker_location_device_add_button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                device_layout_4.setVisibility(View.VISIBLE);
                tracker_location_device_add_button3.setVisibility(View.GONE);
            }
        });
    }

    public void doEmailPhoneContactPicker() {
        // With permission already granted, the picker opens at once. Otherwise the permission is
        // asked for, also after an earlier denial.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
            // The answer arrives in onRequestPermissionsResult under
            // MY_PERMISSIONS_REQUEST_READ_CONTACTS, which opens the picker only when the
            // permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            getAllContactList();
        }
    }

    private void getAllContactList() {
        // Picks a whole contact rather than one email or number; onActivityResult then reads that
        // contact's emails and phones itself.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, All_CONTACT_PICKER_RESULT);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        String stringName = "";
        List<String> arrListEmail = new ArrayList<>();
        if (resultCode == RESULT_OK) {
            Cursor cursorEmail = null;
            if (reqCode == All_CONTACT_PICKER_RESULT) {
                try {
                    // The contact id is the last path segment of the returned contact URI, and it
                    // selects the Email rows by CONTACT_ID.
                    Uri result = data.getData();
                    Log.v(TAG, "Got a contact result: " + result.toString());
                    uriContact = result;
                    // get the contact id from the Uri
                    String id = result.getLastPathSegment();
                    // get all of email Address
                    cursorEmail = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);
                    int displayName = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                    int emailIdx = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                    if(cursorEmail != null) {
                        // Each email row of the contact adds its DATA value, duplicates included.
                        while (cursorEmail.moveToNext()) {
                            arrListEmail.add(cursorEmail.getString(emailIdx));
                            Log.v(TAG, "Got email: " + arrListEmail);
                        }
                        //get name
                        Cursor cursor = getContentResolver().query(uriContact, null, null, null, null);
                        // The display name comes from a second query on the contact URI itself.
                        if (cursor.moveToFirst()) {
                            stringName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        }
                        cursor.close();
                    }
                    else {
                        Log.w(TAG, "No results");
                        editTextTempEmail.setText("");
                    }
                }
                catch (Exception e) {
                    // A failure is logged, and the finally block still applies whatever was
                    // collected before it.
                    Log.e(TAG, "Failed to get email data", e);
                }
                finally {
                    if (cursorEmail != null) {
                        cursorEmail.close();
                    }
                    // An empty name leaves the slot's name field as it was.
                    if (stringName != null && !stringName.equalsIgnoreCase("")) {
                        editTextTempName.setText(stringName);
                    }
                    // With no emails a toast is shown; otherwise the user picks one from a list.
                    if (arrListEmail.isEmpty()) {
                        Toast.makeText(AddTrackerButton.this, "No Email for Selected Contact", Toast.LENGTH_LONG).show();
                    } else {
                        showListContact(arrListEmail, "Email", editTextTempEmail);
                    }
                }
                // Runs after the email step whatever that step found, so a contact with phones but
                // no email still fills the phone field.
                retrieveContactNumber();
            }
        } else {
            // A cancelled or failed pick changes nothing.
            Log.w(TAG, "Warning: activity result not ok");
        }
    }

    /**
     * Looks up the _ID of uriContact, queries the phone rows for that id and collects each NUMBER.
     * It then offers the numbers for editTextTempPhone, or shows a toast when none were found.
     * Errors are logged and still reach the finally block, so the toast also appears after a
     * failure.
     */
    private void retrieveContactNumber() {
        List<String> contactNumbers = new ArrayList<String>();
        Cursor cursorPhone = null;
        try {
            Cursor c = getContentResolver().query(uriContact, new String[]{ContactsContract.Contacts._ID}, null, null, null);
            if (c.moveToFirst()) {
                contactID = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
            }
            c.close();
            Log.d(TAG, "Contact ID: " + contactID);
            // Query and loop for every phone number of the contact
            cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND 12", new String[]{contactID}, null);
            if (cursorPhone != null) {
                while (cursorPhone.moveToNext()) {
                    String phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    contactNumbers.add(phoneNumber);
                    Log.d(TAG, "Contact Phone Number: " + phoneNumber);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get email data", e);
        } finally {
            if (cursorPhone != null) {
                cursorPhone.close();
            }
            if (contactNumbers.isEmpty()) {
                Toast.makeText(AddTrackerButton.this, "No Phone Number for Selected Contact", Toast.LENGTH_LONG).show();
            } else {
                showListContact(contactNumbers, "Phone Number", editTextTempPhone);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getAllContactList();
                } else {
                    Toast.makeText(this, "Permission not Granted", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Shows the values as a single-choice list. Picking one opens a confirmation that displays the
     * value, and Ok writes it into editTextTemp. Cancel, or dismissing the confirmation, leaves
     * the field unchanged.
     */
    private void showListContact(List<String> contactNumbers, final String type, final EditText editTextTemp) {
        try {
            android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
            alertDialog.setTitle("Select " + type);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
            for (int i = 0; i < contactNumbers.size(); i++)
                arrayAdapter.add(contactNumbers.get(i));
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String strName = arrayAdapter.getItem(which);
                    android.support.v7.app.AlertDialog.Builder builderPhone = new android.support.v7.app.AlertDialog.Builder(AddTrackerButton.this);
                    builderPhone.setMessage(strName);
                    builderPhone.setTitle("You have selected  ");
                    builderPhone.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Emails are written as picked. A phone number keeps a plus sign it
                            // already contains and gets one added otherwise, so 5550100 becomes
                            // +5550100.
                            if (type.equalsIgnoreCase("Email")) {
                                if (editTextTemp.getId() == R.id.device_phone) {
                                    editTextTemp.setText(strName);
                                } else {
                                    editTextTemp.setText(strName);
                                }
                            } else if (strName.contains("+")) {
                                editTextTemp.setText(strName);
                            } else {
                                editTextTemp.setText("+" + strName);
                            }
                            dialog.dismiss();
                        }
                    });
                    builderPhone.show();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            // Any failure while building the dialogs is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable help dialog with the given title. Type 1 explains the notify
     * recipients and type 2 the tracked devices; any other type leaves the layout's default
     * message. Only the dialog's button closes it.
     */
    private void getHelpPopup(String title,int type) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_gethelp, null);
        dialogBuilder.setView(dialogView);
        LinearLayout nextbuttonlayout = (LinearLayout) dialogView.findViewById(R.id.nextbutton);
        TextView titaltext = (TextView) dialogView.findViewById(R.id.titaltext);
        TextView masstext = (TextView) dialogView.findViewById(R.id.massagetext);
        titaltext.setText(title);
        if(type==1){
            masstext.setText(Html.fromHtml("The following ResQ Button App users will get Entry and Exit Notification , when <b>In-Range of Devices</b> come in the vicinity of this ResQ Button signal range."));
        }
        else if(type==2){
            masstext.setText("Devices of ResQ Button App users who's Devices you want to track when they are in  range of this ResQ Button signal.");
        }
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        nextbuttonlayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
    /**
     * Keeps a plus sign in a phone field. The watcher rewrites any text lacking + as + followed by
     * that text and moves the cursor to the end. The rewrite fires the watcher again, but the new
     * text contains + so it stops there: clearing the field and typing 4 gives +4. The field then
     * starts with the country dial code from AppConfig, or +1 when that code is empty.
     */
    private void setEditText(final EditText tmpEditText, final EditText tmpEditTextName) {
        tmpEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // contains checks the whole text, so a + anywhere, even in the middle, satisfies
                // it.
                if (!s.toString().contains("+")) {
                    tmpEditText.setText("+" + s.toString());
                    tmpEditText.setSelection(tmpEditText.getText().length());
                }
            }
        });
        // Setting the initial text runs the watcher just added, so a code returned without + gets
        // one: 44 becomes +44.
        if(AppConfig.GetCountryZipCode(this).length()== 0){
            tmpEditText.setText("+1");
        }else{
            tmpEditText.setText(AppConfig.GetCountryZipCode(this));
        }
        // Puts the cursor after the prefix so that typing continues the number.
        tmpEditText.setSelection(tmpEditText.getText().length());
    }

    /**
     * Shows the server's error text in a dialog whose Ok button only closes it; the form keeps its
     * values for another try.
     */
    private void showErrorMessage(String title, String Message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(Message);
        builder.setTitle(title);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
