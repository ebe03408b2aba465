package com.sellario.resQ.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's Alexa-enabled devices from the server. A tap opens AddMyAlexaEnabled to update that device; the add
 * button opens it with the PIN the Alexa device gave. The list is fetched again when the form reports a change.
 */
public class MyAlexaEnabled extends AppCompatActivity {

    private static final String TAG = "MyAlexaEnabled";
    private static final int ALEXA_FORM_REQUEST = 1;
    private ListView alexaList;
    private View snackView;
    // The owner's profile from the last list; the form starts from it.
    private String mUserProfile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alexa_enabled);
        setTitle("My Alexa devices");
        snackView = findViewById(R.id.my_alexa_layout);
        alexaList = (ListView) findViewById(R.id.my_alexa_list);
        alexaList.setEmptyView(findViewById(R.id.my_alexa_empty));
        alexaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject stored = new JSONObject().put("Status", "ok").put("Data", parent.getItemAtPosition(position));
                    openForm("jsondatatr", stored.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.add_my_alexa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForm("pincodedata", ((EditText) findViewById(R.id.my_alexa_pin)).getText().toString().trim());
            }
        });
        getMyAlexaDevices();
    }

    private void openForm(String key, String value) {
        Intent intent = new Intent(this, AddMyAlexaEnabled.class);
        intent.putExtra(key, value);
        intent.putExtra("UserProfile", mUserProfile);
        startActivityForResult(intent, ALEXA_FORM_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The form answers RESULT_CANCELED in every case; STATUS 1 (added) or 2 (updated) tells of a change.
        if (requestCode == ALEXA_FORM_REQUEST && data != null && data.getIntExtra("STATUS", 0) != 0) {
            ((EditText) findViewById(R.id.my_alexa_pin)).setText("");
            getMyAlexaDevices();
        }
    }

    /** Posts the user to ResQ_GetMyAlexaDevices and lists each device's nickname and address. */
    private void getMyAlexaDevices() {
        String url = "https://api.service.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/ResQ_GetMyAlexaDevices";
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
            jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");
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
                            JSONArray devices = data.getJSONArray("AlexaDevices");
                            ArrayList<JSONObject> items = new ArrayList<>();
                            for (int i = 0; i < devices.length(); i++) {
                                items.add(devices.getJSONObject(i));
                            }
                            showDevices(items);
                        } else if (status.equalsIgnoreCase("fail")) {
                            Toast.makeText(MyAlexaEnabled.this, response.getString("ErrorMsg"), Toast.LENGTH_SHORT).show();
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

    private void showDevices(ArrayList<JSONObject> devices) {
        alexaList.setAdapter(new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                JSONObject device = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(device.optString("NickName"));
                ((TextView) row.findViewById(android.R.id.text2)).setText(device.optJSONObject("Address") == null
                        ? "" : device.optJSONObject("Address").optString("Text"));
                return row;
            }
        });
    }
}
