/*
 * Provides a form for adding or editing a safe place tied to a device serial number, with a
 * location name, a message, up to three contacts (email or phone) and entry/exit notification
 * switches. The done menu item runs ValidateUI, which copies the checked fields into mMySafePlace
 * and then calls updateToServer to post them as JSON through Volley. When the server answers "ok",
 * the record is added to or updated in the local database through App.mDBHandler and the screen
 * closes. Tapping a contact field's icon starts a chain of calls: permission check, contact
 * picker, phone lookup and a choice dialog that writes back into editTextTemp.
 */
package com.sellario.resQ.activity;

import android.Manifest;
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
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.model.MySafePlace;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSafePlaceButtonBased extends AppCompatActivity {
    private final String TAG = getClass().getName();
    /**
     * The three email fields map in order to the model's Email1, Email2 and Email3; only the first
     * one is required.
     */
    private EditText safePlace_location_serial_no, safePlace_location_name, safePlace_message, safePlace_email, safePlace_email1, safePlace_email2;
    private Switch safePlace_Notify_on_Exit_switch, safePlace_Notify_on_Entry_switch;
    /**
     * Opened from the "CreateUser" preferences in onCreate and read later for "UNAME" and "regId".
     */
    SharedPreferences prefs;
    /**
     * Holds the record being built: a new empty object for adds, or the serialized "Data" extra
     * when editing.
     */
    private MySafePlace mMySafePlace;
    /**
     * Stays empty unless the "Activity" extra is present; the value "Edit" (any case) switches
     * both the form filling and the save path to update mode.
     */
    private String mActivity = "";
    /**
     * Anchor view for the "No Internet Connection" snackbars.
     */
    private View snackView;

    /**
     * The request codes keep the picker result apart from the permission callback.
     */
    private static final int CONTACT_PICKER_RESULT = 101;
    /**
     * Remembers which contact field's icon was tapped, so the number chosen later in showEmailList
     * lands in that field.
     */
    EditText editTextTemp;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 102;

    /**
     * Set by retrieveContactNumber and used there as the argument of the phone query.
     */
    private String contactID;

    /**
     * Sent as the request location; they stay 0.0 unless stored "prevLatitude"/"prevLongitude"
     * values are found, and they keep the last parsed values between saves.
     */
    double mLatitude = 0.0;
    double mLongitude = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_safe_place_button_based);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mMySafePlace = new MySafePlace();
        // In edit mode the extras must carry the serialized model under "Data"; it replaces the
        // empty model built above.
        if (getIntent().hasExtra("Activity")) {
            mActivity = getIntent().getStringExtra("Activity");
            mMySafePlace = (MySafePlace) getIntent().getExtras().getSerializable("Data");
            Log.d(TAG, "onCreate: " + mActivity+"  " +mMySafePlace.getId());
        }
        prefs     = getSharedPreferences("CreateUser", MODE_PRIVATE);
        // init reads mActivity and mMySafePlace, so it has to run after the extras are loaded.
        init();
    }

    private void init(){
        safePlace_location_serial_no        =   findViewById(R.id.safeplace_location_serial_no);
        safePlace_location_name             =   findViewById(R.id.safeplace_location_name);
        safePlace_message                   =   findViewById(R.id.safeplace_message);
        safePlace_email                     =   findViewById(R.id.safeplace_email);
        safePlace_email1                    =   findViewById(R.id.safeplace_email1);
        safePlace_email2                    =   findViewById(R.id.safeplace_email2);
        safePlace_Notify_on_Exit_switch     =   findViewById(R.id.safePlace_Notify_on_Exit_switch);
        safePlace_Notify_on_Entry_switch    =   findViewById(R.id.safePlace_Notify_on_Entry_switch);
        snackView                           =   findViewById(R.id.safeplacesLayout);
        // Attaches the contact-picker touch handlers before any prefilled text is set.
        setContactListner();

        // An auto-detected serial number comes from the intent and is locked so it cannot be
        // edited.
        if(getIntent().hasExtra("autoDetect")){
            boolean mAutoDetect = getIntent().getBooleanExtra("autoDetect",false);
            if(mAutoDetect){
                safePlace_location_serial_no.setText(getIntent().getStringExtra("SerialNo"));
                safePlace_location_serial_no.setEnabled(false);
            }
        }

        // Edit mode fills every field from the stored model and locks the serial, because the
        // later local update is keyed on that serial.
        if (mActivity.equalsIgnoreCase("Edit")){
            safePlace_location_name.setText(mMySafePlace.getLocationName());
            safePlace_location_serial_no.setText(mMySafePlace.getmSerialNo());
            safePlace_location_serial_no.setEnabled(false);
            safePlace_message.setText(mMySafePlace.getMessage());
            safePlace_email.setText(mMySafePlace.getEmail1());
            safePlace_email1.setText(mMySafePlace.getEmail2());
            safePlace_email2.setText(mMySafePlace.getEmail3());
            // Switches are only ever turned off here (value 0); any other value leaves the
            // layout's default state.
            if (mMySafePlace.getNotifyEnter() == 0){
                safePlace_Notify_on_Entry_switch.setChecked(false);
            }
            if (mMySafePlace.getNotifyExit() == 0){
                safePlace_Notify_on_Exit_switch.setChecked(false);
            }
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
        // Handle item selection
        switch (item.getItemId()) {
            // The done action validates the form and, if every check passes, sends it; any failure
            // stops at the first bad field.
            case R.id.profile_done:
                ValidateUI();
                return true;
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each of the three fields gets the same handler, which differs only in the field it measures
     * and stores in editTextTemp.
     */
    private void setContactListner() {
        // A tap on the right-hand contact icon opens the contact picker
        safePlace_email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        safePlace_email.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger-up event is examined, and only while the "PurStatus" preference is
                // false; in every other case false is returned, so the EditText handles the touch
                // as usual.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!App.getPref().getBoolean("PurStatus")) {
                        // A tap counts as hitting the icon when its x position is within the
                        // drawable's width of the field's right edge, e.g. right edge 1000 and
                        // icon width 72 means x of 928 or more.
                        if (event.getRawX() >= (safePlace_email.getRight() - safePlace_email.getCompoundDrawables()[2].getBounds().width())) {
                            Toast.makeText(AddSafePlaceButtonBased.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                            // The target field is recorded before the picker starts, because the
                            // picker result arrives in a later callback.
                            editTextTemp = safePlace_email;
                            doLaunchContactPicker();
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                return false;
            }
        });

        safePlace_email1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        safePlace_email1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!App.getPref().getBoolean("PurStatus")) {
                        if (event.getRawX() >= (safePlace_email1.getRight() - safePlace_email1.getCompoundDrawables()[2].getBounds().width())) {
                            Toast.makeText(AddSafePlaceButtonBased.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                            editTextTemp = safePlace_email1;
                            doLaunchContactPicker();
                            return true;
                        } else {
                            return false;
                        }
                    }
                }

                return false;
            }
        });

        safePlace_email2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        safePlace_email2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!App.getPref().getBoolean("PurStatus")) {
                        if (event.getRawX() >= (safePlace_email2.getRight() - safePlace_email2.getCompoundDrawables()[2].getBounds().width())) {
                            Toast.makeText(AddSafePlaceButtonBased.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                            editTextTemp = safePlace_email2;
                            doLaunchContactPicker();

                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                return false;
            }
        });

    }

    /**
     * Checks the fields in screen order and returns at the first failure after setting an error on
     * that field. Fields that pass are copied into mMySafePlace as it goes, so a failed run can
     * leave the model partly updated.
     */
    private void ValidateUI() {
        mMySafePlace.setUserName(prefs.getString("UNAME",""));

        if (safePlace_location_name.getText().toString().equalsIgnoreCase("")) {
            safePlace_location_name.setError("Please Enter Location Name");
            return;
        } else {
            mMySafePlace.setLocationName(safePlace_location_name.getText().toString());
        }

        // A blank serial is only possible when the field was not prefilled, since prefilled
        // serials are locked.
        if (safePlace_location_serial_no.getText().toString().equalsIgnoreCase("")) {
            safePlace_location_serial_no.setError("Please Enter Serial No");
            return;
        } else {
            mMySafePlace.setmSerialNo(safePlace_location_serial_no.getText().toString());
        }

        if (safePlace_message.getText().toString().equalsIgnoreCase("")) {
            safePlace_message.setError("Please Enter a Valid Message");
            return;
        } else {
            mMySafePlace.setMessage(safePlace_message.getText().toString());
        }

        // The first contact is required: a blank field gets an error and focus.
        if (safePlace_email.getText().toString().equalsIgnoreCase("")) {
            safePlace_email.setError("Please Enter Email/Phone");
            safePlace_email.requestFocus();
            return;
        } else {
            // A contact is accepted if it matches the platform email pattern, or if it has no
            // letters and none of the listed symbols, which lets it through as a phone number. For
            // example "+91 98765" passes because '+' and spaces are not in the set, "abc" fails on
            // letters, and "a@b" fails the email pattern and also contains '@'.
            if (isEmailValid(safePlace_email.getText().toString())) {
                mMySafePlace.setEmail1(safePlace_email.getText().toString());
            } else {
                boolean letterFound, specialFound;
                letterFound = Pattern.compile("[a-z]", Pattern.CASE_INSENSITIVE).matcher(safePlace_email.getText().toString()).find();
                specialFound = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]").matcher(safePlace_email.getText().toString()).find();
                if (letterFound || specialFound) {
                    safePlace_email.setError("Please Enter Email/Phone");
                    safePlace_email.requestFocus();
                    return;
                } else {
                    mMySafePlace.setEmail1(safePlace_email.getText().toString());
                }
            }
        }


        // The second contact is optional; blank input is stored as an empty string, and
        // updateToServer leaves empty strings out of the request.
        if (!safePlace_email1.getText().toString().equalsIgnoreCase("")){
            if (isEmailValid(safePlace_email1.getText().toString())) {
                mMySafePlace.setEmail2(safePlace_email1.getText().toString());
            } else {
                boolean letterFound, specialFound;
                letterFound = Pattern.compile("[a-z]", Pattern.CASE_INSENSITIVE).matcher(safePlace_email1.getText().toString()).find();
                specialFound = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]").matcher(safePlace_email1.getText().toString()).find();
                if (letterFound || specialFound) {
                    safePlace_email1.setError("Please Enter Correct email address");
                    safePlace_email1.requestFocus();
                    return;
                } else {
                    mMySafePlace.setEmail2(safePlace_email1.getText().toString());
                }
            }
        }else {
            mMySafePlace.setEmail2(safePlace_email1.getText().toString());
        }

        // The third contact follows the same optional rule as the second, with its own error text.
        if (!safePlace_email2.getText().toString().equalsIgnoreCase("")){
            if (isEmailValid(safePlace_email2.getText().toString())) {
                mMySafePlace.setEmail3(safePlace_email2.getText().toString());
            } else {
                boolean letterFound, specialFound;
                letterFound = Pattern.compile("[a-z]", Pattern.CASE_INSENSITIVE).matcher(safePlace_email2.getText().toString()).find();
                specialFound = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]").matcher(safePlace_email2.getText().toString()).find();
                if (letterFound || specialFound) {
                    safePlace_email2.setError("Please Enter Correct Email/Phone");
                    safePlace_email2.requestFocus();
                    return;
                } else {
                    mMySafePlace.setEmail3(safePlace_email2.getText().toString());
                }
            }
        }else {
            mMySafePlace.setEmail3(safePlace_email2.getText().toString());
        }

        mMySafePlace.setNotificationStatus("Yes");

        // Sending happens only after every check above has passed and the model is filled.
        updateToServer();
    }

    /**
     * Shows a blocking progress dialog, builds the JSON body from preferences, the model and the
     * form, and posts it. Every exit path (success, server failure, network error, no network)
     * dismisses the dialog.
     */
    private void updateToServer(){
        String mTitle = getResources().getString(R.string.Add_Safe_Places);
        // Only the dialog title differs between add and edit; the endpoint and body shape are the
        // same for both.
        if (mActivity.equalsIgnoreCase("Edit")){
            mTitle = "Updating Safe Places";
        }
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(mTitle)
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();

        if (App.Debug) {
            Log.d(TAG,"sendDataTOServer");
        }

        try {
            String user_id= App.myPref.getString("UserID", "null");
            String deviceid= App.myPref.getString("DeviceID", "null");

            // The stored previous position is used only when the latitude string is non-null and
            // non-empty; otherwise the current field values, 0.0 at first, are sent.
            if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")){
                mLatitude  = Double.parseDouble(App.getPref().getString("prevLatitude"));
                mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e(TAG + " Location Details", mLatitude + " | " + mLongitude);
            }

            // "regId" is read from the same "CreateUser" preferences as the user name and defaults
            // to an empty string.
            String regId=prefs.getString("regId", "");
            JSONObject params=new JSONObject();
            params.put("UserID",user_id);
            params.put("DeviceID", deviceid);
            params.put("GCMRegKey", regId);
            params.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");
            params.put("Username", mMySafePlace.getUserName());
            params.put("AppPurchaseState", App.getPref().getBoolean("PurStatus"));

            // Ticks is whole seconds since the epoch, found by integer division, e.g. 5,250 ms
            // becomes 5.
            long time= System.currentTimeMillis();
            time=time/1000;
            JSONObject Location=new JSONObject();
            Location.put("Latitude",mLatitude);
            Location.put("Longitude",mLongitude);
            Location.put("Ticks",time);

            params.put("Location", Location);
            // The serial is taken from the field rather than the model; after a successful
            // ValidateUI both hold the same text.
            params.put("SerialNo", safePlace_location_serial_no.getText().toString());

            JSONArray mResQArray    = new JSONArray();

            // Each contact becomes an object with one key: "Email" if it matches the email
            // pattern, "Mobile" otherwise.
            JSONObject mEmailObject = new JSONObject();
            JSONObject mEmailObjectOne = new JSONObject();
            JSONObject mEmailObjectTwo = new JSONObject();

            if (isEmailValid(mMySafePlace.getEmail1())){
                mEmailObject.put("Email", mMySafePlace.getEmail1());
            }else {
                mEmailObject.put("Mobile", mMySafePlace.getEmail1());
            }
            // The first contact is always added, because ValidateUI makes sure it is not blank.
            mResQArray.put(mEmailObject);

            // The second and third contacts are added only when non-null and non-empty, so the
            // array holds one to three entries.
            if (mMySafePlace.getEmail2() != null && !mMySafePlace.getEmail2().equalsIgnoreCase("")){
                if (isEmailValid(mMySafePlace.getEmail2())){
                    mEmailObjectOne.put("Email", mMySafePlace.getEmail2());
                }else {
                    mEmailObjectOne.put("Mobile", mMySafePlace.getEmail2());
                }
                mResQArray.put(mEmailObjectOne);
            }

            if (mMySafePlace.getEmail3() != null  && !mMySafePlace.getEmail3().equalsIgnoreCase("")){
                if (isEmailValid(mMySafePlace.getEmail3())){
                    mEmailObjectTwo.put("Email", mMySafePlace.getEmail3());
                }else {
                    mEmailObjectTwo.put("Mobile", mMySafePlace.getEmail3());
                }
                mResQArray.put(mEmailObjectTwo);
            }

            params.put("ResQEmails", mResQArray);

            // The switch states are written to the model as 1 or 0 for the local database record;
            // they are not added to the request body.
            if (safePlace_Notify_on_Exit_switch.isChecked()){
                mMySafePlace.setNotifyExit(1);
            }else {
                mMySafePlace.setNotifyExit(0);
            }

            if (safePlace_Notify_on_Entry_switch.isChecked()){
                mMySafePlace.setNotifyEnter(1);
            }else {
                mMySafePlace.setNotifyEnter(0);
            }

            params.put("LocationName", mMySafePlace.getLocationName());
            params.put("Message", mMySafePlace.getMessage());

            if (App.Debug) {
                Log.d(TAG, "sendDataTOServer" + params.toString());
            }

            // The endpoint's port comes from AppConfig.Port_AddSafePlace.
            String URL = "https://apps.resq.example:" + AppConfig.Port_AddSafePlace + "/rest/ResQ_AddSafePlace";

            // With no network the request is never queued; the dialog closes and a snackbar is
            // shown instead.
            if (AppConfig.isNetworkAvailable(this)) {
                PostApi postApi = new PostApi(Request.Method.POST, URL, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        materialDialog.dismiss();
                        if (App.Debug) {
                            Log.d(TAG, "onResponse" + response.toString());
                        }
                        try {
                            // Replies without a "Status" key, or with a status other than "fail"
                            // or "ok", only close the dialog and leave the form open.
                            if (response.has("Status")) {
                                String status = response.getString("Status");
                                if (status.equalsIgnoreCase("fail")) {
                                    String problem = response.getString("ErrorMsg");
                                    showErrorMessage("Error", problem);
                                } else if (status.equalsIgnoreCase("ok")) {
                                    // The Identifier stays an empty string when the reply has no
                                    // "Data" object, and the record is still saved locally.
                                    JSONObject mDataObject = null;
                                    String mIdentifier = "";
                                    if (response.has("Data")){
                                        mDataObject = response.getJSONObject("Data");
                                        mIdentifier = mDataObject.getString("Identifier");
                                    }

                                    // Edit mode updates the local row found by the serial number;
                                    // add mode inserts a new row. Both then close the screen.
                                    if (mActivity.equalsIgnoreCase("Edit")){
                                        mMySafePlace.setIdentifier(mIdentifier);
                                        App.mDBHandler.updateMyPlacesButton(mMySafePlace, mMySafePlace.getmSerialNo());
                                    }else {
                                        mMySafePlace.setIdentifier(mIdentifier);
                                        App.mDBHandler.addMyPlacesButton(mMySafePlace);
                                    }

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
                        // Any Volley error, including server error responses, is shown as the same
                        // no-connection snackbar.
                        materialDialog.dismiss();
                        Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        if (App.Debug) {
                            Log.d(TAG, "onErrorResponse" + error.toString());
                        }
                    }
                });
                App.getVolleyQueue().add(postApi);
            } else {
                materialDialog.dismiss();
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used both when checking input and when choosing between the "Email" and "Mobile" keys, so
     * both steps classify each contact the same way.
     */
    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * When contacts permission is missing it is requested, and the picker opens from
     * onRequestPermissionsResult if it is granted; otherwise the picker opens at once.
     */
    public void doLaunchContactPicker() {
        int permissionCheck = ContextCompat.checkSelfPermission(AddSafePlaceButtonBased.this,
                Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AddSafePlaceButtonBased.this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            getContactList();
        }
    }


    /**
     * The picker's result comes back to onActivityResult under CONTACT_PICKER_RESULT.
     */
    private void getContactList() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are only logged; editTextTemp keeps its target but nothing
        // is written to it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    Cursor cursor = null;
                    List<String> emailId = new ArrayList<>();
                    try {
                        Uri result = data.getData();
                        Log.v(TAG, "Got a contact result: " + result.toString());
                        // uriContact has to be set before retrieveContactNumber runs, because that
                        // method queries this URI.
                        uriContact = result;
                        // get the contact id from the Uri
                        String id = result.getLastPathSegment();
                        // query for everything email
                        cursor = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                                new String[]{id}, null);

                        int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                        int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                        // The list shown to the user is made of the contact's phone numbers from
                        // retrieveContactNumber.
                        emailId = retrieveContactNumber();
                    } catch (Exception e) {
                        // An exception here leaves the list empty, so the finally block shows the
                        // no-email toast.
                        Log.e(TAG, "Failed to get email data", e);
                    } finally {

                        if (cursor != null) {
                            cursor.close();
                        }
                        // This choice runs in the finally block, so after every picker result the
                        // user sees either the choice dialog or a toast.
                        if (!emailId.isEmpty()) {
                            showEmailList(emailId);
                        } else {
                            Toast.makeText(AddSafePlaceButtonBased.this, "No Email for Selected Contact", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        } else {
            // gracefully handle failure
            Log.w(TAG, "Warning: activity result not ok");
        }
    }

    /**
     * Set by onActivityResult and read by retrieveContactNumber; it holds the most recently picked
     * contact.
     */
    private Uri uriContact;


    /**
     * Query the Uri and read the phone numbers of the picked contact.
     */

    private List<String> retrieveContactNumber() {

        // Runs two queries: the contact's _ID from uriContact, then every phone number whose
        // CONTACT_ID equals it. Numbers are returned in cursor order and duplicates are kept.
        List<String> contactNumbersList = new ArrayList<>();

        String   contactNumber = null;
        // getting contacts ID
        Cursor cursorID = getContentResolver().query(uriContact,
                new String[]{ContactsContract.Contacts._ID},
                null, null, null);

        // If the first query returns no row, contactID keeps the value it had before.
        if (cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
        }
        cursorID.close();
        Log.d(TAG, "Contact ID: " + contactID);
        // Using the contact ID now we will get contact phone number
        Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND 12", new String[]{contactID},
                null);

        if (cursorPhone != null) {
            while (cursorPhone.moveToNext()){
                contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                contactNumbersList.add(contactNumber);
                Log.d(TAG, "Contact Phone Number: " + contactNumber);
            }
        }

        cursorPhone.close();
        // After the loop contactNumber holds the last number read, or null when there were none.
        Log.d(TAG, "Contact Phone Number: " + contactNumber);

        return contactNumbersList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the contacts-permission request code is handled; other codes fall through with no
        // action.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, open the contact picker
                    getContactList();
                } else {
                    Toast.makeText(AddSafePlaceButtonBased.this, "Permission not Granted", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Lists the numbers as single-choice items. Choosing one opens a second confirmation dialog,
     * and only its Ok button writes the value into editTextTemp; Cancel on the list changes
     * nothing.
     */
    private void showEmailList(final List<String> mEmailId) {
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(AddSafePlaceButtonBased.this);
            builder.setTitle("Select ");
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(AddSafePlaceButtonBased.this, android.R.layout.select_dialog_singlechoice);
            for (int count = 0; count < mEmailId.size(); count++) {
                arrayAdapter.add(mEmailId.get(count));
            }
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is read from the adapter by position and kept final so the inner
                    // dialog's click handler can use it.
                    final String strName = arrayAdapter.getItem(which);
                    android.support.v7.app.AlertDialog.Builder builderInner = new android.support.v7.app.AlertDialog.Builder(AddSafePlaceButtonBased.this);
                    builderInner.setMessage(strName);
                    builderInner.setTitle("You have selected  ");
                    builderInner.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
     * Shows a server-side failure message with the given type as the title; the form stays open so
     * the user can correct it and try again.
     */
    private void showErrorMessage(String type, String errorMsg) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(errorMsg);
        builder.setTitle(type);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.show();
    }
}
