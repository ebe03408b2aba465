package com.sellario.resQ.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.fragment.Interactor;
import com.sellario.resQ.fragment.SellaRioDisplayFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * My devices: the user's ResQ buttons, switches, location buttons and trackers in a grid, and the
 * place where new ones are added.
 */
public class ResQbuttonsGridView extends AppCompatActivity implements Interactor.SellaRio {

    private static final String TAG = "ResQbuttonsGridView";
    private SellaRioDisplayFragment mGrid;
    private View snackView;
    // The owner's profile from the last device list; AddButton starts from it.
    private String mUserProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resq_buttons_grid);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        snackView = findViewById(R.id.buttons_grid_layout);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.buttons_grid_layout, SellaRioDisplayFragment.newInstance(), SellaRioDisplayFragment.TAG)
                    .commitNow();
        }
        mGrid = (SellaRioDisplayFragment) getSupportFragmentManager().findFragmentByTag(SellaRioDisplayFragment.TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return, so a device added, changed or deleted on another screen shows here.
        getMyButtons();
    }

    /** Posts the user to GetMyResQButtons and shows each device's name, kind and serial number. */
    private void getMyButtons() {
        String url = "https://apps.service.example:" + AppConfig.Port_GetMyResQButtons + "/rest/GetMyResQButtons";
        if (!AppConfig.isNetworkAvailable(this)) {
            Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return;
        }
        try {
            SharedPreferences preferences = getSharedPreferences("CreateUser", MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserID", App.myPref.getString("UserID", ""));
            jsonObject.put("DeviceID", App.myPref.getString("DeviceID", ""));
            jsonObject.put("GCMRegKey", preferences.getString("regId", ""));
            jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");
            if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                JSONObject location = new JSONObject();
                location.put("Latitude", Double.parseDouble(App.getPref().getString("prevLatitude")));
                location.put("Longitude", Double.parseDouble(App.getPref().getString("prevLongitude")));
                location.put("Ticks", System.currentTimeMillis() / 1000);
                jsonObject.put("Location", location);
            }
            PostApi postApi = new PostApi(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (App.Debug)
                        Log.d(TAG, "onResponse" + response.toString());
                    try {
                        String status = response.getString("Status");
                        if (status.equalsIgnoreCase("ok")) {
                            JSONObject data = response.getJSONObject("Data");
                            if (data.has("UserProfile"))
                                mUserProfile = data.getJSONObject("UserProfile").toString();
                            JSONArray devices = data.getJSONArray("SmlDevs");
                            ArrayList<String> names = new ArrayList<>();
                            ArrayList<String> kinds = new ArrayList<>();
                            ArrayList<String> serialNumbers = new ArrayList<>();
                            for (int i = 0; i < devices.length(); i++) {
                                JSONObject device = devices.getJSONObject(i);
                                names.add(device.getString("NickName"));
                                kinds.add(device.getString("Type"));
                                serialNumbers.add(device.getString("SerialNo"));
                            }
                            mGrid.setUpAdapter(names, kinds, serialNumbers);
                        } else if (status.equalsIgnoreCase("fail")) {
                            Toast.makeText(ResQbuttonsGridView.this, response.getString("ErrorMsg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            });
            App.getVolleyQueue().add(postApi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_resq_buttons_grid, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add_resq_button) {
            Intent intent = new Intent(this, AddButton.class);
            if (mUserProfile != null)
                intent.putExtra("UserProfile", mUserProfile);
            intent.putExtra("MaxEmergencyContacts", App.myPref.getInt("MaxPanicButtonEmergencyContacts", 6));
            startActivity(intent);
        } else if (id == R.id.add_resq_switch) {
            startActivity(new Intent(this, AddResQSwitch.class));
        } else if (id == R.id.add_location_button) {
            askSerialNo(AddLocationButton.class);
        } else if (id == R.id.add_tracker_button) {
            askSerialNo(AddTrackerButton.class);
        } else if (id == R.id.scan_asset) {
            startActivity(ScanActivity.getStartIntent(this));
        } else if (id == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Location buttons and trackers have no serial field of their own: their forms take the serial number printed on
     * the device as a detected one ("autoDetect" with "SerialNo").
     */
    private void askSerialNo(final Class<?> form) {
        final EditText serialNo = new EditText(this);
        serialNo.setId(R.id.device_serialno);
        serialNo.setHint("Serial no.");
        new AlertDialog.Builder(this)
                .setTitle("Serial no. of the device")
                .setView(serialNo)
                .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ResQbuttonsGridView.this, form);
                        intent.putExtra("autoDetect", true);
                        intent.putExtra("SerialNo", serialNo.getText().toString().trim());
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
