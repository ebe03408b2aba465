/*
 * Collects a salutation, first and last name, mobile number and volunteer choice, checks them and
 * posts them with stored IDs and the last saved coordinates to a profile endpoint. Init wires the
 * views, fills the salutation spinner and attaches the submit, phone-field and terms-link
 * listeners. Submit calls validateUI and, only if it passes, sendDataTOServerProfile. An OK status
 * sets IsSETUP to "Done" through the editor made in onCreate, stores phone, name and volunteer
 * flag, and opens SettingsNewDesign; any other status clears IsSETUP and leads to SignInUser.
 */
package com.sellario.resQ.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupUserProfile extends AppCompatActivity {

    private static final String TAG = SetupUserProfile.class.getName();
    private EditText mFirstName, mLastName, mPhoneMobile;
    private Switch mGuardianAngel;
    private Spinner mSalutation;
    private List<String> mSalutations;
    private Button mSubmit;
    /**
     * These default to 1.0 and are sent as they are when no stored prevLatitude exists.
     */
    private double mLatitude = 1.0, mLongitude = 1.0;
    private TextView tc_textView;
    private CheckBox tandc_checkbox;

    /**
     * Editor on App.myPref, created once in onCreate and used by the response handler to record
     * IsSETUP.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_user_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        editor = App.myPref.edit();

        Init();
    }

    private void Init() {
        mSubmit = findViewById(R.id.create_submit);
        mFirstName = findViewById(R.id.profile_name_first);
        mLastName = findViewById(R.id.profile_name_last);
        mPhoneMobile = findViewById(R.id.profile_phone_mobile);
        tc_textView = findViewById(R.id.tandc_text);
        tandc_checkbox = findViewById(R.id.tandc_checkbox);

        // A caller can prefill the first name by passing a "Name" extra.
        if (getIntent().hasExtra("Name")) {
            mFirstName.setText(getIntent().getStringExtra("Name"));
        }
        mSalutation = findViewById(R.id.blood_spinner);
        mSalutations = new ArrayList<>();

        // Three fixed entries. The spinner starts on the first one, so getSelectedItem returns a
        // value when the request is built.
        mSalutations.add("Mr.");
        mSalutations.add("Ms.");
        mSalutations.add("Mrs.");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
                R.layout.bloodgroup_item,
                mSalutations);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.bloodgroup_item);
        mSalutation.setAdapter(spinnerArrayAdapter);

        mGuardianAngel = findViewById(R.id.profile_switch);

        SharedPreferences sharedPreferences = getSharedPreferences("CreateUser", MODE_PRIVATE);
        // The stored UNAME is read once here and captured for the click handler, which sends it as
        // the email; it is empty if none was stored.
        final String uname = sharedPreferences.getString("UNAME", "");

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // validateUI shows its own error and returns false on the first problem, so
                // nothing is sent for an invalid form.
                if (validateUI()) {

                    String firstName = mFirstName.getText().toString();
                    String lastName = mLastName.getText().toString();
                    String pMobile = mPhoneMobile.getText().toString();
                    String email = uname;

                    boolean isWillingToVolunteer = mGuardianAngel.isChecked();


                    sendDataTOServerProfile(firstName, lastName, pMobile, email, isWillingToVolunteer);

                }
            }
        });

        mPhoneMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("beforeTextChanged", s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("onTextChanged", s.toString());
                // An edit that starts at position 0 moves the cursor to the end of the text.
                if (start == 0)
                    Selection.setSelection(mPhoneMobile.getText(), mPhoneMobile.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This keeps a "+" in the field. If the user deletes everything, the text becomes
                // "+"; setText fires the watcher again, but "+" now contains a plus and has length
                // 1, so neither branch acts and the loop stops.
                if (!s.toString().contains("+")) {
                    mPhoneMobile.setText(Html.fromHtml("+"));
                    Selection.setSelection(mPhoneMobile.getText(), mPhoneMobile.getText().length());
                } else if (mPhoneMobile.getText().length() > 1) {
                    Selection.setSelection(mPhoneMobile.getText(), mPhoneMobile.getText().length());
                }
            }
        });
        // Places the cursor at the end before the user starts typing.
        Selection.setSelection(mPhoneMobile.getText(), mPhoneMobile.getText().length());
        mPhoneMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    // Each time the field gains focus, its whole content is replaced with a bold
                    // "+" followed by the trimmed value of AppConfig.GetCountryZipCode.
                    mPhoneMobile.setText(Html.fromHtml("<b>+"+AppConfig.GetCountryZipCode(SetupUserProfile.this).trim()+"</b>"));
                }
            }
        });
        // onCreateActionMode returns false, so the text-selection action mode with copy and paste
        // is not started for this field.
        mPhoneMobile.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        tc_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tandcLink = App.getPref().getString("TandC_LinkAddress", "");
                Log.d(TAG, "onClick: " + tandcLink);
                Uri uri = Uri.parse(tandcLink);
                Intent t_c_link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + tandcLink));
                startActivity(t_c_link);
            }
        });
    }

    /**
     * Checks run in order: first name, terms box, then phone. Only the first failure is reported;
     * e.g. an empty first name with the box unchecked shows only the name error. The last name is
     * never checked.
     */
    private boolean validateUI() {

        boolean truth = true;

        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        String pMobile = mPhoneMobile.getText().toString();

        if (firstName.equalsIgnoreCase("")) {

            mFirstName.setError("Please Enter First Name");
            return false;
        }
        if (!tandc_checkbox.isChecked()){
            Toast.makeText(this, "Please Accept Terms of Service", Toast.LENGTH_LONG).show();
            return false;
        }
        if (pMobile.equalsIgnoreCase("")) {

            mPhoneMobile.setError("Please Enter Your Mobile Number");
            return false;
        } else if (!mPhoneMobile.getText().toString().contains("+")) {
            mPhoneMobile.setError("Please Enter  Mobile with +(Country Code)");
            mPhoneMobile.requestFocus();
            return false;
        }

        return truth;
    }

    private void sendDataTOServerProfile(final String firstName, final String lastName, final String pMobile, String email, final boolean isWillingToVolunteer) {

        if (App.Debug)

            Log.d(TAG, "sendDataTOServer");


        // Stored coordinates are strings parsed to doubles. This parse sits outside the try below,
        // so a value parseDouble cannot read throws out of the click handler.
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {

            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
            Log.e(" Location Details", mLatitude + " | " + mLongitude);

        }
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("CreateUser", MODE_PRIVATE);
            String regId = sharedPreferences.getString("regId", "");

            JSONObject request = new JSONObject();
            // IDs come from App.myPref and default to empty strings, while regId comes from the
            // CreateUser preferences.
            String userId = App.myPref.getString("UserID", "");
            String deviceId = App.myPref.getString("DeviceID", "");

            request.put("UserID", userId);
            request.put("DeviceID", deviceId);
            request.put("GCMRegKey", regId);
            request.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

            // Whole seconds; e.g. 5,250 ms gives 5.
            long ticks = System.currentTimeMillis() / 1000;

            JSONObject locationObj = new JSONObject();
            locationObj.put("Latitude", mLatitude);
            locationObj.put("Longitude", mLongitude);
            locationObj.put("Ticks", ticks);
            request.put("Location", locationObj);

            JSONObject userProfile = new JSONObject();
            userProfile.put("Salutation", mSalutation.getSelectedItem().toString());
            userProfile.put("FirstName", firstName);
            userProfile.put("LastName", lastName);
            // Phone is nested as an object with a Mobile key. The single stored address is sent as
            // both the Home and the Work email.
            JSONObject mobileNObj = new JSONObject();
            mobileNObj.put("Mobile", pMobile);
            userProfile.put("Phone", mobileNObj);
            JSONObject emailObj = new JSONObject();
            emailObj.put("Home", email);
            emailObj.put("Work", email);
            userProfile.put("Email", emailObj);

            userProfile.put("GuardianAngel", isWillingToVolunteer);
            request.put("UserProfile", userProfile);

            if (App.Debug)
                Log.d(TAG, "sendDataTOServer" + request.toString());

            // The port comes from AppConfig and the path selects the profile-setup service.
            String url = "https://apps.backend.example:" + AppConfig.SETUP_USER_PROFILE_PORT + "/rest/SetupUserProfile";
            // The dialog is shown before the connectivity check, so both the online and the
            // offline branch dismiss it.
            final MaterialDialog materialDialog =
                    new MaterialDialog.Builder(this)
                            .title(R.string.profile_dialog)
                            .content(R.string.pleasewait)
                            .progress(true, 0)
                            .progressIndeterminateStyle(true)
                            .contentColor(getResources().getColor(R.color.black))
                            .titleColor(getResources().getColor(R.color.black))
                            .show();
            if (AppConfig.isNetworkAvailable(this)) {

                PostApi postApi = new PostApi(Request.Method.POST, url, request, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        materialDialog.dismiss();

                        if (App.Debug)
                            Log.d(TAG, "PostApi onResponse  " + response.toString());

                        try {
                            if (response.has("Status")) {
                                String Status = response.getString("Status");
                                // Status is compared without regard to case. A response with no
                                // Status only dismisses the dialog and leaves the form in place.
                                if (Status.equalsIgnoreCase("OK")) {


                                    editor.putString("IsSETUP", "Done");
                                    // commit writes synchronously before the next screen starts,
                                    // so IsSETUP is already "Done" when it reads preferences.
                                    editor.commit();
                                    // These keys are kept for later screens and taken from the
                                    // submitted values, not from the response.
                                    App.getPref().put("PhoneNumber", pMobile);
                                    App.getPref().put("NAME", firstName + " " + lastName);
                                    App.getPref().put("isWillingToVolunteer", isWillingToVolunteer);

                                    Intent i = new Intent(SetupUserProfile.this, SettingsNewDesign.class);
                                    startActivity(i);
                                    // finish removes this form from the back stack, so back does
                                    // not return to it.
                                    finish();
                                } else {
                                    Toast.makeText(SetupUserProfile.this, "Please Try again Later ..", Toast.LENGTH_LONG).show();
                                    // Any status other than OK resets IsSETUP to an empty string
                                    // before the error is read.
                                    editor.putString("IsSETUP", "");
                                    editor.commit();
                                    // If ErrorMsg is missing, getString throws, the alert is
                                    // skipped and only the earlier toast and the cleared IsSETUP
                                    // remain.
                                    String errorMsg = response.getString("ErrorMsg");

                                    AlertDialog alertDialog = new AlertDialog.Builder(SetupUserProfile.this).create();
                                    alertDialog.setTitle(errorMsg);
                                    alertDialog.setMessage("Please Try again Later ..");
                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener() {
                                                // Dismissing the alert sends the user to SignInUser
                                                // and closes this form.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                    Intent i = new Intent(SetupUserProfile.this, SignInUser.class);
                                                    startActivity(i);
                                                    finish();
                                                }
                                            });
                                    alertDialog.show();

                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A network or server error leaves preferences untouched and keeps the
                        // user on the form to retry.
                        materialDialog.dismiss();
                        Toast.makeText(SetupUserProfile.this, "Could not connect to Server. Please retry after sometime", Toast.LENGTH_LONG).show();

                        if (App.Debug)

                            Log.d(TAG, "PostApi onErrorResponse  " + error.toString());
                    }
                });
                App.getVolleyQueue().add(postApi);
            } else {
                materialDialog.dismiss();
                // When offline, no request is built or queued; only a short toast is shown.
                Toast.makeText(this, "No Internet Connection ", Toast.LENGTH_SHORT).show();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
