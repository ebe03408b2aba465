package com.sellario.resQ.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.service.ResQWatchService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a ResQ switch to the user's account, or edits one: "Activity" = "Edit" with "SerialNo" and
 * the GetSmlDeviceInfo reply as "Response", as ResQSwitchDetails sends them.
 */
public class AddResQSwitch extends AppCompatActivity {

    private static final String TAG = "AddResQSwitch";
    private static final int[] NOTIFY_IDS = {R.id.switch_notify_email_1, R.id.switch_notify_email_2,
            R.id.switch_notify_email_3, R.id.switch_notify_email_4, R.id.switch_notify_email_5, R.id.switch_notify_email_6};
    private static final int[] CONTACT_NAME_IDS = {R.id.device_emergency_name, R.id.device_emergency_name1,
            R.id.device_emergency_name2, R.id.device_emergency_name3, R.id.device_emergency_name4, R.id.device_emergency_name5};
    private static final int[] CONTACT_PHONE_IDS = {R.id.device_emergency_phone, R.id.device_emergency_phone1,
            R.id.device_emergency_phone2, R.id.device_emergency_phone3, R.id.device_emergency_phone4, R.id.device_emergency_phone5};
    private static final int[] CONTACT_EMAIL_IDS = {R.id.device_emergency_email, R.id.device_emergency_email1,
            R.id.device_emergency_email2, R.id.device_emergency_email3, R.id.device_emergency_email4, R.id.device_emergency_email5};

    private EditText mSerialNo, mName, mLocationDesc, mGroupNo, mPrimarySsid, mSecondarySsid, mSirenContact;
    private EditText[] mNotify = new EditText[6];
    private EditText[] mContactName = new EditText[6];
    private EditText[] mContactPhone = new EditText[6];
    private EditText[] mContactEmail = new EditText[6];
    private String mActivity = "";
    private View snackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_resq_switch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        snackView = findViewById(R.id.add_switch_layout);
        mSerialNo = (EditText) findViewById(R.id.switch_serial_no);
        mName = (EditText) findViewById(R.id.switch_name);
        mLocationDesc = (EditText) findViewById(R.id.switch_location_description);
        mGroupNo = (EditText) findViewById(R.id.switch_group_no);
        mPrimarySsid = (EditText) findViewById(R.id.switch_wifi_ssid_1);
        mSecondarySsid = (EditText) findViewById(R.id.switch_wifi_ssid_2);
        mSirenContact = (EditText) findViewById(R.id.switch_siren_contact_number);
        for (int i = 0; i < 6; i++) {
            mNotify[i] = (EditText) findViewById(NOTIFY_IDS[i]);
            mContactName[i] = (EditText) findViewById(CONTACT_NAME_IDS[i]);
            mContactPhone[i] = (EditText) findViewById(CONTACT_PHONE_IDS[i]);
            mContactEmail[i] = (EditText) findViewById(CONTACT_EMAIL_IDS[i]);
        }
        if (getIntent().hasExtra("Activity")) {
            mActivity = getIntent().getStringExtra("Activity");
        }
        if (mActivity.equalsIgnoreCase("Edit")) {
            // The serial number names the switch being edited, so it cannot change.
            mSerialNo.setText(getIntent().getStringExtra("SerialNo"));
            mSerialNo.setEnabled(false);
            fill(getIntent().getStringExtra("Response"));
        }
    }

    /** Fills the form from {"Data":{"SmlDev":{"NickName","SmlDevUser":{"ResQSwitch":{...}}}}}. */
    private void fill(String response) {
        try {
            JSONObject smlDev = new JSONObject(response).getJSONObject("Data").getJSONObject("SmlDev");
            JSONObject resQSwitch = smlDev.getJSONObject("SmlDevUser").getJSONObject("ResQSwitch");
            mName.setText(smlDev.getString("NickName"));
            mLocationDesc.setText(resQSwitch.getString("LocationDesc"));
            mGroupNo.setText(resQSwitch.getString("GroupSerialNo"));
            mPrimarySsid.setText(resQSwitch.getJSONObject("PrimaryWiFi").getString("SSID"));
            mSecondarySsid.setText(resQSwitch.getJSONObject("SecondaryWiFi").getString("SSID"));
            JSONArray siren = resQSwitch.getJSONArray("SirenInfo");
            if (siren.length() > 0) {
                mSirenContact.setText(emailOrMobile(siren.getJSONObject(0)));
            }
            JSONArray notify = resQSwitch.getJSONArray("NotifyEmail");
            for (int i = 0; i < notify.length() && i < 6; i++) {
                mNotify[i].setText(emailOrMobile(notify.getJSONObject(i)));
            }
            JSONArray contacts = resQSwitch.getJSONArray("Contacts");
            for (int i = 0; i < contacts.length() && i < 6; i++) {
                mContactName[i].setText(contacts.getJSONObject(i).getString("Name"));
                mContactPhone[i].setText(contacts.getJSONObject(i).getString("Mobile"));
                mContactEmail[i].setText(contacts.getJSONObject(i).getString("Email"));
            }
        } catch (Exception e) {
            // A missing reply (Edit chosen before it arrived) leaves the form empty.
            e.printStackTrace();
        }
    }

    /** The email, or the mobile with a "+", as ResQSwitchDetails shows them. */
    private static String emailOrMobile(JSONObject entry) {
        if (entry.optString("Mobile").length() > 0)
            return "+" + entry.optString("Mobile");
        return entry.optString("Email");
    }

    /** {"Email": text} for an email address, else {"Mobile": text without its "+"}. */
    private static JSONObject toEmailOrMobile(String text) throws JSONException {
        JSONObject entry = new JSONObject();
        if (Patterns.EMAIL_ADDRESS.matcher(text).matches())
            entry.put("Email", text);
        else
            entry.put("Mobile", text.startsWith("+") ? text.substring(1) : text);
        return entry;
    }

    /** An email address, or a number with no letters in it. */
    private static boolean isEmailOrMobile(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches() || !text.matches(".*[a-zA-Z@].*");
    }

    private void validateUI() {
        if (mSerialNo.getText().toString().trim().isEmpty()) {
            mSerialNo.setError("Please Enter Serial no.");
            mSerialNo.requestFocus();
            return;
        }
        if (mName.getText().toString().trim().isEmpty()) {
            mName.setError("Please Enter the Name");
            mName.requestFocus();
            return;
        }
        EditText[] emailsOrMobiles = {mSirenContact, mNotify[0], mNotify[1], mNotify[2], mNotify[3], mNotify[4], mNotify[5]};
        for (EditText field : emailsOrMobiles) {
            if (!isEmailOrMobile(field.getText().toString().trim())) {
                field.setError("Enter correct Mobile or Email.");
                field.requestFocus();
                return;
            }
        }
        for (int i = 0; i < 6; i++) {
            String email = mContactEmail[i].getText().toString().trim();
            if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                mContactEmail[i].setError("Please Enter Valid Email.");
                mContactEmail[i].requestFocus();
                return;
            }
        }
        try {
            sendDataToServer();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Posts the switch to AddSellaRio; on ok its details screen opens. */
    private void sendDataToServer() throws JSONException {
        JSONObject resQSwitch = new JSONObject();
        resQSwitch.put("LocationDesc", mLocationDesc.getText().toString().trim());
        resQSwitch.put("GroupSerialNo", mGroupNo.getText().toString().trim());
        resQSwitch.put("PrimaryWiFi", new JSONObject().put("SSID", mPrimarySsid.getText().toString().trim()));
        resQSwitch.put("SecondaryWiFi", new JSONObject().put("SSID", mSecondarySsid.getText().toString().trim()));
        JSONArray siren = new JSONArray();
        if (!mSirenContact.getText().toString().trim().isEmpty())
            siren.put(toEmailOrMobile(mSirenContact.getText().toString().trim()));
        resQSwitch.put("SirenInfo", siren);
        JSONArray notify = new JSONArray();
        for (EditText field : mNotify) {
            if (!field.getText().toString().trim().isEmpty())
                notify.put(toEmailOrMobile(field.getText().toString().trim()));
        }
        resQSwitch.put("NotifyEmail", notify);
        JSONArray contacts = new JSONArray();
        for (int i = 0; i < 6; i++) {
            if (mContactName[i].getText().toString().trim().isEmpty())
                continue;
            JSONObject contact = new JSONObject();
            contact.put("Name", mContactName[i].getText().toString().trim());
            contact.put("Mobile", mContactPhone[i].getText().toString().trim());
            contact.put("Email", mContactEmail[i].getText().toString().trim());
            contacts.put(contact);
        }
        resQSwitch.put("Contacts", contacts);

        final String serialNo = mSerialNo.getText().toString().trim();
        JSONObject smlDev = new JSONObject();
        smlDev.put("SerialNo", serialNo);
        smlDev.put("NickName", mName.getText().toString().trim());
        smlDev.put("SmlDevUser", new JSONObject().put("ResQSwitch", resQSwitch));

        SharedPreferences preferences = getSharedPreferences("CreateUser", MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("UserID", preferences.getString("UserID", "null"));
        jsonObject.put("DeviceID", preferences.getString("DeviceID", "null"));
        jsonObject.put("GCMRegKey", preferences.getString("regId", ""));
        jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");
        double latitude = 0.0, longitude = 0.0;
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            latitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            longitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
        }
        JSONObject location = new JSONObject();
        location.put("Latitude", latitude);
        location.put("Longitude", longitude);
        location.put("Ticks", System.currentTimeMillis() / 1000);
        location.put("GPSOn", ResQWatchService.isLocationEnabled(this));
        jsonObject.put("Location", location);
        jsonObject.put("OpType", mActivity.equalsIgnoreCase("Edit") ? "Update" : "Add");
        jsonObject.put("SmlDev", smlDev);
        if (App.Debug)
            Log.d(TAG, "sendDataToServer" + jsonObject.toString());

        if (!AppConfig.isNetworkAvailable(this)) {
            Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return;
        }
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(mActivity.equalsIgnoreCase("Edit") ? "Updating ResQ Switch" : "Adding ResQ Switch")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        String url = "https://apps.service.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/AddSellaRio";
        PostApi postApi = new PostApi(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                materialDialog.dismiss();
                try {
                    String status = response.getString("Status");
                    if (status.equalsIgnoreCase("ok")) {
                        Intent intent = new Intent(AddResQSwitch.this, ResQSwitchDetails.class);
                        intent.putExtra("SerialNo", serialNo);
                        startActivity(intent);
                        finish();
                    } else if (status.equalsIgnoreCase("fail")) {
                        showErrorMessage(response.getString("ErrorMsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                materialDialog.dismiss();
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        });
        App.getVolleyQueue().add(postApi);
    }

    private void showErrorMessage(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage(errorMessage);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.profile_done) {
            validateUI();
            return true;
        }
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
