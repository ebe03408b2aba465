package com.sellario.resQ.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.app.Constants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own GoogleApiClient connection and failure listener and its own fused
 * LocationListener, so connection events and location fixes arrive as calls on this instance and
 * can update its fields directly.
 */
public class SignInUser extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Log tag for every message this activity writes; filter on "CreateUser" to see them.
     */
    private static final String TAG = "CreateUser";
    /**
     * Request code handed to startActivityForResult by signIn; onActivityResult sends only this
     * code to the Google handler and forwards every other code to the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * One request code is shared by the phone-state/storage request and the fine-location
     * requests, so onRequestPermissionsResult tells them apart by the first permission name rather
     * than by the code.
     */
    private static final int REQUEST_LOCATION_INI = 200;
    private Button mSubmit;
    private Button register;
    private EditText mUsername, mPasswd;
    private TextView mForgotPasswd;
    /**
     * Sent as Name and Passwd in both the sign-in and create-user payloads. For form login
     * mPassword holds the SHA-256 hex of the typed password; the Google and Facebook paths leave
     * it as it is, which is "" unless a form attempt ran first.
     */
    private String mUserName = "", mPassword = "";
    /**
     * Fallback coordinates sent when no fix has been stored; sendSigninDataToServer and
     * updateForgotPassword overwrite them from prevLatitude/prevLongitude before building a
     * request.
     */
    private double mLatitude = 0.1, mLongitude = 0.1;
    /**
     * Becomes true only once READ_PHONE_STATE is granted, either already at onCreate or later in
     * onRequestPermissionsResult; it gates the DeviceName, Phone and DeviceSerialNo fields.
     */
    private boolean permission = false;
    private ProgressDialog mProgressDialog;
    /**
     * Assigned at the end of onCreate and shared by every callback; the puts it collects reach
     * storage only when a later commit runs, such as in handleSignInResult or the OK branches of
     * the server replies.
     */
    private SharedPreferences.Editor editor;
    private GoogleSignInOptions gso;
    protected GoogleApiClient mGoogleApiClient;
    private CallbackManager callbackManager;
    private LoginButton fb_login_button;
    /**
     * Filled by the Google or Facebook handlers; tokenId is sent as LoginToken.TokenID, and
     * personGivenName is passed to SetupUserProfile when no profile exists, staying "" for form
     * login.
     */
    String personName = "", personGivenName = "", personFamilyName = "", personEmail = "", personId = "", tokenId = "";
    /**
     * Static, so the last Facebook access token outlives this activity instance.
     */
    static AccessToken mAccessToken;
    private SignInButton signInButton;
    /**
     * Root layout used as the anchor view for every Snackbar shown here.
     */
    private View snackView;

    /* Google Location Service**/
    protected Location mCurrentLocation;
    /**
     * Set to the local time of the most recent fix, in the default locale's time format.
     */
    protected String mLastUpdateTime;
    /**
     * Built once in createLocationRequest, before the client connects, and reused by every
     * startLocationUpdates call.
     */
    protected LocationRequest mLocationRequest;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Half the update interval: 10000 / 2 = 5000 ms, so fixes never arrive more often than every
     * five seconds.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /* Google Location Service**/


    Point point;
    /**
     * Back-press latch: true for three seconds after the first press, during which a second press
     * exits.
     */
    private Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Standard activity creation; the layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar acts as the action bar but shows no title text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Debug logging throughout is gated by App.Debug.
        if (App.Debug)
            Log.d(TAG, "onCreate ");

        // Must run before onResume, which calls mGoogleApiClient.isConnected() and would fail on a
        // null client.
        buildGoogleApiClient();
        // Clears any cached Facebook session so the Facebook button always starts a fresh login
        // rather than reusing an old token.
        LoginManager.getInstance().logOut();

        // Phone-state and storage are asked for together; until the grant comes back permission
        // stays false, so a sign-in sent meanwhile omits the device identity fields.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_LOCATION_INI);

        } else {
            permission = true;
        }

        // Binds views and wires the register, forgot-password, Google and Facebook handlers.
        Init();
        // Runs after Init, which only registers listeners; editor is read later, when the user
        // acts or a reply arrives.
        editor = App.myPref.edit();
    }

    /**
     * Binds the views and wires every sign-in control except the submit button, which onResume
     * wires. It also runs again from onRequestPermissionsResult after the phone-state grant,
     * re-binding the same views and creating a fresh CallbackManager for the Facebook button.
     */
    private void Init() {

        snackView = findViewById(R.id.signinuser_layout);
        mUsername = (EditText) findViewById(R.id.create_UserID);
        mPasswd = (EditText) findViewById(R.id.create_passwd);
        mSubmit = (Button) findViewById(R.id.create_submit);
        register = (Button) findViewById(R.id.register);
        mForgotPasswd = (TextView) findViewById(R.id.forgotPassword);

        // Opens the registration screen on top of this one; this activity is not finished, so Back
        // returns here.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignInUser.this, CreateUser.class);
                startActivity(intent);
            }
        });

        // Opens the email-only reset dialog built in forgotPassword.
        mForgotPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassword();
            }
        });

        //Google Login
        signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        // Wide, dark-styled Google button.
        signInButton.setStyle(SignInButton.SIZE_WIDE, SignInButton.COLOR_DARK);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks connectivity before launching the Google account picker, so an offline
                // tap shows a dialog instead of starting a sign-in that cannot reach the server.
                if (AppConfig.isNetworkAvailable(SignInUser.this))
                    signIn();
                else {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            SignInUser.this).create();
                    alertDialog.setTitle("Internet Connection");
                    alertDialog.setMessage("Please check your internet connection");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });


        // Reports an app activation event to Facebook analytics.
        AppEventsLogger.activateApp(this);
        // Receives the Facebook login result, which onActivityResult forwards for every request
        // code other than RC_SIGN_IN.
        callbackManager = CallbackManager.Factory.create();

        fb_login_button = (LoginButton) findViewById(R.id.fb_login_button);
        // Only email is requested because the Graph callback uses the account's email as the
        // username sent to the server.
        fb_login_button.setReadPermissions("email");

        // Callback registration
        fb_login_button.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.d(TAG, "onSuccess: ");

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject user, GraphResponse response) {
                                // The token is stored before the Graph error check, so
                                // mAccessToken is updated even when the profile fetch failed.
                                mAccessToken = loginResult.getAccessToken();
                                String userid = mAccessToken.getUserId();

                                // Stores the String.valueOf form of the token object; the same
                                // string becomes tokenId below and is sent as TokenID.
                                App.getPref().put("fb_access_token", String.valueOf(loginResult.getAccessToken()));
                                // When the Graph reply carries an error nothing further happens:
                                // no message is shown and no request is sent.
                                if (response.getError() == null) {
                                    if (AppConfig.isNetworkAvailable(SignInUser.this)) {
                                        try {
                                            // Reading id, name or email throws JSONException when
                                            // that key is absent, and every such case lands in the
                                            // catch below, which reports a missing email.
                                            Log.e("imp : ", userid + "..." + user.getString("id"));

                                            mAccessToken = loginResult.getAccessToken();
                                            Log.d(TAG, "onSuccess: facebook login success " + mAccessToken.getUserId());
                                            tokenId = String.valueOf(loginResult.getAccessToken());
                                            personGivenName = user.getString("name");
                                            // The Facebook email becomes the Name sent to the
                                            // server in place of a typed username.
                                            mUserName = user.getString("email");
                                            editor.putString("UNAME", mUserName);
                                            // mPassword is not set on this path, so it is whatever
                                            // a prior form attempt left, usually "".
                                            editor.putString("PASSWD", mPassword);
                                            // Records which sign-in path was used so the choice is
                                            // available outside this screen.
                                            App.getPref().put(Constants.LOGIN_TYPE, Constants.LOGIN_FACEBOOK);
                                            App.getPref().put("NAME", personGivenName);
                                            // Passes the Facebook type constant; in the fail
                                            // branch of sendSigninDataToServer the type is
                                            // compared, ignoring case, against "FaceBook" to
                                            // decide whether to create an account.
                                            sendSigninDataToServer(Constants.LOGIN_FACEBOOK, tokenId);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Logging out discards the session so the next button
                                            // tap starts a new Facebook login.
                                            LoginManager.getInstance().logOut();
                                            AlertDialog alertDialog = new AlertDialog.Builder(
                                                    SignInUser.this).create();
                                            alertDialog.setTitle("Error");
                                            alertDialog.setMessage("This Facebook Account doesn't have Email-id. Please try login using different account. " +
                                                    " ");
                                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            alertDialog.show();
                                        }

                                    } else {
                                        // Without a connection the Facebook session is dropped
                                        // too, so a retry starts from the login dialog.
                                        LoginManager.getInstance().logOut();
                                        AlertDialog alertDialog = new AlertDialog.Builder(
                                                SignInUser.this).create();
                                        alertDialog.setTitle("Internet Connection");
                                        alertDialog.setMessage("Please check your internet connection");
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();
                                    }
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Asks the Graph API for these profile fields; only id, name and email are read in
                // onCompleted.
                parameters.putString("fields", "id,name, email,gender, birthday, location");
                request.setParameters(parameters);
                // Sends the Graph request in the background; onCompleted is delivered later.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel: ");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "onError: ");
            }

        });

    }

    private void forgotPassword() {

        // Builds a dialog from the tell-friend layout, hides its phone field and reads only the
        // email field, so updateForgotPassword receives the email and usually an empty phone
        // string.
        final Dialog forgotPasswordDialog = new Dialog(this);
        forgotPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        forgotPasswordDialog.setContentView(R.layout.tell_friend_layout);
        forgotPasswordDialog.show();
        final EditText email = (EditText) forgotPasswordDialog.findViewById(R.id.tell_friend_email);
        final EditText phone = (EditText) forgotPasswordDialog.findViewById(R.id.tell_friend_phone);
        // Hidden, so the user can type only the email.
        phone.setVisibility(View.GONE);

        // Keeps a "+" in the phone field and the cursor at its end. setText inside
        // afterTextChanged fires the watcher a second time; that pass finds the "+" and only moves
        // the cursor, so the two calls do not loop.
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("beforeTextChanged", s.toString());
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("onTextChanged", s.toString());
                // Edits at position 0 push the cursor to the end, past the "+".
                if (start == 0) {
                    Selection.setSelection(phone.getText(), phone.getText().length());
                }

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any text lacking "+" is replaced by a lone "+"; for example, clearing the field
                // leaves "+" with the cursor after it.
                if (!s.toString().contains("+")) {
                    phone.setText(Html.fromHtml("+"));
                    Selection.setSelection(phone.getText(), phone.getText().length());
                } else if (phone.getText().length() > 1) {
                    Selection.setSelection(phone.getText(), phone.getText().length());
                }
            }
        });

        Button submit = (Button) forgotPasswordDialog.findViewById(R.id.tell_friend_submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty field and a malformed address both get the same error; only a string
                // matching the email pattern is sent, and the dialog closes right after the
                // request is queued.
                if (!email.getText().toString().equalsIgnoreCase("")) {
                    if (isEmailValid(email.getText().toString())) {

                        updateForgotPassword(email.getText().toString(), phone.getText().toString());
                        forgotPasswordDialog.dismiss();
                    }
                    else {
                        email.setError("Please Enter the Email");
                    }
                } else
                    email.setError("Please Enter the Email");
            }
        });
    }

    /**
     * Posts a JSON body of the form {Location: {Latitude, Longitude, Ticks}, User: {Name}} to the
     * ForgotPassword endpoint on the profile port, and shows the server's ErrorMsg text as a toast
     * for both "ok" and "fail" replies.
     */
    private void updateForgotPassword(String email_phone, String phone) {

        // Indeterminate progress dialog; both Volley listeners dismiss it.
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title("Forgot Password")
                .content(R.string.pleasewait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .contentColor(getResources().getColor(R.color.black))
                .titleColor(getResources().getColor(R.color.black))
                .show();

        final JSONObject jsonObject = new JSONObject();

        String userId = App.myPref.getString("UserID", "null");
        String userDeviceId = App.myPref.getString("DeviceID", "null");
        // Uses the last stored fix when one exists; the values were written by onLocationChanged
        // with String.valueOf, so parseDouble reads them back unchanged, e.g. "12.5" becomes 12.5.
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));

            Log.e(" Location", mLatitude + " | " + mLongitude);
        }

        SharedPreferences prefs = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
        String regId = prefs.getString("regId", "");

        // Ticks are whole seconds: 12345678 ms becomes 12345.
        long timestamp = System.currentTimeMillis() / 1000;

        JSONObject locationObj = new JSONObject();

        try {

            locationObj.put("Latitude", mLatitude);
            locationObj.put("Longitude", mLongitude);
            locationObj.put("Ticks", timestamp);
            jsonObject.put("Location", locationObj);

            JSONArray userArr = new JSONArray();
            JSONObject deviceObj = new JSONObject();
            deviceObj.put("Name", email_phone);
            userArr.put(deviceObj);

            // The User object carries only Name, set to the entered email.
            jsonObject.put("User", deviceObj);

            Log.d(TAG, "updateForgotPassword: " + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The port comes from AppConfig.GET_USER_PROFILE_PORT, not from the PortMapping values
        // stored after sign-in.
        final String url = "https://api.safety-alert.example:" + AppConfig.GET_USER_PROFILE_PORT + "/rest/ForgotPassword";


        if (AppConfig.isNetworkAvailable(this)) {
            PostApi jsonRequest = new PostApi(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            materialDialog.dismiss();
                            if (App.Debug)
                                Log.d(TAG, "onResponse" + response.toString());

                            try {
                                // Both known statuses surface ErrorMsg as a toast; a reply without
                                // Status, or with another status, shows nothing, and a missing
                                // ErrorMsg throws into the catch.
                                if (response.has("Status")) {
                                    String status = response.getString("Status");

                                    if (status.equalsIgnoreCase("fail")) {
                                        String msg = response.getString("ErrorMsg");
                                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                    } else if (status.equalsIgnoreCase("ok")) {
                                        String msg = response.getString("ErrorMsg");
                                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every Volley failure (timeout, HTTP error or unreachable host) is reported
                    // as "No Internet".
                    materialDialog.dismiss();
                    Toast.makeText(SignInUser.this, "No Internet ", Toast.LENGTH_SHORT).show();
                    if (App.Debug)
                        Log.d(TAG, "onErrorResponse" + error.toString());
                }
            });

            App.getVolleyQueue().add(jsonRequest);
        } else {
            // Offline, the request is never queued.
            Toast.makeText(this, "No Internet ", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (App.Debug)
            Log.d(TAG, "onStart ");
    }

    @Override
    protected void onResume() {
        // Location updates are removed in onStop, so they are restarted here when the client is
        // already connected.
        super.onResume();
        if (App.Debug)
            Log.d(TAG, "onResume ");
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }

        // The submit listener is set on every resume; setting it again just replaces the previous
        // one.
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateUI both checks the fields and, as a side effect, fills mUserName and the
                // hashed mPassword that the request sends.
                if (validateUI()) {
                    // Form login sends type "None" with an empty token.
                    sendSigninDataToServer("None", "");
                }
            }
        });
    }

    /**
     * Reconnects location, then accepts the username when it is non-empty and either a valid email
     * or free of ASCII letters, so "+91 98765 43210" passes as a mobile number while "john" fails.
     * On success it hashes the password into mPassword and buffers the credentials in editor.
     */
    private boolean validateUI() {
        //Reconnect to Location Services
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        } else {
            // Reconnecting only starts the connection; updates begin on a later call once the
            // client is connected.
            mGoogleApiClient.connect();
        }
        if (mUsername.getText().toString().isEmpty()) {
            mUsername.setError("Please enter a valid Email or Mobile No");
            return false;
        } else if (!(isEmailValid(mUsername.getText().toString()))) {

            // Matches any string containing at least one ASCII letter, so a non-email that has
            // letters is rejected while digits and symbols only are taken as a phone number.
            if (mUsername.getText().toString().matches(".*[a-zA-Z]+.*")) {
                mUsername.setError("Please enter a Valid EMail format or Mobile");
                return false;
            }
        }

        if (mPasswd.getText().toString().isEmpty()) {
            mPasswd.setError("Please enter your Password.");
            return false;
        } else {
            try {
                mUserName = mUsername.getText().toString();
                // Only the 64-character SHA-256 hex digest of the password is kept and sent, never
                // the typed text.
                mPassword = hash256(mPasswd.getText().toString());

                editor.putString("UNAME", mUserName);
                // Buffered only; these reach storage when the OK branch of sendSigninDataToServer
                // commits.
                editor.putString("PASSED", mPassword);
                App.getPref().put(Constants.LOGIN_TYPE, Constants.LOGIN_NONE);

            } catch (NoSuchAlgorithmException e) {
                // SHA-256 is a required MessageDigest algorithm on the Java platform, so this
                // catch is not expected to run; if it did, validation would still return true with
                // mPassword unchanged.
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Full match against the platform email pattern; shared by validateUI and the forgot-password
     * dialog.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * Builds the sign-in payload, with User {Name, Passwd, LoginToken {Type, TokenID}}, Locations,
     * Device and Application {Version, RelDate, InstallDate}, and posts it to ValidateUser. An OK
     * reply saves IDs and settings and continues to getUserProfile; a fail reply for Google or
     * Facebook may create the account through sendDataToServer.
     */
    private void sendSigninDataToServer(String loginType, String tokenId) {

        if (App.Debug)
            Log.d(TAG, "sendDataToServer ");
        // Refreshes the coordinates from the last stored fix; without one the 0.1 defaults or
        // values left by an earlier call are sent.
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
            mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));

            Log.e(" Location Details", mLatitude + " | " + mLongitude);
        }

        try {

            // Shown before the connectivity check and dismissed by either Volley listener.
            final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                    .title("Signing In")
                    .content(R.string.pleasewait)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .contentColor(getResources().getColor(R.color.black))
                    .titleColor(getResources().getColor(R.color.black))
                    .show();

            final JSONObject jsonObject = new JSONObject();

            JSONObject user = new JSONObject();
            user.put("Name", mUserName);
            user.put("Passwd", mPassword);

            //if google login then send the GoogleToken in "LoginToken"

            JSONObject googleToken = new JSONObject();
            // "None" for form login, otherwise the Google or Facebook type constant the caller
            // passes.
            googleToken.put("Type", loginType);
            // The Google ID token or the Facebook token string; "" for form login.
            googleToken.put("TokenID", tokenId);
            user.put("LoginToken", googleToken);
            jsonObject.put("User", user);


            // create timpestamp
            long timestamp = System.currentTimeMillis() / 1000;

            JSONObject locations = new JSONObject();
            locations.put("Latitude", mLatitude);
            locations.put("Longitude", mLongitude);
            locations.put("Ticks", timestamp);
            jsonObject.put("Locations", locations);

            final SharedPreferences prefs = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
            // The push registration ID saved under "CreateUser" preferences, or "" when none was
            // stored.
            String regId = prefs.getString("regId", "");

            JSONObject device = new JSONObject();
            device.put("ModelNo", Build.MODEL);
            device.put("OS", Build.VERSION.SDK_INT);
            device.put("WiFiMAC", AppConfig.getWiFiMac(this));
            device.put("BleMAC", AppConfig.getBluetoothMac());
            device.put("GPS", AppConfig.getGPSAvail(this));
            device.put("GCMRegKey", regId);
            device.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");

            // Identity fields go out only after READ_PHONE_STATE is granted.
            if (permission) {
                device.put("DeviceName", AppConfig.getPhoneName());
                if (AppConfig.canMakeCalls(this))
                    device.put("Phone", "Yes");
                else
                    device.put("Phone", "No");
                // Serial number obtained through AppConfig.getPhoneNumber with the "IMEI"
                // argument.
                device.put("DeviceSerialNo", AppConfig.getPhoneNumber("IMEI"));

            }

            // Phone number stored elsewhere in App preferences, "" by default.
            device.put("PhoneNumber", App.getPref().getString("PhoneNumber", ""));
            jsonObject.put("Device", device);

            // A NameNotFoundException here jumps to the outer catch, which means the request is
            // never built or sent.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo("com.sellario.resQ", 0);
            // Fixed millisecond timestamp formatted below as RelDate.
            long releaseDate = 1534673593972L;
            Date releasedate = new Date(releaseDate);
            String pattern = "dd-MMM-yyyy";

            // Pattern uses the default locale, so month abbreviations in RelDate follow the device
            // language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            // Install time in milliseconds divided by 1000 and truncated: 1234567 ms gives 1234
            // seconds.
            long firstInstallTime = (long) (pInfo.firstInstallTime / Math.pow(10.0, 3.0));

            JSONObject application = new JSONObject();
            application.put("Version", Constants.version);
            application.put("RelDate", simpleDateFormat.format(releasedate));
            application.put("InstallDate", firstInstallTime);
            jsonObject.put("Application", application);

            if (App.Debug)
                Log.d(TAG, "sendDataToServer " + jsonObject.toString());


            // Fixed endpoint and port in the URL rather than an AppConfig port.
            final String url = "https://api.safety-alert.example:8080/rest/ValidateUser";
            if (AppConfig.isNetworkAvailable(this)) {

                PostApi jsonRequest = new PostApi(Request.Method.POST, url, jsonObject,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(final JSONObject response) {

                                if (App.Debug)
                                    Log.d(TAG, "SignIn User Success Response : " + response.toString());
                                // dismiss can throw IllegalArgumentException when the dialog's
                                // window is no longer attached, for example after the activity was
                                // destroyed; catching it lets the reply still be processed.
                                try {
                                    materialDialog.dismiss();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (response.has("Status")) {
                                        String status = response.getString("Status");

                                        // An OK reply without Data does nothing at all: no
                                        // navigation and no message.
                                        if (status.equalsIgnoreCase("OK")) {
                                            if (response.has("Data")) {

                                                // UserID, DeviceID, DeviceCreatedTime and
                                                // CurrentTime must all be present; any missing key
                                                // throws JSONException, which skips the commit and
                                                // navigation below.
                                                JSONObject joData = response.getJSONObject("Data");
                                                String userId = joData.getString("UserID");
                                                String deviceId = joData.getString("DeviceID");
                                                long deviceCreatedTime = joData.getLong("DeviceCreatedTime");

                                                // Static copies; getUserProfile reads App.USERID for
                                                // its request body.
                                                App.USERID = userId;
                                                App.DEVICEID = deviceId;

                                                //Current Timestamp from the server
                                                long currentTimeStamp = joData.getLong("CurrentTime");

                                                if (App.Debug)
                                                    Log.d(TAG, "userid " + userId + "DeviceID" + deviceId);
                                                if (App.Debug)
                                                    Log.d(TAG, "onResponse: CurrentTime : " + currentTimeStamp + "DeviceCreatedTime : " + deviceCreatedTime);

                                                editor.putString("UserID", userId);
                                                editor.putString("DeviceID", deviceId);

                                                try {
                                                    // Current versionCode saved so a later launch can
                                                    // compare it with the installed version.
                                                    int versionNumber = SignInUser.this.getPackageManager().getPackageInfo(SignInUser.this.getPackageName(), 0).versionCode;
                                                    editor.putInt("versionNumber", versionNumber);
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    e.printStackTrace();
                                                }

                                                // Marks setup as done; getUserProfile resets it to
                                                // "" when the server reports no profile.
                                                editor.putString("IsSETUP", "Done");
                                                editor.putString("Email", mUserName);
                                                editor.putLong("CurrentTime", currentTimeStamp);
                                                editor.putLong("DeviceCreatedTime", deviceCreatedTime);
                                                // Synchronous commit of everything buffered so far,
                                                // including the credentials put by validateUI or the
                                                // Google/Facebook handlers.
                                                editor.commit();

                                                App.getPref().put("email", mUserName);

                                                // PortMapping arrives as a string holding JSON, so
                                                // it is parsed into its own object before its keys
                                                // are copied.
                                                JSONObject portMapping = new JSONObject(joData.getString("PortMapping"));
                                                Log.d("PortMapping", "PortMapping: " + portMapping.toString());

                                                // Port and settings values must be stored before the
                                                // profile request and the screens it opens.
                                                portMapping(portMapping);

                                                // call getUser Profile
                                                getUserProfile(userId, deviceId);
                                            }

                                        } else if (status.equalsIgnoreCase("fail")) {
                                            if (response.has("ErrorMsg")) {
                                                String msg = response.getString("ErrorMsg");
                                                // A missing account on the Google or Facebook path
                                                // triggers account creation with the same type and
                                                // token; the error Snackbar below is still shown.
                                                if(msg.equalsIgnoreCase("User account does not exist.") && (loginType.equalsIgnoreCase("Google") || loginType.equalsIgnoreCase("FaceBook"))) {
                                                    sendDataToServer(loginType,tokenId);
                                                } // check msg is User doesn't exist if Facebook or Google-Then create User account
                                                // Every fail reply with ErrorMsg shows the server
                                                // text until the user dismisses it; a fail reply
                                                // without ErrorMsg shows nothing.
                                                Snackbar.make(snackView, response.getString("ErrorMsg"), Snackbar.LENGTH_INDEFINITE)
                                                        .setAction("Action", null).show();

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
                        // Network or HTTP failure: the dialog closes and a retry message stays on
                        // screen.
                        materialDialog.dismiss();
                        Snackbar.make(snackView, "Could not connect to Server. Please retry after sometime", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Action", null).show();
                        if (App.Debug)
                            Log.d(TAG, "Create User Error Response : " + error);
                    }
                });

                App.getVolleyQueue().add(jsonRequest);

            } else {
                // Offline, both the Facebook and Google sessions are dropped so the next attempt
                // starts a fresh login.
                LoginManager.getInstance().logOut();
                signOut();
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Action", null).show();

            }

        } catch (JSONException e) {
            // Any exception while building the payload skips the request; the dialog shown above
            // stays open in that case.
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the same User, Locations and Device blocks as sendSigninDataToServer, with an
     * Application block holding only Version, to CreateUser on AppConfig.CREATE_USER_PORT. It is
     * called only after a failed social sign-in, when mLatitude/mLongitude were already refreshed
     * from the stored fix, so it does not reload them.
     */
    private void sendDataToServer(String loginType, String tokenId) {

        if (App.Debug)
            Log.d(TAG, "sendDataToServer ");

        try {

            // Separate progress dialog for account creation, dismissed by either listener.
            final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                    .title("Signing In...")
                    .content(R.string.pleasewait)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .contentColor(getResources().getColor(R.color.black))
                    .titleColor(getResources().getColor(R.color.black))
                    .show();

            final JSONObject jsonObject = new JSONObject();

            JSONObject user = new JSONObject();
            user.put("Name", mUserName);
            user.put("Passwd", mPassword);

            //if google login then send the GoogleToken in "LoginToken"

            JSONObject googleToken = new JSONObject();
            googleToken.put("Type", loginType);
            googleToken.put("TokenID", tokenId);
            user.put("LoginToken", googleToken);
            jsonObject.put("User", user);

            // create timpestamp
            long timestamp = System.currentTimeMillis() / 1000;

            JSONObject locations = new JSONObject();
            locations.put("Latitude", mLatitude);
            locations.put("Longitude", mLongitude);
            locations.put("Ticks", timestamp);
            jsonObject.put("Locations", locations);

            final SharedPreferences prefs = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
            // Same registration ID lookup as in sign-in.
            String regId = prefs.getString("regId", "");

            JSONObject device = new JSONObject();
            device.put("ModelNo", Build.MODEL);
            device.put("OS", Build.VERSION.SDK_INT);
            device.put("WiFiMAC", AppConfig.getWiFiMac(this));
            device.put("BleMAC", AppConfig.getBluetoothMac());
            device.put("GPS", AppConfig.getGPSAvail(this));
            device.put("GCMRegKey", regId);
            device.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");

            // Identity fields again depend on the phone-state grant.
            if (permission) {
                device.put("DeviceName", AppConfig.getPhoneName());
                if (AppConfig.canMakeCalls(this))
                    device.put("Phone", "Yes");
                else
                    device.put("Phone", "No");
                device.put("DeviceSerialNo", AppConfig.getPhoneNumber("IMEI"));

            }

            device.put("PhoneNumber", App.getPref().getString("PhoneNumber", ""));
            jsonObject.put("Device", device);

            JSONObject application = new JSONObject();
            application.put("Version", Constants.version);
            jsonObject.put("Application", application);

            if (App.Debug)
                Log.d(TAG, "sendDataToServer " + jsonObject.toString());

            // CreateUser port comes from AppConfig.
            final String url = "https://api.safety-alert.example:" + AppConfig.CREATE_USER_PORT + "/rest/CreateUser";
            if (AppConfig.isNetworkAvailable(this)) {

                PostApi jsonRequest = new PostApi(Request.Method.POST, url, jsonObject,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(final JSONObject response) {

                                if (App.Debug)
                                    Log.d(TAG, "Create User Success Response : " + response.toString());
                                // Dismissed before parsing so the dialog closes even if the body
                                // cannot be read.
                                materialDialog.dismiss();
                                try {
                                    if (response.has("Status")) {
                                        String status = response.getString("Status");

                                        // On OK the new IDs are saved and committed, then the
                                        // PortMapping settings are stored and the profile request
                                        // follows, as in sign-in.
                                        if (status.equalsIgnoreCase("OK")) {
                                            if (response.has("Data")) {

                                                JSONObject joData = response.getJSONObject("Data");
                                                String userId = joData.getString("UserID");
                                                String deviceId = joData.getString("DeviceID");
                                                if (App.Debug)
                                                    Log.d(TAG, "userid " + userId + "DeviceID" + deviceId);
                                                App.USERID = userId;
                                                App.DEVICEID = deviceId;

                                                editor.putString("UserID", userId);
                                                editor.putString("DeviceID", deviceId);
                                                // Commit is needed here because getUserProfile reads
                                                // DeviceID back from App.myPref.
                                                editor.commit();

                                                JSONObject portMapping = new JSONObject(joData.getString("PortMapping"));
                                                Log.d("PortMapping", "PortMapping: " + portMapping.toString());
                                                // Same key-by-key copy as after sign-in.
                                                portMapping(portMapping);

                                                // call getUser Profile
                                                getUserProfile(userId, deviceId);
                                            }

                                        } else if (status.equalsIgnoreCase("fail")) {
                                            // snackbar with error msg from server
                                            Snackbar.make(snackView, response.getString("ErrorMsg"), Snackbar.LENGTH_INDEFINITE)
                                                    .setAction("Action", null).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Connection failure: close the dialog and leave a retry message.
                        materialDialog.dismiss();
                        Snackbar.make(snackView, "Could not connect to Server. Please retry after sometime", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Action", null).show();
                        if (App.Debug)
                            Log.d(TAG, "Create User Error Response : " + error);
                    }
                });

                App.getVolleyQueue().add(jsonRequest);
            } else {
                // Offline the request is skipped and only the message is shown.
                Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Action", null).show();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the SHA-256 digest of the string's bytes in the platform default charset, as
     * lowercase hex, always 64 characters.
     */
    public static String hash256(String base) throws NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        digest.update(base.getBytes());

        return bytesToHex(digest.digest());

    }

    /**
     * Two hex digits per byte. Masking with 0xff turns the signed byte into 0..255, so -1 gives
     * "ff"; a single-digit result is padded, so 10 gives "a" and then "0a".
     */
    public static String bytesToHex(final byte[] hash) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            String hex = Integer.toHexString(0xff & hash[i]);
            if (hex.length() == 1)
                hexString.append('0');
            hexString.append(hex);

        }
        return hexString.toString();
    }

    @Override
    protected void onStop() {
        // Stops location delivery while the screen is not visible; onResume starts it again.
        stopLocationUpdates();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared sign-in and location client with the activity.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Exit needs two Back presses within three seconds. The first press shows a toast and arms the
     * latch, and a posted task disarms it after 3000 ms; a second press inside that window sends
     * the user to the home screen, finishes the activity and ends the process.
     */
    @Override
    public void onBackPressed() {

        if (exit) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // Terminates the whole process after finishing, not just this activity.
            System.exit(0);
        } else {
            Toast.makeText(this, "Press Back again to Exit.",
                    Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    /**
     * Copies each known key present in the server's PortMapping into App preferences; keys absent
     * from the reply leave earlier stored values untouched. Everything runs in one try, so a value
     * of the wrong type stops the copy at that key: for instance an AllowSellaRioFeature of "yes"
     * fails getBoolean, and none of the keys after it are stored.
     */
    private void portMapping(JSONObject portMapping) {
        Log.d(TAG, "portMapping: ");
        try {
            Log.d("PortMapping", "PortMapping: " + portMapping.toString());
            // Only this key is also logged on its own before being stored.
            if (portMapping.has("Port_CreateUser"))
            {
                Log.d("portMapping", "Port_CreateUser: " + portMapping.getString("Port_CreateUser"));
                App.getPref().put("Port_CreateUser", portMapping.getString("Port_CreateUser"));
            }
            if (portMapping.has("Port_SetupUserProfile"))
                App.getPref().put("Port_SetupUserProfile", portMapping.getString("Port_SetupUserProfile"));
            if (portMapping.has("Port_GetUserProfile"))
                App.getPref().put("Port_GetUserProfile", portMapping.getString("Port_GetUserProfile"));
            if (portMapping.has("Port_AddSellaRio"))
                App.getPref().put("Port_AddSellaRio", portMapping.getString("Port_AddSellaRio"));
            if (portMapping.has("Port_GetSellaRioInfo"))
                App.getPref().put("Port_GetSellaRioInfo", portMapping.getString("Port_GetSellaRioInfo"));
            if (portMapping.has("Port_GetMyResQButtons"))
                App.getPref().put("Port_GetMyResQButtons", portMapping.getString("Port_GetMyResQButtons"));
            if (portMapping.has("Port_ReportSellaRioEntry"))
                App.getPref().put("Port_ReportSellaRioEntry", portMapping.getString("Port_ReportSellaRioEntry"));
            if (portMapping.has("Port_ReportSellaRioLoc"))
                App.getPref().put("Port_ReportSellaRioLoc", portMapping.getString("Port_ReportSellaRioLoc"));
            if (portMapping.has("Port_GetIncidentDetail"))
                App.getPref().put("Port_GetIncidentDetail", portMapping.getString("Port_GetIncidentDetail"));
            if (portMapping.has("Port_ReportIncidentType"))
                App.getPref().put("Port_ReportIncidentType", portMapping.getString("Port_ReportIncidentType"));
            if (portMapping.has("Port_VolunteerOps"))
                App.getPref().put("Port_VolunteerOps", portMapping.getString("Port_VolunteerOps"));
            if (portMapping.has("Port_AsyncNotification"))
                App.getPref().put("Port_AsyncNotification", portMapping.getString("Port_AsyncNotification"));
            if (portMapping.has("Port_TestSellaRio"))
                App.getPref().put("Port_TestSellaRio", portMapping.getString("Port_TestSellaRio"));
            if (portMapping.has("Port_DeleteSellaRio"))
                App.getPref().put("Port_DeleteSellaRio", portMapping.getString("Port_DeleteSellaRio"));
            if (portMapping.has("Port_AddSafePlace"))
                App.getPref().put("Port_AddSafePlace", portMapping.getString("Port_AddSafePlace"));
            if (portMapping.has("Port_SafePlaceNotify"))
                App.getPref().put("Port_SafePlaceNotify", portMapping.getString("Port_SafePlaceNotify"));
            if (portMapping.has("EgressSMSPhoneNumber"))
                App.getPref().put("EgressSMSPhoneNumber", portMapping.getString("EgressSMSPhoneNumber"));
            if (portMapping.has("Port_ReportDeviceLocation"))
                App.getPref().put("Port_ReportDeviceLocation", portMapping.getString("Port_ReportDeviceLocation"));
            if (portMapping.has("FAQ_LinkAddress"))
                App.getPref().put("FAQ_LinkAddress", portMapping.getString("FAQ_LinkAddress"));
            // Stored as a boolean; getBoolean also accepts the strings "true" and "false" in any
            // case.
            if (portMapping.has("AllowSellaRioFeature"))
                App.getPref().put("AllowSellaRioFeature", portMapping.getBoolean("AllowSellaRioFeature"));
            if (portMapping.has("EgressSMSPhoneNumber"))
                App.getPref().put("EgressSMSPhoneNumber", portMapping.getString("EgressSMSPhoneNumber"));
            if (portMapping.has("TandC_LinkAddress"))
                App.getPref().put("TandC_LinkAddress", portMapping.getString("TandC_LinkAddress"));
            if (portMapping.has("Privacy_LinkAddress"))
                App.getPref().put("Privacy_LinkAddress", portMapping.getString("Privacy_LinkAddress"));
            if (portMapping.has("BuyButton"))
                App.getPref().put("BuyButton", portMapping.getString("BuyButton"));
            // Stored as an int; when the key is absent the limit defaults to 6.
            if (portMapping.has("MaxPanicButtonEmergencyContacts"))
                App.getPref().put("MaxPanicButtonEmergencyContacts", portMapping.getInt("MaxPanicButtonEmergencyContacts"));
            else {
                App.getPref().put("MaxPanicButtonEmergencyContacts", 6);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The same request code covers both the phone-state/storage request in onCreate and the
        // fine-location requests. Only the phone-state request, which lists READ_PHONE_STATE
        // first, decides permission, from the first entry of grantResults.
        if (requestCode == REQUEST_LOCATION_INI && permissions.length > 0
                && Manifest.permission.READ_PHONE_STATE.equals(permissions[0])) {
            // Only the first result is checked, which belongs to READ_PHONE_STATE; the storage
            // result in the second slot does not affect the flag.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permission = true;
                // Init re-binds the same views, so the submit listener set in onResume stays on
                // its button. A fine-location grant does not reach this branch, so updates start
                // on the next onResume or validateUI call.
                Init();

            } else {
                permission = false;
            }
        }
    }


    /**
     * Fetches the profile after a successful sign-in or account creation and picks the next
     * screen. An OK reply stores the full name when present and opens SettingsNewDesign; a fail
     * reply about location also opens settings; a fail reply saying the profile is missing clears
     * IsSETUP and opens SetupUserProfile. Any other fail message leaves the user on this screen
     * with no message.
     */
    private void getUserProfile(final String userID, final String deviceID) {
        String GET_URL = "https://api.safety-alert.example:" + AppConfig.GET_USER_PROFILE_PORT + "/rest/GetUserProfile";
        if (AppConfig.isNetworkAvailable(this)) {

            try {
                SharedPreferences prefs = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
                String regId = prefs.getString("regId", "");

                JSONObject jsonObject = new JSONObject();
                // Reads the static App.USERID rather than the userID argument; both callers set it
                // to the same value just before calling.
                jsonObject.put("UserID", App.USERID);
                // Read back from preferences, which both callers commit immediately before this
                // call.
                jsonObject.put("DeviceID", App.myPref.getString("DeviceID", ""));
                jsonObject.put("GCMRegKey", regId);
                jsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_NUMBER");

                // The Location block is added only when a fix has been stored; otherwise the
                // request carries no location.
                if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
                    double mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                    double mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                    Log.e(" Location Details", mLatitude + " | " + mLongitude);

                    long timestamp = System.currentTimeMillis() / 1000;

                    JSONObject locations = new JSONObject();
                    locations.put("Latitude", mLatitude);
                    locations.put("Longitude", mLongitude);
                    locations.put("Ticks", timestamp);
                    jsonObject.put("Location", locations);
                }

                // Second connectivity check; offline here shows the Snackbar instead of queueing.
                if (AppConfig.isNetworkAvailable(this)) {

                    PostApi jsonRequest = new PostApi(Request.Method.POST, GET_URL, jsonObject,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {

                                    // Profile replies are logged under a separate tag, always, not
                                    // only in debug.
                                    Log.d("ProfileActivity", "" + response.toString());
                                    try {
                                        if (response.has("Status")) {
                                            String status = response.getString("Status");
                                            if (status.equalsIgnoreCase("OK")) {
                                                if (response.has("Data")) {
                                                    JSONObject dataOBJ = response.getJSONObject("Data");
                                                    if (dataOBJ.has("UserProfile")) {
                                                        JSONObject userProfileOBJ = dataOBJ.getJSONObject("UserProfile");
                                                        if(userProfileOBJ.has("FirstName")) {
                                                            // LastName is read without a has check, so a profile
                                                            // with FirstName but no LastName throws into the
                                                            // outer catch and the navigation below is skipped.
                                                            String sname = userProfileOBJ.getString("FirstName") + " " + userProfileOBJ.getString("LastName");
                                                            App.getPref().put("NAME", sname);
                                                        }
                                                    }
                                                }
                                                //move to settings
                                                Intent intent = new Intent(SignInUser.this, SettingsNewDesign.class);
                                                intent.putExtra("UserID", userID);
                                                intent.putExtra("DeviceID", deviceID);
                                                // The IDs go to the settings screen as extras;
                                                // finish removes sign-in from the back stack.
                                                startActivity(intent);
                                                finish();
                                            }
                                            else if (status.equalsIgnoreCase("fail")) {

                                                try {
                                                    if (status.equalsIgnoreCase("fail")) {
                                                        String errorMsg = response.getString("ErrorMsg");
                                                        // A location-only failure is treated as a signed-in
                                                        // user, so settings still opens.
                                                        if(errorMsg.equalsIgnoreCase("Invalid GPS Location") || errorMsg.equalsIgnoreCase("Please turn on your Location Service.")) {
                                                            Intent intent = new Intent(SignInUser.this, SettingsNewDesign.class);
                                                            intent.putExtra("UserID", userID);
                                                            intent.putExtra("DeviceID", deviceID);
                                                            startActivity(intent);
                                                            finish();
                                                        }

                                                        else if (errorMsg.equalsIgnoreCase("User Profile does not exist") || errorMsg.equalsIgnoreCase("User Profile has not been set")) {
                                                            // Undoes the "Done" mark set during sign-in, since
                                                            // the profile still has to be completed.
                                                            editor.putString("IsSETUP", "");
                                                            editor.commit();
                                                            Intent intent = new Intent(SignInUser.this, SetupUserProfile.class);
                                                            // Prefills the name with the Google or Facebook
                                                            // given name, "" for form login.
                                                            intent.putExtra("Name", personGivenName);
                                                            startActivity(intent);
                                                            finish();
                                                        }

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

                        // The sign-in dialog has already been dismissed, so the user is told here.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Snackbar.make(snackView, "Could not connect to Server. Please retry after sometime", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Action", null).show();
                        }
                    });

                    App.getVolleyQueue().add(jsonRequest);

                } else {

                    Snackbar.make(snackView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Action", null).show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    //**************Google Location Service**************

    protected void startLocationUpdates() {
        // Requests fine location when missing, using the shared code; otherwise subscribes this
        // activity to fused updates with mLocationRequest. Callers check that the client is
        // connected first.
        Log.d(TAG, "startLocationUpdates: ");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_INI);

        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Removal is guarded by the connection check, because the fused API needs a connected client.
     */
    protected void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates: ");
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * One client carries both the Google sign-in API and the location API. enableAutoManage ties
     * its connection to this activity's lifecycle and routes unresolved connection failures to
     * onConnectionFailed. createLocationRequest runs before connect so mLocationRequest exists by
     * the time onConnected or onResume uses it.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(LocationServices.API)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Must precede connect; startLocationUpdates passes mLocationRequest straight to the fused
        // API.
        createLocationRequest();
        mGoogleApiClient.connect();
    }

    protected void createLocationRequest() {
        Log.d(TAG, "createLocationRequest: ");
        // 10000 ms target interval, 5000 ms floor, high-accuracy priority.
        mLocationRequest = new LocationRequest();
        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // High accuracy prefers GPS-level fixes when available.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");
        initialiseGoogleClient();
    }

    /**
     * Asks for fine location when it is missing; otherwise, only while no location is held yet,
     * takes the last known fix, which can be null when none exists. This seeded value is not
     * written to preferences; only onLocationChanged does that.
     */
    private void initialiseGoogleClient() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_INI);

        } else if (mCurrentLocation == null) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // Time of the seeded fix, in the default locale's time format.
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        // Reconnects at once after a suspension so location and sign-in keep working.
        mGoogleApiClient.connect();

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: ");
        // Keeps the newest fix and saves its coordinates as strings; every request builder parses
        // these back, so the latest fix is what the server sees.
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        App.getPref().put("prevLatitude", String.valueOf(mCurrentLocation.getLatitude()));
        App.getPref().put("prevLongitude", String.valueOf(mCurrentLocation.getLongitude()));


    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Failures are only logged; there is no retry or resolution here.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

    }

    /**
     * On success copies the Google profile into the shared fields, uses the email as the username,
     * commits the buffered preferences and sends the ID token to the server. A failed or cancelled
     * picker is only logged, with no message to the user.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {
            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();
            personName = acct.getDisplayName();
            personGivenName = acct.getGivenName();
            personFamilyName = acct.getFamilyName();
            personEmail = acct.getEmail();
            personId = acct.getId();
            Uri personPhoto = acct.getPhotoUrl();
            tokenId = acct.getIdToken();

            Log.d(TAG, "handleSignInResult: personName " + personName);
            Log.d(TAG, "handleSignInResult: personGivenName " + personGivenName);
            Log.d(TAG, "handleSignInResult: personFamilyName " + personFamilyName);
            Log.d(TAG, "handleSignInResult: personEmail " + personEmail);
            Log.d(TAG, "handleSignInResult: personId " + personId);
            Log.d(TAG, "handleSignInResult: personPhoto " + personPhoto);
            // Logs only whether a token arrived, not the token itself.
            Log.d(TAG, "handleSignInResult: tokenId received " + (tokenId != null));

            // The Google email becomes the Name sent to the server.
            mUserName = personEmail;
            editor.putString("UNAME", mUserName);
            editor.putString("PASSWD", mPassword);
            App.getPref().put(Constants.LOGIN_TYPE, Constants.LOGIN_GOOGLE);
            App.getPref().put("NAME", personGivenName);
            // Commits the credentials and login type before the network call starts.
            editor.commit();

            // Passes the Google type constant and the ID token, which sendSigninDataToServer sends
            // as LoginToken.
            sendSigninDataToServer(Constants.LOGIN_GOOGLE, tokenId);

        }
    }

    /**
     * Launches the Google account picker; its result returns through onActivityResult with
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);

    }

    /**
     * Signs out of the Google account on the shared client; the result status is not examined.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }

    /**
     * Revokes the app's access to the Google account; the callback ignores the returned status.
     */
    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }

    /**
     * Creates the progress dialog once and reuses it; hideProgressDialog only hides it, so the
     * same instance can be shown again.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // hide keeps the dialog instance, unlike dismiss.
            mProgressDialog.hide();
        }
    }

    /**
     * Shows the Google button only while signed out.
     */
    private void updateUI(boolean signedIn) {
        if (signedIn) {
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call is kept so fragments and other result consumers also see the result.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // Google results are read from the returned intent and passed to handleSignInResult;
            // other request codes go to the Facebook callback manager.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            int statusCode = result.getStatus().getStatusCode();
            handleSignInResult(result);
        } else {
            // Required for the Facebook login button or LoginManager callbacks to fire.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Computes a Base64 SHA-1 hash of each signing certificate of the installed package and logs
     * it. Returns the hash of the last certificate, or null when the package lookup or digest
     * fails.
     */
    public static String printKeyHash(Activity context) {
        PackageInfo packageInfo;
        String key = null;
        try {

            String packageName = context.getApplicationContext().getPackageName();
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            Log.e("Package Name=", context.getApplicationContext().getPackageName());
            Log.e("Package Name=", context.getApplicationContext().getPackageName());

            for (Signature signature : packageInfo.signatures) {
                // The "SHA" algorithm name resolves to SHA-1 in the Java platform.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the output with a newline. A 20-byte SHA-1 digest gives 28
                // characters before that newline.
                key = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.e("Key Hash=", key);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("Name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

        return key;
    }

    /**
     * Registers a LoginManager callback that runs the same Graph "me" flow as the button callback
     * in Init. A missing profile field is only printed, not shown or logged out, and cancel or
     * error shows a toast. It also replaces callbackManager, so results forwarded afterwards reach
     * this callback.
     */
    protected void facebookSDKInitialize() {
        AppEventsLogger.activateApp(this);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject user, GraphResponse response) {
                                // Token kept before the Graph error check, as in the button flow.
                                mAccessToken = loginResult.getAccessToken();
                                String userid = mAccessToken.getUserId();

                                App.getPref().put("fb_access_token", String.valueOf(loginResult.getAccessToken()));
                                if (response.getError() == null) {
                                    if (AppConfig.isNetworkAvailable(SignInUser.this)) {
                                        try {
                                            Log.e("imp : ", userid + "..." + user.getString("id"));
                                            mAccessToken = loginResult.getAccessToken();
                                            Log.d(TAG, "onSuccess: facebook login success " + mAccessToken.getUserId());
                                            tokenId = String.valueOf(loginResult.getAccessToken());
                                            // Given name is kept in memory here, not stored as
                                            // NAME.
                                            personGivenName = user.getString("name");
                                            mUserName = user.getString("email");
                                            editor.putString("UNAME", mUserName);
                                            editor.putString("PASSWD", mPassword);
                                            App.getPref().put(Constants.LOGIN_TYPE, Constants.LOGIN_FACEBOOK);
                                            // Continues sign-in with the Facebook token string,
                                            // same as the button path.
                                            sendSigninDataToServer(Constants.LOGIN_FACEBOOK, tokenId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else {

                                        AlertDialog alertDialog = new AlertDialog.Builder(
                                                SignInUser.this).create();
                                        alertDialog.setTitle("Internet Connection");
                                        alertDialog.setMessage("Please check your internet connection");
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();
                                    }
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name, email,gender, birthday, location");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // User closed the Facebook dialog without logging in.
                Toast.makeText(getApplicationContext(), "FaceBook Login cancel", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "onCancel: facebook login");
            }

            @Override
            public void onError(FacebookException exception) {
                // SDK or network failure during Facebook login.
                Toast.makeText(getApplicationContext(), "Unable to Login in Facebook", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "onError: Facebook login");
            }
        });
    }
    /**
     * Starts a Facebook login from this activity through LoginManager; the result comes back
     * through onActivityResult to callbackManager.
     */
    private void getFBLogin() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile, email"));
    }
}
