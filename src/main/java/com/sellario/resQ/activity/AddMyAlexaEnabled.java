/*
 * Collects an Alexa-enabled device's settings and posts them as one JSON request that adds or
 * updates the device: a nickname, the owner's salutation, name and mobile, a picked address, a
 * location description and up to four find-my-phone name and number pairs. onCreate reads the
 * caller's extras to choose add mode (a PIN from the caller) or update mode (a JSON device
 * record). init then binds the views and fills the owner fields from the profile, and in update
 * mode the record overwrites them. Contact fields are filled through the system contact picker:
 * the target fields are held in shared fields until onActivityResult reads the contact's emails
 * and phone numbers and offers them in list dialogs. The done menu item validates the form and
 * sends it, and a successful reply finishes the screen with a STATUS extra of 1 after adding or 2
 * after updating.
 */
package com.sellario.resQ.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.app.Constants;
import com.sellario.resQ.service.ResQWatchService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the bound views and also the state that must carry between callbacks: the add or update
 * mode, the picked address and which fields a pending contact pick will fill.
 */
public class AddMyAlexaEnabled extends AppCompatActivity {
	
	/**
	 * Owner and device fields; init first fills the name and mobile from the user profile, and in
	 * update mode getAlexaDeviceFromServer then overwrites them with the device record's values.
	 */
	private EditText mobiletext, nametext, locationdectext, nicknametext;
		
	/**
	 * Anchor view for the Snackbar shown when the request cannot reach the server.
	 */
	private View snackView;
	private ScrollView myScrollView;
	
	/**
	 * True in update mode, which onCreate chooses when the jsondatatr extra is non-empty; it picks
	 * the OpType sent, the progress title, the STATUS code returned on success, and whether an add
	 * button resets the next phone field to its prefix.
	 */
	private boolean typeservice = false;
	/**
	 * Device record as a JSON string, present only in update mode and null in add mode; it is
	 * parsed locally, not fetched.
	 */
	private String jsondatatr;
	/**
	 * PIN passed by the caller in add mode and null in update mode; org.json drops a key whose put
	 * value is null, so PINNumber is only sent when adding.
	 */
	private String pincodedata;
	/**
	 * Profile JSON from the caller; when it is empty the parse in init throws JSONException and
	 * the owner fields keep their prefix or blank defaults.
	 */
	private String UserProfile = "";
	private Switch device_notify_volunteers_switch ;
	private Spinner spinnername;
	/**
	 * The three salutations shown by the spinner; setSelection uses their list positions, so a
	 * loaded salutation is matched by indexOf against exactly these strings, and a value not in
	 * the list gives -1.
	 */
	private ArrayList<String> spinnernamedata = new ArrayList<>();
	
	private EditText editAddresstext;
	/**
	 * Address text and coordinates come from the place picker or the loaded record and go into the
	 * request's Address object; validation checks only the visible text field.
	 */
	private String currentaddresstext ;
	private Double currentlat;
	private Double currentlong;
	private Place mPlace;
	
	/**
	 * Six emergency contact rows; rows 1 to 5 sit in the layout groups below and are made visible
	 * by the add buttons.
	 */
	private EditText mEmergencyName, mEmergencyPhone, mEmergencyEmail;
	private EditText mEmergencyName1, mEmergencyPhone1, mEmergencyEmail1;
	private EditText mEmergencyName2, mEmergencyPhone2, mEmergencyEmail2;
	private EditText mEmergencyName3, mEmergencyPhone3, mEmergencyEmail3;
	private EditText mEmergencyName4, mEmergencyPhone4, mEmergencyEmail4;
	private EditText mEmergencyName5, mEmergencyPhone5, mEmergencyEmail5;
	
	/**
	 * Four find-my-phone name and number pairs; on load, array entries 0 to 3 fill them in order,
	 * and on send a pair is included only when both its fields are non-blank.
	 */
	private EditText myfamilymname, myfamilymmobile;
	private EditText myfamilymname1, myfamilymmobile1;
	private EditText myfamilymname2, myfamilymmobile2;
	private EditText myfamilymname3, myfamilymmobile3;
	
	/**
	 * Add buttons: button n reveals contact row n+1 and moves focus to its name field.
	 */
	private TextView mEmergencyContactAdd, mEmergencyContactAdd1, mEmergencyContactAdd2,
					 mEmergencyContactAdd3, mEmergencyContactAdd4, mEmergencyContactAdd5;

	/**
	 * Row headers that clear their row on a click, while a touch on their right-hand drawable
	 * opens the contact picker for that row instead.
	 */
	private TextView emergencyContact_title_clear, emergencyContact_title_clear1, emergencyContact_title_clear2,
			emergencyContact_title_clear3, emergencyContact_title_clear4, emergencyContact_title_clear5;

	/**
	 * Headers for the four find-my-phone pairs; a click opens the contact picker for that pair
	 * with no email target.
	 */
	private TextView family_title_clear, family_title_clear1, family_title_clear2, family_title_clear3;
	
	/**
	 * Each triplet makes up one contact row; all three are shown together when the row is
	 * revealed.
	 */
	private LinearLayout layoutt1, layoutd1, layoutd11;
	private LinearLayout layoutt2, layoutd2, layoutd21;
	private LinearLayout layoutt3, layoutd3, layoutd31;
	private LinearLayout layoutt4, layoutd4, layoutd41;
	private LinearLayout layoutt5, layoutd5, layoutd51;
	
	private static final String TAG = AddMyAlexaEnabled.class.getSimpleName();

	/**
	 * Contact URI from the last contact pick; onActivityResult stores it before calling
	 * retrieveContactNumber, which queries it again for the contact's ID.
	 */
	private Uri uriContact;
	/**
	 * Contact ID read back from uriContact and used as the selection argument of the phone-number
	 * query.
	 */
	private String contactID;

	/**
	 * Fields that the pending contact pick will fill; a listener sets all three just before the
	 * picker launches and onActivityResult reads them when it returns, so only one pick can be
	 * pending at a time.
	 */
	private EditText editTextTempName;
	private EditText editTextTempPhone;
	/**
	 * A null email target, as the find-my-phone headers set it, makes onActivityResult skip the
	 * email list entirely.
	 */
	private EditText editTextTempEmail;

	/**
	 * Request codes matched in onActivityResult; the permission request uses a separate literal
	 * code, 3.
	 */
	private static final int PLACE_PICKER_REQUEST = 1;
	private static final int All_CONTACT_PICKER_RESULT = 2;
	/**
	 * Serial number taken from the loaded record; it stays null in add mode, so SerialNo is left
	 * out of the request.
	 */
	private String SerialNodata;

	/**
	 * Elapsed-realtime milliseconds of the last accepted address tap, used to ignore repeat taps
	 * within two seconds.
	 */
	private long mLastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_addalexaenabled);

		// The caller's extras pick the mode: an empty or missing jsondatatr means adding a device
		// with a PIN, otherwise updating the device described by that JSON.
		Intent data = getIntent();
		if (data != null) {
			String	  Jsondatatre = data.getStringExtra("jsondatatr");
			if (TextUtils.isEmpty(Jsondatatre)) {
				typeservice = false;
				pincodedata = data.getStringExtra("pincodedata");
				UserProfile = data.getStringExtra("UserProfile");
				jsondatatr = null;
			} else {
				typeservice = true;
				jsondatatr = data.getStringExtra("jsondatatr");
				UserProfile = data.getStringExtra("UserProfile");
				pincodedata = null;
			}
		}

		// init must run first, since it binds the views and fills the profile values that the
		// device record then overwrites.
		init();

		if (typeservice) {
			getAlexaDeviceFromServer();
		}

		 // Tapping the address field opens the place picker; its result lands in onActivityResult
		 // under PLACE_PICKER_REQUEST.
		 editAddresstext.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {


	        		// Example: an accepted tap at 10,000 ms stores 10,000; a tap at 11,500 differs
	        		// by 1,500 and only shows the toast, while one at 12,100 differs by 2,100 and
	        		// opens the picker. The stored time moves only on accepted taps.
	        		if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
	        			Toast.makeText(AddMyAlexaEnabled.this, "Please wait", Toast.LENGTH_SHORT).show();
	        			return;
	        		}
	        		mLastClickTime = SystemClock.elapsedRealtime();

	            	
	            	try{
	                 PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
	                 startActivityForResult(builder.build(AddMyAlexaEnabled.this), PLACE_PICKER_REQUEST);
		            } catch (GooglePlayServicesRepairableException e) {
		                // If Play Services cannot build the picker, the stack trace is printed and
		                // nothing is shown to the user.
		                e.printStackTrace();
		                
		            } catch (GooglePlayServicesNotAvailableException e) {
		                e.printStackTrace();
		                }
	            }
	        });
		
	}

	// Update the Details..
	private void getAlexaDeviceFromServer() {
		// Reads the jsondatatr extra, not the network; a JSONException from any missing key stops
		// filling at that point, so fields after it keep their profile or prefix values.
		try {
			JSONObject jobj = new JSONObject(jsondatatr);
			if (jobj.has("Status")) {
				String status = jobj.getString("Status");
				// A fail status only shows the record's ErrorMsg; any status other than fail or ok
				// leaves the form as init filled it.
				if (status.equalsIgnoreCase("fail")) {
					String ErrorMsg = jobj.getString("ErrorMsg");
					Toast.makeText(getApplicationContext(), ErrorMsg, Toast.LENGTH_SHORT).show();

				} else if (status.equalsIgnoreCase("ok")) {
					if (jobj.has("Data")) {
						JSONObject jsonData = jobj.getJSONObject("Data");

						// The serial is read before the form fields, so it is kept even if a later
						// key is missing, and it is what identifies the device in the update
						// request.
						SerialNodata = jsonData.getString("SerialNo");

						nicknametext.setText(jsonData.getString("NickName"));
						spinnername.setSelection(spinnernamedata.indexOf(jsonData.getString("Salutation")));
						nametext.setText(jsonData.getString("Name"));
						
						// Numbers are stored without a plus sign and shown with one, e.g. Mobile
						// 44123 becomes +44123, which also satisfies the plus-adding watcher.
						mobiletext.setText("+"+jsonData.getJSONObject("Phone").getString("Mobile"));
						
						locationdectext.setText(jsonData.getString("LocationDesc"));
						// Coordinates and address text are kept in fields as well as shown,
						// because sendDataToServer reads the fields and not the text box.
						currentlat =  jsonData.getJSONObject("Address").getDouble("Latitude");
						currentlong =  jsonData.getJSONObject("Address").getDouble("Longitude");
						currentaddresstext =  jsonData.getJSONObject("Address").getString("Text");
						editAddresstext.setText(currentaddresstext);

						JSONArray FindMyPhoneEdit = jsonData.getJSONArray("FindMyPhone");

						// Only indices 0 to 3 have matching fields; later entries are visited by
						// the loop but set nothing.
						for (int i = 0; i < FindMyPhoneEdit.length(); i++) {

							if (i == 0) {	myfamilymname.setText(FindMyPhoneEdit.getJSONObject(i).getString("Name"));
											myfamilymmobile.setText("+"+FindMyPhoneEdit.getJSONObject(i).getString("Mobile"));
										}

							if (i == 1) {	myfamilymname1.setText(FindMyPhoneEdit.getJSONObject(i).getString("Name"));
											myfamilymmobile1.setText("+"+FindMyPhoneEdit.getJSONObject(i).getString("Mobile"));
								}

							if (i == 2) {	myfamilymname2.setText(FindMyPhoneEdit.getJSONObject(i).getString("Name"));myfamilymmobile2.setText("+"+FindMyPhoneEdit.getJSONObject(i).getString("Mobile"));}

							if (i == 3) {	myfamilymname3.setText(FindMyPhoneEdit.getJSONObject(i).getString("Name"));myfamilymmobile3.setText("+"+FindMyPhoneEdit.getJSONObject(i).getString("Mobile"));}

						}

					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setEmergencyContacts(JSONArray jsonDataEContacts, int i) {
		switch (i)	{
			case 0:
				try {
					
					mEmergencyName.setText(jsonDataEContacts.getJSONObject(i).getString("Name"));
					mEmergencyPhone.setText("+"+jsonDataEContacts.getJSONObject(i).getString("Mobile"));
					mEmergencyEmail.setText(jsonDataEContacts.getJSONObject(i).getString("Email"));
					
				} catch (Exception e) { }
				break;
			case 1:
				try {
					
					layoutt1.setVisibility(View.VISIBLE);
					layoutd1.setVisibility(View.VISIBLE);
					layoutd11.setVisibility(View.VISIBLE);
					
					mEmergencyName1.setText(jsonDataEContacts.getJSONObject(i).getString("Name"));
					mEmergencyPhone1.setText("+"+jsonDataEContacts.getJSONObject(i).getString("Mobile"));
					mEmergencyEmail1.setText(jsonDataEContacts.getJSONObject(i).getString("Email"));
					
				} catch (Exception e) { }
				break;
			case 2:
				try {
					
					layoutt2.setVisibility(View.VISIBLE);
					layoutd2.setVisibility(View.VISIBLE);
					layoutd21.setVisibility(View.VISIBLE);
					
					mEmergencyName2.setText(jsonDataEContacts.getJSONObject(i).getString("Name"));
					mEmergencyPhone2.setText("+"+jsonDataEContacts.getJSONObject(i).getString("Mobile"));
					mEmergencyEmail2.setText(jsonDataEContacts.getJSONObject(i).getString("Email"));
					
				} catch (Exception e) { }
				break;
			case 3:
				try {
					
					layoutt3.setVisibility(View.VISIBLE);
					layoutd3.setVisibility(View.VISIBLE);
					layoutd31.setVisibility(View.VISIBLE);
					
					mEmergencyName3.setText(jsonDataEContacts.getJSONObject(i).getString("Name"));
					mEmergencyPhone3.setText("+"+jsonDataEContacts.getJSONObject(i).getString("Mobile"));
					mEmergencyEmail3.setText(jsonDataEContacts.getJSONObject(i).getString("Email"));
					
				} catch (Exception e) { }
				break;
			case 4:
				try {
					
					layoutt4.setVisibility(View.VISIBLE);
					layoutd4.setVisibility(View.VISIBLE);
					layoutd41.setVisibility(View.VISIBLE);
					
					mEmergencyName4.setText(jsonDataEContacts.getJSONObject(i).getString("Name"));
					mEmergencyPhone4.setText("+"+jsonDataEContacts.getJSONObject(i).getString("Mobile"));
					mEmergencyEmail4.setText(jsonDataEContacts.getJSONObject(i).getString("Email"));
					
				} catch (Exception e) { }
				break;
			case 5:
				try {
					
					layoutt5.setVisibility(View.VISIBLE);
					layoutd5.setVisibility(View.VISIBLE);
					layoutd51.setVisibility(View.VISIBLE);
					
					mEmergencyName5.setText(jsonDataEContacts.getJSONObject(i).getString("Name"));
					mEmergencyPhone5.setText("+"+jsonDataEContacts.getJSONObject(i).getString("Mobile"));
					mEmergencyEmail5.setText(jsonDataEContacts.getJSONObject(i).getString("Email"));
					
				} catch (Exception e) { }
				break;

			default:
				break;
		}
	}

	// Initilize...
	@SuppressLint("RestrictedApi")
	private void init() {

		// Toolbar with an up arrow and no title; the up arrow arrives as android.R.id.home in
		// onOptionsItemSelected.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(null);

		snackView = findViewById(R.id.adddevice_layout);
		
		 editAddresstext = (EditText) findViewById(R.id.editAddresstext);
		 
		myScrollView = (ScrollView) findViewById(R.id.myScrollView);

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

		myfamilymname = (EditText) findViewById(R.id.myfamilymname);
		myfamilymname1 = (EditText) findViewById(R.id.myfamilymname1);
		myfamilymname2 = (EditText) findViewById(R.id.myfamilymname2);
		myfamilymname3 = (EditText) findViewById(R.id.myfamilymname3);

		myfamilymmobile = (EditText) findViewById(R.id.myfamilymmobile);
		myfamilymmobile1 = (EditText) findViewById(R.id.myfamilymmobile1);
		myfamilymmobile2 = (EditText) findViewById(R.id.myfamilymmobile2);
		myfamilymmobile3 = (EditText) findViewById(R.id.myfamilymmobile3);

		mEmergencyContactAdd = (TextView) findViewById(R.id.device_emergency_add_button);
		mEmergencyContactAdd1 = (TextView) findViewById(R.id.device_emergency_add_button1);
		mEmergencyContactAdd2 = (TextView) findViewById(R.id.device_emergency_add_button2);
		mEmergencyContactAdd3 = (TextView) findViewById(R.id.device_emergency_add_button3);
		mEmergencyContactAdd4 = (TextView) findViewById(R.id.device_emergency_add_button4);
		mEmergencyContactAdd5 = (TextView) findViewById(R.id.device_emergency_add_button5);

		emergencyContact_title_clear = (TextView) findViewById(R.id.emergencyContact_title_clear);
		emergencyContact_title_clear1 = (TextView) findViewById(R.id.emergencyContact_title_clear1);
		emergencyContact_title_clear2 = (TextView) findViewById(R.id.emergencyContact_title_clear2);
		emergencyContact_title_clear3 = (TextView) findViewById(R.id.emergencyContact_title_clear3);
		emergencyContact_title_clear4 = (TextView) findViewById(R.id.emergencyContact_title_clear4);
		emergencyContact_title_clear5 = (TextView) findViewById(R.id.emergencyContact_title_clear5);

		family_title_clear = (TextView) findViewById(R.id.family_title_clear);
		family_title_clear1 = (TextView) findViewById(R.id.family_title_clear1);
		family_title_clear2 = (TextView) findViewById(R.id.family_title_clear2);
		family_title_clear3 = (TextView) findViewById(R.id.family_title_clear3);

		layoutt1 = (LinearLayout) findViewById(R.id.layoutt1);
		layoutd1 = (LinearLayout) findViewById(R.id.layoutd1);
		layoutd11 = (LinearLayout) findViewById(R.id.layoutd11);

		layoutt2 = (LinearLayout) findViewById(R.id.layoutt2);
		layoutd2 = (LinearLayout) findViewById(R.id.layoutd2);
		layoutd21 = (LinearLayout) findViewById(R.id.layoutd21);

		layoutt3 = (LinearLayout) findViewById(R.id.layoutt3);
		layoutd3 = (LinearLayout) findViewById(R.id.layoutd3);
		layoutd31 = (LinearLayout) findViewById(R.id.layoutd31);

		layoutt4 = (LinearLayout) findViewById(R.id.layoutt4);
		layoutd4 = (LinearLayout) findViewById(R.id.layoutd4);
		layoutd41 = (LinearLayout) findViewById(R.id.layoutd41);

		layoutt5 = (LinearLayout) findViewById(R.id.layoutt5);
		layoutd5 = (LinearLayout) findViewById(R.id.layoutd5);
		layoutd51 = (LinearLayout) findViewById(R.id.layoutd51);

		 nicknametext = (EditText) findViewById(R.id.nicknametext);
		 nametext = (EditText) findViewById(R.id.nametext);
		mobiletext = (EditText) findViewById(R.id.mobiletext);
		// Adds the plus-keeping watcher and sets the country prefix; the profile mobile set below
		// replaces this prefix when the profile parses.
		setEditText(mobiletext, null);

		 locationdectext = (EditText) findViewById(R.id.locationdectext);

		device_notify_volunteers_switch= (Switch)findViewById(R.id.device_notify_volunteers_switch);

		// Cleared first so the list holds each salutation once even if init runs again.
		spinnernamedata.clear();
		spinnernamedata.add("Mr.");
		spinnernamedata.add("Ms.");
		spinnernamedata.add("Mrs.");

		spinnername= (Spinner) findViewById(R.id.sal_spinner);
		ArrayAdapter<String> dataAdapterns = new ArrayAdapter<>(this, R.layout.bloodgroup_item, spinnernamedata);
		dataAdapterns.setDropDownViewResource(R.layout.bloodgroup_item);
		spinnername.setAdapter(dataAdapterns);

		// Every phone field gets the same watcher and prefix, so numbers keep a leading plus as
		// the user types.
		setEditText(mEmergencyPhone5, null);
		setEditText(mEmergencyPhone4, null);
		setEditText(mEmergencyPhone3, null);
		setEditText(mEmergencyPhone2, null);
		setEditText(mEmergencyPhone1, null);

		setEditText(mEmergencyPhone, null);

		setEditText(myfamilymmobile, null);
		setEditText(myfamilymmobile1, null);
		setEditText(myfamilymmobile2, null);
		setEditText(myfamilymmobile3, null);

		// The owner name is FirstName and LastName joined by one space, e.g. Ann and Lee give Ann
		// Lee.
		try {
			JSONObject	profile = new JSONObject(UserProfile);
			nametext.setText(profile.getString("FirstName")+" "+profile.getString("LastName"));
			
			spinnername.setSelection(spinnernamedata.indexOf(profile.getString("Salutation")));
			
			mobiletext.setText("+"+profile.getJSONObject("Phone").getString("Mobile"));
			
		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse failure the mobile field goes through the prefix setup again, which
			// resets its text to the country prefix.
			setEditText(mobiletext, null);
		}

		// Each add button follows the same steps for the next row: scroll down, reset that row's
		// phone to the prefix in update mode, show its three layouts and focus its name.
		mEmergencyContactAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				myScrollView.scrollTo(0, myScrollView.getMaxScrollAmount());

				// In update mode the row's phone field goes through the prefix setup here, which
				// replaces any text it holds with the country prefix.
				if(typeservice)
				{    setEditText(mEmergencyPhone1, null);	}

				layoutt1.setVisibility(View.VISIBLE);
				layoutd1.setVisibility(View.VISIBLE);
				layoutd11.setVisibility(View.VISIBLE);
				mEmergencyName1.requestFocus();
			}
		});

		mEmergencyContactAdd1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				myScrollView.scrollTo(0, myScrollView.getMaxScrollAmount());

				if(typeservice)
				{    setEditText(mEmergencyPhone2, null);	}

				layoutt2.setVisibility(View.VISIBLE);
				layoutd2.setVisibility(View.VISIBLE);
				layoutd21.setVisibility(View.VISIBLE);
				mEmergencyName2.requestFocus();
			}
		});


		mEmergencyContactAdd2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				myScrollView.scrollTo(0, myScrollView.getMaxScrollAmount());

				if(typeservice)
				{    setEditText(mEmergencyPhone3, null);	}

				layoutt3.setVisibility(View.VISIBLE);
				layoutd3.setVisibility(View.VISIBLE);
				layoutd31.setVisibility(View.VISIBLE);
				mEmergencyName3.requestFocus();
			}
		});

		mEmergencyContactAdd3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				myScrollView.scrollTo(0, myScrollView.getMaxScrollAmount());

				if(typeservice)
				{    setEditText(mEmergencyPhone4, null);	}

				layoutt4.setVisibility(View.VISIBLE);
				layoutd4.setVisibility(View.VISIBLE);
				layoutd41.setVisibility(View.VISIBLE);
				mEmergencyName4.requestFocus();
			}
		});

		mEmergencyContactAdd4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				myScrollView.scrollTo(0, myScrollView.getMaxScrollAmount());

				if(typeservice)
				{    setEditText(mEmergencyPhone5, null);	}

				layoutt5.setVisibility(View.VISIBLE);
				layoutd5.setVisibility(View.VISIBLE);
				layoutd51.setVisibility(View.VISIBLE);
				mEmergencyName5.requestFocus();
			}
		});

		// Family headers set the target pair and clear the email target before opening the picker,
		// so the result fills only the name and number.
		family_title_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(AddMyAlexaEnabled.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
				editTextTempEmail = null;
				editTextTempName = myfamilymname;
				editTextTempPhone = myfamilymmobile;
				doEmailPhoneContactPicker();
			}

		});
		family_title_clear1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(AddMyAlexaEnabled.this, "Trying to connect ", Toast.LENGTH_SHORT).show();

				editTextTempEmail = null;
				editTextTempName = myfamilymname1;
				editTextTempPhone = myfamilymmobile1;
				doEmailPhoneContactPicker();
			}
		});
		family_title_clear2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(AddMyAlexaEnabled.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
				editTextTempEmail = null;
				editTextTempName = myfamilymname2;
				editTextTempPhone = myfamilymmobile2;
				doEmailPhoneContactPicker();
			}
		});
		family_title_clear3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(AddMyAlexaEnabled.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
				editTextTempEmail = null;
				editTextTempName = myfamilymname3;
				editTextTempPhone = myfamilymmobile3;
				doEmailPhoneContactPicker();
			}
		});

		// A plain click empties all three fields of the row; a touch on the header's right
		// drawable is consumed by the touch listener from setContactListner and never reaches this
		// listener.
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

		// Touch listeners are attached after the click listeners, and both stay on the same six
		// headers.
		setContactListner();

	}

	private void setEditText(final EditText tmpEditText, EditText tmpEditPhone) {

		tmpEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Calling setText inside onTextChanged fires the watcher again, but the new text
				// contains a plus, so it stops after one extra call. Example: a cleared field
				// typed with 7 becomes +7, and the cursor moves to index 2, the end.
				if(!s.toString().contains("+")){
					tmpEditText.setText("+"  + s.toString());
					tmpEditText.setSelection(tmpEditText.getText().length());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// An empty country code from AppConfig falls back to +1; otherwise the code is used as
		// given, and if it lacks a plus the watcher adds one as soon as setText runs.
		if (AppConfig.GetCountryZipCode(AddMyAlexaEnabled.this).length() == 0) {
			tmpEditText.setText("+1");
		} else {
			tmpEditText.setText(AppConfig.GetCountryZipCode(AddMyAlexaEnabled.this));
		}

		// Puts the cursor after the prefix so typing continues the number.
		tmpEditText.setSelection(tmpEditText.getText().length());
	}

	/**
	 * Makes a tap on each emergency header's right-hand drawable open the contact picker for that
	 * row, with its name, phone and email as targets.
	 */
	private void setContactListner() {

		emergencyContact_title_clear.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of getCompoundDrawables is the right drawable; the array order is left,
				// top, right, bottom.
				final int DRAWABLE_RIGHT = 2;

				if(event.getAction() == MotionEvent.ACTION_UP) {
					// The hit test runs on finger lift: the tap counts when its raw X is at least
					// the header's right edge minus the drawable width. Example: a right edge of
					// 1,000 and a 48-pixel drawable accept X from 952 on.
					if(event.getRawX() >= (emergencyContact_title_clear.getRight() - emergencyContact_title_clear.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						Toast.makeText(AddMyAlexaEnabled.this, "Trying to connect ", Toast.LENGTH_SHORT).show();

						editTextTempEmail = mEmergencyEmail;
						editTextTempName = mEmergencyName;
						editTextTempPhone = mEmergencyPhone;
						doEmailPhoneContactPicker();

						// Returning true consumes the lift, so the header's click listener does
						// not also clear the row.
						return true;
					}
				}
				// Any other event or position falls through to normal handling, which lets a click
				// clear the row.
				return false;
			}
		});
		emergencyContact_title_clear1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int DRAWABLE_RIGHT = 2;

				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(event.getRawX() >= (emergencyContact_title_clear1.getRight() - emergencyContact_title_clear1.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						Toast.makeText(AddMyAlexaEnabled.this, "Trying to connect ", Toast.LENGTH_SHORT).show();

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
		emergencyContact_title_clear2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int DRAWABLE_RIGHT = 2;

				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(event.getRawX() >= (emergencyContact_title_clear2.getRight() - emergencyContact_title_clear2.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						Toast.makeText(AddMyAlexaEnabled.this, "Trying to connect ", Toast.LENGTH_SHORT).show();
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
		emergencyContact_title_clear3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int DRAWABLE_RIGHT = 2;

				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(event.getRawX() >= (emergencyContact_title_clear3.getRight() - emergencyContact_title_clear3.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						Toast.makeText(AddMyAlexaEnabled.this, "Trying to connect ", Toast.LENGTH_SHORT).show();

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
		emergencyContact_title_clear4.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int DRAWABLE_RIGHT = 2;

				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(event.getRawX() >= (emergencyContact_title_clear4.getRight() - emergencyContact_title_clear4.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						Toast.makeText(AddMyAlexaEnabled.this, "Trying to connect ", Toast.LENGTH_SHORT).show();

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
		emergencyContact_title_clear5.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int DRAWABLE_RIGHT = 2;

				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(event.getRawX() >= (emergencyContact_title_clear5.getRight() - emergencyContact_title_clear5.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						Toast.makeText(AddMyAlexaEnabled.this, "Trying to connect ", Toast.LENGTH_SHORT).show();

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
	}

	/**
	 * Opens the contact picker when READ_CONTACTS is granted, and also when the system says a
	 * rationale should be shown; only otherwise does it request the permission, with code 3, and
	 * that path opens no picker.
	 */
	public void doEmailPhoneContactPicker() {

		if (ContextCompat.checkSelfPermission(AddMyAlexaEnabled.this,
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(AddMyAlexaEnabled.this,
					Manifest.permission.READ_CONTACTS)) {

				getAllContactList();

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(AddMyAlexaEnabled.this,
						new String[] { Manifest.permission.READ_CONTACTS }, 3);
			}
		} else {
			getAllContactList();
		}
	}

	/**
	 * Starts the system contact chooser; the chosen contact URI returns in onActivityResult under
	 * All_CONTACT_PICKER_RESULT.
	 */
	private void getAllContactList() {

		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

		startActivityForResult(contactPickerIntent, All_CONTACT_PICKER_RESULT);
	}

	// Validation...
	private boolean ValidateUI() {

		// Checks run in order and stop at the first failure, so only one field shows an error at a
		// time; the request is sent only when all of them pass. Blank means empty after trimming.
		if (TextUtils.isEmpty(nicknametext.getText().toString().trim())) {
			nicknametext.setError("Nick Name is required");
			return false;
		}

		if (TextUtils.isEmpty(nametext.getText().toString().trim())) {
			nametext.setError("Owner name is required");
			return false;
		}
		
		if (TextUtils.isEmpty(editAddresstext.getText().toString().trim())) {
			editAddresstext.setError("Location Address is required");
			return false;
		}
		 
		// The mobile check rejects only text that contains a letter; a field holding just the plus
		// prefix passes.
		if ( mobiletext.getText().toString().matches(".*[a-zA-Z]+.*") )  {
			//Its has alphabet
			mobiletext.setError("Owner mobile number is required");
			return false;
		}

		// Finally call send data..
		sendDataToServer();
		// onOptionsItemSelected ignores this result, because sending has already started by this
		// point.
		return true;
	}

	// Send data to server...
	private void sendDataToServer() {

		// Builds one JSON request from the form and posts it; the progress dialog is dismissed on
		// every outcome, whether a response, a network error, no connection or a JSON build
		// failure.
		String accountTitle = "Saving your Alexa Device configuration";
		if(typeservice){ accountTitle = "Updating your Alexa Device configuration"; }

		final MaterialDialog materialDialog = new MaterialDialog.Builder(this).title(accountTitle)
				.content(R.string.pleasewait).progress(true, 0).progressIndeterminateStyle(true).contentColor(getResources().getColor(R.color.black))
				.titleColor(getResources().getColor(R.color.black)).show();
		try {
			// Stored IDs default to the string null when absent, and the registration key defaults
			// to empty.
			String userId = App.myPref.getString("UserID", "null");
			String deviceId = App.myPref.getString("DeviceID", "null");
			String regId = App.myPref.getString("regId", "");
			// The phone's last saved position, or 0.0 while no fix has been saved yet.
			Double getCurrentLatitude = TextUtils.isEmpty(App.getPref().getString("prevLatitude")) ? 0.0 : Double.parseDouble(App.getPref().getString("prevLatitude"));
			Double getCurrentLongitude = TextUtils.isEmpty(App.getPref().getString("prevLongitude")) ? 0.0 : Double.parseDouble(App.getPref().getString("prevLongitude"));
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserID", userId);
			jsonObject.put("DeviceID", deviceId);
			jsonObject.put("GCMRegKey", regId);
			jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");

			// Seconds since the epoch, from integer division of milliseconds; e.g. 5,999 ms would
			// give 5.
			long locationTicks = System.currentTimeMillis() / 1000;
			JSONObject location = new JSONObject();
			location.put("Latitude", getCurrentLatitude);
			location.put("Longitude", getCurrentLongitude);
			location.put("Ticks", locationTicks);
			location.put("GPSOn", ResQWatchService.isLocationEnabled(AddMyAlexaEnabled.this));
			jsonObject.put("Location", location);

			// OpType follows the mode, and together with PINNumber in add mode and SerialNo in
			// update mode it tells the two requests apart.
			if(typeservice){ jsonObject.put("OpType", "Update");	}
			else {jsonObject.put("OpType", "Add");	}

			jsonObject.put("PINNumber", pincodedata);

			jsonObject.put("SerialNo", SerialNodata);
			jsonObject.put("NickName", nicknametext.getText().toString().trim());

			JSONObject OwnerInfo = new JSONObject();
			// Salutation is the spinner's selected string, one of the three that init lists.
			OwnerInfo.put("Salutation", spinnername.getSelectedItem().toString());
			OwnerInfo.put("Name", nametext.getText().toString().trim());
			JSONObject Phone=new JSONObject();
			// The mobile is sent with the plus sign that the watcher keeps in the field.
			Phone.put("Mobile", mobiletext.getText().toString().trim());
			OwnerInfo.put("Phone", Phone);
			jsonObject.put("OwnerInfo", OwnerInfo);

			JSONObject Address = new JSONObject();
			// The fallback of 0.0 and empty text is used only if one of these puts throws;
			// org.json leaves out a key whose value is null.
			try{
			Address.put("Latitude", currentlat);
			Address.put("Longitude", currentlong);			
			Address.put("Text", currentaddresstext);
			}
			catch(Exception e)
			{
			Address.put("Latitude", 0.0);
			Address.put("Longitude", 0.0);
			Address.put("Text", "");
			}
			jsonObject.put("Address",Address );

			JSONArray EmergencyContacts = new JSONArray();
			jsonObject.put("EmergencyContacts", EmergencyContacts);
			jsonObject.put("LocationDesc", locationdectext.getText().toString().trim());

			JSONArray FindMyPhone = new JSONArray();
			// A find-my-phone pair is sent only when both its trimmed name and number are
			// non-empty, and pairs are appended in field order. Example: with pairs 0 and 2 filled
			// the array has two entries, so on the next load pair 2 appears in the second fields.
			if ((!myfamilymname.getText().toString().trim().equalsIgnoreCase(""))&&(!myfamilymmobile.getText().toString().trim().equalsIgnoreCase(""))) {
				JSONObject findPhone = new JSONObject();
				findPhone.put("Name", myfamilymname.getText().toString().trim());
				findPhone.put("Mobile", myfamilymmobile.getText().toString().trim());
				FindMyPhone.put(findPhone);
			}
			if ((!myfamilymname1.getText().toString().trim().equalsIgnoreCase(""))&&(!myfamilymmobile1.getText().toString().trim().equalsIgnoreCase(""))) {
				JSONObject findPhone = new JSONObject();
				findPhone.put("Name", myfamilymname1.getText().toString().trim());
				findPhone.put("Mobile", myfamilymmobile1.getText().toString().trim());
				FindMyPhone.put(findPhone);
			}
			if ((!myfamilymname2.getText().toString().trim().equalsIgnoreCase(""))&&(!myfamilymmobile2.getText().toString().trim().equalsIgnoreCase(""))) {
				JSONObject findPhone = new JSONObject();
				findPhone.put("Name", myfamilymname2.getText().toString().trim());
				findPhone.put("Mobile", myfamilymmobile2.getText().toString().trim());
				FindMyPhone.put(findPhone);
			}
			if ((!myfamilymname3.getText().toString().trim().equalsIgnoreCase(""))&&(!myfamilymmobile3.getText().toString().trim().equalsIgnoreCase(""))) {
				JSONObject findPhone = new JSONObject();
				findPhone.put("Name", myfamilymname3.getText().toString().trim());
				findPhone.put("Mobile", myfamilymmobile3.getText().toString().trim());
				FindMyPhone.put(findPhone);
			}
			jsonObject.put("FindMyPhone", FindMyPhone);

			// Logs the full request body at debug level before sending.
			Log.d(TAG, jsonObject.toString());
			String URL = "https://api.service.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/ResQ_AddAlexaDevice";
			// With no network the dialog is closed and the Snackbar shown, and nothing is queued.
			if (AppConfig.isNetworkAvailable(AddMyAlexaEnabled.this)) {
				PostApi jsObjRequest = new PostApi(Request.Method.POST, URL, jsonObject,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								materialDialog.dismiss();
								if (App.Debug) {
									Log.d(TAG, "onResponse" + response.toString());
								}

								try {
									// A response without Status, or with a status other than fail
									// or ok, only closes the progress dialog and leaves the screen
									// open.
									if (response.has("Status")) {
										String status = response.getString("Status");
										if (status.equalsIgnoreCase("fail")) {
											String ErrorMsg = response.getString("ErrorMsg");
											showErrorMessage("Error", ErrorMsg);

										} else if (status.equalsIgnoreCase("ok")) {
											// On ok the server's ErrorMsg is shown as the result
											// message; if that key is missing, getString throws,
											// the catch prints it and the screen stays open.
											String ErrorMsg = response.getString("ErrorMsg");

											// Both outcomes finish with RESULT_CANCELED, so the
											// caller learns what happened only through the STATUS
											// extra: 1 after adding, 2 after updating.
											if(false==typeservice)
											{
												Toast.makeText(getApplicationContext(), ErrorMsg, Toast.LENGTH_SHORT).show();
												Intent returnIntent = new Intent();
												returnIntent.putExtra("STATUS", 1);
												setResult(RESULT_CANCELED, returnIntent);
												finish();
											}
											else
											{
												Toast.makeText(getApplicationContext(), ErrorMsg, Toast.LENGTH_SHORT).show();
												Intent returnIntent = new Intent();
												returnIntent.putExtra("STATUS", 2);
												setResult(RESULT_CANCELED, returnIntent);
												finish();
												}
											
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
						// Every Volley error, including an error status from the server, reaches
						// this listener and gets the same no-connection message.
						Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG).setAction("Action", null).show();
						if (App.Debug) {
							Log.d(TAG, "onErrorResponse" + error.toString());
						}
					}
				});
				// The request runs on the app's shared Volley queue, which delivers both listeners
				// on the main thread, so they can touch views.
				App.getVolleyQueue().add(jsObjRequest);
			} else {
				materialDialog.dismiss();
				Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG).setAction("Action", null).show();
			}
		} catch (JSONException e) {
			// A JSON build failure only prints and closes the dialog, and nothing is sent.
			e.printStackTrace();
			materialDialog.dismiss();
		}
	}

	private void popupAddAlexaEnabled() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		final View confirmPopView = getLayoutInflater().inflate(R.layout.dialog_addalexaenabledsucly, null);
		alertDialogBuilder.setView(confirmPopView);

		LinearLayout nextbutton = (LinearLayout) confirmPopView.findViewById(R.id.nextbutton);

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(false);
		alertDialog.show();

		nextbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent returnIntent = new Intent();
				returnIntent.putExtra("STATUS", 1);
				setResult(RESULT_CANCELED,returnIntent);
				finish();
				alertDialog.dismiss();

			}
		});

	}

	// On back press...
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the screen, with STATUS 0 marking
		// a plain back.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("STATUS",0);
		setResult(RESULT_CANCELED, returnIntent);
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menu_profile supplies the done action that starts validation.
		getMenuInflater().inflate(R.menu.menu_profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {

			int id = item.getItemId();

			//noinspection SimplifiableIfStatement
			if (id == R.id.profile_done) {
				// Done hides the keyboard and then validates; ValidateUI sends the request itself
				// when all checks pass.
				Constants.hidetheAndroidSoftKeyboard(AddMyAlexaEnabled.this);
				ValidateUI();
				return true;
			}

			if (id == android.R.id.home) {
				Constants.hidetheAndroidSoftKeyboard(AddMyAlexaEnabled.this);
				// Up calls the superclass back handling directly, so the STATUS 0 result that this
				// class's onBackPressed sets is not set on this path.
				super.onBackPressed();
				return true;
			}
		} catch (Exception e) {

		}

		// Other items, and any exception caught above, fall back to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		// Any non-OK result, such as a cancelled picker, only logs, so the target fields keep
		// their text.
		if (resultCode == RESULT_OK) {
			Cursor cursor = null;
			switch (requestCode) {
				case PLACE_PICKER_REQUEST:
					if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
						try{
						// Coordinates and address are copied into the fields that sendDataToServer
						// reads, and the address error is cleared; any exception in this block is
						// swallowed.
						final Place place = PlacePicker.getPlace(data, this);
						Toast.makeText(this, String.format("Place: %s", place.getName()), Toast.LENGTH_LONG).show();
						editAddresstext.setError(null);
						editAddresstext.clearFocus();
						
						mPlace = place;
						
						currentlat=place.getLatLng().latitude;
						currentlong=place.getLatLng().longitude;
						currentaddresstext=(String) place.getAddress();
						editAddresstext.setText(place.getAddress());
						}
						catch(Exception e)
						{
							
						}
					}

					break;

				// For a contact pick the emails are read first, then retrieveContactNumber reads
				// the phone numbers from the same stored URI, and each step may open its own list
				// dialog.
				case All_CONTACT_PICKER_RESULT:
					List<String> contactListEmail = new ArrayList<String>();
					String name = "";
					try{
						Uri contactUri = data.getData();
						Log.d(TAG, "Got a contact result: " + contactUri.toString());
						uriContact = contactUri;
						// The last path segment of the contact URI is the contact ID that the
						// email rows are matched on through contact_id.
						String idResults = contactUri.getLastPathSegment();
						cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id=?", new String[]{idResults}, null);

						int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);

						if (cursor != null) {
							// Every email row of the contact is collected in cursor order,
							// duplicates included.
							while (cursor.moveToNext()) {
								contactListEmail.add(cursor.getString(emailIdx));
								Log.d(TAG, "Got email: " + contactListEmail);
							}
							// The display name is read from the contact row itself.
							Cursor temp = getContentResolver().query(contactUri, null, null, null, null);
							if (temp.moveToFirst()) {
								name = temp.getString(temp.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

							}
							temp.close();

						} else {
							Log.d(TAG, "No results");
						}
					} catch (Exception e) {
						Log.d(TAG, "Failed to get email data", e);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
						// The name is written only when non-empty and when a target exists; the
						// finally block runs this even if a query failed.
						if (name != null && !name.equalsIgnoreCase("")) {
							if (editTextTempName != null)
								editTextTempName.setText(name);
						}
						// Only emergency rows set an email target; an empty email list gives a
						// toast, otherwise the user picks one from a dialog.
						if(editTextTempEmail!=null){
							if (contactListEmail.isEmpty()) {
								Toast.makeText(AddMyAlexaEnabled.this, "No Email for Selected Contact", Toast.LENGTH_LONG).show();
							} else {
								showListContact(contactListEmail, "Email",editTextTempEmail);
							}
						}
					}
					// Runs after the finally block whether or not the email step worked, and
					// relies on the uriContact stored above.
					retrieveContactNumber();
					break;
			}
		} else {
			Log.d(TAG, "Warning: activity result not ok");
		}
	}

	/**
	 * Shows the values in a single-choice list; picking one opens a second dialog that echoes the
	 * value, and only that dialog's Ok writes it into the target field. Cancel closes the list
	 * without changes.
	 */
	private void showListContact(List<String> contactList, final String type, final EditText editTextTemp) {
		try {
			android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
					AddMyAlexaEnabled.this);
			alertDialogBuilder.setTitle("Select " + type);
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(AddMyAlexaEnabled.this, android.R.layout.select_dialog_singlechoice);

			for (int i = 0; i < contactList.size(); i++)
				arrayAdapter.add(contactList.get(i));

			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen string is captured in a final local so the confirm dialog's Ok
					// can write it later.
					final String strName = arrayAdapter.getItem(which);
					android.support.v7.app.AlertDialog.Builder builderInner = new android.support.v7.app.AlertDialog.Builder(AddMyAlexaEnabled.this);
					builderInner.setMessage(strName);
					builderInner.setTitle("You have selected  ");
					builderInner.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (type.equalsIgnoreCase("Email")) {
								editTextTemp.setText(strName);

							} else {
								editTextTemp.setText(strName);

							}
							dialog.dismiss();
						}
					});
					builderInner.show();
				}
			});
			alertDialogBuilder.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Looks up the contact's ID from uriContact, then collects all its phone numbers and offers
	 * them in a list for editTextTempPhone; an empty list, including one left empty by a failure,
	 * shows an error dialog instead.
	 */
	private void retrieveContactNumber() {
		List<String> contactListNumber = new ArrayList<String>();
		Cursor cursor = null;
		try {
			// getting contacts ID
			cursor = getContentResolver().query(uriContact, new String[]{ContactsContract.Contacts._ID}, null, null, null);
			if (cursor.moveToFirst()) {
				contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			}
			cursor.close();
			cursor = null;
			Log.d(TAG, "Contact ID: " + contactID);
			// Using the contact ID now we will get contact phone number;
			// the selection matches every phone number of the contact
			cursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND 12", new String[]{contactID},
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String Number = cursor.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					contactListNumber.add(Number);
					Log.d(TAG, "Contact Phone Number: " + Number);

				}
			}
			// Cursors are closed and nulled as soon as they are used, so the finally block only
			// closes one left open by an exception.
			cursor.close();
			cursor = null;
		} catch (Exception e) {
			Log.e(TAG, "Failed to get email data", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// The finally block always ends in exactly one dialog: an error when no number was
			// found, otherwise the number list.
			if (contactListNumber.isEmpty()) {
				showErrorMessage("Error", "No Phone Number for Selected Contact.");
			} else {
				showListContact(contactListNumber, "Phone Number", editTextTempPhone);
			}
		}
	}

	/**
	 * Modal message with a single Ok that only closes it; it is used for a fail status from the
	 * server and for a contact without phone numbers.
	 */
	private void showErrorMessage(String title, String message) {

		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(AddMyAlexaEnabled.this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.show();
	}

}
