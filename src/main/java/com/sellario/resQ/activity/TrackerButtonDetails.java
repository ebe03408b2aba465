/*
 * Shows one tracker button's stored details and lets the user edit it, delete it or hand it to a
 * new owner. Each time the screen resumes, getTrackerDetail posts the user ID, device ID, push
 * registration key, last known phone location and serial number to the server, then copies the
 * nested Tracker object of the reply into the form: name, description, current location, notify
 * targets, location devices, emergency contacts and entry/exit notification texts. The reply also
 * fills shared fields (mSerialNo, mResponse, UUID/MAJOR/MINOR, currentLat/currentLong). The map
 * tap, the edit menu item, delete and owner change all read those fields afterwards. onCreate must
 * run Init after setContentView because every later step works on the views Init looks up.
 */
package com.sellario.resQ.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.rey.material.widget.Switch;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreate binds views and reads the intent serial number, and
 * onResume refetches, so the form is reloaded whenever the activity returns to the foreground.
 */
public class TrackerButtonDetails extends AppCompatActivity {

    /**
     * Log tag for the owner-change flow.
     */
    private static final String TAG = TrackerButtonDetails.class.getName();
    /**
     * Starts as the "SerialNo" intent extra and is replaced by the server's SerialNo after a
     * successful fetch; every request body and the map intent use whichever value is current.
     */
    private String mSerialNo;
    /**
     * mUserID falls back to an empty string when no UserID is stored, while mDeviceID falls back
     * to the text "null"; updateServerShareAFriend reads its own copies with "null" as the default
     * for both.
     */
    private String mUserID;
    private String mDeviceID;
    /**
     * UUID, MAJOR and MINOR come from the Tracker object and are joined as UUID:MAJOR:MINOR for
     * the map screen; they are set in the same reply before the coordinates, so a non-zero
     * currentLat/currentLong implies they were filled.
     */
    String UUID;
    String MINOR;
    String MAJOR;
    /**
     * Raw text of the last fetch reply, stored before its Status is checked; the edit screen
     * receives it unchanged and it is null until the first reply arrives.
     */
    private String mResponse;
    private double mLatitude;
    private double mLongitude;

    /**
     * Plain TextView that shows the tracker's Salutation; it is display only in this screen.
     */
    private TextView tracker_spinner;

    private EditText tracker_name_first;
    private EditText tracker_description;
    private EditText tracker_currentLocation;

    /**
     * Each of these shows one NotifyEmail entry, either its email or its mobile number prefixed
     * with "+".
     */
    private EditText tracker_notify_email_1, tracker_notify_email_2, tracker_notify_email_3, tracker_notify_email_4;

    /**
     * Three parallel sets for up to four LocationDevice entries: contact (email or "+mobile"),
     * name and group number, all indexed 1..4 for array positions 0..3.
     */
    private EditText tracker_location_device_email_1, tracker_location_device_email_2, tracker_location_device_email_3, tracker_location_device_email_4;
    private EditText tracker_location_device_name1, tracker_location_device_name2, tracker_location_device_name3, tracker_location_device_name4;
    private EditText tracker_location_device_group_no1, tracker_location_device_group_no2, tracker_location_device_group_no3, tracker_location_device_group_no4;

    /**
     * device_layout_2 to device_layout_4 are made visible only when the LocationDevice array has a
     * second, third or fourth entry.
     */
    private LinearLayout device_layout_root, device_layout_1, device_layout_2, device_layout_3, device_layout_4;

    private Switch device_location_vehicle_switch;

    /////////////////emergency contact details ////////////
    private EditText mEmergencyName, mEmergencyPhone, mEmergencyEmail, mEmergencyName1, mEmergencyPhone1, mEmergencyEmail1, mEmergencyName2, mEmergencyPhone2, mEmergencyEmail2, mEmergencyName3, mEmergencyPhone3, mEmergencyEmail3,
            mEmergencyName4, mEmergencyPhone4, mEmergencyEmail4, mEmergencyName5, mEmergencyPhone5, mEmergencyEmail5;
    /**
     * Container rows for contacts 1..5, each with two inner rows (for example contactlay1 with
     * contactlay11 and contactlay12); Init hides all of them and the fetch reply reveals one set
     * per contact present.
     */
    private LinearLayout contactlay1, contactlay2, contactlay3, contactlay4, contactlay5;
    private LinearLayout contactlay11, contactlay12, contactlay21, contactlay22, contactlay31, contactlay32, contactlay41, contactlay42, contactlay51, contactlay52;
    /**
     * Section titles for contacts 1..5 are revealed together with their rows; the unsuffixed title
     * is never shown or hidden by this class.
     */
    private TextView mEmergencyContact_title, mEmergencyContact_title1, mEmergencyContact_title2, mEmergencyContact_title3, mEmergencyContact_title4, mEmergencyContact_title5;
    /**
     * inrangelay is shown exactly when the two notification layouts are hidden, driven by
     * NotifyAllDevicesComeInRange.
     */
    private LinearLayout inrangelay, notifcontentlayout, notifemaillayout;
    /**
     * Entry and exit notification fields filled from the OnEntry and OnExit objects (Title, Body,
     * Link).
     */
    private EditText entrytitle, entrymassage, entryclick, exittitle, exitmassage, exitclick;
    /**
     * Content root used as the anchor for every Snackbar in this screen.
     */
    private View snackView;
    /**
     * Last known tracker position; latitude and longitude both 0.0 mean "unknown" and keep the map
     * tap from opening the map.
     */
    String currentAddress = "";
    double currentLat = 0.0;
    double currentLong = 0.0;
    /**
     * Server time of the tracker's last fix, in seconds since the epoch; 0 leaves the location
     * hint unchanged.
     */
    long currentTicks = 0;
    /**
     * Four slots for the EmailWhenInRange list, shown only while all-devices-in-range notification
     * is on.
     */
    private EditText notify_email_1, notify_email_2, notify_email_3, notify_email_4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout must be set before Init, since Init resolves every view by ID.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker_button_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The action bar is used without a null check; setSupportActionBar just above supplies one
        // from the toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Read before the first fetch so the initial request carries the serial number of the
        // tracker chosen on the previous screen.
        mSerialNo = getIntent().getStringExtra("SerialNo");


        // Identity values from App.myPref; they are read once here and reused by the fetch and
        // delete requests.
        mUserID = App.myPref.getString("UserID", "");
        mDeviceID = App.myPref.getString("DeviceID", "null");
        // Runs once per creation; the fetch is left to onResume so it also happens on return from
        // other screens.
        Init();
    }

    @Override
    protected void onStart() {
        // Adds nothing to the default start behaviour.
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every resume so changes made elsewhere appear when the user comes back.
        getTrackerDetail();
    }

    /**
     * Binds all views, hides the optional contact rows and installs the location icon tap handler;
     * the lint suppression covers a touch listener that never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void Init() {
        // android.R.id.content is the activity's root content view, so Snackbars attach to the
        // whole screen.
        snackView = findViewById(android.R.id.content);
        inrangelay = findViewById(R.id.inrangelay);
        notifcontentlayout = findViewById(R.id.notifcontentlayout);
        notifemaillayout = findViewById(R.id.notifemaillayout);
        entrytitle = findViewById(R.id.entrytitle);
        entrymassage = findViewById(R.id.entrymassage);
        entryclick = findViewById(R.id.entryclick);
        exittitle = findViewById(R.id.exittitle);
        exitmassage = findViewById(R.id.exitmassage);
        exitclick = findViewById(R.id.exitclick);


        contactlay1 = findViewById(R.id.contactlay1);
        contactlay11 = findViewById(R.id.contactlay11);
        contactlay12 = findViewById(R.id.contactlay12);

        contactlay2 = findViewById(R.id.contactlay2);
        contactlay21 = findViewById(R.id.contactlay21);
        contactlay22 = findViewById(R.id.contactlay22);

        contactlay3 = findViewById(R.id.contactlay3);
        contactlay31 = findViewById(R.id.contactlay31);
        contactlay32 = findViewById(R.id.contactlay32);

        contactlay4 = findViewById(R.id.contactlay4);
        contactlay41 = findViewById(R.id.contactlay41);
        contactlay42 = findViewById(R.id.contactlay42);

        contactlay5 = findViewById(R.id.contactlay5);
        contactlay51 = findViewById(R.id.contactlay51);
        contactlay52 = findViewById(R.id.contactlay52);


        notify_email_1 = findViewById(R.id.notify_email_1);
        notify_email_2 = findViewById(R.id.notify_email_2);
        notify_email_3 = findViewById(R.id.notify_email_3);
        notify_email_4 = findViewById(R.id.notify_email_4);


        tracker_name_first = findViewById(R.id.tracker_name_first);
        tracker_description = findViewById(R.id.tracker_description);
        tracker_currentLocation = findViewById(R.id.tracker_currentLocation);

        tracker_notify_email_1 = findViewById(R.id.tracker_notify_email_1);
        tracker_notify_email_2 = findViewById(R.id.tracker_notify_email_2);
        tracker_notify_email_3 = findViewById(R.id.tracker_notify_email_3);
        tracker_notify_email_4 = findViewById(R.id.tracker_notify_email_4);

        tracker_location_device_email_1 = findViewById(R.id.tracker_location_device_email_1);
        tracker_location_device_email_2 = findViewById(R.id.tracker_location_device_email_2);
        tracker_location_device_email_3 = findViewById(R.id.tracker_location_device_email_3);
        tracker_location_device_email_4 = findViewById(R.id.tracker_location_device_email_4);

        tracker_spinner = findViewById(R.id.tracker_spinner);

        tracker_location_device_name1 = findViewById(R.id.tracker_location_device_name1);
        tracker_location_device_name2 = findViewById(R.id.tracker_location_device_name2);
        tracker_location_device_name3 = findViewById(R.id.tracker_location_device_name3);
        tracker_location_device_name4 = findViewById(R.id.tracker_location_device_name4);

        tracker_location_device_group_no1 = findViewById(R.id.tracker_location_device_group_no1);
        tracker_location_device_group_no2 = findViewById(R.id.tracker_location_device_group_no2);
        tracker_location_device_group_no3 = findViewById(R.id.tracker_location_device_group_no3);
        tracker_location_device_group_no4 = findViewById(R.id.tracker_location_device_group_no4);

        device_layout_root = findViewById(R.id.device_layout_root);
        device_layout_1 = findViewById(R.id.device_layout_1);
        device_layout_2 = findViewById(R.id.device_layout_2);
        device_layout_3 = findViewById(R.id.device_layout_3);
        device_layout_4 = findViewById(R.id.device_layout_4);


        mEmergencyName = findViewById(R.id.device_emergency_name);
        mEmergencyPhone = findViewById(R.id.device_emergency_phone);
        mEmergencyEmail = findViewById(R.id.device_emergency_email);
        mEmergencyName1 = findViewById(R.id.device_emergency_name1);
        mEmergencyPhone1 = findViewById(R.id.device_emergency_phone1);
        mEmergencyEmail1 = findViewById(R.id.device_emergency_email1);

        // Contact rows start hidden so that only rows for contacts present in the reply become
        // visible; contact 0 has no container and is always laid out.
        contactlay1.setVisibility(View.GONE);
        contactlay11.setVisibility(View.GONE);
        contactlay12.setVisibility(View.GONE);
        mEmergencyName2 = findViewById(R.id.device_emergency_name2);
        mEmergencyPhone2 = findViewById(R.id.device_emergency_phone2);
        mEmergencyEmail2 = findViewById(R.id.device_emergency_email2);
        contactlay2.setVisibility(View.GONE);
        contactlay21.setVisibility(View.GONE);
        contactlay22.setVisibility(View.GONE);
        mEmergencyName3 = findViewById(R.id.device_emergency_name3);
        mEmergencyPhone3 = findViewById(R.id.device_emergency_phone3);
        mEmergencyEmail3 = findViewById(R.id.device_emergency_email3);

        contactlay3.setVisibility(View.GONE);
        contactlay31.setVisibility(View.GONE);
        contactlay32.setVisibility(View.GONE);
        mEmergencyName4 = findViewById(R.id.device_emergency_name4);
        mEmergencyPhone4 = findViewById(R.id.device_emergency_phone4);
        mEmergencyEmail4 = findViewById(R.id.device_emergency_email4);

        contactlay4.setVisibility(View.GONE);
        contactlay41.setVisibility(View.GONE);
        contactlay42.setVisibility(View.GONE);
        mEmergencyName5 = findViewById(R.id.device_emergency_name5);
        mEmergencyPhone5 = findViewById(R.id.device_emergency_phone5);
        mEmergencyEmail5 = findViewById(R.id.device_emergency_email5);

        contactlay5.setVisibility(View.GONE);
        contactlay51.setVisibility(View.GONE);
        contactlay52.setVisibility(View.GONE);

        mEmergencyContact_title = (TextView) findViewById(R.id.emergencyContact_title);
        mEmergencyContact_title1 = (TextView) findViewById(R.id.emergencyContact_title1);
        mEmergencyContact_title2 = (TextView) findViewById(R.id.emergencyContact_title2);
        mEmergencyContact_title3 = (TextView) findViewById(R.id.emergencyContact_title3);
        mEmergencyContact_title4 = (TextView) findViewById(R.id.emergencyContact_title4);
        mEmergencyContact_title5 = (TextView) findViewById(R.id.emergencyContact_title5);

        // Puts the location icon at the right slot of the compound drawables; the touch listener
        // reads slot [2] (left, top, right, bottom), so moving the icon elsewhere would make that
        // slot null.
        tracker_currentLocation.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_my_location_tracker, 0);
        // Tapping the right-hand location icon opens the tracker on the map
        tracker_currentLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift is handled, so a tap acts once instead of on both down and
                // up.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Counts the touch as an icon tap when its X is within one icon width of the
                    // field's right edge; for a right edge of 1000 and a 64-pixel icon, touches at
                    // 936 or more qualify.
                    if (event.getRawX() >= (tracker_currentLocation.getRight() - tracker_currentLocation.getCompoundDrawables()[2].getBounds().width())) {
                        // Opens the map only after a reply has supplied a non-zero latitude or
                        // longitude.
                        if (currentLat != 0 || currentLong != 0) {
                            Log.d("Tracker", "onTouch: ");
                            Intent intent = new Intent(TrackerButtonDetails.this, TrackerMapActivity.class);
                            intent.putExtra("CurrentLocation", true);
                            intent.putExtra("Latitude", currentLat);
                            intent.putExtra("Longitude", currentLong);
                            // Beacon identity passed as one colon-joined string, for example
                            // "uuid:1:2".
                            intent.putExtra("UUID", UUID + ":" + MAJOR + ":" + MINOR);
                            intent.putExtra("Name", tracker_name_first.getText().toString());
                            intent.putExtra("serialno", mSerialNo);
                            intent.putExtra("address", tracker_currentLocation.getText().toString());
                            startActivity(intent);
                        }
                        // The icon tap is consumed even when no location is known, so the text
                        // field does not also receive it.
                        return true;
                    }
                }
                // Any other touch is passed on so the field still edits normally.
                return false;
            }
        });
    }


    /**
     * Shows a blocking progress dialog, posts the detail request and fills the form from the
     * reply. The dialog is closed on network error, on a JSON error, on a non-OK status and after
     * a full successful fill. A non-OK status or a lost connection at the second check also
     * finishes the activity.
     */
    private void getTrackerDetail() {
        // Fetching
        final MaterialDialog materialDialog = new MaterialDialog.Builder(TrackerButtonDetails.this)
                .title("Fetching ...")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true).contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();


        // Endpoint is built from a fixed host and the configured port constant.
        String GetSmlDeviceInfo = "https://apps.service.example:" + AppConfig.GET_SML_DEV_INFO_PORT + "/rest/GetSmlDeviceInfo";

        // Drops any response Volley holds under this URL, so no stored entry can be handed back
        // instead of a fresh reply.
        App.getVolleyQueue().getCache().remove(GetSmlDeviceInfo);

        // Offline at this point shows an indefinite Snackbar and keeps the screen open with
        // whatever it already shows.
        if (AppConfig.isNetworkAvailable(this)) {
            // Push registration ID saved under the "CreateUser" preferences; an empty string is
            // sent when none was saved.
            SharedPreferences sp = getSharedPreferences("CreateUser", MODE_PRIVATE);
            String regId = sp.getString("regId", "");

            try {
                JSONObject jsonObjectReq = new JSONObject();
                jsonObjectReq.put("UserID", mUserID);
                jsonObjectReq.put("DeviceID", mDeviceID);
                jsonObjectReq.put("GCMRegKey", regId);
                jsonObjectReq.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");
                double lat = 0, lng = 0;
                long ticks = 0;
                // The Location object is added only when a previous latitude is stored and
                // non-empty; prevLongitude must then hold a number too, because parseDouble throws
                // NumberFormatException on anything else and only JSONException is caught here.
                if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                    lat = Double.parseDouble(App.getPref().getString("prevLatitude"));
                    lng = Double.parseDouble(App.getPref().getString("prevLongitude"));
                    Log.e(" Location Details", lat + " | " + lng);
                    // Current time in whole seconds; for example 1,500,000,123 ms becomes
                    // 1,500,000.
                    ticks = System.currentTimeMillis() / 1000;

                    JSONObject jsonObjectLoc = new JSONObject();
                    jsonObjectLoc.put("Latitude", lat);
                    jsonObjectLoc.put("Longitude", lng);
                    jsonObjectLoc.put("Ticks", ticks);
                    // Tells the server whether the phone's location provider is on, as reported by
                    // ResQWatchService.
                    jsonObjectLoc.put("GPSOn", ResQWatchService.isLocationEnabled(TrackerButtonDetails.this));
                    jsonObjectReq.put("Location", jsonObjectLoc);
                }
                // On the first fetch this is the intent value; after a reply it is the server's
                // own serial number.
                jsonObjectReq.put("SerialNo", mSerialNo);

                Log.d("", ": " + jsonObjectReq.toString());
                // Connectivity is checked again right before queueing; losing it here closes the
                // screen instead of only warning.
                if (AppConfig.isNetworkAvailable(TrackerButtonDetails.this)) {
                    PostApi jsonObjectRequest = new PostApi(Request.Method.POST, GetSmlDeviceInfo, jsonObjectReq,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("LocationDetails", "Res" + response.toString());
                                    // Saved before any validation, so the edit screen gets this
                                    // text even when the status is not OK.
                                    mResponse = response.toString();
                                    JSONObject jsonObjectSmlDev;
                                    JSONObject jsonObjectSmlDevUser;
                                    try {
                                        // A reply without Status, or with OK but no Data, changes
                                        // no field and leaves the dialog open.
                                        if (response.has("Status")) {
                                            if (response.getString("Status").equalsIgnoreCase("OK")) {
                                                if (response.has("Data")) {
                                                    Log.d("LocationDetails", "onResponse:DATA " + response.get("Data"));
                                                    // Each nested level is read with getString and
                                                    // reparsed; this works whether the server sends the
                                                    // level as an object or as a JSON-encoded string,
                                                    // because getString returns an object's text form.
                                                    JSONObject dataObj = new JSONObject(response.getString("Data"));
                                                    jsonObjectSmlDev = new JSONObject(dataObj.getString("SmlDev"));
                                                    Log.d("LocationDetails", "onResponse:SmlDev " + jsonObjectSmlDev.toString());
                                                    jsonObjectSmlDevUser = new JSONObject(jsonObjectSmlDev.getString("SmlDevUser"));
                                                    Log.d("LocationDetails", "onResponse:smlDevUser " + jsonObjectSmlDevUser.toString());
                                                    JSONObject jsonObjectTracker = new JSONObject(jsonObjectSmlDevUser.getString("Tracker"));
                                                    Log.d("LocationDetails", "onResponse:Tracker " + jsonObjectTracker.toString());
                                                    // Any missing key among these getString calls throws
                                                    // JSONException, ending the fill early; fields
                                                    // already set keep their new values.
                                                    tracker_spinner.setText(jsonObjectTracker.getString("Salutation"));
                                                    // Replaces the intent serial number so that delete,
                                                    // owner change and the map use the server's value.
                                                    mSerialNo = jsonObjectSmlDev.getString("SerialNo");
                                                    tracker_name_first.setText(jsonObjectTracker.getString("Name"));
                                                    tracker_description.setText(jsonObjectTracker.getString("Description"));
                                                    UUID = jsonObjectTracker.getString("UUID");
                                                    MAJOR = jsonObjectTracker.getString("Major");
                                                    MINOR = jsonObjectTracker.getString("Minor");
                                                    Log.d("Tracker", "onResponse: " + UUID + ":" + MAJOR + ":" + MINOR);

                                                    // CurrentLocation itself is required, but each of
                                                    // its keys is optional; a missing key keeps the
                                                    // previous value (initially "", 0.0 and 0).
                                                    JSONObject jsonObjectCurrentLocation = new JSONObject(jsonObjectTracker.getString("CurrentLocation"));
                                                    if(jsonObjectCurrentLocation.has("Address"))
                                                    {
                                                        currentAddress = jsonObjectCurrentLocation.getString("Address");
                                                    }

                                                    // Shown even when empty, which clears text left over
                                                    // from an earlier reply.
                                                    tracker_currentLocation.setText(currentAddress);

                                                    if(jsonObjectCurrentLocation.has("Latitude"))
                                                    {
                                                        currentLat = jsonObjectCurrentLocation.getDouble("Latitude");
                                                    }
                                                    if(jsonObjectCurrentLocation.has("Longitude"))
                                                    {
                                                        currentLong = jsonObjectCurrentLocation.getDouble("Longitude");
                                                    }
                                                    if(jsonObjectCurrentLocation.has("Ticks"))
                                                    {
                                                        currentTicks = jsonObjectCurrentLocation.getLong("Ticks");

                                                        // Ticks are seconds, so they are multiplied by 1000
                                                        // for the calendar; for example 1,500,000 becomes
                                                        // 1,500,000,000 ms.
                                                        if (currentTicks != 0) {
                                                            /** Getting a Calendar Instance **/
                                                            Calendar calendar = Calendar.getInstance(Locale
                                                                    .ENGLISH);

                                                            /** Setting System Time to the Calendar Object **/
                                                            calendar.setTimeInMillis(currentTicks * 1000);

                                                            // Day-month-year with a 12-hour clock and an AM/PM
                                                            // marker; the calendar uses the English locale and
                                                            // the default time zone.
                                                            String date_ = DateFormat
                                                                    .format("dd-MM-yyyy hh:mm:ssaa", calendar).toString();

                                                            Log.d("Ticks", "onResponse: Ticks  " + date_);

                                                            TextInputLayout inputLayout = findViewById(R.id.tracker_currentLocation_text);
                                                            // The timestamp goes into the floating hint; nothing
                                                            // resets it, so a later reply with Ticks 0 keeps the
                                                            // earlier time.
                                                            inputLayout.setHint("Current Location (Updated @ "+date_+")");
                                                        }

                                                    }

                                                    JSONArray jsonArrayNotify = new JSONArray(jsonObjectTracker.getString("NotifyEmail"));
                                                    for (int i = 0; i < jsonArrayNotify.length(); i++) {
                                                        JSONObject object = jsonArrayNotify.getJSONObject(i);
                                                        if (i == 0) {
                                                            if (object.has("Email"))
                                                                if (object.getString("Email").length() > 0)
                                                                    tracker_notify_email_1.setText(object.getString("Email"));
                                                            if (object.has("Mobile"))
                                                                if (object.getString("Mobile").length() > 0)
                                                                    tracker_notify_email_1.setText("+" + object.getString("Mobile"));

                                                        }
                                                        if (i == 1) {
                                                            if (object.has("Email"))
                                                                if (object.getString("Email").length() > 0)
                                                                    tracker_notify_email_2.setText(object.getString("Email"));
                                                            if (object.has("Mobile"))
                                                                if (object.getString("Mobile").length() > 0)
                                                                    tracker_notify_email_2.setText("+" + object.getString("Mobile"));

                                                        }
                                                        if (i == 2) {
                                                            if (object.has("Email"))
                                                                if (object.getString("Email").length() > 0)
                                                                    tracker_notify_email_3.setText(object.getString("Email"));
                                                            if (object.has("Mobile"))
                                                                if (object.getString("Mobile").length() > 0)
                                                                    tracker_notify_email_3.setText("+" + object.getString("Mobile"));

                                                        }
                                                        if (i == 3) {
                                                            if (object.has("Email"))
                                                                if (object.getString("Email").length() > 0)
                                                                    tracker_notify_email_4.setText(object.getString("Email"));
                                                            if (object.has("Mobile"))
                                                                if (object.getString("Mobile").length() > 0)
                                                                    tracker_notify_email_4.setText("+" + object.getString("Mobile"));

                                                        }

                                                    }
                                                    // Entry 0 fills the first device row, which stays as
                                                    // laid out; entries 1 to 3 also reveal rows 2 to 4.
                                                    // Entries past the fourth are ignored, and rows
                                                    // revealed by an earlier reply are not hidden again.
                                                    JSONArray jsonArrayLocationDevice = new JSONArray(jsonObjectTracker.getString("LocationDevice"));
                                                    for (int i = 0; i < jsonArrayLocationDevice.length(); i++) {
                                                        JSONObject object = jsonArrayLocationDevice.getJSONObject(i);
                                                        if (i == 0) {
                                                            if (object.has("Name"))
                                                                tracker_location_device_name1.setText(object.getString("Name"));

                                                            if (object.has("GroupNo"))
                                                                tracker_location_device_group_no1.setText(object.getString("GroupNo"));

                                                            if (object.has("Email"))
                                                                if (object.getString("Email").length() > 0)
                                                                    tracker_location_device_email_1.setText(object.getString("Email"));
                                                            if (object.has("Mobile"))
                                                                if (object.getString("Mobile").length() > 0)
                                                                    tracker_location_device_email_1.setText("+" + object.getString("Mobile"));
                                                        }
                                                        if (i == 1) {
                                                            device_layout_2.setVisibility(View.VISIBLE);
                                                            if (object.has("Name"))
                                                                tracker_location_device_name2.setText(object.getString("Name"));

                                                            if (object.has("GroupNo"))
                                                                tracker_location_device_group_no2.setText(object.getString("GroupNo"));

                                                            if (object.has("Email"))
                                                                if (object.getString("Email").length() > 0)
                                                                    tracker_location_device_email_2.setText(object.getString("Email"));
                                                            if (object.has("Mobile"))
                                                                if (object.getString("Mobile").length() > 0)
                                                                    tracker_location_device_email_2.setText("+" + object.getString("Mobile"));
                                                        }
                                                        if (i == 2) {
                                                            device_layout_3.setVisibility(View.VISIBLE);
                                                            if (object.has("Name"))
                                                                tracker_location_device_name3.setText(object.getString("Name"));

                                                            if (object.has("GroupNo"))
                                                                tracker_location_device_group_no3.setText(object.getString("GroupNo"));

                                                            if (object.has("Email"))
                                                                if (object.getString("Email").length() > 0)
                                                                    tracker_location_device_email_3.setText(object.getString("Email"));
                                                            if (object.has("Mobile"))
                                                                if (object.getString("Mobile").length() > 0)
                                                                    tracker_location_device_email_3.setText("+" + object.getString("Mobile"));
                                                        }
                                                        if (i == 3) {
                                                            device_layout_4.setVisibility(View.VISIBLE);
                                                            if (object.has("Name"))
                                                                tracker_location_device_name4.setText(object.getString("Name"));

                                                            if (object.has("GroupNo"))
                                                                tracker_location_device_group_no4.setText(object.getString("GroupNo"));

                                                            if (object.has("Email"))
                                                                if (object.getString("Email").length() > 0)
                                                                    tracker_location_device_email_4.setText(object.getString("Email"));
                                                            if (object.has("Mobile"))
                                                                if (object.getString("Mobile").length() > 0)
                                                                    tracker_location_device_email_4.setText("+" + object.getString("Mobile"));
                                                        }

                                                    }


                                                    // Unlike the lists above, Contacts is read with
                                                    // getJSONArray, so it must be a real array. Each
                                                    // entry must have Name, Mobile and Email, or the
                                                    // loop stops with JSONException.
                                                    JSONArray jsonArrayContacts = jsonObjectTracker.getJSONArray("Contacts");
                                                    Log.d("EmergencyContacts", "onResponse: " + jsonArrayContacts.toString());


                                                    Log.d("EmergencyContacts", "onResponse: " + jsonArrayContacts.toString());
                                                    for (int i = 0; i < jsonArrayContacts.length(); i++) {
                                                        String emergencyName = jsonArrayContacts.getJSONObject(i).getString("Name");
                                                        String emergencyPhone = jsonArrayContacts.getJSONObject(i).getString("Mobile");
                                                        String emergencyEmail = jsonArrayContacts.getJSONObject(i).getString("Email");
                                                        // Contact 0 uses the unsuffixed fields and only
                                                        // needs the fields themselves made visible.
                                                        if (i == 0) {

                                                            mEmergencyName.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail.setVisibility(View.VISIBLE);

                                                            mEmergencyName.setText(emergencyName);
                                                            mEmergencyPhone.setText(emergencyPhone);
                                                            mEmergencyEmail.setText(emergencyEmail);
                                                        }
                                                        // Contact index i reveals contactlay{i} and its two
                                                        // inner rows plus title i; the second contact (i =
                                                        // 1) uses contactlay1, contactlay11 and
                                                        // contactlay12. Up to six contacts (indexes 0 to 5)
                                                        // are shown.
                                                        if (i == 1) {
                                                            contactlay1.setVisibility(View.VISIBLE);
                                                            contactlay11.setVisibility(View.VISIBLE);
                                                            contactlay12.setVisibility(View.VISIBLE);

                                                            mEmergencyName1.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone1.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail1.setVisibility(View.VISIBLE);
                                                            mEmergencyContact_title1.setVisibility(View.VISIBLE);
                                                            mEmergencyName1.setText(emergencyName);
                                                            mEmergencyPhone1.setText(emergencyPhone);
                                                            mEmergencyEmail1.setText(emergencyEmail);
                                                        }
                                                        if (i == 2) {
                                                            contactlay2.setVisibility(View.VISIBLE);
                                                            contactlay21.setVisibility(View.VISIBLE);
                                                            contactlay22.setVisibility(View.VISIBLE);

                                                            mEmergencyName2.setVisibility(View.VISIBLE);
                                                            mEmergencyName2.setText(emergencyName);
                                                            mEmergencyPhone2.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail2.setVisibility(View.VISIBLE);
                                                            mEmergencyContact_title2.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone2.setText(emergencyPhone);
                                                            mEmergencyEmail2.setText(emergencyEmail);
                                                        }
                                                        if (i == 3) {
                                                            contactlay3.setVisibility(View.VISIBLE);
                                                            contactlay31.setVisibility(View.VISIBLE);
                                                            contactlay32.setVisibility(View.VISIBLE);

                                                            mEmergencyName3.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone3.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail3.setVisibility(View.VISIBLE);

                                                            mEmergencyName3.setText(emergencyName);
                                                            mEmergencyContact_title3.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone3.setText(emergencyPhone);
                                                            mEmergencyEmail3.setText(emergencyEmail);
                                                        }
                                                        if (i == 4) {
                                                            contactlay4.setVisibility(View.VISIBLE);
                                                            contactlay41.setVisibility(View.VISIBLE);
                                                            contactlay42.setVisibility(View.VISIBLE);

                                                            mEmergencyName4.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone4.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail4.setVisibility(View.VISIBLE);

                                                            mEmergencyName4.setText(emergencyName);
                                                            mEmergencyContact_title4.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone4.setText(emergencyPhone);
                                                            mEmergencyEmail4.setText(emergencyEmail);
                                                        }
                                                        if (i == 5) {
                                                            contactlay5.setVisibility(View.VISIBLE);
                                                            contactlay51.setVisibility(View.VISIBLE);
                                                            contactlay52.setVisibility(View.VISIBLE);

                                                            mEmergencyName5.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone5.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail5.setVisibility(View.VISIBLE);

                                                            mEmergencyName5.setText(emergencyName);
                                                            mEmergencyContact_title5.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone5.setText(emergencyPhone);
                                                            mEmergencyEmail5.setText(emergencyEmail);
                                                        }

                                                    }


                                                    // Compares text, so both a JSON boolean true and the
                                                    // string "true" turn this on. While on, OnEntry and
                                                    // OnExit must both be present with Title, Body and
                                                    // Link.
                                                    if (jsonObjectTracker.getString("NotifyAllDevicesComeInRange").equalsIgnoreCase("true")) {

                                                        notifemaillayout.setVisibility(View.VISIBLE);
                                                        notifcontentlayout.setVisibility(View.VISIBLE);
                                                        inrangelay.setVisibility(View.GONE);

                                                        entrytitle.setText(jsonObjectTracker.getJSONObject("OnEntry").getString("Title"));
                                                        entrymassage.setText(jsonObjectTracker.getJSONObject("OnEntry").getString("Body"));
                                                        entryclick.setText(jsonObjectTracker.getJSONObject("OnEntry").getString("Link"));

                                                        exittitle.setText(jsonObjectTracker.getJSONObject("OnExit").getString("Title"));
                                                        exitmassage.setText(jsonObjectTracker.getJSONObject("OnExit").getString("Body"));
                                                        exitclick.setText(jsonObjectTracker.getJSONObject("OnExit").getString("Link"));


                                                        // Entries without an Email key are skipped but keep
                                                        // their position, so a missing email at index 1
                                                        // leaves slot 2 unchanged rather than shifting later
                                                        // emails up; only indexes 0 to 3 are used.
                                                        JSONArray jsonArrayemailwhenrange = jsonObjectTracker.getJSONArray("EmailWhenInRange");
                                                        for (int i = 0; i < jsonArrayemailwhenrange.length(); i++) {
                                                            JSONObject object = jsonArrayemailwhenrange.getJSONObject(i);

                                                            if (object.has("Email")) {
                                                                if (i == 0) {

                                                                    notify_email_1.setText(jsonArrayemailwhenrange.getJSONObject(i).getString("Email"));
                                                                } else if (i == 1) {
                                                                    notify_email_2.setText(jsonArrayemailwhenrange.getJSONObject(i).getString("Email"));
                                                                } else if (i == 2) {
                                                                    notify_email_3.setText(jsonArrayemailwhenrange.getJSONObject(i).getString("Email"));
                                                                } else if (i == 3) {
                                                                    notify_email_4.setText(jsonArrayemailwhenrange.getJSONObject(i).getString("Email"));
                                                                }

                                                            }
                                                        }
                                                    } else {
                                                        // Off state: only the in-range layout is shown and
                                                        // the stored notification texts are not loaded.
                                                        notifemaillayout.setVisibility(View.GONE);
                                                        notifcontentlayout.setVisibility(View.GONE);
                                                        inrangelay.setVisibility(View.VISIBLE);
                                                    }
                                                    // Any exception thrown while dismissing is swallowed
                                                    // so it cannot undo the completed fill.
                                                    try {
                                                        materialDialog.dismiss();
                                                    } catch (Exception e) {
                                                    }

                                                }

                                            } else {
                                                // Any status other than OK closes the screen without
                                                // a message.
                                                materialDialog.dismiss();
                                                finish();
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A malformed reply keeps the screen open with the values
                                        // filled before the failing key.
                                        materialDialog.dismiss();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and server errors only close the progress dialog; the form
                            // keeps its previous contents.
                            materialDialog.dismiss();
                        }
                    });
                    // Volley delivers both callbacks on the main thread, which allows the direct
                    // view updates above.
                    App.getVolleyQueue().add(jsonObjectRequest);
                } else {
                    // Offline at the second check: the Snackbar is shown on a screen that finish()
                    // then closes.
                    Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Action", null).show();
                    finish();
                }
            } catch (JSONException e) {
                // A failure building the request body is only logged.
                e.printStackTrace();
            }
        } else {
            // Offline at the first check: the dialog closes and an indefinite Snackbar stays until
            // dismissed.
            materialDialog.dismiss();
            Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Action", null).show();
        }

    }

    /**
     * Reached only from the delete confirmation. It posts the same identity fields as the fetch
     * (without GPSOn) to the delete endpoint. On "ok" it shows a toast, opens the button grid and
     * finishes; on "fail" it toasts the server's ErrorMsg.
     */
    private void deleteButton() {
        // deleting Button
        final MaterialDialog materialDialog = new MaterialDialog.Builder(TrackerButtonDetails.this)
                .title("Deleting Tracker Button from your Account")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true).contentColor(getResources().getColor(R.color.black)).titleColor(getResources().getColor(R.color.black))
                .show();
        // Debug logging is gated by App.Debug here and in the other request callbacks.
        if (App.Debug)
            Log.d("LocationDetails", "sendDataTOServer");

        try {
            SharedPreferences sp = getSharedPreferences("CreateUser", MODE_PRIVATE);
            String regId = sp.getString("regId", "");
            JSONObject deleteData = new JSONObject();

            deleteData.put("UserID", mUserID);
            deleteData.put("DeviceID", mDeviceID);
            deleteData.put("GCMRegKey", regId);
            deleteData.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

            double lat = 0, lng = 0;
            long ticks = 0;

            // Same rule as the fetch: Location is sent only when a previous latitude is stored,
            // and both stored values must parse as numbers.
            if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                lat = Double.parseDouble(App.getPref().getString("prevLatitude"));
                lng = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e(" Location Details", lat + " | " + lng);
                ticks = System.currentTimeMillis() / 1000;

                JSONObject jsonObjectLoc = new JSONObject();
                jsonObjectLoc.put("Latitude", lat);
                jsonObjectLoc.put("Longitude", lng);
                jsonObjectLoc.put("Ticks", ticks);
                deleteData.put("Location", jsonObjectLoc);
            }

            // Uses the serial number from the latest fetch reply when one has arrived.
            deleteData.put("SerialNo", mSerialNo);
            if (App.Debug)
                Log.d("LocationDetails", "sendDataTOServer" + deleteData.toString());
            // Delete endpoint on its own configured port.
            String urlDeleteButton = "https://apps.service.example:" + AppConfig.Port_DeleteSellaRio + "/rest/DeleteSellaRio";
            if (AppConfig.isNetworkAvailable(TrackerButtonDetails.this)) {
                PostApi jsonObjectRequest = new PostApi(Request.Method.POST, urlDeleteButton, deleteData,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // Closed before the status is read, so every reply, including an
                                // unparseable one, ends the progress state.
                                materialDialog.dismiss();
                                if (App.Debug)
                                    Log.d("LocationDetails", "onResponse" + response.toString());
                                try {
                                    if (response.has("Status")) {

                                        String Status = response.getString("Status");
                                        // A "fail" status must carry ErrorMsg; statuses other than
                                        // "fail" and "ok" change nothing on screen.
                                        if (Status.equalsIgnoreCase("fail")) {
                                            String msg = response.getString("ErrorMsg");
                                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                                        } else if (Status.equalsIgnoreCase("ok")) {
                                            Toast.makeText(TrackerButtonDetails.this, "ResQ Button is removed from your account.", Toast.LENGTH_SHORT).show();
                                            // Opens the grid and finishes so that Back cannot
                                            // return to the deleted tracker's details.
                                            Intent intent = new Intent(TrackerButtonDetails.this, ResQbuttonsGridView.class);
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
                        materialDialog.dismiss();
                        // Every Volley error, including server errors, is reported with the same
                        // no-connection message.
                        Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        if (App.Debug)
                            Log.d("LocationDetails", "onErrorResponse" + error.toString());
                    }
                });
                //Adding request to request queue
                App.getVolleyQueue().add(jsonObjectRequest);
            } else {
                // Offline before sending: nothing is posted and the user is told to reconnect.
                materialDialog.dismiss();
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_act, menu);
        // Reuses the profile menu; sharing is hidden because this screen has no share action.
        MenuItem menuItem = menu.findItem(R.id.profile_share);
        menuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps the shared profile menu to tracker actions: edit, delete with confirmation, change
     * owner and Up as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.profile_edit:
                // The edit screen is given the raw fetch reply instead of fetching again;
                // mResponse is null if no reply has arrived yet. Finishing removes this screen
                // from the back stack.
                Intent in = new Intent(TrackerButtonDetails.this, AddTrackerButton.class);
                in.putExtra("Activity", "Edit");
                in.putExtra("Response", mResponse);
                startActivity(in);
                finish();
                return true;
            case R.id.profile_delete:
                // Asks before deleting; only the positive button calls deleteButton, which shows
                // its own progress dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(TrackerButtonDetails.this);


                builder.setMessage("Are you sure you want to Delete?");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation dialog is dismissed right after the request is queued,
                        // not after it completes.
                        deleteButton();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;
            case R.id.profile_owner:
                // Opens the new-owner dialog.
                changeOwner();
                return true;
            case android.R.id.home:
                // Up behaves exactly like the system Back button.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Logs the call and delegates directly to shareOwner.
     */
    private void changeOwner() {
        Log.d(TAG, "changeOwner: ");
        shareOwner();
    }
    /**
     * Shows a title-less dialog reusing the tell-a-friend layout with its phone field hidden, so
     * the single email field accepts either an email or a phone number. On submit: an empty value
     * shows an error, a valid email or phone-like value is sent and closes the dialog, and
     * anything else shows an error and keeps the dialog open.
     */
    private void shareOwner() {
        Log.d(TAG, "shareOwner: ");
        final Dialog dialog = new Dialog(TrackerButtonDetails.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tell_friend_layout);
        dialog.show();

        final EditText tell_friend_email = dialog.findViewById(R.id.tell_friend_email);
        final EditText tell_friend_phone = dialog.findViewById(R.id.tell_friend_phone);
        tell_friend_phone.setVisibility(View.GONE);
        Button tell_friend_submit = dialog.findViewById(R.id.tell_friend_submit);
        tell_friend_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is rejected here, before checkPhoneNumber, which would otherwise
                // accept an empty string.
                if(!tell_friend_email.getText().toString().equalsIgnoreCase(""))
                {
                    if (isEmailValid(tell_friend_email.getText().toString())||checkPhoneNumber(tell_friend_email.getText().toString()))
                    {
                        // The dialog is dismissed right after queueing; success or failure is
                        // reported by the request's own callbacks.
                        updateServerShareAFriend(tell_friend_email.getText().toString());
                        dialog.dismiss();
                    }else {
                        tell_friend_email.setError("Please Enter Valid Email/Phone no.");
                    }
                }else{
                    tell_friend_email.setError("Please Enter the Email/Phone");
                }
            }
        });
    }

    /**
     * Returns true when the text contains no ASCII letter and none of the listed symbols; it does
     * not require digits or check length. For example "+91 98765" passes because '+' and space are
     * not listed, while "123-456" fails on '-'. Characters such as '.', '(' and ')' also pass.
     */
    private boolean checkPhoneNumber(String s) {
        boolean result;
        // CASE_INSENSITIVE makes [a-z] match capital letters as well.
        Pattern letter = Pattern.compile("[a-z]", Pattern.CASE_INSENSITIVE);
        Pattern symbol = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]");

        boolean hasLetter = letter.matcher(s).find();
        boolean hasSymbol = symbol.matcher(s).find();

        if (hasLetter || hasSymbol) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Uses Android's built-in email pattern and requires the whole text to match, not just a part
     * of it.
     */
    private boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Posts an owner change for the current serial number. Unlike the fetch and delete requests,
     * the Location object is always sent, holding 0,0 when no previous latitude is stored. The new
     * owner goes in a one-element NewOwner array keyed Email for a valid email and Mobile
     * otherwise, so a phone entry is sent exactly as typed.
     */
    private void updateServerShareAFriend(final String email) {
        Log.d(TAG, "updateServerShareAFriend: ");
        final MaterialDialog materialDialog = new MaterialDialog.Builder(TrackerButtonDetails.this)
                .title("Changing ResQ Button Owner")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        JSONObject jsonObjectReq = new JSONObject();
        double lat = 0, lng = 0;
        long ticks = 0;

        // Read again here with "null" as the default for both, rather than using the values cached
        // in onCreate.
        String userID = App.myPref.getString("UserID", "null");
        String deviceID = App.myPref.getString("DeviceID", "null");
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            lat = Double.parseDouble(App.getPref().getString("prevLatitude"));
            lng = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location", lat + " | " + lng);
        }
        SharedPreferences sp = getSharedPreferences("CreateUser", MODE_PRIVATE);
        String regId = sp.getString("regId", "");
        // Seconds since the epoch, taken whether or not a stored location exists.
        ticks = System.currentTimeMillis() / 1000;
        JSONObject jsonObjectLoc = new JSONObject();
        try {
            jsonObjectReq.put("UserID", userID);
            jsonObjectReq.put("DeviceID", deviceID);
            jsonObjectReq.put("GCMRegKey", regId);
            jsonObjectReq.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");
            jsonObjectLoc.put("Latitude", lat);
            jsonObjectLoc.put("Longitude", lng);
            jsonObjectLoc.put("Ticks", ticks);
            jsonObjectLoc.put("GPSOn",ResQWatchService.isLocationEnabled(TrackerButtonDetails.this));
            jsonObjectReq.put("Location", jsonObjectLoc);
            jsonObjectReq.put("SerialNo", mSerialNo);
            JSONArray jsonArrayNewOwner = new JSONArray();
            JSONObject jsonObject=new JSONObject();
           // The same email test as in the dialog decides the key, so any input that is not an
           // email is sent as Mobile.
           if(isEmailValid(email)) {
               jsonObject.put("Email",email);
           }else{
               jsonObject.put("Mobile",email);
           }
           jsonArrayNewOwner.put(jsonObject);
           jsonObjectReq.put("NewOwner",jsonArrayNewOwner);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Owner change is served on the add-device port constant.
        String urlShareProfile = "https://apps.service.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/ResQ_ChangeButtonOwner";

        if (AppConfig.isNetworkAvailable(TrackerButtonDetails.this)) {
            PostApi jsonObjectRequest = new PostApi(Request.Method.POST, urlShareProfile, jsonObjectReq,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            materialDialog.dismiss();

                            if (App.Debug)
                                Log.d(TAG, "onResponse" + response.toString());
                            try {
                                if (response.has("Status")) {

                                    // ErrorMsg is read before branching, so even an "ok" reply
                                    // must include it; without it neither branch runs, though the
                                    // dialog is already closed.
                                    String Status = response.getString("Status");
                                    String msg = response.getString("ErrorMsg");
                                    if (Status.equalsIgnoreCase("fail")) {
                                        // Server-side failure is shown in a modal alert rather
                                        // than a toast, so the message stays until acknowledged.
                                        showErrorMessage("Error", msg);

                                    } else if (Status.equalsIgnoreCase("ok")) {
                                        // On success the server's message is shown, and the user
                                        // is sent to the button grid because this tracker no
                                        // longer belongs to them.
                                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(TrackerButtonDetails.this, ResQbuttonsGridView.class);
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
                    materialDialog.dismiss();
                    // Any request failure is reported as no internet.
                    Toast.makeText(TrackerButtonDetails.this, "No Internet ", Toast.LENGTH_SHORT).show();
                    if (App.Debug)
                        Log.d(TAG, "onErrorResponse" + error.toString());
                }
            });

            // add it to the RequestQueue
            App.getVolleyQueue().add(jsonObjectRequest);
        } else {
            // Offline: the request is not sent and the progress dialog is closed at once.
            materialDialog.dismiss();
            Toast.makeText(TrackerButtonDetails.this, "No Internet ", Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * Modal alert with the given title and message and one Ok button that only closes it; used for
     * owner-change failures.
     */
    private void showErrorMessage(String Title, String Message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TrackerButtonDetails.this);
        builder.setMessage(Message);
        builder.setTitle(Title);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.show();
    }
}
