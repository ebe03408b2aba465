/*
 * Collects the details of a panic button device, its owner and up to twelve emergency contact
 * slots, validates them, and posts them as JSON to add or update the device on a server. onCreate
 * reads the "Activity" and "Response" extras, then InitUI binds every view, attaches watchers and
 * listeners, and pre-fills fields from a "UserProfile" extra or, in edit mode, from the stored
 * server response. The done menu item runs ValidateUI, which checks fields in a fixed order,
 * collects contacts through ValidateEmergencyContactInfo and passes everything to
 * sendDataToServer, which hashes both PINs and finishes the activity on an "ok" status. Location
 * fixes from onResume are saved in preferences and read back when the request is built. Tapping a
 * contact icon fills the editTextTemp fields and opens the contacts picker, whose result writes
 * into those fields.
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
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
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
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellario.resQ.R;
import org.altbeacon.beacon.BeaconTransmitter;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.service.ResQWatchService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import me.philio.pinentry.PinEntryView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the spinner selection callback, but the callback fires only for a spinner that has
 * been given this activity as its listener.
 */
public class AddButton extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener {

    private static final int EMAIL_CONTACT_PICKER_RESULT = 101;

    /**
     * Request code for the READ_CONTACTS permission dialog; onRequestPermissionsResult matches it
     * and opens the contacts picker after a grant.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 102;

    /**
     * Request code given to startActivityForResult by getAllContactList and the only one
     * onActivityResult acts on.
     */
    private static final int All_CONTACT_PICKER_RESULT = 104;
    private static final int PHONE_CONTACT_PICKER_RESULT = 103;
    private String TAG =  "AddDevice";
    /**
     * Owner and device fields; the validation order in ValidateUI follows serial number, nick
     * name, first name, mobile, then email.
     */
    private EditText mSerialNo;
    private EditText mNickName;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPhoneMobile;
    private EditText mEmail;
    private EditText mAddress;
    private EditText mAllergies;
    private EditText mNotes	;
    /**
     * Contact slot fields: slot 0 has no suffix and slots 1 to 11 carry their index, each with a
     * name, a phone and an email field; slot 0 is the only mandatory one in ValidateUI.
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
    private EditText mEmergencyName6;
    private EditText mEmergencyPhone6;
    private EditText mEmergencyEmail6;
    private EditText mEmergencyName7;
    private EditText mEmergencyPhone7;
    private EditText mEmergencyEmail7;
    private EditText mEmergencyName8;
    private EditText mEmergencyPhone8;
    private EditText mEmergencyEmail8;
    private EditText mEmergencyName9;
    private EditText mEmergencyPhone9;
    private EditText mEmergencyEmail9;
    private EditText mEmergencyName10;
    private EditText mEmergencyPhone10;
    private EditText mEmergencyEmail10;
    private EditText mEmergencyName11;
    private EditText mEmergencyPhone11;
    private EditText mEmergencyEmail11;


    private Switch mNotifyVolunteer;
    private Switch mNotifyPolice;
    private PinEntryView mAlarmPin;
    private String mUserID;
    private String mDeviceID;
    private String mResponse;
    private Spinner mSalutation;
    private List<String> mSalutations;
    /**
     * Add buttons: mEmergencyContactAdd reveals slot 1, mEmergencyContactAdd1 reveals slot 2, and
     * so on, each wired by AddMore_OnClickListener; contact_detail_arrow toggles
     * contact_detail_view.
     */
    private TextView mEmergencyContactAdd,mEmergencyContactAdd1,mEmergencyContactAdd2,mEmergencyContactAdd3,
            mEmergencyContactAdd4,mEmergencyContactAdd5,mEmergencyContactAdd6,mEmergencyContactAdd7,
            mEmergencyContactAdd8,mEmergencyContactAdd9,mEmergencyContactAdd10,mEmergencyContactAdd11,
      contact_detail_arrow;
    /**
     * Per-slot title and clear views. Each clear view is both a click target that empties its slot
     * and a touch target whose right-hand icon opens the contacts picker for that slot.
     */
    private TextView mEmergencyContact_title, mEmergencyContact_title1,mEmergencyContact_title2,mEmergencyContact_title3
            ,mEmergencyContact_title4,mEmergencyContact_title5,mEmergencyContact_title6,mEmergencyContact_title7
            ,mEmergencyContact_title8,mEmergencyContact_title9,mEmergencyContact_title10,mEmergencyContact_title11,
            emergencyContact_title_clear,emergencyContact_title_clear1,emergencyContact_title_clear2,
            emergencyContact_title_clear3,emergencyContact_title_clear4,emergencyContact_title_clear5,emergencyContact_title_clear6,
            emergencyContact_title_clear7,emergencyContact_title_clear8,emergencyContact_title_clear9,emergencyContact_title_clear10,
            emergencyContact_title_clear11 ;
    private PinEntryView mEmergencyAlarmPin;
    private ImageView device_alarm_help,device_emergency_help;
    /**
     * Target fields for the contacts picker: the touch listeners set all three before launching
     * it, and onActivityResult, retrieveContactNumber and showListContact write into whatever they
     * point at when the result arrives.
     */
    EditText editTextTempEmail;
    EditText editTextTempName;
    EditText editTextTempPhone;
    private View snackView;
    /**
     * Upper bound on visible contact slots; starts at 6, can be replaced by the
     * "MaxEmergencyContacts" extra and, in edit mode, by the value in the server response.
     */
    private int mMaxEmergencyContacts = 6;
    /**
     * Coordinates stay 0.0 until a GPS fix arrives or sendDataToServer reads the saved
     * "prevLatitude" and "prevLongitude" preferences.
     */
    private double mLatitude;
    private double mLongitude;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private BeaconTransmitter mBeaconTransmitter;
    private ResQWatchService mBeaconService;
    /**
     * Picked contact URI, set in onActivityResult and then read by retrieveContactNumber, so the
     * number lookup must run after it is assigned.
     */
    private Uri uriContact;
    private String contactID; // contacts unique ID
    /**
     * Empty unless the "Activity" extra is present; the value "Edit" (any case) selects the edit
     * pre-fill path and an "Update" operation type.
     */
    private String mActivity="";
    ScrollView mScrollView ;
    TextInputLayout  input_layout_device_address ;
    private SharedPreferences.Editor editor;
    private SharedPreferences mSharedpreferences;
    private LinearLayout contact_detail_view;
    private ImageView mProfileImage;
    int lastSpecialRequestsCursorPosition = 0;
    String specialRequests = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before InitUI because InitUI branches on mActivity and parses
        // mResponse.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The toolbar title is hidden and the up arrow shown; onOptionsItemSelected handles that
        // arrow as a back press.
        getSupportActionBar().setDisplayShowTitleEnabled(false) ;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(getIntent().hasExtra("Activity"))
        {
            mActivity =getIntent().getStringExtra("Activity");
            mResponse =getIntent().getStringExtra("Response");
        }


        InitUI();


    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new listener is created on every resume, in place of the previous one, whose updates
        // are removed. Each fix updates the in-memory coordinates and saves them as strings so
        // sendDataToServer can use them later.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "getAltitude"+location.getAltitude() + " latitude" +location.getLatitude()+ "" +
                        "longitude" + location.getLongitude() );

                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                App.getPref().put("prevLatitude", String.valueOf(location.getLatitude()));
                App.getPref().put("prevLongitude",String.valueOf(location.getLongitude()));
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
        // When neither fine nor coarse location is granted the method returns after creating the
        // listener but without registering it, and no permission request is made here.
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // no location permission granted
            return;
        }
        // Registers for GPS fixes with a minimum time and distance of 0, so every fix the provider
        // reports reaches the listener.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
    }

    /**
     * Shows slot ContactNum and fills it from edit data. The phone value is appended after
     * whatever text the field already holds, while name and email replace theirs. Each case hides
     * the previous slot's add button and shows its own only when isAddMore is true; slot 11 has no
     * following add button and values outside 0 to 11 do nothing. With a maximum of 6 and three
     * contacts, index 0 shows add button 0, index 1 hides it and shows add button 1, and index 2
     * hides that and shows add button 2, leaving slot 3 one tap away.
     */
    private void FillCurrentEmergencyContactInformation(int ContactNum ,String Name , String Mobile , String Email ,
                                                        boolean isAddMore )
    {
        switch (ContactNum)
        {
            case 0:
                mEmergencyContact_title.setVisibility(View.VISIBLE);
                emergencyContact_title_clear.setVisibility(View.VISIBLE);
                mEmergencyName.setVisibility(View.VISIBLE);
                mEmergencyPhone .setVisibility(View.VISIBLE);
                mEmergencyEmail.setVisibility(View.VISIBLE);
                mEmergencyName.setText(Name);
                mEmergencyPhone.append(Mobile);
                mEmergencyEmail.setText(Email);
                if(isAddMore )
                    mEmergencyContactAdd.setVisibility(View.VISIBLE);
                break;
            case 1:
                mEmergencyContact_title1.setVisibility(View.VISIBLE);
                emergencyContact_title_clear1.setVisibility(View.VISIBLE);
                mEmergencyName1.setVisibility(View.VISIBLE);
                mEmergencyPhone1.setVisibility(View.VISIBLE);
                mEmergencyEmail1.setVisibility(View.VISIBLE);
                mEmergencyName1.setText(Name);
                mEmergencyPhone1.append(Mobile);
                mEmergencyEmail1.setText(Email);
                mEmergencyContactAdd.setVisibility(View.GONE);
                if(isAddMore )
                    mEmergencyContactAdd1.setVisibility(View.VISIBLE);
                break;
            case 2:
                mEmergencyContact_title2.setVisibility(View.VISIBLE);
                emergencyContact_title_clear2.setVisibility(View.VISIBLE);
                mEmergencyName2.setVisibility(View.VISIBLE);
                mEmergencyPhone2.setVisibility(View.VISIBLE);
                mEmergencyEmail2.setVisibility(View.VISIBLE);
                mEmergencyName2.setText(Name);
                mEmergencyPhone2.append(Mobile);
                mEmergencyEmail2.setText(Email);
                mEmergencyContactAdd1.setVisibility(View.GONE);
                if(isAddMore )
                    mEmergencyContactAdd2.setVisibility(View.VISIBLE);
                break;
            case 3:
                mEmergencyContact_title3.setVisibility(View.VISIBLE);
                emergencyContact_title_clear3.setVisibility(View.VISIBLE);
                mEmergencyName3.setVisibility(View.VISIBLE);
                mEmergencyPhone3.setVisibility(View.VISIBLE);
                mEmergencyEmail3.setVisibility(View.VISIBLE);
                mEmergencyName3.setText(Name);
                mEmergencyPhone3.append(Mobile);
                mEmergencyEmail3.setText(Email);
                mEmergencyContactAdd2.setVisibility(View.GONE);
                if(isAddMore )
                    mEmergencyContactAdd3.setVisibility(View.VISIBLE);
                break;
            case 4:
                mEmergencyContact_title4.setVisibility(View.VISIBLE);
                emergencyContact_title_clear4.setVisibility(View.VISIBLE);
                mEmergencyName4.setVisibility(View.VISIBLE);
                mEmergencyPhone4.setVisibility(View.VISIBLE);
                mEmergencyEmail4.setVisibility(View.VISIBLE);
                mEmergencyName4.setText(Name);
                mEmergencyPhone4.append(Mobile);
                mEmergencyEmail4.setText(Email);
                mEmergencyContactAdd3.setVisibility(View.GONE);
                if(isAddMore )
                    mEmergencyContactAdd4.setVisibility(View.VISIBLE);
                break;
            case 5:
                mEmergencyContact_title5.setVisibility(View.VISIBLE);
                emergencyContact_title_clear5.setVisibility(View.VISIBLE);
                mEmergencyName5.setVisibility(View.VISIBLE);
                mEmergencyPhone5.setVisibility(View.VISIBLE);
                mEmergencyEmail5.setVisibility(View.VISIBLE);
                mEmergencyName5.setText(Name);
                mEmergencyPhone5.append(Mobile);
                mEmergencyEmail5.setText(Email);
                mEmergencyContactAdd4.setVisibility(View.GONE);
                if(isAddMore )
                    mEmergencyContactAdd5.setVisibility(View.VISIBLE);
                break;
            case 6:
                mEmergencyContact_title6.setVisibility(View.VISIBLE);
                emergencyContact_title_clear6.setVisibility(View.VISIBLE);
                mEmergencyName6.setVisibility(View.VISIBLE);
                mEmergencyPhone6.setVisibility(View.VISIBLE);
                mEmergencyEmail6.setVisibility(View.VISIBLE);
                mEmergencyName6.setText(Name);
                mEmergencyPhone6.append(Mobile);
                mEmergencyEmail6.setText(Email);
                mEmergencyContactAdd5.setVisibility(View.GONE);
                if(isAddMore )
                    mEmergencyContactAdd6.setVisibility(View.VISIBLE);
                break;
            case 7:
                mEmergencyContact_title7.setVisibility(View.VISIBLE);
                emergencyContact_title_clear7.setVisibility(View.VISIBLE);
                mEmergencyName7.setVisibility(View.VISIBLE);
                mEmergencyPhone7.setVisibility(View.VISIBLE);
                mEmergencyEmail7.setVisibility(View.VISIBLE);
                mEmergencyName7.setText(Name);
                mEmergencyPhone7.append(Mobile);
                mEmergencyEmail7.setText(Email);
                mEmergencyContactAdd6.setVisibility(View.GONE);
                if(isAddMore )
                    mEmergencyContactAdd7.setVisibility(View.VISIBLE);
                break;
            case 8:
                mEmergencyContact_title8.setVisibility(View.VISIBLE);
                emergencyContact_title_clear8.setVisibility(View.VISIBLE);
                mEmergencyName8.setVisibility(View.VISIBLE);
                mEmergencyPhone8.setVisibility(View.VISIBLE);
                mEmergencyEmail8.setVisibility(View.VISIBLE);
                mEmergencyName8.setText(Name);
                mEmergencyPhone8.append(Mobile);
                mEmergencyEmail8.setText(Email);
                mEmergencyContactAdd7.setVisibility(View.GONE);
                if(isAddMore )
                    mEmergencyContactAdd8.setVisibility(View.VISIBLE);
                break;
            case 9:
                mEmergencyContact_title9.setVisibility(View.VISIBLE);
                emergencyContact_title_clear9.setVisibility(View.VISIBLE);
                mEmergencyName9.setVisibility(View.VISIBLE);
                mEmergencyPhone9.setVisibility(View.VISIBLE);
                mEmergencyEmail9.setVisibility(View.VISIBLE);
                mEmergencyName9.setText(Name);
                mEmergencyPhone9.append(Mobile);
                mEmergencyEmail9.setText(Email);
                mEmergencyContactAdd8.setVisibility(View.GONE);
                if(isAddMore )
                    mEmergencyContactAdd9.setVisibility(View.VISIBLE);
                break;
            case 10:
                mEmergencyContact_title10.setVisibility(View.VISIBLE);
                emergencyContact_title_clear10.setVisibility(View.VISIBLE);
                mEmergencyName10.setVisibility(View.VISIBLE);
                mEmergencyPhone10.setVisibility(View.VISIBLE);
                mEmergencyEmail10.setVisibility(View.VISIBLE);
                mEmergencyName10.setText(Name);
                mEmergencyPhone10.append(Mobile);
                mEmergencyEmail10.setText(Email);
                mEmergencyContactAdd9.setVisibility(View.GONE);
                if(isAddMore )
                    mEmergencyContactAdd10.setVisibility(View.VISIBLE);
                break;
            case 11:
                mEmergencyContact_title11.setVisibility(View.VISIBLE);
                emergencyContact_title_clear11.setVisibility(View.VISIBLE);
                mEmergencyName11.setVisibility(View.VISIBLE);
                mEmergencyPhone11.setVisibility(View.VISIBLE);
                mEmergencyEmail11.setVisibility(View.VISIBLE);
                mEmergencyName11.setText(Name);
                mEmergencyPhone11.append(Mobile);
                mEmergencyEmail11.setText(Email);
                mEmergencyContactAdd10.setVisibility(View.GONE);
                break;

        }
    }
    /**
     * Empties all three fields of a slot. When the phone field carries the setEditText watcher,
     * the empty text has no "+", so the watcher turns it straight back into "+".
     */
    private void SetClearOnClickListener(TextView ClearID , final EditText Contact_Name , final EditText Contact_Mobile  ,
                                         final EditText Contact_Email)
    {
        ClearID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Contact_Name.setText("");
                Contact_Mobile.setText("");
                Contact_Email.setText("");
            }
        });
    }
    /**
     * Attaches the reveal action to the add button that uncovers one slot; ContactNo is the
     * 1-based count of that slot. When ContactNo exceeds the maximum no listener is attached, so
     * with a maximum of 6 the buttons for counts 7 to 12 do nothing. The cap and count are copied
     * into final locals because the anonymous listener can only capture effectively final values.
     */
    private void AddMore_OnClickListener(int ContactNo , final TextView AddItem, final TextView TitleID ,
                                         final TextView ClearID , final TextView NxtItem,
                                         final   EditText Contact_Name , final EditText Contact_Mobile  ,
                                         final    EditText Contact_Email , int MaxPanicButtonEmergencyContacts)
    {
        if( ContactNo > MaxPanicButtonEmergencyContacts)
            return;

        final   int ContactNumber = ContactNo;
        final     int MaxContacts =MaxPanicButtonEmergencyContacts;
        AddItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShown check makes a tap on an already revealed slot do nothing, so a
                // second tap cannot reset its phone field.
                if(!Contact_Name.isShown()) {
                    AddItem.setVisibility(View.GONE);
                    TitleID.setVisibility(View.VISIBLE);
                    ClearID.setVisibility(View.VISIBLE);
                    Contact_Name.setVisibility(View.VISIBLE);
                    Contact_Email.setVisibility(View.VISIBLE);
                    Contact_Mobile.setVisibility(View.VISIBLE);
                    // The next add button appears only while the count is below the maximum: with
                    // a maximum of 6, revealing count 6 (slot 5) hides the next button, giving six
                    // slots in all.
                    if (ContactNumber < MaxContacts)
                        NxtItem.setVisibility(View.VISIBLE);
                    else
                         NxtItem.setVisibility(View.GONE);
                    Contact_Name.requestFocus();
                    // Gives the newly revealed phone field the "+" prefix and watcher from
                    // setEditText; a field that already had one gains a second watcher that keeps
                    // the same rule.
                    setEditText(Contact_Mobile,null);
                }
            }
        });
    }

    /**
     * Chains add buttons 0 to 10 to slots 1 to 11, each passing the next add button along. The cap
     * is captured when each listener is attached, so this must run after mMaxEmergencyContacts has
     * its final value.
     */
    private  void    Setup_AddMore_OnClickListener(int MaxPanicButtonEmergencyContacts)
    {
        AddMore_OnClickListener(2,mEmergencyContactAdd,mEmergencyContact_title1, emergencyContact_title_clear1 , mEmergencyContactAdd1 ,
                mEmergencyName1 ,mEmergencyPhone1, mEmergencyEmail1 , MaxPanicButtonEmergencyContacts);
        AddMore_OnClickListener(3,mEmergencyContactAdd1,mEmergencyContact_title2, emergencyContact_title_clear2 , mEmergencyContactAdd2 ,
                mEmergencyName2 ,mEmergencyPhone2, mEmergencyEmail2 , MaxPanicButtonEmergencyContacts);
        AddMore_OnClickListener(4,mEmergencyContactAdd2,mEmergencyContact_title3, emergencyContact_title_clear3 , mEmergencyContactAdd3 ,
                mEmergencyName3 ,mEmergencyPhone3, mEmergencyEmail3 , MaxPanicButtonEmergencyContacts);
        AddMore_OnClickListener(5,mEmergencyContactAdd3,mEmergencyContact_title4, emergencyContact_title_clear4 , mEmergencyContactAdd4 ,
                mEmergencyName4 ,mEmergencyPhone4, mEmergencyEmail4 , MaxPanicButtonEmergencyContacts);
        AddMore_OnClickListener(6,mEmergencyContactAdd4,mEmergencyContact_title5, emergencyContact_title_clear5 , mEmergencyContactAdd5 ,
                mEmergencyName5 ,mEmergencyPhone5, mEmergencyEmail5 , MaxPanicButtonEmergencyContacts);
        AddMore_OnClickListener(7,mEmergencyContactAdd5,mEmergencyContact_title6, emergencyContact_title_clear6 , mEmergencyContactAdd6 ,
                mEmergencyName6 ,mEmergencyPhone6, mEmergencyEmail6 , MaxPanicButtonEmergencyContacts);
        AddMore_OnClickListener(8,mEmergencyContactAdd6,mEmergencyContact_title7, emergencyContact_title_clear7 , mEmergencyContactAdd7 ,
                mEmergencyName7 ,mEmergencyPhone7, mEmergencyEmail7 , MaxPanicButtonEmergencyContacts);
        AddMore_OnClickListener(9,mEmergencyContactAdd7,mEmergencyContact_title8, emergencyContact_title_clear8 , mEmergencyContactAdd8 ,
                mEmergencyName8 ,mEmergencyPhone8, mEmergencyEmail8 , MaxPanicButtonEmergencyContacts);
        AddMore_OnClickListener(10,mEmergencyContactAdd8,mEmergencyContact_title9, emergencyContact_title_clear9 , mEmergencyContactAdd9 ,
                mEmergencyName9 ,mEmergencyPhone9, mEmergencyEmail9 , MaxPanicButtonEmergencyContacts);
        AddMore_OnClickListener(11,mEmergencyContactAdd9,mEmergencyContact_title10, emergencyContact_title_clear10 , mEmergencyContactAdd10 ,
                mEmergencyName10 ,mEmergencyPhone10, mEmergencyEmail10 , MaxPanicButtonEmergencyContacts);
        AddMore_OnClickListener(12,mEmergencyContactAdd10,mEmergencyContact_title11, emergencyContact_title_clear11 , mEmergencyContactAdd11 ,
                mEmergencyName11 ,mEmergencyPhone11, mEmergencyEmail11 , MaxPanicButtonEmergencyContacts);
    }

    private void InitUI()
    {

        // Reads the "CreateUser" preferences; UserID and DeviceID fall back to the literal text
        // "null" when absent and are sent in that form.
        mSharedpreferences = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
        editor = mSharedpreferences.edit();
        snackView = findViewById(R.id.adddevice_layout);
        mUserID=mSharedpreferences.getString("UserID" , "null");
        mDeviceID=mSharedpreferences.getString("DeviceID" , "null");
        mSerialNo=(EditText)findViewById(R.id.device_serialno);
        mNickName=(EditText)findViewById(R.id.device_nickname);
        mNickName.requestFocus();
        mFirstName=(EditText)findViewById(R.id.device_firstname);
        mLastName =(EditText)findViewById(R.id.device_lastname);
        mPhoneMobile=(EditText)findViewById(R.id.device_phone);
        mEmail =(EditText)findViewById(R.id.device_email);
        mAddress =(EditText)findViewById(R.id.device_address);
        mAllergies =(EditText)findViewById(R.id.device_allergies);
        mNotes	 =(EditText)findViewById(R.id.device_notes);
        contact_detail_arrow=(TextView)findViewById(R.id.contact_detail_arrow);
        contact_detail_view=(LinearLayout)findViewById(R.id.contact_detail_view);
        // The detail section starts hidden, matching contactDetailFlag starting as false.
        contact_detail_view.setVisibility(View.GONE);
        mEmergencyName =(EditText)findViewById(R.id.device_emergency_name);
        mEmergencyPhone=(EditText)findViewById(R.id.device_emergency_phone);
        mEmergencyEmail =(EditText)findViewById(R.id.device_emergency_email);
        mEmergencyName1 =(EditText)findViewById(R.id.device_emergency_name1);
        mEmergencyPhone1=(EditText)findViewById(R.id.device_emergency_phone1);
        mEmergencyEmail1 =(EditText)findViewById(R.id.device_emergency_email1);
        mEmergencyName2 =(EditText)findViewById(R.id.device_emergency_name2);
        mEmergencyPhone2=(EditText)findViewById(R.id.device_emergency_phone2);
        mEmergencyEmail2 =(EditText)findViewById(R.id.device_emergency_email2);
        mEmergencyName3 =(EditText)findViewById(R.id.device_emergency_name3);
        mEmergencyPhone3=(EditText)findViewById(R.id.device_emergency_phone3);
        mEmergencyEmail3 =(EditText)findViewById(R.id.device_emergency_email3);
        mEmergencyName4 =(EditText)findViewById(R.id.device_emergency_name4);
        mEmergencyPhone4=(EditText)findViewById(R.id.device_emergency_phone4);
        mEmergencyEmail4 =(EditText)findViewById(R.id.device_emergency_email4);
        mEmergencyName5 =(EditText)findViewById(R.id.device_emergency_name5);
        mEmergencyPhone5=(EditText)findViewById(R.id.device_emergency_phone5);
        mEmergencyEmail5 =(EditText)findViewById(R.id.device_emergency_email5);
        mEmergencyName6 =(EditText)findViewById(R.id.device_emergency_name6);
        mEmergencyPhone6=(EditText)findViewById(R.id.device_emergency_phone6);
        mEmergencyEmail6  =(EditText)findViewById(R.id.device_emergency_email6);
        mEmergencyName7  =(EditText)findViewById(R.id.device_emergency_name7);
        mEmergencyPhone7 =(EditText)findViewById(R.id.device_emergency_phone7);
        mEmergencyEmail7  =(EditText)findViewById(R.id.device_emergency_email7);
        mEmergencyName8  =(EditText)findViewById(R.id.device_emergency_name8);
        mEmergencyPhone8 =(EditText)findViewById(R.id.device_emergency_phone8);
        mEmergencyEmail8  =(EditText)findViewById(R.id.device_emergency_email8);
        mEmergencyName9  =(EditText)findViewById(R.id.device_emergency_name9);
        mEmergencyPhone9 =(EditText)findViewById(R.id.device_emergency_phone9);
        mEmergencyEmail9  =(EditText)findViewById(R.id.device_emergency_email9);
        mEmergencyName10  =(EditText)findViewById(R.id.device_emergency_name10);
        mEmergencyPhone10 =(EditText)findViewById(R.id.device_emergency_phone10);
        mEmergencyEmail10  =(EditText)findViewById(R.id.device_emergency_email10);
        mEmergencyName11  =(EditText)findViewById(R.id.device_emergency_name11);
        mEmergencyPhone11 =(EditText)findViewById(R.id.device_emergency_phone11);
        mEmergencyEmail11  =(EditText)findViewById(R.id.device_emergency_email11);
        mEmergencyAlarmPin =(PinEntryView)findViewById(R.id.device_emergency_alarm_code);
        mAlarmPin =(PinEntryView)findViewById(R.id.device_alarm_code);
        // Once a PIN is fully entered, the soft keyboard is hidden through the view the library
        // passes in; a null view is ignored.
        mAlarmPin.setOnPinEnteredListener(new PinEntryView.OnPinEnteredListener() {
            @Override
            public void onPinEntered(String enteredPin, View view) {
                if( view != null ) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        mEmergencyAlarmPin.setOnPinEnteredListener(new PinEntryView.OnPinEnteredListener() {
            @Override
            public void onPinEntered(String enteredPin, View view) {
                if( view != null ) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        device_alarm_help=(ImageView)findViewById(R.id.device_alarm_help);
        device_emergency_help=(ImageView)findViewById(R.id.device_emergency_help);

        mNotifyPolice =(Switch)findViewById(R.id.device_notify_switch);
        mNotifyVolunteer =(Switch)findViewById(R.id.device_notify_volunteers_switch);
        // The spinner holds three salutations in this order, and the edit and profile pre-fills
        // select one only when the stored text matches an entry exactly.
        mSalutation =(Spinner)findViewById(R.id.blood_spinner);
        mSalutations = new ArrayList<>();
        mSalutations.add("Mr.");
        mSalutations.add("Ms.");
        mSalutations.add("Mrs.");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.bloodgroup_item, mSalutations);
        dataAdapter.setDropDownViewResource(R.layout.bloodgroup_item);
        mSalutation.setAdapter(dataAdapter);
        mEmergencyContactAdd  = (TextView) findViewById(R.id.device_emergency_add_button);
        mEmergencyContactAdd1  = (TextView) findViewById(R.id.device_emergency_add_button1);
        mEmergencyContactAdd2  = (TextView) findViewById(R.id.device_emergency_add_button2);
        mEmergencyContactAdd3  = (TextView) findViewById(R.id.device_emergency_add_button3);
        mEmergencyContactAdd4  = (TextView) findViewById(R.id.device_emergency_add_button4);
        mEmergencyContactAdd5  = (TextView) findViewById(R.id.device_emergency_add_button5);
        mEmergencyContactAdd6  = (TextView) findViewById(R.id.device_emergency_add_button6);
        mEmergencyContactAdd7  = (TextView) findViewById(R.id.device_emergency_add_button7);
        mEmergencyContactAdd8  = (TextView) findViewById(R.id.device_emergency_add_button8);
        mEmergencyContactAdd9  = (TextView) findViewById(R.id.device_emergency_add_button9);
        mEmergencyContactAdd10  = (TextView) findViewById(R.id.device_emergency_add_button10);
        mEmergencyContactAdd11  = (TextView) findViewById(R.id.device_emergency_add_button11);
        mEmergencyContact_title = (TextView) findViewById(R.id.emergencyContact_title);
        mEmergencyContact_title1= (TextView) findViewById(R.id.emergencyContact_title1);
        mEmergencyContact_title2= (TextView) findViewById(R.id.emergencyContact_title2);
        mEmergencyContact_title3= (TextView) findViewById(R.id.emergencyContact_title3);
        mEmergencyContact_title4= (TextView) findViewById(R.id.emergencyContact_title4);
        mEmergencyContact_title5= (TextView) findViewById(R.id.emergencyContact_title5);
        mEmergencyContact_title6= (TextView) findViewById(R.id.emergencyContact_title6);
        mEmergencyContact_title7= (TextView) findViewById(R.id.emergencyContact_title7);
        mEmergencyContact_title8= (TextView) findViewById(R.id.emergencyContact_title8);
        mEmergencyContact_title9= (TextView) findViewById(R.id.emergencyContact_title9);
        mEmergencyContact_title10= (TextView) findViewById(R.id.emergencyContact_title10);
        mEmergencyContact_title11= (TextView) findViewById(R.id.emergencyContact_title11);
        emergencyContact_title_clear= (TextView) findViewById(R.id.emergencyContact_title_clear);
        emergencyContact_title_clear1= (TextView) findViewById(R.id.emergencyContact_title_clear1);
        emergencyContact_title_clear2= (TextView) findViewById(R.id.emergencyContact_title_clear2);
        emergencyContact_title_clear3= (TextView) findViewById(R.id.emergencyContact_title_clear3);
        emergencyContact_title_clear4= (TextView) findViewById(R.id.emergencyContact_title_clear4);
        emergencyContact_title_clear5= (TextView) findViewById(R.id.emergencyContact_title_clear5);
        emergencyContact_title_clear6= (TextView) findViewById(R.id.emergencyContact_title_clear6);
        emergencyContact_title_clear7= (TextView) findViewById(R.id.emergencyContact_title_clear7);
        emergencyContact_title_clear8= (TextView) findViewById(R.id.emergencyContact_title_clear8);
        emergencyContact_title_clear9= (TextView) findViewById(R.id.emergencyContact_title_clear9);
        emergencyContact_title_clear10= (TextView) findViewById(R.id.emergencyContact_title_clear10);
        emergencyContact_title_clear11= (TextView) findViewById(R.id.emergencyContact_title_clear11);
        input_layout_device_address =(TextInputLayout)findViewById(R.id.input_layout_device_address);
        // Must follow the lookups of the clear views and the mobile field, because it sets
        // drawables and touch listeners on them.
        setContactListner();
        mScrollView = (ScrollView)findViewById(R.id.myScrollView);

        // These click listeners sit on the same views as the touch listeners from
        // setContactListner; a touch released over the icon returns true and consumes the event,
        // so only touches elsewhere on the view reach the clear action.
        SetClearOnClickListener(emergencyContact_title_clear, mEmergencyName ,mEmergencyPhone ,mEmergencyEmail );
        SetClearOnClickListener(emergencyContact_title_clear1, mEmergencyName1 ,mEmergencyPhone1 ,mEmergencyEmail1 );
        SetClearOnClickListener(emergencyContact_title_clear2, mEmergencyName2 ,mEmergencyPhone2 ,mEmergencyEmail2 );
        SetClearOnClickListener(emergencyContact_title_clear3, mEmergencyName3 ,mEmergencyPhone3 ,mEmergencyEmail3 );
        SetClearOnClickListener(emergencyContact_title_clear4, mEmergencyName4 ,mEmergencyPhone4 ,mEmergencyEmail4 );
        SetClearOnClickListener(emergencyContact_title_clear5, mEmergencyName5 ,mEmergencyPhone5 ,mEmergencyEmail5 );
        SetClearOnClickListener(emergencyContact_title_clear6, mEmergencyName6 ,mEmergencyPhone6 ,mEmergencyEmail6 );
        SetClearOnClickListener(emergencyContact_title_clear7, mEmergencyName7 ,mEmergencyPhone7 ,mEmergencyEmail7 );
        SetClearOnClickListener(emergencyContact_title_clear8, mEmergencyName8 ,mEmergencyPhone8 ,mEmergencyEmail8 );
        SetClearOnClickListener(emergencyContact_title_clear9, mEmergencyName9 ,mEmergencyPhone9 ,mEmergencyEmail9 );
        SetClearOnClickListener(emergencyContact_title_clear10, mEmergencyName10,mEmergencyPhone10,mEmergencyEmail10);
        SetClearOnClickListener(emergencyContact_title_clear11, mEmergencyName11,mEmergencyPhone11,mEmergencyEmail11);

        mPhoneMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    mPhoneMobile.setHint("mobile");
                }else {
                    mPhoneMobile.setHint("add phone");

                }



            }
        });


        // Watcher for the owner's mobile field: any edit that starts at position 0 moves the
        // cursor to the end, so typing lands after the "+" prefix.
        mPhoneMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                Log.i("beforeTextChanged",charSequence.toString());
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.i("onTextChanged",charSequence.toString() );

                if (start == 0){

                Selection.setSelection(mPhoneMobile.getText(),mPhoneMobile.getText().length());

            }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Unlike setEditText, a lost "+" replaces the whole text with a lone "+". The edit
                // prefill relies on this: it sets the stored mobile, kept without "+", which this
                // turns into "+", and then appends the mobile after it.
                if(!editable.toString().contains("+")){
                    mPhoneMobile.setText(Html.fromHtml("+" ));
                    Selection.setSelection(mPhoneMobile.getText(), mPhoneMobile.getText().length());

                } else if (mPhoneMobile.getText().length()>1){
                    Selection.setSelection(mPhoneMobile.getText(), mPhoneMobile.getText().length());

                }


            }

        });
        // Seeds the field with a bold "+" and no country code, unlike the contact phones prepared
        // by setEditText. This runs through the watcher above, which finds a "+" and only moves
        // the cursor.
        mPhoneMobile.setText(Html.fromHtml("<b>+</b>" ));
        Selection.setSelection(mPhoneMobile.getText(), mPhoneMobile.getText().length());

        mPhoneMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });


        // Returning false from onCreateActionMode stops the text selection action mode, so cut,
        // copy and paste menus never appear on this field.
        mPhoneMobile.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode mode) { }
        });


        mEmergencyAlarmPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        mAlarmPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });



        // Both help icons open the same non-cancelable dialog from getHelpPopup with a fixed title
        // and message.
        device_emergency_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Message = "Please Select a 4-digit PIN, when entered will mark your Panic Button activation as an emergency. If anyone forces you to enter disable PIN, enter the emergency PIN to notify your emergency contacts immediately.";
                String Title  = "Emergency Pin";
                getHelpPopup(Title,Message);
            }
        });
        device_alarm_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Message = "Please select a 4-digit PIN, to disable the Panic Alarm during accidental activation.";
                String Title  = "Disable PIN";
                getHelpPopup(Title,Message);
            }
        });
        // Tapping the address layout or focusing the address field scrolls the address block to
        // the top of the scroll view.
        input_layout_device_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
        mAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus )
                    scrollToTop();
            }
        });
        // Profile pre-fill: "Phone" and "Email" are themselves JSON texts parsed a second time.
        // The mobile is appended after the "+" set above, giving "+" followed by the stored
        // mobile. A missing key throws, is caught, and leaves the remaining fields unfilled.
        if(getIntent().hasExtra("UserProfile")) {
            String strResponse =  getIntent().getStringExtra("UserProfile");
            try {
                JSONObject profile  = new JSONObject(strResponse);

                String salutation  =  profile.getString("Salutation");
                if( mSalutations.contains(salutation))
                mSalutation.setSelection(mSalutations.indexOf(salutation));
                mFirstName.setText(profile.getString("FirstName"));
                mLastName .setText(profile.getString("LastName"));
                JSONObject phoneObject  = new JSONObject(profile.getString("Phone"));

                mPhoneMobile.append(phoneObject.getString("Mobile"));
                JSONObject emailObject  = new JSONObject(profile.getString("Email"));
                mEmail.setText(emailObject.getString("Home"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When the device was detected automatically the serial number comes from the extra and
        // the field is locked.
        if( getIntent().hasExtra("autoDetect")  &&  getIntent().getBooleanExtra("autoDetect",
                false)) {
            mSerialNo.setText(getIntent().getStringExtra("SerialNo"));
            mSerialNo .setEnabled(false);
        }


        // In edit mode this value is overwritten by the "Emergency" object of the response.
        if(getIntent().hasExtra("MaxEmergencyContacts"))
        {
            mMaxEmergencyContacts = getIntent().getIntExtra("MaxEmergencyContacts" , 6);
        }
         // Edit pre-fill expects Status "OK" with Data.SmlDev holding SerialNo, NickName and
         // SmlDevUser. Any missing key throws, the catch below only prints it, and filling stops
         // at that point; a failure before the add buttons are wired leaves them without
         // listeners.
         if(mActivity.equalsIgnoreCase("Edit"))
         {

             try {


                 JSONObject jsonObject =   new JSONObject(mResponse);
                 Log.d(TAG, "InitUI: AddButton "+jsonObject.toString());
                 if(jsonObject.has("Status") && jsonObject.getString("Status").equalsIgnoreCase("OK") && jsonObject.has("Data")) {
                     jsonObject = jsonObject.getJSONObject("Data");
                     jsonObject  =  jsonObject.getJSONObject("SmlDev");
                     Log.d(TAG, "onResponse:SmlDev  "+jsonObject.toString());

                     mSerialNo.setText(jsonObject.getString("SerialNo"));
                     mNickName.setText(jsonObject.getString("NickName"));

                     jsonObject =   jsonObject.getJSONObject("SmlDevUser");

                    // MaxEmergencyContacts is read before the add buttons are wired below, so the
                    // reveal chain uses the server's limit rather than the extra.
                    mMaxEmergencyContacts =   jsonObject.getJSONObject("Emergency").getInt("MaxEmergencyContacts");
                     String salutation  =  jsonObject.getString("Salutation");

                     if(mSalutations.contains(salutation))
                         mSalutation.setSelection(mSalutations.indexOf(salutation));
                     mFirstName.setText(jsonObject.getString("FirstName"));
                     mLastName .setText(jsonObject.getString("LastName"));
                     mEmail.setText(jsonObject.getString("Email"));
                     JSONObject jPhone =    jsonObject.getJSONObject("Phone");
                     Log.d("Phone", "onResponse: "+jPhone.toString());




                     // An empty stored mobile leaves the "+" seeded earlier in InitUI unchanged.
                     if( !jPhone.getString("Mobile").equalsIgnoreCase("")) {
                         mPhoneMobile.setText(jPhone.getString("Mobile"));
                         mPhoneMobile.append(jPhone.getString("Mobile"));
                     }

                     mAddress.setText(jsonObject.getString("Address"));
                     // Switch states come from the "Yes" or other text of CallPolice and
                     // CallVolunteers, compared ignoring case; sendDataToServer writes the same
                     // "Yes" or "No" form back.
                     if(jsonObject.getString("CallPolice").equalsIgnoreCase("Yes"))
                     {
                         mNotifyPolice.setChecked(true);
                     }else {
                         mNotifyPolice.setChecked(false);
                     }
                     if(jsonObject.getString("CallVolunteers").equalsIgnoreCase("Yes"))
                     {
                         mNotifyVolunteer.setChecked(true);
                     }else {
                         mNotifyVolunteer.setChecked(false);
                     }
                     jsonObject.getString("DisablePin");
                     jsonObject.getString("EmergencyPin");
                     JSONArray mArray =  jsonObject.getJSONArray("EmergencyContacts");
                     Log.d("EmergencyContacts", "onResponse: "+mArray.toString());
                     mSerialNo.setEnabled(false);
                     // The add buttons are wired before the contacts are filled, so the visibility
                     // set by FillCurrentEmergencyContactInformation decides which add button the
                     // user sees.
                     Setup_AddMore_OnClickListener(mMaxEmergencyContacts);
                     // Contacts at an index at or beyond the maximum are skipped; a missing
                     // "Email" key gives an empty email rather than an error, while a missing
                     // "Name" or "Phone" throws.
                     for(int i =0 ; i < mArray.length() ;i++)
                     {
                         String Name = mArray.getJSONObject(i).getString("Name");
                         String Mobile = mArray.getJSONObject(i).getString("Phone");
                         String Email = "";
                         if(mArray.getJSONObject(i).has("Email")) {
                             Email = mArray.getJSONObject(i).getString("Email");
                         }
                        if(i < mMaxEmergencyContacts )
                         {
                             FillCurrentEmergencyContactInformation(i  , Name , Mobile , Email ,(i+1 < mMaxEmergencyContacts) );
                         }

                     }
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }

        } else {
             // Add mode prepares all twelve contact phone fields, hidden ones included, with the
             // "+" and country code prefix; revealing a slot later calls setEditText again for its
             // phone.
             setEditText(mEmergencyPhone,null);
             setEditText(mEmergencyPhone1,null);
             setEditText(mEmergencyPhone2,null);
             setEditText(mEmergencyPhone3,null);
             setEditText(mEmergencyPhone4,null);
             setEditText(mEmergencyPhone5,null);
             setEditText(mEmergencyPhone6,null);
             setEditText(mEmergencyPhone7,null);
             setEditText(mEmergencyPhone8,null);
             setEditText(mEmergencyPhone9,null);
             setEditText(mEmergencyPhone10,null);
             setEditText(mEmergencyPhone11,null);
            Setup_AddMore_OnClickListener(mMaxEmergencyContacts);
        }

       // Toggles the contact detail section and swaps the arrow icon between down and up;
       // contactDetailFlag records whether the section is open.
       contact_detail_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactDetailFlag){
                    contactDetailFlag=false;
                    contact_detail_view.setVisibility(View.GONE);
                    contact_detail_arrow.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_down,0);
                }else {
                    contactDetailFlag=true;
                    contact_detail_arrow.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_up,0);

                    contact_detail_view.setVisibility(View.VISIBLE);

                }

            }
        });

    }

    private boolean contactDetailFlag=false;
    /**
     * The dialog cannot be dismissed by a back press or outside tap; only its "Ok" button closes
     * it.
     */
    private void getHelpPopup(String title, String message) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddButton.this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setNegativeButton("Ok ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.create().show();

    }

    /**
     * Gives a phone field the rule that it always holds a "+" and keeps the cursor at the end,
     * then seeds it with a bold "+" followed by the country code from AppConfig.GetCountryZipCode.
     * Each call adds one more watcher and resets the text to that prefix, discarding anything
     * typed before. The second parameter is not read.
     */
    private void setEditText(final EditText tmpEditText ,EditText editText1){

        tmpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                Log.i("beforeTextChanged",charSequence.toString());
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.i("onTextChanged",charSequence.toString() );

                // An edit starting at position 0 moves the cursor to the end, so text typed at the
                // very start is followed by further typing at the end.
                if (start == 0){

                    Selection.setSelection(tmpEditText.getText(),tmpEditText.getText().length());

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Rule kept by this watcher: the field always holds a "+". If an edit removes it,
                // a "+" is put before the text, so "5551234" becomes "+5551234". That setText
                // re-enters this watcher, but the new text contains "+", so the second pass only
                // moves the cursor and the recursion stops there.
                if(!editable.toString().contains("+")){
                    tmpEditText.setText("+" + editable);
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());

                } else if (tmpEditText.getText().length()>1){
                    Selection.setSelection(tmpEditText.getText(), tmpEditText.getText().length());

                }


            }

        });


        tmpEditText.setText(Html.fromHtml("<b>+" +  AppConfig.GetCountryZipCode(this) +"</b>" ));

        tmpEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });


        // Blocks the selection action mode, so the prefix cannot be cut or replaced through copy
        // and paste menus.
        tmpEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode mode) { }
        });

    }
    /**
     * Checks one contact slot and, if it passes, appends it to mArray as Name, Phone and Email. An
     * optional slot with an empty name is skipped even if its phone or email holds text. Returns
     * false after setting an error and focusing the first failing field.
     */
    private boolean ValidateEmergencyContactInfo(EditText contact_name , EditText contact_mobile ,
                                                 EditText contact_email , boolean isContact_Mandatory, JSONArray mArray   )
    {
        if(isContact_Mandatory ==false  && contact_name.getText().toString().equalsIgnoreCase("")  )
            return true;

        if(contact_name.getText().toString().equalsIgnoreCase("")) {
            contact_name.setError("Please Enter Emergency Contact Name");
            contact_name.requestFocus();
            return false;
        }
        // The "+" and country code prefix count toward the length, so a phone of 8 or fewer
        // characters, such as "+9112345", counts as absent; such a contact then needs a non-empty,
        // well-formed email.
        if( (contact_mobile.getText().toString().length() <=8)) {

                if (contact_email.getText().toString().equalsIgnoreCase("")) {
                contact_mobile.setError("Please Enter a Valid Phone No.");
                contact_mobile.requestFocus();
                return false;
            }
            if (isEmailValid(contact_email.getText().toString()) == false)
            {
                contact_email.setError("Please Enter Valid Email");
                contact_email.requestFocus();
                return false;
            }
        }
        // With a longer phone the email is optional, but any text entered must still match the
        // email pattern.
        if(contact_email.getText().toString().equalsIgnoreCase("") == false && isEmailValid(contact_email.getText().toString()) == false) {
                contact_email.setError("Please Enter Valid Email");
                contact_email.requestFocus();
                return false;
        }

            // The phone is stored exactly as shown, including its "+" prefix; a JSONException here
            // is only printed and the method still returns true.
            try {
                JSONObject jObject = new JSONObject();
                jObject.put("Name", contact_name.getText().toString());
                jObject.put("Phone", contact_mobile.getText().toString());
                jObject.put("Email", contact_email.getText().toString());
                mArray.put(jObject);
            } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Validates the form top to bottom and stops at the first failing check, leaving focus on the
     * failing field. Only when every check passes does it call sendDataToServer.
     */
    private void ValidateUI()
    {
        hideKeyBoard();
        String Message = "Please Enter Serial no.";

        if(mSerialNo.getText().toString().equalsIgnoreCase(""))
        {
            mSerialNo.setError(Message);
            showToast(Message);
            mSerialNo.requestFocus();
            return ;
        }
        if(mSalutation.getSelectedItem().toString().equalsIgnoreCase("N/A"))
        {
            Message = "Please Select Salutation ";
            Toast.makeText(this, Message, Toast.LENGTH_SHORT).show();
            return;
        }
           String SerialNo = mSerialNo.getText().toString();
            Message = "Please Enter Nick Name.";
        if(mNickName.getText().toString().equalsIgnoreCase(""))
        {

            mNickName.setError("Please Enter Nick Name");
            showToast(Message);
            mNickName.requestFocus();
            return;
        }
       String NickName  = mNickName.getText().toString();
        Message = "Please Enter First Name.";
        if(mFirstName.getText().toString().equalsIgnoreCase(""))
        {
            mFirstName.setError("Please Enter First Name");
            showToast(Message);
            mFirstName.requestFocus();
            return;
        }
        String F_Name = mFirstName.getText().toString();
        String L_name = mLastName.getText().toString();
        Message = "Please Enter Mobile no.";

        if(mPhoneMobile.getText().toString().equalsIgnoreCase(""))
        {
            mPhoneMobile.setError(Message);
            showToast(Message);
            mPhoneMobile.requestFocus();
            return  ;
        }
        String Phone = mPhoneMobile.getText().toString();
        if(mEmail.getText().toString().equalsIgnoreCase(""))
        {

            Message = "Please Enter Email.";
            showToast(Message);
            mEmail.setError("Please Enter Email");
            mEmail.requestFocus();
            return  ;
        }
        // The format check on the owner email runs only when the saved "UNAME" preference is
        // itself a valid email; otherwise any non-empty text is accepted.
        String email = App.getPref().getString("UNAME","");

        if (isEmailValid(email)){
            if (isEmailValid(mEmail.getText().toString()) == false) {
                mEmail.setError("Please Enter Valid Email");
                Message = "Please Enter Valid Email address.";
                showToast(Message);
                mEmail.requestFocus();
                return;
            }
        }
        String Email = mEmail.getText().toString();
        String Address = mAddress.getText().toString();
        // Allergies and medical conditions are always sent as empty strings.
        String Allergies = "";
        String MedicalConditions = "";
        // Contacts are checked in slot order 0 to 11 into one array, so the array order matches
        // the slot order with skipped slots left out.
        JSONArray mEmergencyArray =new JSONArray();
        if(ValidateEmergencyContactInfo( mEmergencyName , mEmergencyPhone ,mEmergencyEmail ,true,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName1 , mEmergencyPhone1 ,mEmergencyEmail1 ,false,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName2 , mEmergencyPhone2 ,mEmergencyEmail2 ,false,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName3 , mEmergencyPhone3 ,mEmergencyEmail3 ,false,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName4 , mEmergencyPhone4 ,mEmergencyEmail4 ,false,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName5 , mEmergencyPhone5 ,mEmergencyEmail5 ,false,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName6 , mEmergencyPhone6 ,mEmergencyEmail6 ,false,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName7 , mEmergencyPhone7 ,mEmergencyEmail7 ,false,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName8 , mEmergencyPhone8 ,mEmergencyEmail8 ,false,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName9 , mEmergencyPhone9 ,mEmergencyEmail9 ,false,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName10 , mEmergencyPhone10 ,mEmergencyEmail10 ,false,mEmergencyArray) == false)
            return;
        if(ValidateEmergencyContactInfo( mEmergencyName11 , mEmergencyPhone11 ,mEmergencyEmail11 ,false,mEmergencyArray) == false)
            return;
        if (mEmergencyAlarmPin.getText().toString().equalsIgnoreCase(""))
        {
            Toast.makeText(getBaseContext(), "Please enter an emergency pin", Toast.LENGTH_SHORT).show();
            return;
        }
        String EmergencyPin = mEmergencyAlarmPin.getText().toString();

        if (mAlarmPin.getText().toString().equalsIgnoreCase(""))
        {
            Toast.makeText(getBaseContext(), "Please enter a disable Pin", Toast.LENGTH_SHORT).show();
            return;
        }
        String DisablePin = mAlarmPin.getText().toString();

        // Both PINs are required and must differ; the message shown on a match is kept as text.
        if(DisablePin.equalsIgnoreCase(EmergencyPin ))
        {
            Toast.makeText(getBaseContext(), "The Disable and Emergency Alarm pins must me different , please Reenter", Toast.LENGTH_SHORT).show();
            return;
        }

        sendDataToServer(SerialNo, NickName, F_Name, L_name, Phone, Email, Address, Allergies, MedicalConditions, mEmergencyArray, DisablePin, EmergencyPin);

    }
    /**
     * Sends the add or update request. The progress dialog is shown first and dismissed on every
     * outcome: a server response, a network error, no network, or a JSON or hashing exception. The
     * phone parameter is not read; the mobile is taken from the field directly.
     */
    private void sendDataToServer(final String serialNo, final String nickName, String f_Name,
                                  String l_name, String phone, final String email, final String address,
                                  final  String allergies, final String medicalConditions, final JSONArray emergencyArray,final String DisablePin,final String EmergencyPin)
    {
        String Button_Text =  getResources().getString(R.string.Add_Resq_button)  ;
        if(mActivity.equalsIgnoreCase("Edit"))
            Button_Text = "Updating ResQ Button";
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(Button_Text)
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();
        if (App.Debug)
        Log.d(TAG, "sendDataTOServer");
        try {
            SharedPreferences pref =getSharedPreferences("CreateUser", MODE_PRIVATE);

            String regid=pref.getString("regId","");
            // A saved location from preferences takes precedence over the in-memory fix, so the
            // last saved coordinates are used even from an earlier screen.
            if( App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e(TAG+"Location ",mLatitude+" | "+mLongitude);
            }

            JSONObject jObject = new JSONObject();
            jObject.put("UserID", mUserID);
            jObject.put("DeviceID" , mDeviceID);
            jObject.put("GCMRegKey",regid );
            jObject.put("GCMProjectKey","YOUR_GCM_PROJECT_KEY");
            // Ticks is whole seconds since the epoch, from integer division of the millisecond
            // clock by 1000.
            long tsLong = System.currentTimeMillis()/1000;
            JSONObject jLocation = new JSONObject();
            jLocation.put("Latitude" , mLatitude );
            jLocation.put("Longitude", mLongitude);
            jLocation.put("Ticks" , tsLong);
            // GPSOn records whether location services are enabled, as reported by
            // ResQWatchService.isLocationEnabled, separately from whether a fix was received.
            jLocation.put("GPSOn" , ResQWatchService.isLocationEnabled(this));
            jObject.put("Location" , jLocation);
            JSONObject jSmlDev = new JSONObject();
            jSmlDev.put("SerialNo", serialNo);
            jSmlDev.put("NickName",nickName);
            JSONObject jSmlDevUser = new JSONObject();
            jSmlDevUser.put("Salutation",mSalutation.getSelectedItem().toString() );
            jSmlDevUser.put("FirstName",f_Name);
            jSmlDevUser.put("LastName",l_name);
            JSONObject jPhone = new JSONObject();
            jPhone.put("Mobile",mPhoneMobile.getText().toString());
            jSmlDevUser.put("Phone",jPhone);
            JSONObject jEmail = new JSONObject();
            jEmail.put("Home",email);
            // Email is sent as a plain string, the same form in which InitUI reads the edit response.
            jSmlDevUser.put("Email",email);
            jSmlDevUser.put("Address",address);
            jSmlDevUser.put("Allergies", allergies);
            jSmlDevUser.put("MedicalConditions" , medicalConditions);
            jSmlDevUser.put("BloodGroup" , "");
            jSmlDevUser.put("EmergencyContacts" , emergencyArray);
            if(mNotifyPolice.isChecked())
                jSmlDevUser.put("CallPolice" ,"Yes");
            else
                jSmlDevUser.put("CallPolice" ,"No");

            if(mNotifyVolunteer.isChecked())
                jSmlDevUser.put("CallVolunteers" ,"Yes");
            else
                jSmlDevUser.put("CallVolunteers" ,"No");


            // Both PINs are sent only as SHA-256 hex digests from hash256, never as entered.
            jSmlDevUser.put("DisablePin" ,hash256(DisablePin) );
            jSmlDevUser.put("EmergencyPin" ,hash256(EmergencyPin) );

            jSmlDev.put("SmlDevUser", jSmlDevUser);
            jObject.put("SmlDev", jSmlDev);
            // OpType follows mActivity: "Update" in edit mode, "Add" otherwise.
            if(mActivity.equalsIgnoreCase("Edit"))
                jObject.put("OpType","Update");
            else
                jObject.put("OpType","Add");
            if (App.Debug)
                  Log.d(TAG , "sendDataTOServer" +jObject.toString());

            // The endpoint port comes from AppConfig.ADD_SML_DEV_PORT.
            String ADD_DEVICE = "https://apps.service.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/AddSmlDevice";

            // Without a network the request is not queued; the dialog is closed and the same
            // no-connection snackbar as the error path is shown.
            if (AppConfig.isNetworkAvailable(AddButton.this)) {
                PostApi PSReq = new PostApi(Request.Method.POST, ADD_DEVICE, jObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                materialDialog.dismiss();
                                if (App.Debug)
                                Log.d(TAG, "onResponse" + response.toString());

                                    try {

                                        // A "fail" status shows the server's ErrorMsg; "ok"
                                        // finishes the activity. A missing or other status, or a
                                        // missing ErrorMsg, leaves the form open with only the
                                        // dialog closed.
                                        if (response.has("Status")) {

                                            String status = response.getString("Status");

                                            if (status.equalsIgnoreCase("fail")) {

                                               String ErrorMsg = response.getString("ErrorMsg");
                                                Toast.makeText(AddButton.this.getApplicationContext(), ErrorMsg, Toast.LENGTH_SHORT).show();


                                            } else if(status.equalsIgnoreCase("ok")) {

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
                        // Every Volley error, including a server error reply, is reported to the
                        // user as no internet connection.
                        materialDialog.dismiss();
                        Snackbar.make( snackView , "No Internet Connection", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        if (App.Debug)
                         Log.d(TAG, "onErrorResponse" + error.toString());

                            }
                });

                App.getVolleyQueue().add(PSReq);
            } else {
                materialDialog.dismiss();
                Snackbar.make( snackView , "No Internet Connection", Snackbar.LENGTH_LONG).setAction("Action", null).show();
           }


        } catch (JSONException e) {
            e.printStackTrace();
            materialDialog.dismiss();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            materialDialog.dismiss();
        }
    }


    /**
     * Digests the text's bytes in the platform default charset and returns 64 lowercase hex
     * characters; for the digit PINs used here the bytes are the same in any common charset.
     */
    public String hash256(String data) throws NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data.getBytes());

        return bytesToHex(digest.digest());

    }


    public String bytesToHex(byte[] in) {

        final StringBuilder builder = new StringBuilder();

        for(byte b : in) {
            // Adding 0x100 to the unsigned byte always yields a three-digit hex number whose
            // leading "1" is then dropped, keeping a leading zero. For byte 0x0a: 10 + 256 = 266,
            // hex "10a", result "0a". For byte -1: 255 + 256 = 511, hex "1ff", result "ff".
            builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }

        return builder.toString();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The done item starts validation, which sends the form only if all checks pass.
        if(id==R.id.profile_done){
            ValidateUI();
            return true;
        }


        if (id == android.R.id.home){

            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Spinner Support
     **/
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Shows the chosen item in a long toast whenever this activity is registered as the
        // spinner's listener.
        String item = parent.getItemAtPosition(position).toString();
        // Showing selected spinner item
        Toast.makeText(parent.getContext(), "Selected: " + item, Toast.LENGTH_LONG).show();
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void showToast(String Message ) {
       Toast.makeText(getBaseContext(), Message, Toast.LENGTH_LONG).show();
    }
    public void hideKeyBoard()
    {
        try
        {
            // Uses the focused view's window token; with nothing focused the keyboard is left as
            // it is.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the platform email pattern, which an empty string fails.
     */
    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Puts a contact icon on the right of each clear view and of the owner's mobile field and
     * attaches the touch listeners that open the picker. For the mobile field the picker targets
     * are the owner's email, first name and mobile.
     */
    private void setContactListner(){

        SetupIndividualContactListerner(emergencyContact_title_clear,mEmergencyName,mEmergencyPhone,mEmergencyEmail);
        SetupIndividualContactListerner(emergencyContact_title_clear1,mEmergencyName1,mEmergencyPhone1,mEmergencyEmail1);
        SetupIndividualContactListerner(emergencyContact_title_clear2,mEmergencyName2,mEmergencyPhone2,mEmergencyEmail2);
        SetupIndividualContactListerner(emergencyContact_title_clear3,mEmergencyName3,mEmergencyPhone3,mEmergencyEmail3);
        SetupIndividualContactListerner(emergencyContact_title_clear4,mEmergencyName4,mEmergencyPhone4,mEmergencyEmail4);
        SetupIndividualContactListerner(emergencyContact_title_clear5,mEmergencyName5,mEmergencyPhone5,mEmergencyEmail5);
        SetupIndividualContactListerner(emergencyContact_title_clear6,mEmergencyName6,mEmergencyPhone6,mEmergencyEmail6);
        SetupIndividualContactListerner(emergencyContact_title_clear7,mEmergencyName7,mEmergencyPhone7,mEmergencyEmail7);
        SetupIndividualContactListerner(emergencyContact_title_clear8,mEmergencyName8,mEmergencyPhone8,mEmergencyEmail8);
        SetupIndividualContactListerner(emergencyContact_title_clear9,mEmergencyName9,mEmergencyPhone9,mEmergencyEmail9);
        SetupIndividualContactListerner(emergencyContact_title_clear10,mEmergencyName10,mEmergencyPhone10,mEmergencyEmail10);
        SetupIndividualContactListerner(emergencyContact_title_clear11,mEmergencyName11,mEmergencyPhone11,mEmergencyEmail11);


        mPhoneMobile.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_contact_phone_black_24dp,0);
        mPhoneMobile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() ==  MotionEvent.ACTION_UP) {

                    // A released touch whose x position lies within the right-hand drawable's
                    // width of the right edge counts as a tap on the icon; other touches return
                    // false and reach normal editing.
                    if (event.getRawX() >= (mPhoneMobile.getRight() - mPhoneMobile.getCompoundDrawables()[2].getBounds().width())) {
                    Toast.makeText(AddButton.this,"Trying to connect ",Toast.LENGTH_SHORT).show();
                        editTextTempEmail=mEmail;
                        editTextTempName =mFirstName;
                        editTextTempPhone=mPhoneMobile;
                        mPhoneMobile.requestFocus();
                        doEmailPhoneContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Same icon handling for one contact slot: the slot's three fields become the picker targets
     * before the picker or permission request starts.
     */
    private void SetupIndividualContactListerner(final TextView ClearID, final EditText Contact_Name , final EditText Contact_Mobile , final EditText Contact_Email )
    {

        ClearID.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_contact_mail_black_24dp,0);
        ClearID.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() ==  MotionEvent.ACTION_UP) {

                    if (event.getRawX() >= (ClearID.getRight() - ClearID.getCompoundDrawables()[2].getBounds().width())) {
                    Toast.makeText(AddButton.this,"Trying to connect ",Toast.LENGTH_SHORT).show();
                        editTextTempEmail=Contact_Email;
                        editTextTempName=Contact_Name;
                        editTextTempPhone=Contact_Mobile;
                        doEmailPhoneContactPicker();
                        return true;
                    }
                }
                return false;
            }
        });
    }
    private void scrollToTop() {
        // Posting defers the scroll until queued UI work, such as layout after a focus change, has
        // run.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, input_layout_device_address.getTop());
            }
        });
    }

    public void doEmailPhoneContactPicker() {

        // When READ_CONTACTS is missing, it is asked for on every tap, also after an earlier
        // denial, and onRequestPermissionsResult opens the picker after a grant.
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

    private void getAllContactList() {
        // Lets the user pick one contact; the returned data URI identifies that contact and is
        // read in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent,
                All_CONTACT_PICKER_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with the contacts request code is handled; a cancelled pick is
        // only logged and the target fields are left unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case All_CONTACT_PICKER_RESULT:
                    Cursor cursor = null;
                    String email = "";

                    String contactName = "";
                    List<String> emailList=new ArrayList<String>();
                    // Looks up every email for the contact id taken from the last path segment of
                    // the picked URI, then the display name from the URI itself. The finally block
                    // runs even after an exception, so whatever was collected so far is still
                    // shown.
                    try {
                        Uri result = data.getData();
                        Log.v(TAG, "Got a contact result: "
                                + result.toString());
                        uriContact = result;
                        // get the contact id from the Uri
                        String contactId = result.getLastPathSegment();
                        // query for every email of the contact
                        cursor = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                        + "=?", new String[]{contactId}, null);

                        cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        int nameIdx = cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                email = cursor.getString(nameIdx);
                                emailList.add(email);
                                Log.v(TAG, "Got email: " + emailList);

                            }

                            Cursor c = getContentResolver().query(uriContact, null, null, null, null);
                            if (c.moveToFirst())
                                contactName = c.getString(c.
                                        getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            c.close();
                        } else {
                            Log.w(TAG, "No results");
                            editTextTempEmail.setText("");
                        }
                    } catch (Exception e) {
                        Log.e(TAG,
                                "Failed to get email data", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }

                        // The name field is overwritten only when a non-empty display name was
                        // found.
                        if (!(contactName == null || contactName.equalsIgnoreCase(""))) {
                            editTextTempName.setText(contactName);
                        }

                        // Offers a chooser when the contact has at least one email, otherwise a
                        // toast; the phone lookup below then opens its own chooser, so both
                        // dialogs can be open at once.
                        if (emailList.isEmpty()) {
                            Toast.makeText(this,
                                    "No Email for Selected Contact", Toast.LENGTH_LONG).show();
                        } else {
                            showListContact(emailList,"Email",editTextTempEmail);
                        }
                    }
                    retrieveContactNumber();
                    break;
            }

        } else {
            Log.w(TAG, "Warning: activity result not ok");
        }
    }

    /**
     * Resolves the picked contact's id from uriContact, stores it in contactID, then collects
     * every phone number for that id. As with the emails, the finally block shows a chooser for
     * the target phone field or a toast when the list is empty.
     */
    private void retrieveContactNumber() {
        String contactNumber = null;
        List<String> phoneNumberList=new ArrayList<>();

        Cursor cursorPhone = null;
        try {
            // getting contacts ID
            Cursor cursorID = getContentResolver().query(uriContact,
                    new String[]{ContactsContract.Contacts._ID},
                    null, null, null);

            if (cursorID.moveToFirst()) {

                contactID = cursorID.getString(cursorID.
                        getColumnIndex(ContactsContract.Contacts._ID));
            }

            cursorID.close();

            Log.d(TAG, "Contact ID: " + contactID);

            // Using the contact ID now we will get contact phone number
            cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,

                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},

                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND 12",

                    new String[]{contactID},
                    null);
            if (cursorPhone != null) {
                while (cursorPhone.moveToNext()) {

                    contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNumberList.add(contactNumber);
                    Log.d(TAG, "Contact Phone Number: " + contactNumber);

                }
            }

            cursorPhone.close();
        } catch (Exception e) {

            Log.e(TAG, "Failed to get email data", e);

        } finally {

            if (cursorPhone != null) {
                cursorPhone.close();
            }
            if (phoneNumberList.isEmpty()) {
                Toast.makeText(this,
                        "No Phone Number for Selected Contact", Toast.LENGTH_LONG).show();
            } else {
                showListContact(phoneNumberList,"Phone Number",editTextTempPhone);
            }
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A cancelled request arrives with empty result arrays and counts as a denial; a grant
        // opens the picker straight away.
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
     * Shows the values as a single-choice list. Picking one opens a confirmation dialog, and only
     * its "Ok" writes the value into the target field; "Cancel" leaves the field untouched. Any
     * exception while building the dialogs is only printed.
     */
    private void showListContact(final List<String> List_String , final String ListDescription , final EditText editTextTemp){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String title = "Select "+ListDescription;

            builder.setTitle(title);

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    this,
                    android.R.layout.select_dialog_singlechoice);

            for (int i=0;i<List_String.size();i++){
                arrayAdapter.add(List_String.get(i));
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
                    final String strName = arrayAdapter.getItem(which);


                    AlertDialog.Builder builderInner = new AlertDialog.Builder(AddButton.this);
                    builderInner.setMessage(strName);
                    builderInner.setTitle("You have selected  ");
                    builderInner.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For the owner's mobile field, clearing first makes its watcher
                            // restore a lone "+", and the picked number is appended after it:
                            // "5551234" becomes "+5551234". Other fields get the value directly; a
                            // contact phone field with the setEditText watcher still gets a "+"
                            // put before a number that lacks one.
                            if (editTextTemp.getId()==R.id.device_phone) {
                                editTextTemp.setText("");
                                editTextTemp.append(strName);
                            }else{
                                editTextTemp.setText(strName);
                            }

                            dialog.dismiss();
                        }
                    });
                    builderInner.show();
                }
            });

            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected  void onDestroy()
    {
        super.onDestroy();
        // Updates are removed only while a location permission is still held; otherwise the method
        // returns without removing them.
        if(mLocationManager !=  null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // no location permission granted
                return;
            }
            mLocationManager.removeUpdates(mLocationListener);
        }
    }


}
