/*
 * Shows the stored details of one location button, identified by the serial number passed in the
 * launching Intent, and lets the user edit or delete it. Init binds the form views and reads the
 * last stored location, and onResume then posts a lookup request each time the screen comes to the
 * front. Its reply fills the form and up to six contact slots, and its raw text is kept for the
 * edit screen. Deleting is a second POST that returns to the button grid on success, and both
 * requests show a blocking progress dialog until Volley answers.
 */
package com.sellario.resQ.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity holds all of its state in fields: the identifiers and coordinates read in onCreate
 * and Init, the views bound in Init and filled by the lookup reply, and the last raw reply, which
 * the edit menu item passes on.
 */
public class LocationButtonDetails extends AppCompatActivity {

    /**
     * mSerialNo comes from the "SerialNo" Intent extra, and the other two come from the app
     * preferences. If DeviceID is missing it falls back to the four-letter text "null", not a Java
     * null, so that text is what gets sent in both request bodies.
     */
    private String mUserID,mSerialNo,mDeviceID;
    /**
     * Set in Init only when a previous latitude is stored. Otherwise both stay 0.0, and
     * deleteButton sends 0.0, 0.0 as its location.
     */
    private double mLatitude,mLongitude;
    /**
     * Each of these is filled from one key of the reply's LocationButton object, except
     * device_nickname, which comes from SmlDev, and device_address, which comes from
     * reverse-geocoding the Address coordinates.
     */
    private EditText device_nickname,device_companyname,device_locDes,device_companySerialNo,device_entryMsg,device_exitMsg,
            device_address,device_imageLink,device_onclickLink;
    private com.rey.material.widget.Switch device_location_vehicle_switch;
    /**
     * These form six contact slots, numbered 0 to 5, each with a name, phone and email field. Init
     * hides slots 1 to 5, and the lookup reply reveals only as many slots as it has contacts.
     */
    private EditText mEmergencyName,mEmergencyPhone,mEmergencyEmail,mEmergencyName1,mEmergencyPhone1,mEmergencyEmail1,
            mEmergencyName2,mEmergencyPhone2,mEmergencyEmail2,mEmergencyName3,mEmergencyPhone3,mEmergencyEmail3,mEmergencyName4,mEmergencyPhone4,mEmergencyEmail4,
            mEmergencyName5,mEmergencyPhone5,mEmergencyEmail5;
    /**
     * Only titles 1 to 5 are ever made visible by the code, one for each revealed slot. Nothing
     * here ever hides a title or touches title 0's visibility.
     */
    private TextView mEmergencyContact_title,mEmergencyContact_title1,mEmergencyContact_title2,mEmergencyContact_title3,mEmergencyContact_title4,mEmergencyContact_title5;
    /**
     * This is the full reply text of the last lookup. It is null until a reply arrives, and it is
     * handed unparsed to the edit screen.
     */
    private String mResponse;

    /**
     * The root layout view that every Snackbar in this activity is attached to.
     */
    private View snackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is found, and setSupportActionBar must run
        // before getSupportActionBar, which otherwise returns null.
        setContentView(R.layout.activity_location_button_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The identifiers are read before Init. The lookup that uses them is not started here but
        // in onResume, which always follows onCreate.
        mSerialNo = getIntent().getStringExtra("SerialNo");
        mUserID = App.myPref.getString("UserID", "");
        mDeviceID = App.myPref.getString("DeviceID", "null");
        Init();
    }

    /**
     * Binds every form view and hides contact slots 1 to 5. It also loads the stored previous
     * location into mLatitude and mLongitude for deleteButton.
     */
    private void Init() {

        // The latitude is parsed only when it is stored and non-empty. The longitude is then read
        // on the assumption that it was saved together with the latitude.
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location Details", mLatitude + " | " + mLongitude);
        }
        device_companyname = (EditText) findViewById(R.id.device_companyname);
        device_locDes = (EditText) findViewById(R.id.device_locDes);
        device_companySerialNo = (EditText) findViewById(R.id.device_companySerialNo);
        device_entryMsg = (EditText) findViewById(R.id.device_entryMsg);
        device_exitMsg= (EditText) findViewById(R.id.device_exitMsg);
        snackView=findViewById(R.id.location_buttonDetail_Layout);
        device_nickname = (EditText) findViewById(R.id.device_nickname);
        device_location_vehicle_switch = (com.rey.material.widget.Switch) findViewById(R.id.device_location_vehicle_switch);
        device_imageLink= (EditText) findViewById(R.id.device_imageLink);
        device_onclickLink = (EditText) findViewById(R.id.device_onclickLink);
        device_address = (EditText) findViewById(R.id.device_address);

        //EmergencyContact

        mEmergencyName = (EditText) findViewById(R.id.device_emergency_name);
        mEmergencyPhone = (EditText) findViewById(R.id.device_emergency_phone);
        mEmergencyEmail = (EditText) findViewById(R.id.device_emergency_email);

        mEmergencyName1 = (EditText) findViewById(R.id.device_emergency_name1);
        mEmergencyPhone1 = (EditText) findViewById(R.id.device_emergency_phone1);
        mEmergencyEmail1 = (EditText) findViewById(R.id.device_emergency_email1);
        // Hidden here so that a button with one contact shows only slot 0. Each later slot is
        // revealed by the reply loop when its index exists.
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
        mEmergencyPhone3= (EditText) findViewById(R.id.device_emergency_phone3);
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


        // Bound so the reply loop can show the heading of each contact slot it fills.
        mEmergencyContact_title = (TextView) findViewById(R.id.emergencyContact_title);
        mEmergencyContact_title1 = (TextView) findViewById(R.id.emergencyContact_title1);
        mEmergencyContact_title2 = (TextView) findViewById(R.id.emergencyContact_title2);
        mEmergencyContact_title3 = (TextView) findViewById(R.id.emergencyContact_title3);
        mEmergencyContact_title4 = (TextView) findViewById(R.id.emergencyContact_title4);
        mEmergencyContact_title5 = (TextView) findViewById(R.id.emergencyContact_title5);

    }
    @Override
    protected void onStart() {
        // Adds nothing beyond the superclass behaviour.
        super.onStart();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only the first one. Returning to this screen therefore
        // sends a new request and refills the form from the server.
        getLocationDetail();
    }

    /**
     * Builds the lookup request body, posts it, and fills the form from the reply. The dialog and
     * the network checks are handled as the comments below describe. The method has no return
     * value, and all results appear through the views and mResponse.
     */
    private void getLocationDetail() {
        // This dialog is dismissed as soon as any reply arrives, and on a Volley error.
        final MaterialDialog materialDialog = new MaterialDialog.Builder(LocationButtonDetails.this)
                .title("Fetching ...")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        // The port comes from AppConfig. The path selects the device-info lookup service.
        String URL ="https://apps.sellario.io:"+AppConfig.GET_SML_DEV_INFO_PORT+"/rest/GetSmlDeviceInfo";
        // This outer check wraps the whole request, so when offline nothing is sent, the dialog
        // closes and a Snackbar says so. The Snackbar in the inner else is reached only if the
        // connection drops between the two checks.
        if(AppConfig.isNetworkAvailable(LocationButtonDetails.this)){
            // The push registration id is read from the "CreateUser" preferences file and sent as
            // an empty string when none is saved.
            SharedPreferences regIdPref = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
            String gcmRegId = regIdPref.getString("regId", "");

            try {
                // The body always has UserID, DeviceID, GCMRegKey, GCMProjectKey and SerialNo. A
                // Location object is added only when a previous location is stored.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("UserID", mUserID);
                jsonObject.put("DeviceID", mDeviceID);
                jsonObject.put("GCMRegKey", gcmRegId);
                jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

                //getting previous location of device
                if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                    double prevLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                    double prevLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                    Log.e(" Location Details",prevLatitude+" | "+prevLongitude);

                    // Ticks is the current time in whole seconds, because integer division drops
                    // the milliseconds. For example, 12,345,678 ms becomes 12,345.
                    long Ticks=System.currentTimeMillis() / 1000;
                    JSONObject jsonobjectLoc = new JSONObject();
                    jsonobjectLoc.put("Latitude", prevLatitude);
                    jsonobjectLoc.put("Longitude", prevLongitude);
                    jsonobjectLoc.put("Ticks", Ticks);
                    jsonObject.put("Location", jsonobjectLoc);
                }
                // SerialNo selects which button's details the server returns.
                jsonObject.put("SerialNo", mSerialNo);

                Log.d("", ": " + jsonObject.toString());
                if(AppConfig.isNetworkAvailable(LocationButtonDetails.this)){
                    // Volley runs the request off the main thread and delivers onResponse or
                    // onErrorResponse back on it. This is why the listeners can touch views
                    // directly.
                    PostApi jsonObjectRequest = new PostApi(Request.Method.POST, URL, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Dismissed before parsing, so the dialog closes whatever the reply
                            // holds, including no Data, an unknown or missing Status, or a fail
                            // without ErrorMsg.
                            materialDialog.dismiss();

                            Log.d("LocationDetails","Res"+response.toString());
                            // The raw text is stored before any parsing. Even a reply that fails
                            // to parse below still reaches the edit screen unchanged.
                            mResponse=response.toString();
                            try {
                                if(response.has("Status")){
                                    String status=response.getString("Status");
                                    // Both status tests ignore case, so "ok", "OK" and "Ok" all
                                    // take the success branch. Any other status value does nothing
                                    // beyond closing the dialog.
                                    if(status.equalsIgnoreCase("OK")){
                                        if(response.has("Data")){
                                            Log.d("LocationDetails","onResponse:DATA "+response.get("Data"));
                                            // Data, SmlDev, SmlDevUser, LocationButton and Address
                                            // are each read with getString and re-parsed. This
                                            // works whether the server sends a nested object or a
                                            // JSON-encoded string. Any missing key throws
                                            // JSONException, which is caught below; fields
                                            // already filled before the throw keep their new
                                            // text.
                                            JSONObject data=new JSONObject(response.getString("Data"));
                                            JSONObject sml_dev=new JSONObject(data.getString("SmlDev"));
                                            Log.d("LocationDetails","onResponse:SmlDev "+sml_dev.toString());
                                            JSONObject smlDevUser=new JSONObject(sml_dev.getString("SmlDevUser"));
                                            Log.d("LocationDetails","onResponse:smlDevUser "+smlDevUser.toString());
                                            JSONObject locationButton=new JSONObject(smlDevUser.getString("LocationButton"));
                                            Log.d("LocationDetails","onResponse:LocationButton "+locationButton.toString());
                                            JSONObject addressJson=new JSONObject(locationButton.getString("Address"));//Address
                                            device_companyname.setText(locationButton.getString("CompanyName"));
                                            device_locDes.setText(locationButton.getString("LocationDesc"));
                                            device_companySerialNo.setText(locationButton.getString("GroupSerialNo"));
                                            device_entryMsg.setText(locationButton.getString("Title"));
                                            device_exitMsg.setText(locationButton.getString("Message"));
                                            device_imageLink.setText(locationButton.getString("Image"));
                                            device_onclickLink.setText(locationButton.getString("OnClickLink"));
                                            device_nickname.setText(sml_dev.getString("NickName"));
                                            // getAddress returns null when the geocoder finds
                                            // nothing or fails. The address field then receives
                                            // null instead of text.
                                            device_address.setText(getAddress(addressJson.getDouble("Latitude"), addressJson.getDouble("Longitude")));
                                            // JSONObject.getBoolean accepts a JSON boolean or the
                                            // strings "true" and "false" in any case. Any other
                                            // value throws and stops the rest of this parse.
                                            if(locationButton.getBoolean("Vehicle")){
                                                device_location_vehicle_switch.setChecked(true);
                                            }
                                            else {
                                                device_location_vehicle_switch.setChecked(false);
                                            }


                                            // Read but not used further. A missing Tracker key
                                            // still throws, so the contacts below are not filled.
                                            JSONObject tracker=new JSONObject(smlDevUser.getString("Tracker"));


                                            // Contacts must be an array. If the key is missing or
                                            // holds another type, the parse stops here with all
                                            // earlier fields already set.
                                            JSONArray mEmergency_contactArray = locationButton.getJSONArray("Contacts");
                                            Log.d("EmergencyContacts", "onResponse: "+mEmergency_contactArray.toString());

                                            // Each array index maps to the contact slot with the
                                            // same number. For example, three contacts fill and
                                            // show slots 0, 1 and 2, while slots 3 to 5 stay
                                            // hidden. Entries past index 5 are read but have no
                                            // slot. An entry missing Name, Mobile or Email throws
                                            // and leaves later slots unfilled.
                                            for (int i = 0; i < mEmergency_contactArray.length(); i++) {
                                                String contact_name=mEmergency_contactArray.getJSONObject(i).getString("Name");
                                                String contact_mobile=mEmergency_contactArray.getJSONObject(i).getString("Mobile");
                                                String contact_email=mEmergency_contactArray.getJSONObject(i).getString("Email");



                                                // Slot 0 sets its fields visible but never changes
                                                // its title, unlike slots 1 to 5.
                                                if (i == 0) {
                                                    mEmergencyName.setVisibility(View.VISIBLE);
                                                    mEmergencyPhone.setVisibility(View.VISIBLE);
                                                    mEmergencyEmail.setVisibility(View.VISIBLE);
                                                    mEmergencyName.setText(contact_name);
                                                    mEmergencyPhone.setText(contact_mobile);
                                                    mEmergencyEmail.setText(contact_email);

                                                }
                                                // From slot 1 onward, the slot's title is shown
                                                // along with its three fields.
                                                if (i == 1) {
                                                    mEmergencyName1.setVisibility(View.VISIBLE);
                                                    mEmergencyPhone1.setVisibility(View.VISIBLE);
                                                    mEmergencyEmail1.setVisibility(View.VISIBLE);
                                                    mEmergencyContact_title1.setVisibility(View.VISIBLE);
                                                    mEmergencyName1.setText(contact_name);
                                                    mEmergencyPhone1.setText(contact_mobile);
                                                    mEmergencyEmail1.setText(contact_email);

                                                }
                                                if (i == 2) {
                                                    mEmergencyName2.setVisibility(View.VISIBLE);
                                                    mEmergencyName2.setText(contact_name);
                                                    mEmergencyPhone2.setVisibility(View.VISIBLE);
                                                    mEmergencyEmail2.setVisibility(View.VISIBLE);
                                                    mEmergencyContact_title2.setVisibility(View.VISIBLE);
                                                    mEmergencyPhone2.setText(contact_mobile);
                                                    mEmergencyEmail2.setText(contact_email);
                                                }
                                                if (i == 3) {
                                                    mEmergencyName3.setVisibility(View.VISIBLE);
                                                    mEmergencyPhone3.setVisibility(View.VISIBLE);
                                                    mEmergencyEmail3.setVisibility(View.VISIBLE);
                                                    mEmergencyName3.setText(contact_name);
                                                    mEmergencyContact_title3.setVisibility(View.VISIBLE);
                                                    mEmergencyPhone3.setText(contact_mobile);
                                                    mEmergencyEmail3.setText(contact_email);

                                                }
                                                if (i == 4) {
                                                    mEmergencyName4.setVisibility(View.VISIBLE);
                                                    mEmergencyPhone4.setVisibility(View.VISIBLE);
                                                    mEmergencyEmail4.setVisibility(View.VISIBLE);
                                                    mEmergencyName4.setText(contact_name);
                                                    mEmergencyContact_title4.setVisibility(View.VISIBLE);
                                                    mEmergencyPhone4.setText(contact_mobile);
                                                    mEmergencyEmail4.setText(contact_email);

                                                }
                                                if (i == 5) {
                                                    mEmergencyName5.setVisibility(View.VISIBLE);
                                                    mEmergencyPhone5.setVisibility(View.VISIBLE);
                                                    mEmergencyEmail5.setVisibility(View.VISIBLE);
                                                    mEmergencyName5.setText(contact_name);
                                                    mEmergencyContact_title5.setVisibility(View.VISIBLE);
                                                    mEmergencyPhone5.setText(contact_mobile);
                                                    mEmergencyEmail5.setText(contact_email);
                                                }
                                            }
                                        }

                                    }else if(status.equalsIgnoreCase("fail")){
                                        try {
                                            if(status.equalsIgnoreCase("fail")){
                                                String errorMsg=response.getString("ErrorMsg");
                                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                            }
                                            else {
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
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(com.android.volley.VolleyError error) {
                            // A transport or HTTP error only closes the dialog. The form keeps
                            // whatever it showed before, and no message appears.
                            materialDialog.dismiss();
                        }
                    });
                    // The request is queued and sent asynchronously, so this method returns before
                    // any reply arrives.
                    App.getVolleyQueue().add(jsonObjectRequest);

                }
                else {
                    Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Action", null).show();
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // When offline at the first check, no body is built and nothing is queued. The
            // indefinite Snackbar stays until the user dismisses it.
            materialDialog.dismiss();
            Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Action", null).show();
        }
    }


    /**
     * Asks the server to remove this button from the user's account. It is reached only from the
     * positive button of the delete confirmation. On success it opens the button grid and finishes
     * this screen.
     */
    private void deleteButton(){
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title("Deleting ResQ Button from your Account")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();

        // The log line is written only when App.Debug is set, and the same rule applies to the
        // other debug logs in this method.
        if(App.Debug)
            Log.d("LocationDetails","sendDataTOServer");
        try {
            SharedPreferences regIdPref = getSharedPreferences(
                    "CreateUser", Context.MODE_PRIVATE);
            String gcmRegId = regIdPref.getString("regId", "");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserID", mUserID);
            jsonObject.put("DeviceID", mDeviceID);
            jsonObject.put("GCMRegKey", gcmRegId);
            jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

            // Unlike the lookup request, this one always includes Location. It uses the
            // coordinates Init loaded, which are 0.0, 0.0 when none were stored, with Ticks again
            // in whole seconds.
            long Ticks = System.currentTimeMillis() / 1000;
            JSONObject jsonobjectLoc = new JSONObject();
            jsonobjectLoc.put("Latitude", mLatitude);
            jsonobjectLoc.put("Longitude", mLongitude);
            jsonobjectLoc.put("Ticks", Ticks);
            jsonObject.put("Location", jsonobjectLoc);
            jsonObject.put("SerialNo", mSerialNo);

            if (App.Debug)
                Log.d("LocationDetails", "sendDataTOServer" + jsonObject.toString());
            // A different service and port from the lookup request, taken from
            // AppConfig.Port_DeleteSellaRio.
            String URL = "https://apps.sellario.io:" + AppConfig.Port_DeleteSellaRio + "/rest/DeleteSellaRio";
            if (AppConfig.isNetworkAvailable(this)) {
                PostApi jsonObjectRequest = new PostApi(Request.Method.POST, URL, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog closes before the status is examined, so it closes even for
                        // an unknown status or a reply that fails to parse.
                        materialDialog.dismiss();
                        if (App.Debug)
                            Log.d("LocationDetails", "onResponse" + response.toString());

                        try {
                            if (response.has("Status")) {
                                String status = response.getString("Status");
                                // A fail status shows the server's ErrorMsg and keeps this screen
                                // open. A missing ErrorMsg is only logged by the catch below.
                                if (status.equalsIgnoreCase("fail")) {
                                    String errorMsg = response.getString("ErrorMsg");
                                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                } else if (status.equalsIgnoreCase("ok")) {

                                    // After a confirmed removal the grid is started and this
                                    // activity is finished, so the back button cannot return to a
                                    // button that no longer exists.
                                    Toast.makeText(LocationButtonDetails.this, "ResQ Button is removed from your account.", Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(LocationButtonDetails.this, ResQbuttonsGridView.class);
                                    startActivity(i);
                                    finish();

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // Any Volley error, including a server error, is reported to the user with
                        // the same "No Internet Connection" text used for the offline case.
                        materialDialog.dismiss();
                        Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();

                        if (App.Debug)
                            Log.d("LocationDetails", "onErrorResponse" + error.toString());
                    }
                });
                App.getVolleyQueue().add(jsonObjectRequest);

            } else {
                // When offline, the dialog that was already shown is closed and nothing is queued.
                // This Snackbar is long, not indefinite.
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
        // The menu is shared with a profile screen. Hiding share and owner leaves edit and delete
        // as the actions here, which are handled below.
        getMenuInflater().inflate(R.menu.menu_profile_act, menu);
        menu.findItem(R.id.profile_share).setVisible(false);
        menu.findItem(R.id.profile_owner).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id== R.id.profile_edit){
            // The edit screen receives the mode "Edit" and the raw lookup reply to pre-fill from.
            // The reply is null if no lookup has succeeded yet. This activity finishes, so a fresh
            // instance and lookup are needed to come back.
            Intent i=new Intent(this,AddLocationButton.class);
            i.putExtra("Activity","Edit");
            i.putExtra("Response",mResponse);
            startActivity(i);
            finish();
            return true;
        }
        if(id== R.id.profile_delete){
            // Deletion happens only after confirmation. Only the positive button calls
            // deleteButton, and Cancel just closes the dialog.
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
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
            AlertDialog alertDialog=builder.create();
            alertDialog.show();
            return true;
        }

        // The toolbar's up arrow behaves like the back key and returns to the previous screen
        // instead of starting a new one.
        if(id == android.R.id.home){
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverse-geocodes the coordinates using the device's default locale. It returns the first
     * match's address lines joined together, or null when there is no match or the lookup throws.
     */
    private String getAddress(double latitude, double longitude) {
        String address_final="";
        try {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(latitude, longitude, 1); // at most one result
            // A null or empty result list means no match, and the caller then shows null in the
            // address field.
            if (addresses == null || addresses.isEmpty())
                return null;

            // The lines are joined with no separator. For example, the lines "Line A" and "Line B"
            // become "Line ALine B". If the match has no lines, getMaxAddressLineIndex returns -1,
            // the loop does not run, and the result is "".
            for( int i=0; i<=addresses.get(0).getMaxAddressLineIndex(); i++)
                   address_final +=addresses.get(0).getAddressLine(i);
            String address = addresses.get(0).getAddressLine(0);
            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryName();
            String postalCode = addresses.get(0).getPostalCode();
            String knownName = addresses.get(0).getFeatureName();
            return   address_final;
        } catch (IOException e) {
            // Geocoder.getFromLocation throws IOException when the lookup cannot be completed, for
            // example without network. That case is logged and falls through to return null.
            e.printStackTrace();
        }
        return  null;
    }
}
