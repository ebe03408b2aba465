/*
 * Runs a two-step barcode pairing screen: the camera view passes each decoded code to
 * handleResult, which fills the tracker field first and, after the user taps the asset header, the
 * asset field. The flags isFirstTab, isTrackerIdentified and isAssetIdentified decide which field
 * a scan fills and when the advance button appears, which happens only once both codes are set.
 * Pressing advance builds a JSON body from stored user and device IDs, the last saved coordinates
 * and both displayed barcodes, and posts it. An "ok" status shows the server text and calls
 * resetState, which returns to the tracker step with both fields cleared. The camera starts in
 * onResume and stops in onPause, so init must create the scanner view before either runs.
 */
package com.sellario.resQ.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.Result;
import com.sellario.resQ.R;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;

import java.util.Objects;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private static final String TAG = ScanActivity.class.getSimpleName();
    private TextView tvAsset;
    private TextView tvTracker;
    private TextView tvTag;
    private FloatingActionButton fabAdvance, fabReturn;
    /**
     * True means the next scan fills the tracker field and false means the asset field; it starts
     * true, so the first scan is always taken as the tracker.
     */
    private boolean isFirstTab = true;
    private LinearLayout assetLL, trackerLL;
    private ZXingScannerView mScannerView;                 // Scanner View
    private FrameLayout frameLayout;                       // Scanner container
    /**
     * Set by the first tracker scan and cleared by resetState; the asset header refuses to switch
     * tabs while it is false.
     */
    private boolean isTrackerIdentified;
    private boolean isAssetIdentified;
    /**
     * These stay at the Java default of 0.0 unless a stored prevLatitude is found when the request
     * is built.
     */
    private double mLatitude, mLongitude;
    private View snackView;

    // Static Methods
    public static Intent getStartIntent(Context context) {
        // Explicit intent that other screens use to open this activity.
        return new Intent(context, ScanActivity.class);
    }

    // Activity States
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // init must run first because setUpViewState colours trackerLL and assetLL and sets tvTag,
        // and those are only looked up in init.
        init();
        setUpViewState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The result handler is registered again on every resume, before the camera starts. The
        // header click handlers call resumeCameraPreview to scan again after a result.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the camera while the screen is not visible; onResume starts it again.
        mScannerView.stopCamera();
    }

    private void setUpViewState() {
        // The active step's header gets colorPrimary and the other gets gray, and the tag text
        // names the code being scanned.
        if (isFirstTab) {
            trackerLL.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            assetLL.setBackgroundColor(getResources().getColor(R.color.gray));
            tvTag.setText("Scanning Tracker...");
        } else {
            assetLL.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            trackerLL.setBackgroundColor(getResources().getColor(R.color.gray));
            tvTag.setText("Scanning Asset...");
        }
    }

    private void init() {

        // The scanner view is created in code and placed inside frame_container, so the layout
        // only needs to provide the empty container.
        mScannerView = new ZXingScannerView(this);
        frameLayout = (FrameLayout) findViewById(R.id.frame_container);
        frameLayout.addView(mScannerView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        assetLL = (LinearLayout) findViewById(R.id.header_ll_asset);
        trackerLL = (LinearLayout) findViewById(R.id.header_ll_tracker);
        tvAsset = (TextView) findViewById(R.id.tv_asset);
        tvTracker = (TextView) findViewById(R.id.tv_tracker);
        tvTag = (TextView) findViewById(R.id.tv_tag);
        fabAdvance = (FloatingActionButton) findViewById(R.id.fab_check_scan);
        fabReturn = (FloatingActionButton) findViewById(R.id.fab_return);
        snackView = findViewById(R.id.snackView);

        // Return discards both scans and goes back to the tracker step.
        fabReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetState();
            }
        });
        // Advance is only made visible once both codes are scanned, so a tap here sends a complete
        // pair.
        fabAdvance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeLabelAssetApiCall();
            }
        });

        setSupportActionBar(toolbar);
        // requireNonNull throws if no action bar is present; the toolbar set on the line above
        // supplies one.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_white_24px));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.scan_code));

        // The tracker step can always be chosen again. It re-arms the scanner so the next code
        // replaces the tracker value.
        trackerLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFirstTab = true;
                setUpViewState();
                mScannerView.resumeCameraPreview(ScanActivity.this);
            }
        });
        assetLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to the asset step is allowed only after a tracker code has been
                // scanned; otherwise a toast asks for the tracker first.
                if (isTrackerIdentified) {
                    isFirstTab = false;
                    setUpViewState();
                    mScannerView.resumeCameraPreview(ScanActivity.this);
                } else {
                    Toast.makeText(getApplicationContext(), "Please scan Tracker to proceed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void makeLabelAssetApiCall() {


        // The progress dialog is shown before the body is built. The response, error and offline
        // branches each dismiss it.
        final MaterialDialog materialDialog =
                new MaterialDialog.Builder(this)
                        .title("Verifying Bar Codes")
                        .content(R.string.pleasewait)
                        .progress(true, 0)
                        .progressIndeterminateStyle(true)
                        .contentColor(getResources().getColor(R.color.black))
                        .titleColor(getResources().getColor(R.color.black))
                        .show();
        if (App.Debug)
            Log.d(TAG, "verifyBarCodes");


        final JSONObject request = new JSONObject();
        try {
            final SharedPreferences sharedPreferences = getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
            String regId = sharedPreferences.getString("regId", "");

            // Location
            if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {

                // Stored coordinates are strings, e.g. "12.5" becomes 12.5. A value that
                // parseDouble cannot read throws into the final catch, and no request is queued.
                mLatitude = Double.parseDouble(App.getPref().getString("prevLatitude"));
                mLongitude = Double.parseDouble(App.getPref().getString("prevLongitude"));
                Log.e(TAG + "Location ", mLatitude + " | " + mLongitude);

            }

            // Main JSONObject Params
            String userId = sharedPreferences.getString("UserID", "null");
            // Missing IDs fall back to the literal text "null", while a missing regId falls back
            // to an empty string.
            String deviceId = sharedPreferences.getString("DeviceID", "null");
            request.put("UserID", userId);
            request.put("DeviceID", deviceId);
            request.put("GCMRegKey", regId);
            request.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

            // location object
            long ticks = System.currentTimeMillis() / 1000;
            // The ticks value is whole seconds, because integer division drops milliseconds; e.g.
            // 5,250 ms gives 5.
            JSONObject locationObj = new JSONObject();
            locationObj.put("Latitude", mLatitude);
            locationObj.put("Longitude", mLongitude);
            locationObj.put("Ticks", ticks);
            request.put("Location", locationObj);

            // labelAssets object
            JSONObject labelAssets = new JSONObject();
            // Barcodes are read back from the text views, so the values sent are exactly the ones
            // shown on screen.
            labelAssets.put("TrackerBarcode", tvTracker.getText().toString());
            labelAssets.put("ProductBarcode", tvAsset.getText().toString());
            request.put("LabelAsset", labelAssets);

            if (App.Debug) {
                Log.d(TAG, "verifyingBarCodes" + request.toString());
            }


            // The port comes from AppConfig and the path selects the label-asset service.
            String url = "https://apps.backend.example:" + AppConfig.ADD_SML_DEV_PORT + "/rest/ResQ_LabelAsset";
            // Connectivity is checked before queuing. When offline, the dialog closes and the same
            // alert text as a request failure is shown.
            if (AppConfig.isNetworkAvailable(this)) {

                PostApi labelAssetRequest = new PostApi(Request.Method.POST, url, request, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Dismissed first so that every outcome below, including a parse failure,
                        // clears the progress dialog.
                        materialDialog.dismiss();

                        if (App.Debug)
                            Log.d(TAG, "onResponse" + response.toString());
                        try {
                            // A response with no Status, or with a status other than fail or ok,
                            // only closes the dialog and leaves both scanned values in place.
                            if (response.has("Status")) {
                                String status = response.getString("Status");
                                if (status.equalsIgnoreCase("fail")) {

                                    // getString throws JSONException if ErrorMsg is absent. The
                                    // catch below logs it and no dialog is shown.
                                    String errorMsg = response.getString("ErrorMsg");
                                    showMessage("Error", errorMsg);

                                } else if (status.equalsIgnoreCase("ok")) {

                                    // On success the server's ErrorMsg field carries the text
                                    // shown in the Success dialog. resetState then prepares the
                                    // screen for the next pair.
                                    String errorMsg = response.getString("ErrorMsg");
                                    showMessage("Success", errorMsg);
                                    resetState();

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Every Volley failure reaches this handler, whether a timeout, an HTTP
                        // error or a lost connection, and each one shows the same alert text.
                        materialDialog.dismiss();
                        showMessage("Alert", "No internet connection");
                        if (App.Debug) {
                            Log.d(TAG, "onErrorResponse" + error.toString());

                        }

                    }
                });
                // Queued on the app-wide Volley queue. Volley delivers the listener callbacks on
                // the main thread, so they can touch views directly.
                App.getVolleyQueue().add(labelAssetRequest);
            } else {
                materialDialog.dismiss();
                showMessage("Alert", "No internet connection");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void resetState() {

        // performClick runs the tracker header listener, which sets isFirstTab to true, recolours
        // the headers and resumes the camera preview.
        trackerLL.performClick();
        updateVisibilityForFabReturn(false);
        updateVisibilityForFabAdvance(false);
        clearTheDisplayValues();

        // The flags are cleared here so that handleResult must see both codes again before advance
        // reappears.
        isTrackerIdentified = false;
        isAssetIdentified = false;
    }

    private void clearTheDisplayValues() {
        tvTracker.setText(R.string.not_available);
        tvAsset.setText(R.string.not_available);
    }

    /**
     * Shows a plain alert with one Ok button that only closes it; the callers choose the title and
     * text.
     */
    private void showMessage(String title, String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(message);
        builder1.setTitle(title);
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder1.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home arrow behaves like the system back button.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * These update methods post their work through runOnUiThread so they can be called from any
     * thread. On the UI thread the action runs at once.
     */
    public void updateTracker(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvTracker.setText(text);
            }
        });
    }

    public void updateAsset(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvAsset.setText(text);
            }
        });
    }

    public void updateVisibilityForFabAdvance(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fabAdvance.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void updateVisibilityForFabReturn(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fabReturn.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }


    /**
     * Moves to the asset step through the header click, which switches only if a tracker is
     * identified, and shows the return button.
     */
    private void moveToSecondTab() {
        assetLL.performClick();
        updateVisibilityForFabReturn(true);
    }

    public void playBeep() {
        // Each beep uses its own MediaPlayer, which the completion listener releases once the
        // sound ends.
        MediaPlayer mp = new MediaPlayer();
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }

            // The sound is read from the app's assets. The descriptor is closed once its offset
            // and length have been handed to setDataSource.
            AssetFileDescriptor descriptor = getAssets().openFd("beep.mp3");
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();

            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ResultHandler interface
    @Override
    public void handleResult(Result readerResult) {
        // The beep plays for every decoded result, including results that are then ignored for
        // having empty text.
        playBeep();

        final String text = readerResult.getText();
        // Null or empty text changes neither field nor flag.
        if (text == null || text.isEmpty())
            return;

        // isFirstTab picks the target field. A tracker scan also shows the return button so the
        // pairing can be abandoned.
        if (isFirstTab) {
            updateTracker(text);
            isTrackerIdentified = true;
            updateVisibilityForFabReturn(true);
        } else {
            updateAsset(text);
            isAssetIdentified = true;
        }

        // Advance appears only once both flags are true. For example, tracker then asset shows it,
        // and a later tracker rescan keeps it visible because nothing clears isAssetIdentified
        // there.
        if (isTrackerIdentified && isAssetIdentified)
            updateVisibilityForFabAdvance(true);
    }


}
