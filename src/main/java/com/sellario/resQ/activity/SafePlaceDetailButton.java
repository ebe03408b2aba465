/*
 * Shows one saved safe place, passed in the launching intent under "Data", and offers menu actions
 * to edit, delete or share it. onCreate reads the MySafePlace and Init copies its fields into the
 * views. Delete posts a JSON request through the Volley queue and, only when the server answers
 * "ok", removes the place from the local database and closes the screen. Share opens a dialog
 * where the user types an email or phone number or picks one from contacts: permission check,
 * contact picker, onActivityResult, retrieveContactNumber, showEmailList, and finally a write into
 * the dialog's field. That field is kept on the activity, so shareAFriend must have run before any
 * picker result can land.
 */
package com.sellario.resQ.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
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
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only detail screen for a safe place; editing is handed to AddSafePlaceButtonBased rather
 * than done here.
 */
public class SafePlaceDetailButton extends AppCompatActivity {
    /**
     * Set once in onCreate from the intent extra, then read by Init, the edit intent, both server
     * requests and the local delete.
     */
    private MySafePlace mMySafePlace;
    /**
     * The runtime class name, used only as the log tag.
     */
    private final String TAG = this.getClass().getName();
    private EditText safeplace_location_serial_no, safeplace_location_name, safeplace_message;
    /**
     * The three fields hold getEmail1, getEmail2 and getEmail3 in that order, despite the
     * numbering of the field names.
     */
    private EditText safeplace_email, safeplace_email1, safeplace_email2;
    private Switch safePlace_Notify_on_Entry_switch, safePlace_Notify_on_Exit_switch;
    /**
     * Request code for the contact picker, matched again in onActivityResult.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_place_detail_button);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mMySafePlace = new MySafePlace();
        // The launching intent must carry a Serializable MySafePlace under "Data", because the
        // cast and the getId log on the next line depend on it. The object built on the line above
        // is replaced at once.
        mMySafePlace = (MySafePlace) getIntent().getExtras().getSerializable("Data");
        Log.d(TAG, "onCreate: " + mMySafePlace.getId());
        // Must follow setContentView, because Init looks up views in the inflated layout.
        Init();
    }

    /**
     * Binds the views and fills them from mMySafePlace. Nothing is written back, since every
     * change goes through the edit screen.
     */
    private void Init() {

        safeplace_location_serial_no = (EditText) findViewById(R.id.safeplace_location_serial_no);
        safeplace_location_name = (EditText) findViewById(R.id.safeplace_location_name);
        safeplace_message = (EditText) findViewById(R.id.safeplace_message);
        safeplace_email = (EditText) findViewById(R.id.safeplace_email);
        safeplace_email1 = (EditText) findViewById(R.id.safeplace_email1);
        safeplace_email2 = (EditText) findViewById(R.id.safeplace_email2);
        safePlace_Notify_on_Exit_switch = (Switch) findViewById(R.id.safePlace_Notify_on_Exit_switch);
        safePlace_Notify_on_Entry_switch = (Switch) findViewById(R.id.safePlace_Notify_on_Entry_switch);

        safeplace_location_name.setText(mMySafePlace.getLocationName());
        safeplace_location_serial_no.setText(mMySafePlace.getmSerialNo());

        safeplace_message.setText(mMySafePlace.getMessage());

        safeplace_email.setText(mMySafePlace.getEmail1());
        safeplace_email1.setText(mMySafePlace.getEmail2());
        safeplace_email2.setText(mMySafePlace.getEmail3());


        // A switch is only ever unchecked here. For any flag other than 0, for example 1, the
        // switch keeps whatever state the layout gives it.
        if (mMySafePlace.getNotifyEnter() == 0) {
            safePlace_Notify_on_Entry_switch.setChecked(false);
        }

        if (mMySafePlace.getNotifyExit() == 0) {

            safePlace_Notify_on_Exit_switch.setChecked(false);
        }

        // The second and third email fields are disabled when empty. The first field stays enabled
        // even when it is blank.
        if (safeplace_email1.getText().toString().equalsIgnoreCase("")) {
            safeplace_email1.setEnabled(false);
        }
        if (safeplace_email2.getText().toString().equalsIgnoreCase("")) {
            safeplace_email2.setEnabled(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Edit passes the same MySafePlace with "Activity" set to "Edit" and finishes this screen,
        // so going back from the editor skips these details.
        if (id == R.id.profile_edit) {
            Intent intent = new Intent(this, AddSafePlaceButtonBased.class);
            intent.putExtra("Activity", "Edit");
            intent.putExtra("Data", mMySafePlace);
            startActivity(intent);
            finish();
            return true;
        }
        // Deleting needs a confirmation. deleteSafePlace runs only from the positive button, and
        // Cancel just closes the dialog.
        if (id == R.id.profile_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SafePlaceDetailButton.this);
            builder.setMessage("Are you sure you want to Delete?");
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    deleteSafePlace();
                    dialogInterface.dismiss();

                }

            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
            return true;
        }
        if (id == R.id.profile_share) {
            shareAFriend();
            return true;
        }
        // The toolbar's up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu layout is shared with a profile screen, so the owner item it contains is hidden
        // here.
        getMenuInflater().inflate(R.menu.menu_profile_act, menu);
        menu.findItem(R.id.profile_owner).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows an indeterminate progress dialog, builds the delete request and posts it. The dialog
     * is dismissed in the response callback, in the error callback, and on the offline path.
     */
    private void deleteSafePlace() {
        final MaterialDialog materialDialog = new MaterialDialog.Builder(SafePlaceDetailButton.this)
                .title("Deleting Safe Place from your Account")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black)).titleColor(getResources().getColor(R.color.black))
                .show();

        if (App.Debug) Log.d(TAG, "sendDataTOServer");

        try {
            SharedPreferences prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);
            // The registration id is read from the "CreateUser" preferences and becomes an empty
            // string when none is stored.
            String registrationId = prefs.getString("regId", "");
            JSONObject myJData = new JSONObject();
            myJData.put("UserID",   App.myPref.getString("UserID", ""));
            // When no DeviceID is stored, the literal text "null" is sent, not a JSON null.
            myJData.put("DeviceID", App.myPref.getString("DeviceID", "null"));
            myJData.put("GCMRegKey", registrationId);
            myJData.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");
            // A Location object is added only when prevLatitude is stored and non-empty.
            // prevLongitude is parsed without a check of its own, so it must be stored together
            // with prevLatitude.
            if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                double latitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                double longitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e(" Location Details", latitude + " | " + longitude);
                // Converts milliseconds to whole seconds. For example, 1700000000123 ms becomes
                // 1700000000.
                long ticks = System.currentTimeMillis() / 1000;
                JSONObject location = new JSONObject();
                location.put("Latitude", latitude);
                location.put("Longitude", longitude);
                location.put("Ticks", ticks);
                myJData.put("Location", location);
            }
            // The server identifies which place to delete by this Identifier.
            myJData.put("Identifier", mMySafePlace.getIdentifier());
            if (App.Debug) Log.d(TAG, "sendDataTOServer" + myJData.toString());

            // The port comes from AppConfig.Port_AddSafePlace, while the share request uses
            // AppConfig.ADD_SML_DEV_PORT.
            String url = "https://apps.alertservice.example:" + AppConfig.Port_AddSafePlace + "/rest/ResQ_DeleteSafePlace";

            // When offline, no request is built, so neither callback below ever runs.
            if (AppConfig.isNetworkAvailable(this)) {

                PostApi request = new PostApi(Request.Method.POST, url, myJData,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                materialDialog.dismiss();
                                if (App.Debug)
                                    Log.d(TAG, "onResponse" + response.toString());
                                try {
                                    // A reply without "Status", or with a status other than "fail"
                                    // or "ok", does nothing beyond closing the progress dialog.
                                    if (response.has("Status")) {
                                        String status = response.getString("Status");
                                        if (status.equalsIgnoreCase("fail")) {
                                            String errorDef = response.getString("ErrorMsg");
                                            Toast.makeText(getApplicationContext(), errorDef, Toast.LENGTH_SHORT).show();
                                        } else if (status.equalsIgnoreCase("ok")) {
                                            Toast.makeText(SafePlaceDetailButton.this, "Safe Place is removed from your account.", Toast.LENGTH_SHORT).show();
                                            // The local row is removed only after the server
                                            // confirms. On "fail" or on an error it stays in the
                                            // database.
                                            App.mDBHandler.deleteMyPlaces(mMySafePlace);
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
                        // Every Volley error, including an HTTP error status from the server, is
                        // reported as "No Internet Connection".
                        Toast.makeText(SafePlaceDetailButton.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                        if (App.Debug) Log.d(TAG, "onErrorResponse" + error.toString());
                    }
                });

                App.getVolleyQueue().add(request);
            } else {
                materialDialog.dismiss();
                Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The share dialog's input field. It lives on the activity so onActivityResult and
     * showEmailList can write into it, and it stays null until shareAFriend first runs.
     */
    EditText email;

    /**
     * Builds and shows the share dialog and wires its touch, text and submit handlers. The phone
     * field is hidden, so the single email field accepts either an email address or a phone
     * number.
     */
    private void shareAFriend() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tell_friend_layout);
        dialog.show();
        email = (EditText) dialog.findViewById(R.id.tell_friend_email);
        // Puts the contact icon at the right end. It is index 2 of getCompoundDrawables, and the
        // touch listener uses that index to measure its width.
        email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        final EditText phone = (EditText) dialog.findViewById(R.id.tell_friend_phone);
        // Hidden, although its "+" prefix watcher below is still attached.
        phone.setVisibility(View.GONE);

        // Tapping the contact icon at the right edge opens the contact picker
        email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Acts only when the finger lifts and the "PurStatus" preference is false.
                // Otherwise it returns false and the touch reaches the EditText as usual.
                if (event.getAction() == MotionEvent.ACTION_UP && !App.getPref().getBoolean("PurStatus")) {
                    // A tap counts as on the icon when x lies within the icon's width from the
                    // right edge. For example, with a width of 600 and an icon of 72, any x of 528
                    // or more opens the picker.
                    if (event.getX() >= (email.getWidth() - email.getCompoundDrawables()[2].getBounds().width())) {
                        Toast.makeText(SafePlaceDetailButton.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        doLaunchContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });


        // Keeps the phone text starting with "+" and the cursor at the end.
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("beforeTextChanged", s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("onTextChanged", s.toString());

                // An edit that starts at position 0 moves the cursor back to the end of the text.
                if (start == 0) {
                    Selection.setSelection(phone.getText(), phone.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable ed) {
                // If the text loses its "+", the whole text is replaced. For example, "12" left
                // after deleting "+" from "+12" becomes just "+". The setText call fires this
                // watcher again, but the new text contains "+", so it does not loop.
                if (!ed.toString().contains("+")) {
                    phone.setText(Html.fromHtml("+"));
                    Selection.setSelection(phone.getText(), phone.getText().length());
                    // set cursor at last pos
                } else if (phone.getText().length() > 1) {
                    Selection.setSelection(phone.getText(), phone.getText().length());
                    // set cursor at last pos
                }

            }
        });
        Button submit = (Button) dialog.findViewById(R.id.tell_friend_submit);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blank input gets an error. Without braces, the if on the next line guards the
                // inner check, so the error appears only when the text is neither a valid email
                // nor accepted by checkPhoneNumber. For example, "abc" fails both, while "555
                // 0100" passes as a phone number.
                if (!(email.getText().toString().equalsIgnoreCase(""))) {
                    if (!isEmailValid(email.getText().toString()))
                        if (!checkPhoneNumber(email.getText().toString())) {
                            email.setError("Please Enter Valid Email/Phone no.");
                            return;
                        }
                    // The dialog closes as soon as the request is queued, so the server's answer
                    // arrives after it is gone.
                    updateServerShareAFriend(email.getText().toString());
                    dialog.dismiss();
                } else {
                    email.setError("Please Enter the Email/Phone");
                }


            }
        });


    }

    private boolean isEmailValid(CharSequence email) {
        // Patterns.EMAIL_ADDRESS has to match the whole string, not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns true when the text has no letters and none of the listed symbols. So digits, spaces,
     * "+", "(", ")" and "." all pass, and so does an empty string. For example, "+1 (555) 0100"
     * gives true, but "555-0100" gives false, because "-" at the end of the character class is a
     * literal.
     */
    private boolean checkPhoneNumber(String number) {
        Pattern letterPattern = Pattern.compile("[a-z]", Pattern.CASE_INSENSITIVE);
        Matcher letterMatcher = letterPattern.matcher(number);
        Pattern symbolPattern = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]");
        Matcher symbolMatcher = symbolPattern.matcher(number);
        return !letterMatcher.find() && !symbolMatcher.find();
    }

    /**
     * Posts a share request whose ShareList holds a single entry with the input under "Email",
     * even when the input is a phone number.
     */
    private void updateServerShareAFriend(String emailid) {
        final MaterialDialog materialDialog = new MaterialDialog.Builder(SafePlaceDetailButton.this)
                .title("Sharing Safe Location")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black)).titleColor(getResources().getColor(R.color.black))
                .show();

        JSONObject jsonObject = new JSONObject();
        String UserID = App.myPref.getString("UserID", "null");
        String DeviceID = App.myPref.getString("DeviceID", "null");
        // Unlike in deleteSafePlace, Location is always sent here. Latitude and longitude stay 0
        // when no previous position is stored.
        double latitude = 0;
        double longitude = 0;
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            latitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            longitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location", latitude + " | " + longitude);
        }
        SharedPreferences prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);
        String registrationId = prefs.getString("regId", "");
        long ticks = System.currentTimeMillis() / 1000;
        JSONObject location = new JSONObject();
        try {
            jsonObject.put("UserID", UserID);
            jsonObject.put("DeviceID", DeviceID);
            jsonObject.put("GCMRegKey", registrationId);
            jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");
            location.put("Latitude", latitude);
            location.put("Longitude", longitude);
            location.put("Ticks", ticks);
            jsonObject.put("Location", location);
            jsonObject.put("Identifier", mMySafePlace.getIdentifier());
            // AppPurchaseState is always sent as false from this screen.
            jsonObject.put("AppPurchaseState", false);

            /**Share list
             * **/

            JSONArray shareList = new JSONArray();
            JSONObject emailObj = new JSONObject();
            emailObj.put("Email", emailid);
            shareList.put(emailObj);
            jsonObject.put("ShareList", shareList);

        } catch (JSONException e) {
            // A JSON failure is only printed, and the request below still goes out with whatever
            // fields were already put.
            e.printStackTrace();
        }
        // The share request uses AppConfig.ADD_SML_DEV_PORT, a different port constant from the
        // delete request.
        String url = "https://apps.alertservice.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/ResQ_ShareSafePlace";

        if (AppConfig.isNetworkAvailable(this)) {


            PostApi request = new PostApi(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            materialDialog.dismiss();
                            if (App.Debug)
                                Log.d(TAG, "onResponse" + response.toString());
                            try {
                                // Only "fail" shows a message, with the server's ErrorMsg. An "ok"
                                // reply just closes the progress dialog.
                                if (response.has("Status")) {
                                    String status = response.getString("Status");
                                    if (status.equalsIgnoreCase("fail")) {
                                        String errorDef = response.getString("ErrorMsg");
                                        Toast.makeText(getApplicationContext(), errorDef, Toast.LENGTH_SHORT).show();

                                    } else if (status.equalsIgnoreCase("ok")) {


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
                    // Any Volley error is shown as "No Internet ".
                    Toast.makeText(SafePlaceDetailButton.this, "No Internet ", Toast.LENGTH_SHORT).show();
                    if (App.Debug) Log.d(TAG, "onErrorResponse" + error.toString());
                }
            });

            App.getVolleyQueue().add(request);

        } else {
            materialDialog.dismiss();
            Toast.makeText(this, "No Internet ", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Request code for READ_CONTACTS, matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    /**
     * Opens the picker right away only if READ_CONTACTS is already granted. Otherwise the request
     * is made, again after an earlier denial too, and the picker opens later from
     * onRequestPermissionsResult.
     */
    public void doLaunchContactPicker() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            //ask permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            // MY_PERMISSIONS_REQUEST_READ_CONTACTS is an
            // app-defined int constant. The callback method gets the
            // result of the request.
        } else {
            // Permission has already been granted
            getContactList();
        }
    }

    /**
     * ACTION_PICK on the Contacts URI returns the chosen contact's URI through onActivityResult
     * with CONTACT_PICKER_RESULT.
     */
    private void getContactList() {

        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);

    }

    /**
     * Handles only successful results with CONTACT_PICKER_RESULT. A cancelled pick is just logged,
     * and the field is left as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // check whether the result is ok
        if (resultCode == RESULT_OK) {
            // Check for the request code
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    Cursor cursor = null;
                    List<String> number = new ArrayList<>();
                    try {
                        // The last path segment of this contact URI is used as the contact id for
                        // the email query.
                        Uri result = data.getData();
                        Log.v(TAG, "Got a contact result: "
                                + result.toString());

                        // get the contact id from the Uri
                        String id = result.getLastPathSegment();

                        // query for everything email
                        cursor = getContentResolver().query(Email.CONTENT_URI,
                                null,

                                // only the selected contact

                                Email.CONTACT_ID + "=?", new String[]{id}, null);

                        int nameIdx = cursor
                                .getColumnIndex(Contacts.DISPLAY_NAME);
                        int numberIdx = cursor.getColumnIndex(Phone.NUMBER);


                        // Phone numbers for the picked contact. This list, not the email cursor,
                        // fills the choice list.
                        number = retrieveContactNumber(result);

                    } catch (Exception e) {
                        // Any exception, including one from a null result intent, leads to an
                        // empty list and therefore to the "No Phone Number" toast.
                        Log.e(TAG, "Failed to get contact data", e);
                        number = new ArrayList<>();

                    } finally {


                        if (cursor != null) {
                            cursor.close();
                        }
                        // The field is cleared before the list is shown. If the user cancels the
                        // list, the field stays empty.
                        email.setText("");
                        if (number.isEmpty()) {
                            Toast.makeText(
                                    this,
                                    "No Phone Number for Selected Contact",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            showEmailList(number);
                        }
                    }

                    break;
                default:
                    break;
            }
        } else {
            Log.w(TAG, "Warning: activity result not ok");
        }
    }

    /**
     * An empty grantResults array means the request was cancelled, which is treated like a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    getContactList();

                } else {
                    // permission denied
                    Toast.makeText(SafePlaceDetailButton.this, "Permission not found . Please GoTo Apps Setting and Enable the Permission", Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }

    /**
     * Runs two queries. The first resolves the contact's _ID from the picked URI, and the second
     * reads that contact's Phone.NUMBER rows. The numbers are returned in cursor order with
     * duplicates kept, and the list is empty when the contact has none.
     */
    private List<String> retrieveContactNumber(Uri uri) {

        String contactID = "";
        List<String> emails = new ArrayList<>();
        // getting contacts ID
        Cursor cursorID = getContentResolver().query(uri,
                new String[]{ContactsContract.Contacts._ID},
                null, null, null);

        // If the URI query returns no row, contactID stays empty and the phone query then matches
        // nothing for it.
        if (cursorID.moveToFirst()) {

            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
        }

        // The first cursor is closed before the phone query opens a second one.
        cursorID.close();

        Log.d(TAG, "Contact ID: " + contactID);

        // Using the contact ID now we will get contact phone number
        Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,

                new String[]{Phone.NUMBER},

                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +

                        12,

                new String[]{contactID},

                null);

        String contactNumber = null;
        // Query and loop for every phone number of the contact

        if (cursorPhone != null) {
            // Every phone row is appended. contactNumber ends up holding the last number, which is
            // what the log below prints.
            while (cursorPhone.moveToNext()) {
                contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(Phone.NUMBER));
                emails.add(contactNumber);
                Log.d(TAG, "Contact Phone Number: " + contactNumber);
            }
        }


        cursorPhone.close();

        Log.d(TAG, "Contact Phone Number: " + contactNumber);

        return emails;
    }

    /**
     * Lists the numbers as single-choice rows. Picking one opens a confirmation dialog, and only
     * its Ok button copies the number into the share field. Any exception while building the
     * dialogs is printed and no list appears.
     */
    private void showEmailList(List<String> number) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Phone ");

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                    this, android.R.layout.select_dialog_singlechoice);

            // The rows keep the order returned by retrieveContactNumber.
            for (int i = 0; i < number.size(); i++) {
                arrayAdapter.add(number.get(i));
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
                    // which is the tapped row's position in the adapter, so it maps straight to
                    // the chosen number.
                    final String strName = arrayAdapter.getItem(which);

                    AlertDialog.Builder builderInner = new AlertDialog.Builder(
                            SafePlaceDetailButton.this);
                    builderInner.setMessage(strName);
                    builderInner.setTitle("You have selected. ");

                    builderInner.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Only fills the share field. The user still has to press
                                    // submit to send the number.
                                    email.setText(strName);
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

}
