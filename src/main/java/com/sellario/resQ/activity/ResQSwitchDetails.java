/*
 * Shows one switch's server-side settings in a read-only form and offers edit, delete and
 * change-owner actions from the toolbar menu. onCreate takes the serial number from the launching
 * intent and the user and device IDs from shared preferences, binds every view in initUI, hides
 * the extra contact rows, and then posts a single fetch whose response listener fills the fields
 * and reveals one contact row per returned contact. The raw response text and the serial number
 * are kept in fields so the edit action can hand them to the editing screen. The fetch, delete and
 * change-owner requests each carry the same identity fields (user ID, device ID, push registration
 * key, a fixed project key, last known location and serial number) and are queued on the shared
 * Volley queue. Each request shows an indeterminate progress dialog that the request's listeners
 * close.
 */
package com.sellario.resQ.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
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

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are bound once in initUI and written directly from the Volley listeners, which run
 * on the main thread by default. Because of this, initUI has to finish binding before any response
 * can arrive.
 */
public class ResQSwitchDetails extends AppCompatActivity {
    private static final String TAG = "ResQSwitchDetails";
    /**
     * Starts empty and is replaced in onCreate by the intent extra; getStringExtra gives null when
     * the extra is absent. A successful fetch then overwrites it with the server's "SerialNo".
     * Every request body and the edit intent use the current value.
     */
    private String mSerialNo = "";
    /**
     * switchSirenContact shows the first SirenInfo entry. The six notify fields map to NotifyEmail
     * entries 0 to 5, and each shows either an email or a mobile number prefixed with "+".
     */
    private EditText switch_name, switch_address, switch_location_description, switchSirenContact,
            switch_notify_email_1, switch_notify_email_2, switch_notify_email_3,
            switch_notify_email_4, switch_notify_email_5, switch_notify_email_6,
            switch_group_no;
    /**
     * hartbeattime holds the formatted last heartbeat or "Never", and wifiaddresstext holds the
     * MacAddress value. Each SSID view is paired with its title, and both are hidden together when
     * the SSID comes back empty.
     */
    private TextView switch_wifi_ssid_1, switch_wifi_primary_title, switch_wifi_ssid_2, switch_wifi_secondary_title, hartbeattime, wifiaddresstext;
    /**
     * Anchor view for every Snackbar shown by this screen.
     */
    private View snackView;
    private String mUserID;
    /**
     * Defaults to the literal text "null" when no device ID is stored, whereas mUserID defaults to
     * an empty string. The server therefore receives different values for the two missing cases.
     */
    private String mDeviceID;
    /**
     * The unsuffixed trio is contact index 0, and suffix n holds contact index n, for at most six
     * contacts (0 to 5).
     */
    private EditText mEmergencyEmail, mEmergencyPhone,
            mEmergencyName, mEmergencyEmail1,
            mEmergencyPhone1, mEmergencyName1, mEmergencyEmail2, mEmergencyPhone2, mEmergencyName2,
            mEmergencyEmail3, mEmergencyPhone3, mEmergencyName3, mEmergencyEmail4, mEmergencyPhone4,
            mEmergencyName4, mEmergencyEmail5, mEmergencyPhone5, mEmergencyName5;
    /**
     * Raw JSON text of the last fetch response, stored before any parsing. It stays null until a
     * response arrives and is forwarded unchanged to the edit screen.
     */
    private String mResponse;
    /**
     * contactlayN, contactlayN1 and contactlayN2 wrap contact index N (1 to 5). initUI hides all
     * fifteen, and the fetch listener shows the three for each index present in the response.
     */
    private LinearLayout contactlay1, contactlay2, contactlay3, contactlay4, contactlay5,
            contactlay11, contactlay12, contactlay21, contactlay22, contactlay31, contactlay32,
            contactlay41, contactlay42, contactlay51, contactlay52;
    /**
     * The title with suffix n is made visible together with contact n in the fetch listener.
     */
    private TextView mEmergencyContact_title, mEmergencyContact_title1, mEmergencyContact_title2,
            mEmergencyContact_title3, mEmergencyContact_title4, mEmergencyContact_title5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call in initUI, or the lookups return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_res_qswitch_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the toolbar title and enables the up arrow; onOptionsItemSelected handles the
        // arrow through android.R.id.home.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // These three reads must come before initUI, because initUI starts the fetch that puts
        // mUserID, mDeviceID and mSerialNo into the request body.
        mSerialNo = getIntent().getStringExtra("SerialNo");
        mUserID = App.myPref.getString("UserID", "");
        mDeviceID = App.myPref.getString("DeviceID", "null");
        initUI();
    }

    /**
     * Binds the views, collapses the rows for contacts 1 to 5, and starts the fetch as its last
     * step so the response listener only ever writes into bound views.
     */
    private void initUI() {
        switch_name = (EditText) findViewById(R.id.switch_name);
        hartbeattime = (TextView) findViewById(R.id.hartbeattime);
        wifiaddresstext = (TextView) findViewById(R.id.wifiaddresstext);
        switch_address = (EditText) findViewById(R.id.switch_address);
        switch_location_description = (EditText) findViewById(R.id.switch_location_description);
        switch_group_no = (EditText) findViewById(R.id.switch_group_no);
        switch_wifi_ssid_1 = (TextView) findViewById(R.id.switch_wifi_ssid_1);
        switch_wifi_primary_title = (TextView) findViewById(R.id.switch_wifi_primary_title);
        switch_wifi_ssid_2 = (TextView) findViewById(R.id.switch_wifi_ssid_2);
        switch_wifi_secondary_title = (TextView) findViewById(R.id.switch_wifi_secondary_title);
        snackView = findViewById(R.id.snackView);
        switchSirenContact = (EditText) findViewById(R.id.switch_siren_contact_number);
        switch_notify_email_1 = (EditText) findViewById(R.id.switch_notify_email_1);
        switch_notify_email_2 = (EditText) findViewById(R.id.switch_notify_email_2);
        switch_notify_email_3 = (EditText) findViewById(R.id.switch_notify_email_3);
        switch_notify_email_4 = (EditText) findViewById(R.id.switch_notify_email_4);
        switch_notify_email_5 = (EditText) findViewById(R.id.switch_notify_email_5);
        switch_notify_email_6 = (EditText) findViewById(R.id.switch_notify_email_6);
        contactlay1 = (LinearLayout) findViewById(R.id.contactlay1);
        contactlay11 = (LinearLayout) findViewById(R.id.contactlay11);
        contactlay12 = (LinearLayout) findViewById(R.id.contactlay12);
        contactlay2 = (LinearLayout) findViewById(R.id.contactlay2);
        contactlay21 = (LinearLayout) findViewById(R.id.contactlay21);
        contactlay22 = (LinearLayout) findViewById(R.id.contactlay22);
        contactlay3 = (LinearLayout) findViewById(R.id.contactlay3);
        contactlay31 = (LinearLayout) findViewById(R.id.contactlay31);
        contactlay32 = (LinearLayout) findViewById(R.id.contactlay32);
        contactlay4 = (LinearLayout) findViewById(R.id.contactlay4);
        contactlay41 = (LinearLayout) findViewById(R.id.contactlay41);
        contactlay42 = (LinearLayout) findViewById(R.id.contactlay42);
        contactlay5 = (LinearLayout) findViewById(R.id.contactlay5);
        contactlay51 = (LinearLayout) findViewById(R.id.contactlay51);
        contactlay52 = (LinearLayout) findViewById(R.id.contactlay52);
        //1st contact
        mEmergencyName = (EditText) findViewById(R.id.device_emergency_name);
        mEmergencyPhone = (EditText) findViewById(R.id.device_emergency_phone);
        mEmergencyEmail = (EditText) findViewById(R.id.device_emergency_email);
        //2nd contact
        mEmergencyName1 = (EditText) findViewById(R.id.device_emergency_name1);
        mEmergencyPhone1 = (EditText) findViewById(R.id.device_emergency_phone1);
        mEmergencyEmail1 = (EditText) findViewById(R.id.device_emergency_email1);
        // Contact 1's layouts start collapsed and are shown only when the Contacts array has an
        // entry at index 1; contacts 2 to 5 below follow the same pattern.
        contactlay1.setVisibility(View.GONE);
        contactlay11.setVisibility(View.GONE);
        contactlay12.setVisibility(View.GONE);
        //3rd contact
        mEmergencyName2 = (EditText) findViewById(R.id.device_emergency_name2);
        mEmergencyPhone2 = (EditText) findViewById(R.id.device_emergency_phone2);
        mEmergencyEmail2 = (EditText) findViewById(R.id.device_emergency_email2);
        contactlay2.setVisibility(View.GONE);
        contactlay21.setVisibility(View.GONE);
        contactlay22.setVisibility(View.GONE);
        //4th contact
        mEmergencyName3 = (EditText) findViewById(R.id.device_emergency_name3);
        mEmergencyPhone3 = (EditText) findViewById(R.id.device_emergency_phone3);
        mEmergencyEmail3 = (EditText) findViewById(R.id.device_emergency_email3);
        contactlay3.setVisibility(View.GONE);
        contactlay31.setVisibility(View.GONE);
        contactlay32.setVisibility(View.GONE);
        //5th contact
        mEmergencyName4 = (EditText) findViewById(R.id.device_emergency_name4);
        mEmergencyPhone4 = (EditText) findViewById(R.id.device_emergency_phone4);
        mEmergencyEmail4 = (EditText) findViewById(R.id.device_emergency_email4);
        contactlay4.setVisibility(View.GONE);
        contactlay41.setVisibility(View.GONE);
        contactlay42.setVisibility(View.GONE);
        //6th contact
        mEmergencyName5 = (EditText) findViewById(R.id.device_emergency_name5);
        mEmergencyPhone5 = (EditText) findViewById(R.id.device_emergency_phone5);
        mEmergencyEmail5 = (EditText) findViewById(R.id.device_emergency_email5);
        contactlay5.setVisibility(View.GONE);
        contactlay51.setVisibility(View.GONE);
        contactlay52.setVisibility(View.GONE);
        //titles
        mEmergencyContact_title = (TextView) findViewById(R.id.emergencyContact_title);
        mEmergencyContact_title1 = (TextView) findViewById(R.id.emergencyContact_title1);
        mEmergencyContact_title2 = (TextView) findViewById(R.id.emergencyContact_title2);
        mEmergencyContact_title3 = (TextView) findViewById(R.id.emergencyContact_title3);
        mEmergencyContact_title4 = (TextView) findViewById(R.id.emergencyContact_title4);
        mEmergencyContact_title5 = (TextView) findViewById(R.id.emergencyContact_title5);
        // Called only after every field above has been assigned, since the response listener calls
        // setText and setVisibility on them.
        getResQSwitchDetail();
    }

    /**
     * Builds the identity request body, posts it to the device-info endpoint, and fills the form
     * from the nested Data → SmlDev → SmlDevUser → ResQSwitch objects in the response. The
     * progress dialog is closed on the non-OK status path, on JSON parse errors, on Volley errors,
     * when the outer network check fails, and after a complete fill.
     */
    private void getResQSwitchDetail() {
        final MaterialDialog mProgressDialog = new MaterialDialog.Builder(this)
                .title("Fetching ...")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        // The port comes from AppConfig, so only the path is fixed here.
        final String mURL = "https://apps.device-service.example:" + AppConfig.GET_SML_DEV_INFO_PORT + "/rest/GetSmlDeviceInfo";
        // Removes any Volley cache entry keyed by this URL before the request is queued.
        App.getVolleyQueue().getCache().remove(mURL);
        // When this check fails, the dialog is closed and an indefinite snackbar is shown, but the
        // activity stays open with empty fields.
        if (AppConfig.isNetworkAvailable(ResQSwitchDetails.this)) {
            SharedPreferences preferences = getSharedPreferences("CreateUser",
                    MODE_PRIVATE);
            // Push registration key saved under the "CreateUser" preferences; an empty string is
            // sent when none is stored.
            String regId = preferences.getString("regId", "");
            try {
                JSONObject mJsonObject = new JSONObject();
                mJsonObject.put("UserID", mUserID);
                mJsonObject.put("DeviceID", mDeviceID);
                mJsonObject.put("GCMRegKey", regId);
                // A fixed project key string that is sent exactly as written, in the same way by
                // all three requests.
                mJsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");
                String latitude, longitude;
                double dLatitude, dLongitude;
                // Location is attached only when a stored latitude is non-null and non-empty. The
                // longitude is read and parsed on the assumption that it was stored together with
                // the latitude.
                if (App.getPref().getString("prevLatitude") != null &&
                        !App.getPref().getString("prevLatitude").equals("")) {
                    latitude = App.getPref().getString("prevLatitude");
                    dLatitude = Double.parseDouble(latitude);
                    longitude = App.getPref().getString("prevLongitude");
                    dLongitude = Double.parseDouble(longitude);
                    Log.e(" Location Details", dLatitude + " | " + dLongitude);
                    // Integer division turns milliseconds into whole Unix seconds; for example,
                    // 5,999 ms becomes 5.
                    long ticks = System.currentTimeMillis() / 1000;
                    JSONObject mLocation = new JSONObject();
                    mLocation.put("Latitude", dLatitude);
                    mLocation.put("Longitude", dLongitude);
                    mLocation.put("Ticks", ticks);
                    mJsonObject.put("Location", mLocation);
                }
                mJsonObject.put("SerialNo", mSerialNo);
                Log.d(TAG, ": " + mJsonObject.toString());
                // This is a second network check inside the first one. If it fails, the screen
                // shows the snackbar and then closes itself.
                if (AppConfig.isNetworkAvailable(ResQSwitchDetails.this)) {
                    PostApi jsonObjectRequest = new PostApi(Request.Method.POST,
                            mURL,
                            mJsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // we take the response here
                                    Log.d(TAG, "Res" + response.toString());
                                    // The raw text is saved before parsing, so the edit screen
                                    // receives the full response even if the parse below stops
                                    // partway.
                                    mResponse = response.toString();
                                    String Status;
                                    try {
                                        if (response.has("Status")) {
                                            Status = response.getString("Status");
                                            // Status is compared case-insensitively, so "OK", "ok"
                                            // and "Ok" all count as success.
                                            if (Status.equalsIgnoreCase("OK")) {
                                                if (response.has("Data")) {
                                                    // Each nested level is read with getString and
                                                    // re-parsed. This accepts the value whether the
                                                    // server sends it as a nested object or as a
                                                    // JSON-encoded string.
                                                    JSONObject mJsonObject = new JSONObject(response.getString("Data"));
                                                    JSONObject mSmlDev = new JSONObject(mJsonObject.getString("SmlDev"));
                                                    Log.d(TAG, "onResponse:SmlDev " + mSmlDev.toString());
                                                    JSONObject mSmlDevUser = new JSONObject(mSmlDev.getString("SmlDevUser"));
                                                    Log.d(TAG, "onResponse:smlDevUser " + mSmlDevUser.toString());
                                                    JSONObject mResQSwitch = new JSONObject(mSmlDevUser.getString("ResQSwitch"));
                                                    // The serial number from the server replaces the one
                                                    // from the intent and is the value used later by
                                                    // edit, delete and change-owner.
                                                    mSerialNo = mSmlDev.getString("SerialNo");
                                                    switch_name.setText(mSmlDev.getString("NickName"));
                                                    switch_location_description.setText(mResQSwitch.getString("LocationDesc"));
                                                    switch_group_no.setText(mResQSwitch.getString("GroupSerialNo"));
                                                    // A separate try keeps a missing or non-numeric
                                                    // LastHeartBeat from stopping the rest of the fill;
                                                    // in that case the view shows "Never".
                                                    try {
                                                        long unixSeconds = mResQSwitch.getLong("LastHeartBeat");
                                                        // A value of 0 means no heartbeat has been recorded.
                                                        // Any other value is seconds and is multiplied by
                                                        // 1000 for the Calendar, so 90 becomes 90000 ms.
                                                        if (unixSeconds != 0) {
                                                            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                                                            cal.setTimeInMillis(unixSeconds * 1000);
                                                            // "hh" and "aa" give a 12-hour clock followed by an
                                                            // AM/PM marker.
                                                            String date = DateFormat.format("yyyy-MM-dd hh:mm aa", cal)
                                                                    .toString();
                                                            hartbeattime.setText(date);
                                                        } else {
                                                            hartbeattime.setText("Never");
                                                        }
                                                    } catch (Exception e) {
                                                        hartbeattime.setText("Never");
                                                    }
                                                    wifiaddresstext.setText(mResQSwitch.getString("MacAddress"));
                                                    // getJSONObject throws JSONException if Address is
                                                    // absent, which sends control to the outer catch and
                                                    // leaves the later fields unfilled. Only the inner
                                                    // "Text" key is optional.
                                                    JSONObject mAddress = mResQSwitch.getJSONObject("Address");
                                                    if (mAddress.has("Text")) {
                                                        switch_address.setText(mAddress.getString("Text"));
                                                    }
                                                    JSONObject primaryWifi = mResQSwitch.getJSONObject("PrimaryWiFi");
                                                    // An empty SSID hides both the SSID value and its
                                                    // title instead of showing a blank line.
                                                    if (!primaryWifi.getString("SSID").equalsIgnoreCase("")) {
                                                        switch_wifi_ssid_1.setText(primaryWifi.getString("SSID"));
                                                    } else {
                                                        switch_wifi_ssid_1.setVisibility(View.GONE);
                                                        switch_wifi_primary_title.setVisibility(View.GONE);
                                                    }
                                                    JSONObject Secondarywifi = mResQSwitch.getJSONObject("SecondaryWiFi");
                                                    if (!Secondarywifi.getString("SSID").equalsIgnoreCase("")) {
                                                        switch_wifi_ssid_2.setText(Secondarywifi.getString("SSID"));
                                                    } else {
                                                        switch_wifi_ssid_2.setVisibility(View.GONE);
                                                        switch_wifi_secondary_title.setVisibility(View.GONE);
                                                    }
                                                    JSONArray SirenInfoArray = new JSONArray(mResQSwitch.getString("SirenInfo"));
                                                    for (int k = 0; k < SirenInfoArray.length(); k++) {
                                                        JSONObject SirenInfo = SirenInfoArray.getJSONObject(k);
                                                        if (k == 0) {
                                                            if (SirenInfo.has("Email")) {
                                                                if (SirenInfo.getString("Email").length() > 0) {
                                                                    switchSirenContact.setText(SirenInfo.getString("Email"));
                                                                }
                                                            }
                                                            if (SirenInfo.has("Mobile")) {
                                                                if (SirenInfo.getString("Mobile").length() > 0) {
                                                                    switchSirenContact.setText("+" + SirenInfo.getString("Mobile"));
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Entry j goes to field j+1, and entries from index
                                                    // 6 onward are read but not shown. Within each
                                                    // entry, a non-empty Mobile (with "+" added)
                                                    // replaces a non-empty Email, the same precedence as
                                                    // the siren contact.
                                                    JSONArray NotifyEmailArray = new JSONArray(mResQSwitch.getString("NotifyEmail"));
                                                    for (int j = 0; j < NotifyEmailArray.length(); j++) {
                                                        JSONObject Notify_Email = NotifyEmailArray.getJSONObject(j);
                                                        if (j == 0) {
                                                            if (Notify_Email.has("Email")) {
                                                                if (Notify_Email.getString("Email").length() > 0) {
                                                                    switch_notify_email_1.setText(Notify_Email.getString("Email"));
                                                                }
                                                            }
                                                            if (Notify_Email.has("Mobile")) {
                                                                if (Notify_Email.getString("Mobile").length() > 0) {
                                                                    switch_notify_email_1.setText("+" + Notify_Email.getString("Mobile"));
                                                                }
                                                            }
                                                        }
                                                        if (j == 1) {
                                                            if (Notify_Email.has("Email")) {
                                                                if (Notify_Email.getString("Email").length() > 0) {
                                                                    switch_notify_email_2.setText(Notify_Email.getString("Email"));
                                                                }
                                                            }
                                                            if (Notify_Email.has("Mobile")) {
                                                                if (Notify_Email.getString("Mobile").length() > 0) {
                                                                    switch_notify_email_2.setText("+" + Notify_Email.getString("Mobile"));
                                                                }
                                                            }
                                                        }
                                                        if (j == 2) {
                                                            if (Notify_Email.has("Email")) {
                                                                if (Notify_Email.getString("Email").length() > 0) {
                                                                    switch_notify_email_3.setText(Notify_Email.getString("Email"));
                                                                }
                                                            }
                                                            if (Notify_Email.has("Mobile")) {
                                                                if (Notify_Email.getString("Mobile").length() > 0) {
                                                                    switch_notify_email_3.setText("+" + Notify_Email.getString("Mobile"));
                                                                }
                                                            }
                                                        }
                                                        if (j == 3) {
                                                            if (Notify_Email.has("Email")) {
                                                                if (Notify_Email.getString("Email").length() > 0) {
                                                                    switch_notify_email_4.setText(Notify_Email.getString("Email"));
                                                                }
                                                            }
                                                            if (Notify_Email.has("Mobile")) {
                                                                if (Notify_Email.getString("Mobile").length() > 0) {
                                                                    switch_notify_email_4.setText("+" + Notify_Email.getString("Mobile"));
                                                                }
                                                            }
                                                        }
                                                        if (j == 4) {
                                                            if (Notify_Email.has("Email")) {
                                                                if (Notify_Email.getString("Email").length() > 0) {
                                                                    switch_notify_email_5.setText(Notify_Email.getString("Email"));
                                                                }
                                                            }
                                                            if (Notify_Email.has("Mobile")) {
                                                                if (Notify_Email.getString("Mobile").length() > 0) {
                                                                    switch_notify_email_5.setText("+" + Notify_Email.getString("Mobile"));
                                                                }
                                                            }
                                                        }
                                                        if (j == 5) {
                                                            if (Notify_Email.has("Email")) {
                                                                if (Notify_Email.getString("Email").length() > 0) {
                                                                    switch_notify_email_6.setText(Notify_Email.getString("Email"));
                                                                }
                                                            }
                                                            if (Notify_Email.has("Mobile")) {
                                                                if (Notify_Email.getString("Mobile").length() > 0) {
                                                                    switch_notify_email_6.setText("+" + Notify_Email.getString("Mobile"));
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // getJSONArray throws when Contacts is absent. In
                                                    // that case the outer catch closes the dialog, and
                                                    // the fields filled so far stay on screen.
                                                    JSONArray mContactsArray = mResQSwitch.getJSONArray("Contacts");
                                                    Log.d("EmergencyContacts", "onResponse: " + mContactsArray.toString());
                                                    Log.d("EmergencyContacts", "onResponse: " + mContactsArray.toString());
                                                    // Each contact must have Name, Mobile and Email
                                                    // keys, because getString throws on a missing key
                                                    // and stops the loop. Contacts already shown stay
                                                    // visible, and indices 6 and above are ignored.
                                                    for (int l = 0; l < mContactsArray.length(); l++) {
                                                        String mNameEmergency = mContactsArray.getJSONObject(l).getString("Name");
                                                        String mPhoneEmergency = mContactsArray.getJSONObject(l).getString("Mobile");
                                                        String mEmailEmergency = mContactsArray.getJSONObject(l).getString("Email");
                                                        if (l == 0) {
                                                            // Contact 0 has no wrapping layouts to toggle; only
                                                            // its three fields are made visible.
                                                            mEmergencyName.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail.setVisibility(View.VISIBLE);
                                                            mEmergencyName.setText(mNameEmergency);
                                                            mEmergencyPhone.setText(mPhoneEmergency);
                                                            mEmergencyEmail.setText(mEmailEmergency);
                                                        }
                                                        if (l == 1) {
                                                            // All three wrapping layouts and the title must be
                                                            // shown along with the fields, because initUI
                                                            // collapsed the layouts.
                                                            contactlay1.setVisibility(View.VISIBLE);
                                                            contactlay11.setVisibility(View.VISIBLE);
                                                            contactlay12.setVisibility(View.VISIBLE);
                                                            mEmergencyName1.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone1.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail1.setVisibility(View.VISIBLE);
                                                            mEmergencyContact_title1.setVisibility(View.VISIBLE);
                                                            mEmergencyName1.setText(mNameEmergency);
                                                            mEmergencyPhone1.setText(mPhoneEmergency);
                                                            mEmergencyEmail1.setText(mEmailEmergency);
                                                        }
                                                        if (l == 2) {
                                                            contactlay2.setVisibility(View.VISIBLE);
                                                            contactlay21.setVisibility(View.VISIBLE);
                                                            contactlay22.setVisibility(View.VISIBLE);
                                                            mEmergencyName2.setVisibility(View.VISIBLE);
                                                            mEmergencyName2.setText(mNameEmergency);
                                                            mEmergencyPhone2.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail2.setVisibility(View.VISIBLE);
                                                            mEmergencyContact_title2.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone2.setText(mPhoneEmergency);
                                                            mEmergencyEmail2.setText(mEmailEmergency);
                                                        }
                                                        if (l == 3) {
                                                            contactlay3.setVisibility(View.VISIBLE);
                                                            contactlay31.setVisibility(View.VISIBLE);
                                                            contactlay32.setVisibility(View.VISIBLE);
                                                            mEmergencyName3.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone3.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail3.setVisibility(View.VISIBLE);
                                                            mEmergencyName3.setText(mNameEmergency);
                                                            mEmergencyContact_title3.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone3.setText(mPhoneEmergency);
                                                            mEmergencyEmail3.setText(mEmailEmergency);
                                                        }
                                                        if (l == 4) {
                                                            contactlay4.setVisibility(View.VISIBLE);
                                                            contactlay41.setVisibility(View.VISIBLE);
                                                            contactlay42.setVisibility(View.VISIBLE);
                                                            mEmergencyName4.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone4.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail4.setVisibility(View.VISIBLE);
                                                            mEmergencyName4.setText(mNameEmergency);
                                                            mEmergencyContact_title4.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone4.setText(mPhoneEmergency);
                                                            mEmergencyEmail4.setText(mEmailEmergency);
                                                        }
                                                        if (l == 5) {
                                                            contactlay5.setVisibility(View.VISIBLE);
                                                            contactlay51.setVisibility(View.VISIBLE);
                                                            contactlay52.setVisibility(View.VISIBLE);
                                                            mEmergencyName5.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone5.setVisibility(View.VISIBLE);
                                                            mEmergencyEmail5.setVisibility(View.VISIBLE);
                                                            mEmergencyName5.setText(mNameEmergency);
                                                            mEmergencyContact_title5.setVisibility(View.VISIBLE);
                                                            mEmergencyPhone5.setText(mPhoneEmergency);
                                                            mEmergencyEmail5.setText(mEmailEmergency);
                                                        }
                                                    }
                                                    // The dialog is closed only after every section has
                                                    // been filled; any exception earlier in the fill
                                                    // goes to the catch instead.
                                                    mProgressDialog.dismiss();
                                                }
                                            } else {
                                                // Any status other than OK closes the screen
                                                // entirely, after the dialog is dismissed.
                                                mProgressDialog.dismiss();
                                                finish();
                                            }


                                        }
                                    } catch (JSONException e) {
                                        // A parse failure leaves whatever was already set on
                                        // screen and only closes the dialog.
                                        e.printStackTrace();
                                        mProgressDialog.dismiss();
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                // A network or server error only closes the dialog; the screen
                                // stays open with the fields unfilled.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // we take the error here
                                    mProgressDialog.dismiss();
                                }
                            });
                    // The request is queued asynchronously, so this method returns before any
                    // field is filled.
                    App.getVolleyQueue().add(jsonObjectRequest);
                } else {
                    // This indefinite snackbar is followed immediately by finish, so the screen
                    // closes right after it appears.
                    Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Action", null).show();
                    finish();
                }
            } catch (JSONException e) {
                // This catch is reached only if building the request body fails, and it logs the
                // stack trace.
                e.printStackTrace();
            }
        } else {
            mProgressDialog.dismiss();
            Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Action", null).show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the profile screen's menu and hides its share item, leaving edit, delete and
        // change-owner plus the up arrow.
        getMenuInflater().inflate(R.menu.menu_profile_act, menu);
        menu.findItem(R.id.profile_share).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches the toolbar actions: edit, delete (after confirmation), change owner, and up
        // as back.
        int id = item.getItemId();
        switch (id) {
            case R.id.profile_edit:
                // Opens the editing screen in "Edit" mode with the current serial number and the
                // raw response. If the fetch has not returned yet, the Response extra is null.
                Intent intent = new Intent(ResQSwitchDetails.this, AddResQSwitch.class);
                intent.putExtra("Activity", "Edit");
                intent.putExtra("SerialNo", mSerialNo);
                intent.putExtra("Response", mResponse);
                startActivity(intent);
                // Finishing here removes this screen from the back stack, so leaving the edit
                // screen does not return to it.
                finish();
                return true;
            case R.id.profile_delete:
                // Deletion happens only through the positive button; Cancel only closes the
                // confirmation.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(ResQSwitchDetails.this);
                builder.setMessage("Are you sure you want to Delete?");
                builder.setPositiveButton("Delete",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteButton();
                                dialog.dismiss();
                            }
                        });

                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            case R.id.profile_owner:
                changeOwner();
                return true;
            // The up arrow takes the same path as the system back button.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Delegates directly to shareOwner, which does the actual work.
     */
    private void changeOwner() {
        Log.d(TAG, "changeOwner: ");
        shareOwner();
    }

    /**
     * Reuses a dialog layout that has both email and phone inputs but hides the phone input, so
     * the single email field accepts either an email address or a phone number.
     */
    private void shareOwner() {
        Log.d(TAG, "shareOwner: ");
        final Dialog dialog = new Dialog(ResQSwitchDetails.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tell_friend_layout);
        dialog.show();
        Button submit = (Button) dialog.findViewById(R.id.tell_friend_submit);
        final EditText email = (EditText) dialog.findViewById(R.id.tell_friend_email);
        final EditText phone = (EditText) dialog.findViewById(R.id.tell_friend_phone);
        phone.setVisibility(View.GONE);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input and input that is neither a valid email nor a valid phone both show
                // an error on the field and keep the dialog open. The dialog closes only after the
                // request has been started.
                if (!email.getText().toString().equalsIgnoreCase("")) {
                    if (isEmailValid(email.getText().toString()) || checkPhoneNumber(email.getText().toString())) {
                        updateServerShareAFriend(email.getText().toString());
                        dialog.dismiss();
                    } else {
                        email.setError("Please Enter Valid Email/Phone no.");
                    }
                } else {
                    email.setError("Please Enter the Email/Phone");
                }
            }
        });
    }

    /**
     * Returns true unless the text contains an ASCII letter (any case) or one of
     * !@#$%&*_=|<>?{}[]~-. For example, "+1 (555) 0100" passes because +, parentheses and space
     * are not listed, while "555-0100" fails on the hyphen and "a1" fails on the letter.
     */
    private boolean checkPhoneNumber(String phone) {
        boolean hasAlphabet = Pattern.compile("[a-z]",
                Pattern.CASE_INSENSITIVE).matcher(phone).find();
        boolean hasSpecial = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]").matcher(phone).find();
        if (hasAlphabet) {
            return false;
        } else if (hasSpecial) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isEmailValid(CharSequence email) {
        // matches() requires the whole string to fit the platform's EMAIL_ADDRESS pattern, not
        // just a substring.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Sends the change-owner request for mSerialNo. The NewOwner entry goes under "Email" when the
     * input is a valid email and under "Mobile" otherwise. On success it moves to the switch grid
     * screen, and on a "fail" status it shows the server's message in a dialog.
     */
    private void updateServerShareAFriend(String email) {
        Log.d(TAG, "updateServerShareAFriend: ");
        final MaterialDialog mProgressDialog = new MaterialDialog.Builder(this)
                .title("Changing ResQ Switch Owner")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        JSONObject mJsonObject = new JSONObject();
        final String UserId = App.myPref.getString("UserID", "null");
        final String DeviceId = App.myPref.getString("DeviceID", "null");
        String latitude, longitude;
        // Unlike the other two requests, this one always sends Location; it uses 0.0/0.0 when no
        // position is stored.
        double dLatitude = 0.0, dLongitude = 0.0;
        if (App.getPref().getString("prevLatitude") != null &&
                !App.getPref().getString("prevLatitude").equals("")) {
            latitude = App.getPref().getString("prevLatitude");
            dLatitude = Double.parseDouble(latitude);
            longitude = App.getPref().getString("prevLongitude");
            dLongitude = Double.parseDouble(longitude);
            Log.e(" Location", dLatitude + " | " + dLongitude);
        }
        SharedPreferences preferences = getSharedPreferences("CreateUser",
                MODE_PRIVATE);
        String regId = preferences.getString("regId", "");
        // Whole Unix seconds, truncated the same way as in the fetch.
        long ticks = System.currentTimeMillis() / 1000; //Unix Time
        JSONObject mLocation = new JSONObject();
        try {
            mJsonObject.put("UserID", UserId);
            mJsonObject.put("DeviceID", DeviceId);
            mJsonObject.put("GCMRegKey", regId);
            mJsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");
            mLocation.put("Latitude", dLatitude);
            mLocation.put("Longitude", dLongitude);
            mLocation.put("Ticks", ticks);
            // GPSOn reports whether location is currently enabled on the device, as determined by
            // ResQWatchService.
            mLocation.put("GPSOn", ResQWatchService.isLocationEnabled(ResQSwitchDetails.this));
            mJsonObject.put("Location", mLocation);
            mJsonObject.put("SerialNo", mSerialNo);
            // NewOwner is an array holding exactly one object with either an Email or a Mobile
            // key, never both.
            JSONArray NewOwnerArray = new JSONArray();
            JSONObject NewOwner = new JSONObject();
            if (isEmailValid(email)) {
                NewOwner.put("Email", email);
            } else {
                NewOwner.put("Mobile", email);
            }
            NewOwnerArray.put(NewOwner);
            mJsonObject.put("NewOwner", NewOwnerArray);
        } catch (JSONException e) {
            // A JSON error is only logged, and the request is still sent with whatever keys were
            // added before it.
            e.printStackTrace();
        }
        String URL = "https://apps.device-service.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/ResQ_ChangeButtonOwner";
        if (AppConfig.isNetworkAvailable(ResQSwitchDetails.this)) {
            PostApi jsonObjectRequest = new PostApi(Request.Method.POST,
                    URL,
                    mJsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The dialog is closed before parsing, so it disappears even if the
                            // parsing below fails.
                            mProgressDialog.dismiss();
                            if (App.Debug) {
                                Log.d(TAG, "onResponse" + response.toString());
                            }
                            try {
                                if (response.has("Status")) {
                                    String Status = response.getString("Status");
                                    // ErrorMsg is read for every status before branching. If the
                                    // key is absent, getString throws, and the catch only logs, so
                                    // neither a message nor navigation happens.
                                    String ErrorMsg = response.getString("ErrorMsg");
                                    if (Status.equalsIgnoreCase("fail")) {
                                        showErrorMessage("Error", ErrorMsg);
                                    } else if (Status.equalsIgnoreCase("ok")) {
                                        // On success the server's ErrorMsg text is shown as the
                                        // toast, the grid screen is opened, and this screen
                                        // finishes.
                                        Toast.makeText(getApplicationContext(), ErrorMsg, Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(ResQSwitchDetails.this, ResQbuttonsGridView.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // we take the error here
                            mProgressDialog.dismiss();
                            // Every Volley error, including server error responses, is shown as
                            // the same "No Internet " toast.
                            Toast.makeText(ResQSwitchDetails.this, "No Internet ", Toast.LENGTH_SHORT).show();
                            if (App.Debug) {
                                Log.d(TAG, "onErrorResponse" + error.toString());
                            }
                        }
                    });

            App.getVolleyQueue().add(jsonObjectRequest);
        } else {
            mProgressDialog.dismiss();
            Toast.makeText(ResQSwitchDetails.this, "No Internet ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a modal alert with the given title and message and a single Ok button that only closes
     * it.
     */
    private void showErrorMessage(String title, String ErrorMsg) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(ResQSwitchDetails.this);
        builder1.setMessage(ErrorMsg);
        builder1.setTitle(title);
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Posts a delete request with the same identity body as the fetch: Location only when a
     * latitude is stored, and no GPSOn flag. On an "ok" status the screen closes because the
     * switch is gone from the account; on "fail" it shows the server's ErrorMsg as a toast.
     */
    private void deleteButton() {
        final MaterialDialog mProgressDialog = new MaterialDialog.Builder(this)
                .title("Deleting ResQ Switch from your Account")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        if (App.Debug) {
            Log.d(TAG, "sendDataTOServer");
        }
        try {
            SharedPreferences preferences = getSharedPreferences("CreateUser",
                    MODE_PRIVATE);
            String regId = preferences.getString("regId", "");
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("UserID", mUserID);
            mJsonObject.put("DeviceID", mDeviceID);
            mJsonObject.put("GCMRegKey", regId);
            mJsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");
            // Same location rule as the fetch: the location object is added only when a non-empty
            // stored latitude exists.
            if (App.getPref().getString("prevLatitude") != null &&
                    !App.getPref().getString("prevLatitude").equals("")) {
                String latitude, longitude;
                double dLatitude, dLongitude;
                latitude = App.getPref().getString("prevLatitude");
                dLatitude = Double.parseDouble(latitude);
                longitude = App.getPref().getString("prevLongitude");
                dLongitude = Double.parseDouble(longitude);
                Log.e(" Location Details", dLatitude + " | " + dLongitude);
                long ticks = System.currentTimeMillis() / 1000;
                JSONObject mLocation = new JSONObject();
                mLocation.put("Latitude", dLatitude);
                mLocation.put("Longitude", dLongitude);
                mLocation.put("Ticks", ticks);
                mJsonObject.put("Location", mLocation);
            }
            mJsonObject.put("SerialNo", mSerialNo);
            if (App.Debug) {
                Log.d("LocationDetails", "sendDataTOServer" + mJsonObject.toString());
            }
            String URL = "https://apps.device-service.example:" + AppConfig.Port_DeleteSellaRio + "/rest/DeleteSellaRio";
            if (AppConfig.isNetworkAvailable(ResQSwitchDetails.this)) {
                PostApi jsonObjectRequest = new PostApi(Request.Method.POST,
                        URL,
                        mJsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The dialog is closed first, so a parse failure below leaves no
                                // spinner.
                                mProgressDialog.dismiss();
                                if (App.Debug) {
                                    Log.d("ResQSwitchDetails", "onResponse" + response.toString());
                                }
                                try {
                                    if (response.has("Status")) {
                                        String Status = response.getString("Status");
                                        // Statuses other than "fail" and "ok" only close the
                                        // dialog, and the screen stays open.
                                        if (Status.equalsIgnoreCase("fail")) {
                                            String ErrorMsg = response.getString("ErrorMsg");
                                            Toast.makeText(getApplicationContext(), ErrorMsg, Toast.LENGTH_SHORT).show();
                                        } else if (Status.equalsIgnoreCase("ok")) {
                                            Toast.makeText(ResQSwitchDetails.this, "ResQ Button is removed from your account.", Toast.LENGTH_SHORT).show();
                                            // finish returns to the previous screen after the
                                            // removal toast.
                                            finish();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // we take the error here
                                mProgressDialog.dismiss();
                                // Every Volley error is reported as "No Internet Connection",
                                // including errors returned by the server.
                                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                if (App.Debug) {
                                    Log.d("ResQSwitchDetails", "onErrorResponse" + error.toString());
                                }
                            }
                        });

                App.getVolleyQueue().add(jsonObjectRequest);
            } else {
                // The offline path closes the dialog and shows a timed snackbar without sending
                // anything.
                mProgressDialog.dismiss();
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } catch (JSONException e) {
            // A JSON error while building the body is only logged, and no request is queued.
            e.printStackTrace();
        }
    }
}
