/*
 * Handles two location broadcasts. A LocationUpdate extra stores the given coordinates as strings
 * under prevLatitude and prevLongitude in the app preferences, the same keys the safe-place
 * payloads read. An UpdateLocation extra set to true reads those stored values back and reports
 * them. reportToServer posts the location when the network is up and otherwise queues it in the
 * local blob store.
 */
package com.sellario.resQ.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.model.QueueData;
import com.sellario.resQ.service.ResQWatchService;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationIntentReciever extends BroadcastReceiver {

    private static final String TAG = NotificationIntentReciever.class.getName();
    private static Intent sServiceIntent;
    @Override
    public void onReceive(Context context, Intent intent) {

        // UpdateLocation is checked first, so a broadcast carrying both extras only triggers a
        // report and stores nothing.
        if(intent.hasExtra("UpdateLocation")){
            if (intent.getBooleanExtra("UpdateLocation", false)) {
                // A report runs only when a location was stored earlier. The check tests the
                // latitude for null and the longitude for empty.
                if(App.getPref().getString("prevLatitude")!=  null && !App.getPref().getString("prevLongitude").equals("")){
                    double mLat = Double.parseDouble(App.getPref().getString("prevLatitude"));
                    double mLng = Double.parseDouble(App.getPref().getString("prevLongitude"));
                    Log.e(" Location Details",mLat+ " | "+ mLng);
                    reportToServer(context,mLat,mLng);
                }
            }
        }else if(intent.hasExtra("LocationUpdate")){
            // Missing coordinate extras default to 0.0 and are stored as the string "0.0".
            String Lat = String.valueOf(intent.getDoubleExtra("Latitude", 0.0));
            String Lon = String.valueOf(intent.getDoubleExtra("Longitude", 0.0));
            Log.d("LocationUpdate", "onReceive: "+Lat +" : "+Lon);
            App.getPref().put("prevLatitude", Lat);
            App.getPref().put("prevLongitude", Lon);
        }

    }

/**
 * Builds the location payload from the user and device ids, the registration id from the
 * CreateUser preferences, the coordinates, the time in seconds, and whether location services are
 * on.
 */
private void reportToServer(final Context context, final double latitude, final double longitude) {
    Log.d(TAG, "reportToServer: ");
    String PREFS_BEACON_DETECT = "CreateUser";
    SharedPreferences mSharePerf = context.getSharedPreferences(
            PREFS_BEACON_DETECT, Context.MODE_PRIVATE);

    String GCMId = mSharePerf.getString("regId", "");

    try {

        String userID = App.myPref.getString("UserID", "");
        String DeviceID = App.myPref.getString("DeviceID", "");

        Log.d(TAG, "Beacon reportLocation");

        JSONObject mJsonObject = new JSONObject();
        mJsonObject.put("UserID", userID);
        mJsonObject.put("DeviceID", DeviceID);
        mJsonObject.put("GCMRegKey", GCMId);
        mJsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

        // Report device location
        long currentTime = System.currentTimeMillis();
        // Whole seconds by integer division, e.g. 12,345 ms becomes 12.
        long seconds = currentTime / 1000L;
        JSONObject mlocation = new JSONObject();
        mlocation.put("Latitude", latitude);
        mlocation.put("Longitude", longitude);
        mlocation.put("Ticks", seconds);
        mlocation.put("GPSOn", ResQWatchService.isLocationEnabled(context));
        mJsonObject.put("Location", mlocation);


        String updateLocationURL = "https://api.alertservice.example:" + AppConfig.Port_ReportDeviceLocation+"/rest/ReportDeviceLocation";

        // When online, the reply is only logged; a failed or erroring post is not queued for
        // another try.
        if (AppConfig.isNetworkAvailable(context)) {


            PostApi mPostApi = new PostApi(Request.Method.POST,
                    updateLocationURL,
                    mJsonObject,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (App.Debug)
                                Log.d(TAG, "Response : "
                                        + response.toString());
                            try {
                                if (response.has("Status")) {
                                    String Status = response.getString("Status");
                                    if (Status.equalsIgnoreCase("OK")) {
                                        Log.d(TAG, "onResponse: reportToServer status" + Status);
                                    } else if (Status.equalsIgnoreCase("fail")) {

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (App.Debug) {
                        Log.d(TAG, "Create User Error Response : " + error);
                    }

                }
            });
            App.getVolleyQueue().add(mPostApi);
        }else{
            QueueData mQueueData = new QueueData();
            mQueueData.setBlobType("ReportDeviceLocation");
            mQueueData.setBlobData(mJsonObject);
            mQueueData.setHashID("UpdateLocation");
            mQueueData.setNotificationStatus("No");
            // When offline, the payload is queued under the fixed hash id "UpdateLocation" only if
            // the DB handler's getBlobForUpdateLocation check returns true for that id.
            if(App.mDBHandler.getBlobForUpdateLocation("UpdateLocation"))
                App.mDBHandler.addBlobData(mQueueData);
        }

    } catch (JSONException e) {
        e.printStackTrace();
    }
}

}
