/*
 * Shows one incident on a map with the person's name, phone and address, and lets the user report
 * it to the server as police, fire, medical, false alarm or resolved. The intent decides how data
 * arrives: with an "Activity" extra only IncidentCode is taken and getIncidentDetail fetches the
 * rest on each resume; otherwise name, position, address and button flags come from intent extras
 * and the map is requested at once. A successful fetch overwrites the shared fields, greys
 * disabled buttons, asks the map fragment for onMapReady and may schedule a repeating refresh that
 * onPause cancels. The flag strings gate Listener taps into informIncident, whose reply can show
 * IncidentPopup and start a short Bluetooth beacon broadcast through transmitBeacon.
 */
package com.sellario.resQ.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.sellario.resQ.R;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.service.ResQWatchService;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidentDetail extends AppCompatActivity implements OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks {

    private String TAG = "IncidentDetail";
    private String mUserID, mDeviceID;
    /**
     * Starts at 0 and is overwritten from the "Latitude" extra, then from the stored prevLatitude
     * preference before each fetch, then by the incident position in a successful reply;
     * onMapReady centres on it and informIncident sends it.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    private String mName;
    /**
     * Null and "" are both treated as "no description", so the address line then holds only the
     * address or geocoder text.
     */
    private String mLocationDesc= null;
    /**
     * "" means no address came from the intent or the server, which makes the display code fall
     * back to getCompleteAddressString.
     */
    private String maddress="";
    /**
     * Stays null until a non-empty number is found; while null the name label omits the phone
     * line. A reply whose three numbers are all empty leaves the previous value in place.
     */
    private String mPhone = null;
    /**
     * Key of the incident, sent in both the detail request and the report request; it comes from
     * the intent, onNewIntent or the stored "INCIDENTCODE" preference.
     */
    private String IncidentCode;
    private LocationManager manager;


    private ImageView mPoliceButton;
    private ImageView mFireButton;
    private ImageView mAmbulanceButton;
    private ImageView mFalseAlarmButton;
    private ImageView mresolved;

    private Polyline line;
    Geocoder geocoder;

    private TextView incidentname;
    private TextView incidentaddress;

    private ProgressDialog pd;
    private SharedPreferences prefs;

    private GoogleMap mGoogleMap;

    GoogleMap.OnMyLocationChangeListener myLocationChangeListener;

    private View snackView;

    /**
     * The pending timed refresh; mHandler is null until the first reply that asks for a refresh,
     * which onPause checks before removing it.
     */
    Runnable mRunnable;
    Handler mHandler;
    /**
     * Set when a fetch was skipped because the window lacked focus, and cleared by
     * onWindowFocusChanged right before it runs the fetch.
     */
    private boolean fetchOnFocus = false;

    TextView police_text;
    TextView ambulance_text;
    TextView truck_text;
    TextView false_alarm_text;
    TextView resolved_text;

    /**
     * Button flags from the server or the "Icons" extra. "NO" (any case) greys the icon and label,
     * "YES" (any case) lets a tap send a report, and any other value, including the initial "",
     * does neither.
     */
    private String Police = "";
    private String Ambulance = "";
    private String Fire = "";
    private String FalseAlarm = "";
    private String Resolved = "";
    private String Volunteer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up every view by id and would get
        // null otherwise.
        setContentView(R.layout.activity_dash_board);
        init();
        if (App.Debug)
            Log.d(TAG, "onCreate");


        geocoder = new Geocoder(this, Locale.getDefault());
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The "Activity" extra selects the fetch path; its value is never read, only its presence.
        if (getIntent().hasExtra("Activity")) {
            IncidentCode = getIntent().getStringExtra("IncidentCode");
        } else {
            // Missing extras default to 0, which informIncident later reports with GPSOn false.
            mLatitude = getIntent().getDoubleExtra("Latitude", 0);
            mLongitude = getIntent().getDoubleExtra("Longitude", 0);
            mName = getIntent().getStringExtra("Name");

            if (getIntent().hasExtra("Phone")) {
                mPhone = getIntent().getStringExtra("Phone");
            }
            if(getIntent().hasExtra("LocationDesc")) {
                mLocationDesc = getIntent().getStringExtra("LocationDesc");
            }
            if(getIntent().hasExtra("Address")) {
                maddress =getIntent().getStringExtra("Address");
                Log.d(TAG, "onCreate: address"+maddress);
            }

            // All six keys are read before any button is greyed, so a missing key throws before
            // the greying: if "Fire" is absent, Police and Ambulance keep their new values and
            // their taps work, but no icon turns grey.
            if(getIntent().hasExtra("Icons")) {
                try {
                    JSONObject icondetail =   new JSONObject(getIntent().getStringExtra("Icons"));

                    Police = icondetail.getString("Police");
                    Ambulance = icondetail.getString("Ambulance");
                    Fire = icondetail.getString("Fire");
                    FalseAlarm = icondetail.getString("FalseAlarm");
                    Resolved = icondetail.getString("Resolved");
                    Volunteer = icondetail.getString("Volunteer");

                    // Greying only ever changes a view to the grey look; nothing in this class
                    // restores the normal icon or colour.
                    if(Police.equalsIgnoreCase("NO")) {
                        mPoliceButton.setImageResource(R.drawable.ic_police_grey);
                        police_text.setTextColor(ContextCompat.getColor(this, R.color.false_color));
                    }
                    if(Ambulance.equalsIgnoreCase("NO")) {
                        mAmbulanceButton.setImageResource(R.drawable.ic_ambulance_grey);
                        ambulance_text.setTextColor(ContextCompat.getColor(this, R.color.false_color));

                    }
                    if(Fire.equalsIgnoreCase("NO")) {
                        mFireButton.setImageResource(R.drawable.ic_fire_truck_grey);
                        truck_text.setTextColor(ContextCompat.getColor(this, R.color.false_color));

                    }
                    if(FalseAlarm.equalsIgnoreCase("NO")) {
                        mFalseAlarmButton.setImageResource(R.drawable.ic_false_alarm_grey);
                        false_alarm_text.setTextColor(ContextCompat.getColor(this, R.color.false_color));

                    }
                    if(Resolved.equalsIgnoreCase("NO")) {
                        mresolved.setImageResource(R.drawable.ic_resolved_grey);
                        resolved_text.setTextColor(ContextCompat.getColor(this, R.color.false_color));

                    }

                    Log.d(TAG, "onCreate: "+icondetail.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }

            // Read in this branch as well, so a report from the extras path still carries the
            // incident code.
            IncidentCode = getIntent().getStringExtra("IncidentCode");

            ((MapFragment) getFragmentManager().findFragmentById(R.id.dash_board_map)).getMapAsync(this);
        }
        // Assigned after the branch and read by onNewIntent, which needs it for the stored-code
        // fallback.
        prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);

        // Anchor view for every Snackbar this activity shows.
        snackView = findViewById(R.id.dash_map_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (App.Debug)
            Log.d(TAG, "onStart");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: ");

        // getIntent() is not replaced here, so onResume keeps choosing its branch from the intent
        // the activity was first started with.
        if (intent.hasExtra("IncidentCode")) {
            IncidentCode = intent.getStringExtra("IncidentCode");
        } else {
            // Falls back to the stored code; "" when none was stored, in which case no fetch is
            // made.
            IncidentCode = prefs.getString("INCIDENTCODE", "");
        }
        if (!TextUtils.isEmpty(IncidentCode))
            getIncidentDetail();

    }

    @SuppressWarnings("ResourceAsColor")
    public void getIncidentDetail() {
        // Without a network nothing happens here: no dialog, no request and no rescheduled
        // refresh, so a timed refresh chain stops.
        if (AppConfig.isNetworkAvailable(this)) {
            try {
                // Without window focus the fetch waits until the window gets it (onWindowFocusChanged).
                // This applies equally to the first call from onResume, the timed refresh and onNewIntent.
                if (!hasWindowFocus()) {
                    fetchOnFocus = true;
                    return;
                }

                // The dialog is dismissed by both the success and the error listener, so each sent
                // request closes it.
                final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                        .title("Fetching incident detail")
                        .content(R.string.pleasewait)
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .contentColor(getResources().getColor(R.color.black))
                        .titleColor(getResources().getColor(R.color.black))
                        .show();

                // This local shadows the prefs field and reads the same "CreateUser" file.
                SharedPreferences prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);
                String regId = prefs.getString("regId", "");
                JSONObject request = new JSONObject();

                // Identity for the request comes from App.myPref on each call, not from mUserID,
                // which only onResume sets.
                String userID = App.myPref.getString("UserID", "");
                String deviceID = App.myPref.getString("DeviceID", "");

                request.put("UserID", userID);

                request.put("DeviceID", deviceID);

                request.put("GCMRegKey", regId);
                request.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

                request.put("IncidentCode", IncidentCode);

                // Seconds, not milliseconds: 12,345,678 ms becomes 12,345 after the integer
                // division.
                long currenttimestamp = System.currentTimeMillis() / 1000;

                // The request carries the last stored device position, if one was stored, and
                // mLatitude/mLongitude hold it until a successful reply replaces them with the
                // incident position.
                if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                    // Once stored, this position replaces whatever the intent or the previous
                    // reply had put in the fields, and it is what the request's Location carries.
                    mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                    mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                }

                JSONObject locationAttributes = new JSONObject();
                locationAttributes.put("Latitude", mLatitude);
                locationAttributes.put("Longitude", mLongitude);
                locationAttributes.put("Ticks", currenttimestamp);

                request.put("Location", locationAttributes);
                Log.d(TAG, "onResume: "+IncidentCode);

                // Host is fixed and the port comes from AppConfig, so detail and report requests
                // can use different ports.
                String url = "https://apps.helpsignal.example:" + AppConfig.GET_INCIDENT_DETAIL_PORT
                        + "/rest/GetIncidentDetail";

                ((NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(10);

                // The reply handlers run on the main thread through the shared Volley queue, which
                // is why they can touch views directly.
                PostApi jsonRequest = new PostApi(Request.Method.POST, url, request,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                if (App.Debug)
                                    Log.d(TAG, "onResponse" + response);
                                // Dismissed before any parsing, so a reply without Status or Data
                                // still closes the progress dialog.
                                materialDialog.dismiss();


                                try {
                                    // A missing Status, a Status other than "OK" or a missing Data
                                    // changes nothing on screen and schedules no refresh, so
                                    // periodic polling ends there.
                                    if (response.has("Status")) {
                                        String Status = response.getString("Status");
                                        if (Status.equalsIgnoreCase("OK")) {
                                            if (response.has("Data")) {

                                                // Each getJSONObject throws when its key is absent;
                                                // the catch below then swallows it and none of the
                                                // fields are updated.
                                                JSONObject data = response.getJSONObject("Data");
                                                JSONObject location_data   = data.getJSONObject("Location");
                                                JSONObject Incident_data   = data.getJSONObject("Incident");
                                                JSONObject Phone_data   = Incident_data.getJSONObject("Phone");
                                                JSONObject Icons_data   = Incident_data.getJSONObject("Icons");
                                                // Without a "Type" the whole reply is ignored,
                                                // including the refresh count.
                                                if(Incident_data.has("Type")) {

                                                    // A resolved incident removes its stored
                                                    // notifications, shows the popup whose button leads
                                                    // to settings, and schedules no further refresh.
                                                    if(Incident_data.getString("Type").equalsIgnoreCase("Resolved")) {
                                                        App.mDBHandler.deleteNotifications(IncidentCode);
                                                        IncidentPopup("This incident is already resolved , Thank you for being a champion in helping a stranger in need. ");
                                                    }else {

                                                        Log.d(TAG, "" + location_data.get("Latitude"));
                                                        Log.d(TAG, "" + location_data.get("Longitude"));
                                                        // getString also accepts a numeric JSON value by
                                                        // converting it to text, so both "12.5" and 12.5
                                                        // parse to the same double.
                                                        double latitude = Double.parseDouble(location_data.getString("Latitude"));
                                                        double longitude = Double.parseDouble(location_data.getString("Longitude"));
                                                        String locationDesc = location_data.getString("LocationDesc");
                                                        Log.d(TAG, "LocationDesc" + location_data.get("LocationDesc")+locationDesc);
                                                        maddress = location_data.getString("Address");
                                                        String name = Incident_data.getString("HelpRequiredFor");
                                                        String mobile = Phone_data.getString("Mobile");

                                                        String home = Phone_data.getString("Home");
                                                        String work = Phone_data.getString("Work");

                                                        // The fields are overwritten before any view is set,
                                                        // so the text, the map and a later report all use
                                                        // the server's position.
                                                        mLatitude = latitude;
                                                        mLongitude = longitude;
                                                        mName = name;
                                                        mLocationDesc = locationDesc;
                                                        // First non-empty number wins in the order mobile,
                                                        // home, work: mobile "" and home "123" gives "123",
                                                        // and work is not looked at.
                                                        if(!mobile.equalsIgnoreCase("")) {
                                                            mPhone = mobile;
                                                        }else if(!home.equalsIgnoreCase("")) {
                                                            mPhone = home;
                                                        }else if(!work.equalsIgnoreCase("")) {
                                                            mPhone = work;
                                                        }
                                                        if(mPhone!=null)
                                                            incidentname.setText("Name : "+mName +"\nPhone : "+mPhone);
                                                        else
                                                            incidentname.setText("Name : "+mName);
                                                        // The geocoder runs here and again in the chosen
                                                        // branch; when it gives "" the screen shows raw
                                                        // coordinates even if the server sent an address.
                                                        if(!getCompleteAddressString(mLatitude, mLongitude).equalsIgnoreCase("")) {
                                                            if(mLocationDesc != null && !mLocationDesc.equalsIgnoreCase("")) {
                                                                if(maddress.equalsIgnoreCase(""))
                                                                    incidentaddress.setText("Address: "+mLocationDesc +"\n"+getCompleteAddressString(mLatitude, mLongitude));
                                                                else
                                                                    incidentaddress.setText("Address: "+mLocationDesc +"\n"+maddress);
                                                            }else {

                                                                if(maddress.equalsIgnoreCase(""))
                                                                incidentaddress.setText("Address: "+getCompleteAddressString(mLatitude, mLongitude));
                                                                else
                                                                    incidentaddress.setText("Address: "+maddress);
                                                            }
                                                        }
                                                        else
                                                            incidentaddress.setText("Latitude : "+mLatitude+"\nLongitude : "+mLongitude);


                                                        // Read again on every reply, so a flag that turns
                                                        // from "NO" to "YES" enables taps while the icon
                                                        // keeps its grey look.
                                                        Police = Icons_data.getString("Police");
                                                        Ambulance = Icons_data.getString("Ambulance");
                                                        Fire = Icons_data.getString("Fire");
                                                        FalseAlarm = Icons_data.getString("FalseAlarm");
                                                        Resolved = Icons_data.getString("Resolved");
                                                        Volunteer = Icons_data.getString("Volunteer");

                                                        if (Police.equalsIgnoreCase("NO")) {
                                                            mPoliceButton.setImageResource(R.drawable.ic_police_grey);
                                                            police_text.setTextColor(ContextCompat.getColor(IncidentDetail.this, R.color.false_color));
                                                        }
                                                        if (Ambulance.equalsIgnoreCase("NO")) {
                                                            mAmbulanceButton.setImageResource(R.drawable.ic_ambulance_grey);
                                                            ambulance_text.setTextColor(ContextCompat.getColor(IncidentDetail.this, R.color.false_color));

                                                        }
                                                        if (Fire.equalsIgnoreCase("NO")) {
                                                            mFireButton.setImageResource(R.drawable.ic_fire_truck_grey);
                                                            truck_text.setTextColor(ContextCompat.getColor(IncidentDetail.this, R.color.false_color));

                                                        }
                                                        if (FalseAlarm.equalsIgnoreCase("NO")) {
                                                            mFalseAlarmButton.setImageResource(R.drawable.ic_false_alarm_grey);
                                                            false_alarm_text.setTextColor(ContextCompat.getColor(IncidentDetail.this, R.color.false_color));

                                                        }
                                                        if (Resolved.equalsIgnoreCase("NO")) {
                                                            mresolved.setImageResource(R.drawable.ic_resolved_grey);
                                                            resolved_text.setTextColor(ContextCompat.getColor(IncidentDetail.this, R.color.false_color));

                                                        }

                                                        ((MapFragment) getFragmentManager().findFragmentById(R.id.dash_board_map)).getMapAsync(IncidentDetail.this);



                                                        // Called on every full reply even though pd is only
                                                        // ever dismissed here and in the error listener.
                                                        pd.cancel();
                                                        // Seconds until the next fetch; "0" turns the
                                                        // refresh off, and "30" posts the runnable after 30
                                                        // * 1000 = 30000 ms.
                                                        String map_refresh_count = Incident_data.getString("RefreshMap");
                                                        if(!map_refresh_count .equalsIgnoreCase("0")) {
                                                            // A value that is not an integer throws
                                                            // NumberFormatException, which the generic catch
                                                            // below takes, leaving no refresh scheduled.
                                                            int RefreshMap_count = Integer.parseInt(Incident_data.getString("RefreshMap"));
                                                            // Removing the old runnable first keeps at most one
                                                            // refresh pending from this handler.
                                                            if (mHandler != null)
                                                                mHandler.removeCallbacks(mRunnable);
                                                            mHandler = new Handler();
                                                            // mHandler and mRunnable are replaced on every
                                                            // response once the pending refresh is removed,
                                                            // so onPause removes the only one. The runnable
                                                            // clears the map first, so
                                                            // markers reappear only after the next successful
                                                            // fetch calls onMapReady.
                                                            mHandler.postDelayed(mRunnable = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The fetch may be deferred by the focus check,
                                                                    // leaving the map empty until focus returns and the
                                                                    // reply arrives.
                                                                    mGoogleMap.clear();
                                                                    getIncidentDetail();
                                                                }
                                                            }, RefreshMap_count * 1000);
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }, new Response.ErrorListener() {

                    // Any network or server error closes the screen, not just the dialog.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.cancel();

                        materialDialog.dismiss();
                        finish();
                    }
                });

                // Sent through the application-wide Volley queue, so it is not tied to the
                // activity's lifetime.
                App.getVolleyQueue().add(jsonRequest);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain alert whose only button closes it; used only for report failures.
     */
    private void showErrorMessage(String title, String Message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

    /**
     * Ids do not match the field names: the police button is R.id.adddevice, fire R.id.alert,
     * ambulance R.id.mydevices, false alarm R.id.setting and resolved R.id.setting1.
     */
    private void init() {
        mPoliceButton = (ImageView) findViewById(R.id.adddevice);
        mFireButton = (ImageView) findViewById(R.id.alert);
        mAmbulanceButton = (ImageView) findViewById(R.id.mydevices);
        mFalseAlarmButton = (ImageView) findViewById(R.id.setting);
        mresolved = (ImageView) findViewById(R.id.setting1);


        incidentname = (TextView) findViewById(R.id.incident_name);
        incidentaddress = (TextView) findViewById(R.id.incident_address);

        police_text = (TextView) findViewById(R.id.police_text);
        ambulance_text = (TextView) findViewById(R.id.ambulance_text);
        truck_text = (TextView) findViewById(R.id.truck_text);
        false_alarm_text = (TextView) findViewById(R.id.false_alarm_text);
        resolved_text = (TextView) findViewById(R.id.resolved_text);

        // Each button gets its own Listener instance, but all instances share one dispatch by view
        // id, so adding a button means adding a branch there.
        mPoliceButton.setOnClickListener(new Listener());
        mFireButton.setOnClickListener(new Listener());
        mAmbulanceButton.setOnClickListener(new Listener());
        mFalseAlarmButton.setOnClickListener(new Listener());
        mresolved.setOnClickListener(new Listener());

        // Non-cancelable progress dialog with a Holo light theme; it is cancelled after a full
        // fetch or an error.
        pd = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        pd.setMessage("Loading...");
        pd.setCancelable(false);

    }

    @Override
    protected void onResume() {
        // Each resume re-checks location settings and may show the system dialog before anything
        // else.
        super.onResume();
        if (App.Debug)
            Log.d(TAG, "onResume");
        if (!ResQWatchService.isLocationEnabled(this))
            TurnOnGps();
        // These identities are what informIncident sends, so a report made before the first resume
        // would carry null.
        mUserID = App.myPref.getString("UserID", "");
        mDeviceID = App.myPref.getString("DeviceID", "");
        // The fetch path re-fetches on every resume, which also restarts the timed refresh that
        // onPause removed.
        if (getIntent().hasExtra("Activity")) {
            getIncidentDetail();
        } else {
            if (mPhone != null)
                incidentname.setText("Name : "+mName +"\nPhone : "+mPhone);
            else
                incidentname.setText("Name : "+mName);
            // Same address choice as after a fetch but without the coordinate fallback, so a
            // geocoder miss gives just "Address: ".
            if(mLocationDesc != null && !mLocationDesc.equalsIgnoreCase("")){
                if(maddress.equalsIgnoreCase(""))
                    incidentaddress.setText("Address: "+mLocationDesc+"\n"+getCompleteAddressString(mLatitude, mLongitude));
                else
                    incidentaddress.setText("Address: "+mLocationDesc+"\n"+maddress);
            }else {
                if(maddress.equalsIgnoreCase(""))
                    incidentaddress.setText("Address: " + getCompleteAddressString(mLatitude, mLongitude));
                else
                    incidentaddress.setText("Address: " + maddress);
            }


        }
        // Only a notice; the extras path still shows its data offline.
        if (!AppConfig.isNetworkAvailable(this)) {
            Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared first, so a second focus gain does not repeat the fetch.
        if (hasFocus && fetchOnFocus) {
            fetchOnFocus = false;
            getIncidentDetail();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the refresh is cancelled; a request already in flight still delivers its reply.
        if(mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * A new client is built on every call and disconnected once the settings check has answered.
     * The check is issued right after connect() rather than waiting for onConnected.
     */
    void TurnOnGps(){
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        googleApiClient.connect();

        // High accuracy, with 30 s and 5 s intervals, describes the settings being checked; this
        // request never starts location updates.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);


        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks for the dialog to be shown without a "never" option.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // The client is needed only for this one check, so it is dropped as soon as the
                // answer arrives.
                googleApiClient.disconnect();

                result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        Log.d("SUCCESS==========", "initialize location");

                        break;
                    // The system dialog's answer comes back to this activity with request code
                    // 1000; a SendIntentException is ignored, leaving settings unchanged.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        Log.d("RESOLUTION_REQUIRED", "=====showing the user");
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(IncidentDetail.this, 1000);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;

                }
            }
        });

    }

    /**
     * Returns the first geocoder result's lines joined with a newline after each: lines "A" and
     * "B" give "A\nB\n". Returns "" on a null list or any exception, including an empty list,
     * where get(0) throws.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // getFromLocation is synchronous and may use the network, so this call waits on the
            // caller's thread, here the main thread.
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // getMaxAddressLineIndex() is the index of the last line, so it is included
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
                Log.d("address", "" + strReturnedAddress.toString());
            } else {
                // The toast shows only for a null list; an empty list ends in the catch below with
                // no toast.
                Toast.makeText(getApplicationContext(), " No Address Found", Toast.LENGTH_LONG).show();
                Log.d("address", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("address", "Canont get Address!");
        }
        return strAdd;
    }

    /**
     * Runs after every successful fetch. The map is re-centred at zoom 16 on the current
     * mLatitude/mLongitude, then cleared so exactly one incident marker remains. The device's
     * own location is shown only with location permission.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        LatLng pos = new LatLng(mLatitude, mLongitude);
        mGoogleMap = googleMap;
        // Either fine or coarse permission is enough to show the device's dot; without both the
        // map shows only the incident marker.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setOnMyLocationChangeListener(myLocationChangeListener);

        // Moving the camera before clearing is harmless, since clear() removes markers and shapes
        // but not the camera position.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                pos, 16.0f));
        mGoogleMap.clear();


        // Placed at the position captured at the top of the method, the one the camera was centred
        // on.
        MarkerOptions marker = new MarkerOptions().position(pos);
        mGoogleMap.addMarker(marker);
    }

    /**
     * Maps each button to the incident type sent to the server. mPoliceButton carries the police
     * icon, mFireButton fire, mAmbulanceButton ambulance (sent as "Medical"), mFalseAlarmButton
     * false alarm and mresolved resolved. A tap acts only when the matching flag equals "YES",
     * ignoring case.
     */
    class Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatch compares view ids, so the five buttons must keep distinct ids in the
            // layout.
            if (v.getId() == mPoliceButton.getId()) {
                if(Police.equalsIgnoreCase("YES")) {
                    informIncident("Police");
                }
            } else if (v.getId() == mFireButton.getId()) {
                if(Fire.equalsIgnoreCase("YES")) {
                    informIncident("Fire");
                }
            } else if (v.getId() == mAmbulanceButton.getId()) {
                if(Ambulance.equalsIgnoreCase("YES")) {
                    informIncident("Medical");
                }
            } else if (v.getId() == mFalseAlarmButton.getId()) {
                if(FalseAlarm.equalsIgnoreCase("YES")) {
                    informIncident("False Alarm");
                }
            } else if (v.getId() == mresolved.getId()) {
                if(Resolved.equalsIgnoreCase("YES")) {
                    informIncident("Resolved");
                }
            }
        }
    }

    /**
     * Reports the chosen type for IncidentCode; no network means no dialog and no request.
     */
    private void informIncident(final String incidentType) {
        Log.d(TAG, "informIncident: ");
        String url = "https://apps.helpsignal.example:" + AppConfig.REPORT_INCIDENT_TYPE_PORT + "/rest/ReportIncidentType";
        if (AppConfig.isNetworkAvailable(this)) {


            final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                    .title("Informing about the Incident")
                    .content(R.string.pleasewait)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true).cancelable(false)
                    .contentColor(getResources().getColor(R.color.black))
                    .titleColor(getResources().getColor(R.color.black))
                    .show();

            try {
                SharedPreferences prefs = getSharedPreferences("CreateUser", MODE_PRIVATE);
                String regId = prefs.getString("regId", "");

                JSONObject jsonRequest = new JSONObject();

                jsonRequest.put("UserID", mUserID);
                jsonRequest.put("DeviceID", mDeviceID);
                jsonRequest.put("GCMRegKey", regId);
                jsonRequest.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

                long currenttimestamp = System.currentTimeMillis() / 1000;
                JSONObject msgAttributes = new JSONObject();
                // GPSOn is true only when both coordinates are non-zero: latitude 12.9 with
                // longitude 0 sends false. Both branches send the same coordinates and ticks.
                if (mLatitude != 0 && mLongitude != 0) {
                    msgAttributes.put("Latitude", mLatitude);
                    msgAttributes.put("Longitude", mLongitude);
                    msgAttributes.put("Ticks", currenttimestamp);
                    msgAttributes.put("GPSOn", true);


                } else {
                    msgAttributes.put("Latitude", mLatitude);
                    msgAttributes.put("Longitude", mLongitude);
                    msgAttributes.put("Ticks", currenttimestamp);
                    msgAttributes.put("GPSOn", false);
                }
                jsonRequest.put("Location", msgAttributes);
                jsonRequest.put("IncidentCode", IncidentCode);

                jsonRequest.put("IncidentType", incidentType);
                Log.d(TAG, "informIncident: Postdata" + jsonRequest.toString());

                // Checked a second time; on failure an indefinite Snackbar is shown while the
                // dialog opened above stays up.
                if (AppConfig.isNetworkAvailable(this)) {
                    PostApi postApi = new PostApi(Request.Method.POST, url, jsonRequest,
                            new Response.Listener<JSONObject>() {


                                @Override
                                public void onResponse(JSONObject response) {
                                    // Dismissed before parsing, so every reply, valid or not,
                                    // closes the dialog.
                                    materialDialog.dismiss();
                                    Log.d(TAG, "" + response.toString());
                                    try {
                                        if (response.has("Status")) {

                                            String Status = response.getString("Status");

                                            if (Status.equalsIgnoreCase("OK")) {
                                                if (response.has("Data")) {
                                                    JSONObject data   = response.getJSONObject("Data");
                                                    // The popup appears before the beacon starts; its
                                                    // button later opens settings and finishes this
                                                    // screen.
                                                    IncidentPopup(data.getString("ReportMessage"));

                                                    if(data.has("BroadcastUUID")) {
                                                        JSONObject BroadcastUUID   = data.getJSONObject("BroadcastUUID");

                                                        // Unlike the button flags, "YES" is matched
                                                        // case-sensitively here; "yes" logs nothing and
                                                        // starts no beacon.
                                                        if( BroadcastUUID.getString("Present").equals("YES")) {
                                                            Log.e("BroadcastUUID", "Present");
                                                            String Beacon_UUID = BroadcastUUID.getString("UUID");
                                                            String Beacon_Major = BroadcastUUID.getString("Major");
                                                            String Beacon_Minor = BroadcastUUID.getString("Minor");
                                                            Log.e("Beacon Transmittor",Beacon_UUID+"|"+Beacon_Major+"|"+Beacon_Minor);
                                                            transmitBeacon(Beacon_UUID,Beacon_Major,Beacon_Minor);
                                                        }else {
                                                            Log.e("BroadcastUUID", "Absent");
                                                        }
                                                    }
                                                }
                                            } else if (Status.equalsIgnoreCase("fail")) {
                                                // The generic alert shows first; if "ErrorMsg" is
                                                // absent the catch below ends the handler and the
                                                // screen stays open.
                                                showErrorMessage("ERROR", "Fail to get the info");

                                                try {
                                                    if (Status.equalsIgnoreCase("fail")) {

                                                        // With an error message, a toast and a second alert
                                                        // show, then settings open and this activity
                                                        // finishes.
                                                        String errorMsg = response.getString("ErrorMsg");

                                                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                                        showErrorMessage("ERROR", errorMsg);
                                                        Intent toSetting = new Intent(IncidentDetail.this, SettingsNewDesign.class);
                                                        startActivity(toSetting);
                                                        finish();

                                                    } else
                                                        finish();


                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }


                            }, new Response.ErrorListener() {

                        // Errors only close the dialog; the user gets no message and may tap
                        // again.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            materialDialog.dismiss();
                        }
                    });

                    App.getVolleyQueue().add(postApi);
                } else {

                    Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Action", null).show();

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Connection events are not used; TurnOnGps issues its check without waiting for this.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Broadcasts the server's UUID, major and minor as a Bluetooth LE beacon for a fixed time.
     */
    public void transmitBeacon(String Beacon_UUID,String Beacon_Major,String Beacon_Minor) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter adapter = manager.getAdapter();

        // Only logs whether multiple advertisement is supported; advertising is tried whether or
        // not the adapter is enabled.
        if (adapter.isEnabled()) {
            Log.e("isSupported", "" + adapter.isMultipleAdvertisementSupported());
        }
        BeaconTransmitter.checkTransmissionSupported(getBaseContext());



        // The layout string is passed to the parser as given and fixes how the ids below are
        // placed in the advertisement.
        final BeaconTransmitter mBeaconTransmitter = new BeaconTransmitter(this, new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));


        // Id1, Id2 and Id3 come straight from the server strings; type code, manufacturer and
        // power are fixed values.
        Beacon beacon = new Beacon.Builder().setId1(Beacon_UUID).setId2(Beacon_Major).setId3(Beacon_Minor).setBeaconTypeCode(533).setManufacturer(76).setTxPower(-59).build();
        Log.e("started Advertising", Beacon_UUID +" | "+ Beacon_Major +" | "+Beacon_Minor);


        try {
            // A failure to start is caught and logged, so the report flow continues without a
            // beacon.
            mBeaconTransmitter.startAdvertising(beacon);

            // Stop advertising after 15 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBeaconTransmitter.stopAdvertising();

                }
            }, 15000);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Bluetooth Advertising not supported");
        }

    }

    /**
     * Shows msg in a title-less centred dialog; its button closes it, opens SettingsNewDesign and
     * finishes this activity.
     */
    public void IncidentPopup(String msg) {
        Log.d(TAG, "forgotPopup");
        final Dialog dialog = new Dialog(IncidentDetail.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is set to centre gravity before the content view is attached, and the dialog
        // is shown only after its button is wired.
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.forgot_password_popup);


        TextView titletext = (TextView) dialog.findViewById(R.id.forgot_title);
        titletext.setText(msg);
        Button submitButton = (Button) dialog.findViewById(R.id.forgot_passwd_submit);

        // The back key can still close the dialog through Dialog's default cancelable setting,
        // which skips the navigation below.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent toSetting = new Intent(IncidentDetail.this, SettingsNewDesign.class);
                startActivity(toSetting);
                finish();
            }
        });

        dialog.show();
    }
}
