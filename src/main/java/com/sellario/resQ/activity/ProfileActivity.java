package com.sellario.resQ.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's profile as GetUserProfile returns it. "Edit Profile" opens SetupUserProfile to change it.
 */
public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = "ProfileActivity";
    private TextView mName, mMobile, mEmail, mVolunteer;
    private String firstName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        mName = (TextView) findViewById(R.id.profile_full_name);
        mMobile = (TextView) findViewById(R.id.profile_mobile);
        mEmail = (TextView) findViewById(R.id.profile_email);
        mVolunteer = (TextView) findViewById(R.id.profile_volunteer);
        Button edit = (Button) findViewById(R.id.profile_edit_button);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, SetupUserProfile.class);
                intent.putExtra("Name", firstName);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getUserProfile();
    }

    private void getUserProfile() {
        if (!AppConfig.isNetworkAvailable(this)) {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserID", App.myPref.getString("UserID", ""));
            jsonObject.put("DeviceID", App.myPref.getString("DeviceID", ""));
            jsonObject.put("GCMRegKey", App.myPref.getString("regId", ""));
            jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");
            String url = "https://api.safety-alert.example:" + AppConfig.GET_USER_PROFILE_PORT + "/rest/GetUserProfile";
            PostApi jsonRequest = new PostApi(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (App.Debug)
                                Log.d(TAG, "onResponse " + response.toString());
                            try {
                                if (response.getString("Status").equalsIgnoreCase("OK")) {
                                    showProfile(response.getJSONObject("Data").getJSONObject("UserProfile"));
                                } else {
                                    Toast.makeText(ProfileActivity.this, response.getString("ErrorMsg"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(ProfileActivity.this, "Could not connect to Server. Please retry after sometime", Toast.LENGTH_LONG).show();
                }
            });
            App.getVolleyQueue().add(jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showProfile(JSONObject profile) {
        firstName = profile.optString("FirstName");
        mName.setText((profile.optString("Salutation") + " " + firstName + " " + profile.optString("LastName")).trim());
        JSONObject phone = profile.optJSONObject("Phone");
        mMobile.setText("Mobile: " + (phone != null ? phone.optString("Mobile") : ""));
        JSONObject email = profile.optJSONObject("Email");
        mEmail.setText("Email: " + (email != null ? email.optString("Home") : App.myPref.getString("UNAME", "")));
        mVolunteer.setText("Volunteer: " + (profile.optBoolean("GuardianAngel") ? "Yes" : "No"));
    }
}
