/*
 * Shows one saved safe place, passed in through the launching Intent, and lets the user edit,
 * delete or share it from the toolbar menu. The edit action hands the same place to AddSafePlace
 * and closes this screen. Delete and share each build a JSON body from stored preferences and post
 * it through the Volley queue, behind a progress dialog that every outcome dismisses. Sharing
 * opens a small dialog whose field takes an email or phone number. That number can also come from
 * the contact picker, after the READ_CONTACTS permission, through a two-step phone list, and the
 * chosen number is written back into the same field.
 */
package com.sellario.resQ.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import com.google.android.gms.location.places.Place;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.model.MySafePlace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafePlacesDetails extends AppCompatActivity
{
    private final String TAG = this.getClass().getName();
    private Place mPlace = null;
    private List<String> safeplace_wifi_ssid_list;
    private HashMap<String, String> wifiDetails;
    /**
     * Set by shareAFriend each time the share dialog opens and written later by showEmailList, so
     * a picked number always lands in the field of the dialog opened most recently.
     */
    EditText email;
    private EditText safeplace_location_name, safeplace_message, safeplace_floor, safeplace_address, safeplace_wifi_ssid,safeplace_email,
            safeplace_email1,safeplace_email2;
    private Switch safePlace_Notify_on_Exit_switch, safePlace_Notify_on_Entry_switch;
    /**
     * The place shown on screen; every later method reads it, for the edit extra, the delete and
     * share Identifier, and the local database delete.
     */
    private MySafePlace mMySafePlace;
    /**
     * Request codes for startActivityForResult and requestPermissions; each is matched in its own
     * callback, onActivityResult and onRequestPermissionsResult, to route the result.
     */
    private static final int CONTACT_PICKER_RESULT = 101;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_places_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mMySafePlace = new MySafePlace();
        // The starting Intent must carry a serializable MySafePlace under "Data". This value
        // replaces the empty instance made just above, and everything on the screen is built from
        // it.
        mMySafePlace = (MySafePlace) getIntent().getExtras().getSerializable("Data");
        Log.d(TAG, "onCreate: " + mMySafePlace.getId());

        // Views can only be looked up after setContentView, so init runs last.
        init();
    }

    private void init()
    {

        safeplace_address = findViewById(R.id.safeplace_address);
        safeplace_wifi_ssid = findViewById(R.id.safeplace_location_wifiname);
        safeplace_location_name = findViewById(R.id.safeplace_location_name);
        safeplace_message = findViewById(R.id.safeplace_message);
        safeplace_floor = findViewById(R.id.safeplace_floor);
        safeplace_email = findViewById(R.id.safeplace_email);
        safeplace_email1 = findViewById(R.id.safeplace_email1);
        safeplace_email2 = findViewById(R.id.safeplace_email2);
        safePlace_Notify_on_Exit_switch = findViewById(R.id.safePlace_Notify_on_Exit_switch);
        safePlace_Notify_on_Entry_switch = findViewById(R.id.safePlace_Notify_on_Entry_switch);


        // The first email field shows getEmail1, the second shows getEmail2 and the third shows
        // getEmail3, so the view names are offset by one from the getter numbers.
        safeplace_location_name.setText(mMySafePlace.getLocationName());
        safeplace_address.setText(mMySafePlace.getAddress());
        safeplace_wifi_ssid.setText(mMySafePlace.getWifiSSID());
        safeplace_message.setText(mMySafePlace.getMessage());
        safeplace_email.setText(mMySafePlace.getEmail1());
        safeplace_floor.setText(mMySafePlace.getFloorAPT());
        safeplace_email1.setText(mMySafePlace.getEmail2());
        safeplace_email2.setText(mMySafePlace.getEmail3());

        // Only the value 0 turns a switch off; any other value leaves the checked state the layout
        // gives it.
        if (mMySafePlace.getNotifyEnter() == 0)
        {
            safePlace_Notify_on_Entry_switch.setChecked(false);

        }
        if (mMySafePlace.getNotifyExit() ==0)
        {
            safePlace_Notify_on_Exit_switch.setChecked(false);
        }

        // The second and third email fields are disabled when blank, so empty slots appear
        // inactive. The first email field stays enabled either way.
        if (safeplace_email1.getText().toString().equalsIgnoreCase(""))
        {
            safeplace_email1.setEnabled(false);
        }
        if (safeplace_email2.getText().toString().equalsIgnoreCase(""))
        {
            safeplace_email2.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.profile_edit)
        {
            // The editor gets the same place object plus the "Activity" = "Edit" marker. finish()
            // takes this screen off the back stack, so leaving the editor does not return to these
            // details.
            Intent i = new Intent(SafePlacesDetails.this, AddSafePlace.class);
            i.putExtra("Activity","Edit");
            i.putExtra("Data", mMySafePlace);
            startActivity(i);
            SafePlacesDetails.this.finish();
            return true;
        }
        else if (id == R.id.profile_delete)
        {
            // Deleting goes through a confirm dialog first; only the Delete button calls
            // deleteSafePlace, and Cancel just closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to Delete?");
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    deleteSafePlace();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        else if (id == R.id.profile_share)
        {
            shareSafePlace();
            return true;
        }
        else if (id == android.R.id.home)
        {
            // The toolbar up arrow behaves like the system back button.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_profile_act, menu);
        // The shared profile menu also carries an owner item, which this screen hides.
        menu.findItem(R.id.profile_owner).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    private void shareSafePlace()
    {
        Log.d(TAG, "shareSafePlace: ");
        shareAFriend();

    }

    /**
     * Posts a delete request for this place's Identifier and removes the local copy only after the
     * server answers "ok". A progress dialog is shown first and is dismissed on every path:
     * offline, error response, or any parsed reply.
     */
    private void deleteSafePlace()
    {
        final MaterialDialog dialog =
                new MaterialDialog.Builder(SafePlacesDetails.this)
                        .title("Deleting Safe Place from your Account")
                        .content(R.string.pleasewait)
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .contentColor(getResources().getColor(R.color.black))
                        .titleColor(getResources().getColor(R.color.black))
                        .show();
        if (App.Debug) Log.d(TAG, "sendDataTOServer");
        try {
            // The registration id comes from the "CreateUser" preferences, while UserID and
            // DeviceID come from App.myPref. A missing DeviceID is sent as the text "null", not as
            // a JSON null.
            SharedPreferences registrationPreferences = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
            String regId = registrationPreferences.getString("regId", "");
            JSONObject mainObject = new JSONObject();
            String mUserID = App.myPref.getString("UserID", "");
            mainObject.put("UserID", mUserID);
            mainObject.put("DeviceID", App.myPref.getString("DeviceID", "null"));
            mainObject.put("GCMRegKey", regId);
            mainObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

            // Location is attached only when a non-empty prevLatitude is stored; prevLongitude is
            // then parsed as a number too. Without a stored latitude the body has no "Location"
            // key at all.
            if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                double latitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                double longitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e(" Location Details", +latitude + " | " + longitude);
                // Ticks are whole seconds: 5,250 ms since the epoch becomes 5 after the integer
                // division.
                long epoch = System.currentTimeMillis() / 1000;
                JSONObject lobject = new JSONObject();
                lobject.put("Latitude", latitude);
                lobject.put("Longitude", longitude);
                lobject.put("Ticks", epoch);
                mainObject.put("Location", lobject);
            }
            mainObject.put("Identifier", mMySafePlace.getIdentifier());
            if (App.Debug) Log.d(TAG, "sendDataTOServer" + mainObject.toString());

            String url = "https://api.service.example:" + AppConfig.Port_AddSafePlace + "/rest/ResQ_DeleteSafePlace";
            // When there is no network, no request is queued and the dialog is closed straight
            // away.
            if (AppConfig.isNetworkAvailable(this)) {
                PostApi mPostApi = new PostApi(Request.Method.POST, url, mainObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (App.Debug) Log.d(TAG, "onResponse" + response.toString());
                        try {
                            // A reply without "Status", or with any value other than "fail" or
                            // "ok", only closes the dialog and leaves the screen as it is.
                            if (response.has("Status")) {
                                String status = response.getString("Status");
                                if (status.equalsIgnoreCase("fail")) {
                                    String errorMsg = response.getString("ErrorMsg");
                                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                } else if (status.equalsIgnoreCase("ok")) {
                                    Toast.makeText(SafePlacesDetails.this, "Safe Place is removed from your account.", Toast.LENGTH_SHORT).show();
                                    // The local database row goes only after the server confirms,
                                    // and then the screen closes because the place it shows no
                                    // longer exists.
                                    App.mDBHandler.deleteMyPlaces(mMySafePlace);
                                    SafePlacesDetails.this.finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        // Any Volley error, including a server error status, is reported to the
                        // user as a missing connection.
                        Toast.makeText(SafePlacesDetails.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                        if (App.Debug) Log.d(TAG, "onErrorResponse" + error.toString());
                    }
                });
                App.getVolleyQueue().add(mPostApi);
            }
            else {
                dialog.dismiss();
                Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the share dialog. Its one visible field takes either an email or a phone number, and
     * its right-hand icon opens the contact picker. The phone field is hidden, but its text
     * watcher is still attached.
     */
    private void shareAFriend()
    {
        final Dialog friend_details_dialog = new Dialog(this);
        friend_details_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        friend_details_dialog.setContentView(R.layout.tell_friend_layout);
        friend_details_dialog.show();
        // Stored in the field rather than a local variable, because showEmailList later writes the
        // picked number into it.
        email = (EditText) friend_details_dialog.findViewById(R.id.tell_friend_email);
        // The right-side compound drawable is the icon that the touch listener below treats as the
        // picker button.
        email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contact_mail_black_24dp, 0);
        final EditText phone = (EditText) friend_details_dialog.findViewById(R.id.tell_friend_phone);
        phone.setVisibility(View.GONE);
        email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Index 2 of getCompoundDrawables() is the right-hand drawable, in left, top,
                // right, bottom order.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // This counts as a tap on the right-hand icon only on ACTION_UP, only when the
                    // field's own x falls within the icon's width from its right edge, and only
                    // when PurStatus is false. Returning true consumes that tap, so the field does
                    // not also handle it.
                    if (!App.getPref().getBoolean("PurStatus") && event.getX() >= (email.getWidth() - email.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        Toast.makeText(SafePlacesDetails.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
                        doLaunchContactPicker();
                        return true;
                    }
                }
                return false;
            }

        });
        // Keeps a leading "+" in the hidden phone field and keeps the cursor at the end of the
        // text.
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("beforeTextChanged", s.toString());
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Log.i("onTextChanged", s.toString());
                // An edit that starts at position 0 would leave the cursor before the prefix, so
                // it is moved to the end.
                if (start == 0) {

                    Selection.setSelection(phone.getText(), phone.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no "+" left, the text is replaced by "+". That setText runs this watcher
                // again, but now "+" is present, so the replacement does not repeat.
                if (!s.toString().contains("+")) {

                    phone.setText(Html.fromHtml("+"));
                    Selection.setSelection(phone.getText(), phone.getText().length());
                }
                else {

                    if (phone.getText().length() > 1) {
                        Selection.setSelection(phone.getText(), phone.getText().length());
                    }
                }
            }
        });
        Button friend_details_shareBnt = (Button) friend_details_dialog.findViewById(R.id.tell_friend_submit);
        friend_details_shareBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input gets its own message. Otherwise the text must pass as an email or as
                // a phone number before the request is sent and the dialog closes.
                if (!email.getText().toString().equalsIgnoreCase("")) {
                    if (isEmailValid(email.getText().toString()) || checkPhoneNumber(email.getText().toString())) {
                        updateServerShareAFriend(email.getText().toString());
                        friend_details_dialog.dismiss();
                    } else
                        email.setError("Please Enter Valid Email/Phone no.");

                } else {
                    email.setError("Please Enter the Email/Phone");
                }
            }
        });
    }


    /**
     * Accepts the text as a phone number when it holds no letter and none of the listed symbols.
     * For example "+1 555 0100" passes, because "+", spaces and digits are not in either set,
     * while "555-0100" fails on "-" and "a@b" fails on both checks. Empty text also passes, so
     * callers check for blank input first.
     */
    private boolean checkPhoneNumber(String inputStr) {
        Pattern special = Pattern.compile("[!@#$%&*_=|<>?{}\\[\\]~-]");
        Pattern alphabet = Pattern.compile("[a-z]", Pattern.CASE_INSENSITIVE);

        boolean constainsAlphabet = alphabet.matcher(inputStr).find();
        boolean constainsSpecialCharacter = special.matcher(inputStr).find();

        if (!constainsAlphabet && !constainsSpecialCharacter) {
            return true;
        }
        return false;
    }

    /**
     * The whole text must match Android's EMAIL_ADDRESS pattern; a partial match inside longer
     * text does not count.
     */
    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Posts a share request for this place to one recipient. The recipient is sent under "Email"
     * if the text is a valid email, and under "Mobile" otherwise. The progress dialog is dismissed
     * on every path.
     */
    private void updateServerShareAFriend(final String mPhone_or_emailId)
    {
        final MaterialDialog dialog =
                new MaterialDialog.Builder(SafePlacesDetails.this)
                        .title("Sharing Safe Location")
                        .content(R.string.pleasewait)
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .contentColor(getResources().getColor(R.color.black))
                        .titleColor(getResources().getColor(R.color.black))
                        .show();
        JSONObject mainObject = new JSONObject();
        String mUserID = App.myPref.getString("UserID", "null");
        // Unlike deleteSafePlace, a location is always sent here, and it falls back to 0, 0 when
        // no latitude is stored.
        double latitude = 0, longitude = 0;
        String device_id = App.myPref.getString("DeviceID", "null");
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            latitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            longitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location", +latitude + " | " + longitude);
        }
        SharedPreferences registrationPreferences = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
        String regId = registrationPreferences.getString("regId", "");

        // Seconds since the epoch, as in the delete request.
        long epoch = System.currentTimeMillis() / 1000;
        JSONObject lobject = new JSONObject();
        try {

            JSONArray mArray = new JSONArray();

                mainObject.put("UserID", mUserID);
                mainObject.put("DeviceID",  device_id);
                mainObject.put("GCMRegKey", regId);
                mainObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");
                lobject.put("Latitude", latitude);
                lobject.put("Longitude", longitude);
                lobject.put("Ticks", epoch);
                mainObject.put("Location", lobject);
                mainObject.put("Identifier", mMySafePlace.getIdentifier());
                mainObject.put("AppPurchaseState", false);

                JSONObject mJsonObject = new JSONObject();
                if (isEmailValid(mPhone_or_emailId)) {
                    mJsonObject.put("Email", mPhone_or_emailId);
                } else {
                    mJsonObject.put("Mobile", mPhone_or_emailId);
                }
                // ShareList is an array, but it always holds exactly this one recipient.
                mArray.put(mJsonObject);

            mainObject.put("ShareList", mArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This request uses the ADD_SML_DEV_PORT setting, while delete uses Port_AddSafePlace.
        String url = "https://api.service.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/ResQ_ShareSafePlace";
        if (AppConfig.isNetworkAvailable(SafePlacesDetails.this)) {
            PostApi mPostApi = new PostApi(Request.Method.POST, url, mainObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response)
                {
                    dialog.dismiss();
                    if (App.Debug) Log.d(TAG, "onResponse" + response.toString());
                    try {
                        if (response.has("Status")) {
                            String status = response.getString("Status");
                            if (status.equalsIgnoreCase("fail")) {
                                String errorMsg = response.getString("ErrorMsg");
                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            } else if (status.equalsIgnoreCase("ok")) {
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    dialog.dismiss();
                    Toast.makeText(SafePlacesDetails.this, "No Internet ", Toast.LENGTH_SHORT).show();
                    if (App.Debug) Log.d(TAG, "onErrorResponse" + error.toString());
                }
            });
            App.getVolleyQueue().add(mPostApi);
        } else {
            dialog.dismiss();
            Toast.makeText(SafePlacesDetails.this, "No Internet ", Toast.LENGTH_SHORT).show();
        }
    }
    public void doLaunchContactPicker()
    {
        // READ_CONTACTS is requested, again after an earlier denial too. After a grant,
        // onRequestPermissionsResult opens the picker itself.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_CONTACTS},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            getContactList();
        }
    }

    private void getContactList()
    {
        // ACTION_PICK on the Contacts URI returns the chosen contact's URI to onActivityResult
        // under CONTACT_PICKER_RESULT.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // A cancelled pick or any other non-OK result is only logged, and the share field is left
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode)
            {
                case CONTACT_PICKER_RESULT:

                    // Declared outside the try so that finally can close the cursor and read the
                    // list even after an exception.
                    Cursor emailCur = null;
                    List<String> listPhone = new ArrayList<String>();
                    try {
                        // getData() method will have the Content Uri of the selected contact
                        Uri contactUri = data.getData();
                        Log.v(TAG, "Got a contact result: " + contactUri.toString());
                        // Getting contact ID
                        String lastPath = contactUri.getLastPathSegment();
                        // Query the email rows of the contact
                        emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                        + "=?", new String[] { lastPath }, null);
                        int nameIdx = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                        int dataIdx = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                        // The list shown to the user comes only from retrieveContactNumber; the
                        // email cursor above only needs to be closed.
                        listPhone = retrieveContactNumber(contactUri);


                    } catch (Exception e) {
                        // Any failure, such as a null Intent or a failed query, lands here. The
                        // list then keeps whatever it held, and the finally block still reports it
                        // to the user.
                        Log.e(TAG, "Failed to get email data", e);
                    } finally {
                        if (emailCur != null) {
                            emailCur.close();
                        }
                        // An empty list, whether from a contact with no numbers or an earlier
                        // exception, produces a toast instead of the chooser.
                        if (listPhone.isEmpty()) {
                            Toast.makeText(SafePlacesDetails.this,"No Phone Number for Selected Contact",
                                    Toast.LENGTH_LONG).show();
                        } else
                            showEmailList(listPhone);
                    }
                    break;
            }

        } else {
            Log.w(TAG, "Warning: activity result not ok");
        }
    }

    /**
     * Resolves the picked contact in two queries. The first reads its _ID from the picked URI, and
     * the second lists the phone rows whose CONTACT_ID equals that id. Numbers are kept in query
     * order, and duplicates are not removed.
     */
    private List<String> retrieveContactNumber(Uri contactUri) {
        List<String> listPhone = new ArrayList<>();
        String contactID = "";

        // getting contacts ID
        Cursor cursorID = getContentResolver().query(contactUri,
                new String[] { ContactsContract.Contacts._ID },
                null, null, null);
        // If the picked URI returns no row, contactID stays empty and the phone query runs with an
        // empty argument.
        if (cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
        }

        cursorID.close();

        Log.d(TAG, "Contact ID: " + contactID);

        // Using the contact ID now we will get contact phone number
        Cursor cursorPhone = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER},

                ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                        " = ? AND 12",

                new String[]{contactID},
                null);

        String contactNumber = null;
        // Fetching contacts all Phone Numbers
        if (cursorPhone != null) {
            while (cursorPhone.moveToNext()) {
                contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                listPhone.add(contactNumber);

                Log.d(TAG, "Contact Phone Number: " + contactNumber);
            }
        }
        cursorPhone.close();
        // After the loop this holds the last number read, or null when no rows came back.
        Log.d(TAG, "Contact Phone Number: " + contactNumber);

        return listPhone;
    }

    /**
     * Despite the name, this lists the contact's phone numbers in a single-choice dialog. Tapping
     * one opens a confirmation, and its Ok button copies the number into the share field, where
     * the submit button validates it again.
     */
    private void showEmailList(final List<String> items) {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Phone ");
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    this,
                    android.R.layout.select_dialog_singlechoice);

            for (int i = 0; i < items.size(); i++) {
                arrayAdapter.add(items.get(i));
            }

            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    });

            builder.setAdapter(arrayAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // The tapped position indexes the adapter, which holds the numbers in
                            // the same order as the list passed in.
                            final String strName = arrayAdapter.getItem(which);
                            AlertDialog.Builder builderInner = new AlertDialog.Builder(
                                    SafePlacesDetails.this);
                            builderInner.setMessage(strName);
                            builderInner.setTitle("You have selected. ");
                            builderInner.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // This writes into the email field captured by the
                                            // most recent shareAFriend call.
                                            email.setText(strName);
                                            dialog.dismiss();
                                        }
                                    });


                            builderInner.show();
                        }
                    });
            builder.show();
        } catch (Exception e)
        {
            // A failure while building or showing the dialog is only printed, so the user then
            // sees no chooser.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContactList();
                } else {
                    Toast.makeText(SafePlacesDetails.this, "Permission not found", Toast.LENGTH_SHORT).show();
                }
                // Other request codes fall through the switch and nothing happens.
                return;
        }
    }
}
