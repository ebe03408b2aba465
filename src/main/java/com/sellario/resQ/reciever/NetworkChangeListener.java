/*
 * Turns connectivity broadcasts into safe-place entry and exit reports that are queued and
 * uploaded. onReceive compares the current Wi-Fi SSID with the one kept in
 * ResQWatchService.CURRENT_WIFI_SSID and schedules a one-minute delayed entry or exit report for
 * the matching stored place. It also records Wi-Fi being switched off. Each report is saved to the
 * local blob queue first and then posted with Volley. Four static flags stop a second delayed
 * report of the same kind from running while one is pending, and the server callbacks set them
 * back. Every broadcast ends by re-posting all queued ResQ_SafePlaceNotify records.
 */
package com.sellario.resQ.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellario.resQ.api.PostApi;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.model.MySafePlace;
import com.sellario.resQ.model.QueueData;
import com.sellario.resQ.service.ResQWatchService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class NetworkChangeListener extends BroadcastReceiver {

    /**
     * Gate for the delayed entry runnable. It is cleared when an entry report starts and set again
     * only by updateToServer's callbacks or its offline branch.
     */
    public static boolean wifiStatus = true;
    /**
     * Gate for scheduling an exit. It is cleared when an exit is scheduled, so repeated non-Wi-Fi
     * broadcasts within the minute schedule no more. It is set again when the exit runs or when
     * the offline branch fires.
     */
    public static boolean wifiNONetwork = true;
    /**
     * Gate for the delayed exit runnable; it stays cleared while an exit report is in progress.
     */
    public static boolean wifiStatusDisconnect = true;
    /**
     * True when the latest broadcast found mobile data. It decides whether an exit is also posted
     * at once or only queued.
     */
    public static boolean mobileNetwork = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = AppConfig.getConnectivityStatus(context);
        // Off Wi-Fi there is no current SSID, so the last stored one is used; this is how an exit
        // finds the place just left. Example: moving from "Home" to mobile data gives status
        // mobile and ssid "Home" from the stored field.
        String ssid = status == AppConfig.TYPE_WIFI ? AppConfig.getCurrentSsid(context) : ResQWatchService.CURRENT_WIFI_SSID;
        // Nothing is reported until setup is done, or when no SSID is known at all, such as a
        // non-Wi-Fi broadcast after the stored SSID was already cleared.
        if (!getLoginStatus(context) || ssid == null) {
            return;
        }
        mobileNetwork = status == AppConfig.TYPE_MOBILE;
        MySafePlace place = App.mDBHandler.getMyPlacesBySSID(ssid);
        if (status == AppConfig.TYPE_WIFI) {
            // Only a change of SSID counts as an entry, so repeated broadcasts for the same
            // network do not schedule it again. A notifyEnter of 0 turns entry reports off for
            // that place.
            if (!ssid.equals(ResQWatchService.CURRENT_WIFI_SSID) && place.getNotifyEnter() != 0) {
                exceuteconnect(context, place);
            }
            // Stored after the comparison so that the next broadcast compares against this
            // network.
            ResQWatchService.CURRENT_WIFI_SSID = ssid;
        } else {
            // At most one exit is scheduled per stay off Wi-Fi. Passing "mobile" makes the delayed
            // exit also post to the server straight away.
            if (wifiNONetwork && place.getNotifyExit() != 0) {
                wifiNONetwork = false;
                exceuteDisconnect(context, place, mobileNetwork ? "mobile" : "");
            }
            // A disabled Wi-Fi radio also queues a "Wifi Disable" record. This runs before the
            // SSID is cleared below, so the record keeps the network just left.
            if (!((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
                disableEnable("Exit");
            }
            // Clearing the SSID makes the next Wi-Fi broadcast count as a change, so it can
            // trigger an entry.
            ResQWatchService.CURRENT_WIFI_SSID = null;
        }
        // Flushes the queue on every broadcast, including records that earlier posts left behind;
        // other blob types are skipped.
        for (QueueData queued : App.mDBHandler.getAllBlobData()) {
            if (queued.getBlobType().equals("ResQ_SafePlaceNotify")) {
                updateDBToServer(context, queued);
            }
        }
    }

    /**
     * Queues a record of Wi-Fi being switched off without posting it; the flush loop in onReceive
     * uploads it. Its hash id is empty because it belongs to no single place.
     */
    private void disableEnable(String notificationType) {
        QueueData mQueueData = new QueueData();
        mQueueData.setBlobData(createBlobDataEnable(notificationType));
        mQueueData.setStatus("Disconnected");
        mQueueData.setNotificationStatus("NO");
        mQueueData.setHashID("");
        mQueueData.setRSSID(ResQWatchService.CURRENT_WIFI_SSID);
        mQueueData.setBlobType("ResQ_SafePlaceNotify");
        App.mDBHandler.addBlobData(mQueueData);
    }

    /**
     * Builds the Wi-Fi-disabled payload from the user and device ids, the last stored location,
     * the current time in seconds, and the emails of every place with entry or exit notification
     * on.
     */
    private JSONObject createBlobDataEnable(String notificationType) {


        String userID = App.myPref.getString("UserID", "null");
        String DeviceID = App.myPref.getString("DeviceID", "null");

        double current_lat = 0.0;
        double current_lon = 0.0;

        // Without a stored previous latitude the location stays 0.0, 0.0. The longitude is read
        // only when a latitude exists.
        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            current_lat = Double.parseDouble(App.getPref().getString("prevLatitude"));
            current_lon = Double.parseDouble(App.getPref().getString("prevLongitude"));

            Log.e("Network",current_lat+" | "+current_lon);
        }

        SharedPreferences mSharePerf = App.getAppContext().getSharedPreferences("CreateUser",
                Context.MODE_PRIVATE);

        JSONObject mJsonObject = new JSONObject();

        try {
            mJsonObject.put("UserID", userID);
            mJsonObject.put("DeviceID", DeviceID);
            mJsonObject.put("GCMRegKey",  mSharePerf.getString("regId", ""));
            mJsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");
            mJsonObject.put("AppPurchaseState", App.getPref().getBoolean("PurStatus"));
            // Ticks are whole seconds by integer division, e.g. 5,999 ms gives 5.
            long currentTime = System.currentTimeMillis();
            long seconds = currentTime / 1000L;
            JSONObject mlocation = new JSONObject();
            mlocation.put("Latitude", current_lat);
            mlocation.put("Longitude", current_lon);
            mlocation.put("Ticks", seconds);
            mJsonObject.put("Message", "Wifi Disable");
            mJsonObject.put("Location", mlocation);

            JSONArray mResQEmail = new JSONArray();


            List<MySafePlace> listItems = App.mDBHandler.getAllMyPlaces();
            // A place with notifyEnter 1 adds its non-null emails. Because of the else branch, a
            // place with both flags at 1 is added only once. Example: enter 1 with emails a, b and
            // null adds two entries. An address shared by several places appears once per place.
            for (MySafePlace listItem : listItems) {
                if(listItem.getNotifyEnter() == 1) {
                    if (listItem.getEmail1() != null) {
                        mResQEmail.put(new JSONObject().put("Email", "" + listItem.getEmail1()));
                    }
                    if (listItem.getEmail2() != null) {
                        mResQEmail.put(new JSONObject().put("Email", "" + listItem.getEmail2()));
                    }
                    if (listItem.getEmail3() != null) {
                        mResQEmail.put(new JSONObject().put("Email", "" + listItem.getEmail3()));
                    }
                }else if(listItem.getNotifyExit()==1){
                    if (listItem.getEmail1() != null) {
                        mResQEmail.put(new JSONObject().put("Email", "" + listItem.getEmail1()));
                    }
                    if (listItem.getEmail2() != null) {
                        mResQEmail.put(new JSONObject().put("Email", "" + listItem.getEmail2()));
                    }
                    if (listItem.getEmail3() != null) {
                        mResQEmail.put(new JSONObject().put("Email", "" + listItem.getEmail3()));
                    }
                }
            }
            mJsonObject.put("ResQEmails", mResQEmail);
            mJsonObject.put("NotificationType", notificationType);

            Log.d("Network", "createBlobDataEnable: "+mJsonObject.toString());
        } catch (JSONException mE) {
            mE.printStackTrace();
        }

        return mJsonObject;
    }

    /**
     * Waits one minute, then, if no exit report is running, queues an Exit record for the place.
     * When the device moved to mobile data it also posts the record.
     */
    private void exceuteDisconnect(final Context context, final MySafePlace mMySafePlace, final String type) {

        // A no-argument Handler posts to the looper of the thread that calls it, here the one
        // running onReceive.
        Log.d("getCurrentSsid", "exceuteDisconnect: ");
        // use Handler to delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("getCurrentSsid", "run:DISCONNECT "+wifiStatusDisconnect);
                if (wifiStatusDisconnect) {
                    // Claiming the flag makes a second pending exit runnable that fires in the
                    // same window return without doing anything.
                    wifiStatusDisconnect = false;

                    Log.d("getCurrentSsid", "run DISCONNECT: "+mMySafePlace.getLocationName());
                    if (mMySafePlace != null) {
                        Log.d("getCurrentSsid", "run:place is not null ");
                        QueueData mQueueData = new QueueData();
                        mQueueData.setBlobData(createBlobData(mMySafePlace, "Exit"));
                        mQueueData.setStatus("disconnect");
                        mQueueData.setNotificationStatus("NO");
                        mQueueData.setHashID("" + mMySafePlace.getId());
                        // The SSID is read when the runnable fires, a minute after scheduling. It
                        // is whatever onReceive has stored by then, usually null after an exit.
                        mQueueData.setRSSID(ResQWatchService.CURRENT_WIFI_SSID);
                        mQueueData.setBlobType("ResQ_SafePlaceNotify");

                        App.mDBHandler.addBlobData(mQueueData);

                        // Both flags are set back here, before any server reply, so a later
                        // disconnect can be scheduled again.
                        wifiNONetwork = true;
                        wifiStatusDisconnect = true;

                        // Only a move to mobile data is posted now; otherwise the record waits in
                        // the queue for the next broadcast's flush.
                        if (type.equalsIgnoreCase("mobile")) {
                            // Report the exit to the server
                            updateToServer(context, mMySafePlace, "Exit");
                        }
                    } else {
                        wifiStatusDisconnect = true;
                        wifiNONetwork = true;
                    }

                }

            }
        }, 1*60*1000);
    }
    /**
     * Waits one minute, then, if no entry report is running, queues an Entry record for the place
     * and posts it. wifiStatus stays false until updateToServer sets it back, so an entry runnable
     * that fires in the meantime queues nothing.
     */
    private void exceuteconnect(final Context context, final MySafePlace mMySafePlace) {
        // use Handler to delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wifiStatus) {
                    wifiStatus = false;

                    AppConfig.getConnectivityStatus(context);
                    Log.d("getCurrentSsid", "run CONNECT: "+mMySafePlace.getLocationName());
                    if (mMySafePlace != null) {
                        QueueData mQueueData = new QueueData();
                        mQueueData.setBlobData(createBlobData(mMySafePlace, "Entry"));
                        mQueueData.setStatus("Connected");
                        mQueueData.setHashID("" + mMySafePlace.getId());
                        // Read at run time, so it names the SSID that onReceive stored by the end
                        // of the minute. This can differ from the place's network if the device
                        // has switched since.
                        mQueueData.setRSSID(ResQWatchService.CURRENT_WIFI_SSID);
                        mQueueData.setNotificationStatus("NO");
                        mQueueData.setBlobType("ResQ_SafePlaceNotify");

                        App.mDBHandler.addBlobData(mQueueData);
                        // Report the entry to the server
                        updateToServer(context, mMySafePlace, "Entry");
                    } else {
                        wifiStatus = true;
                    }
                }
            }
        }, 1*60*1000);
    }

    /**
     * Setup counts as done when the CreateUser preferences hold a non-empty IsSETUP value. A
     * missing key gives "" and so returns false.
     */
    private boolean getLoginStatus(Context context) {
        String PREFS_BEACON_DETECT = "CreateUser";
        SharedPreferences mSharePerf = context.getSharedPreferences(
                PREFS_BEACON_DETECT, Context.MODE_PRIVATE);
        return !mSharePerf.getString("IsSETUP", "").isEmpty();
    }

    /**
     * Builds the entry or exit payload for one place. It holds the ids, the last stored device
     * location with the time in seconds, and a one-element WiFiInfo array with the place's SSID,
     * BSSID, coordinates and description. It also holds the place's message and its notify emails.
     */
    private JSONObject createBlobData(MySafePlace mMySafePlace, String NotificationType) {


        String userID = App.myPref.getString("UserID", "null");
        String DeviceID = App.myPref.getString("DeviceID", "null");
        double current_lat = 0.0;
        double current_lon = 0.0;

        JSONObject mJsonObject = new JSONObject();

        if (App.getPref().getString("prevLatitude") != null && !App.getPref().getString("prevLatitude").equals("")) {
            current_lat = Double.parseDouble(App.getPref().getString("prevLatitude"));
            current_lon = Double.parseDouble(App.getPref().getString("prevLongitude"));

            Log.e("getCurrentSsid",current_lat+" | "+current_lon);
        }
        try {

            mJsonObject.put("UserID", userID);
            mJsonObject.put("DeviceID", DeviceID);
            mJsonObject.put("GCMRegKey",  App.getPref().getString("regId", ""));
            mJsonObject.put("GCMProjectKey", "YOUR_GCM_PROJECT_KEY");

            long currentTime = System.currentTimeMillis();
            long seconds = currentTime / 1000L;
            JSONObject mlocation = new JSONObject();
            mlocation.put("Latitude", current_lat);
            mlocation.put("Longitude", current_lon);
            mlocation.put("Ticks", seconds);
            mJsonObject.put("Location", mlocation);

            JSONArray msafeplace = new JSONArray();
            JSONObject mplace = new JSONObject();
            mplace.put("SSID", mMySafePlace.getWifiSSID());

            // A null or empty BSSID is sent as the all-zero address, so the field is always
            // present.
            if(mMySafePlace.getWifiBSSID()== null ||mMySafePlace.getWifiBSSID().equalsIgnoreCase("")){
                mplace.put("BSSID", "00:00:00:00:00:00");
            }else {
                mplace.put("BSSID", mMySafePlace.getWifiBSSID());
            }

            JSONObject mplacelocation = new JSONObject();
            mplacelocation.put("Latitude", mMySafePlace.getLatitude());
            mplacelocation.put("Longitude", mMySafePlace.getLongitude());

            mplace.put("Location", mplacelocation);
            mplace.put("LocDescription", mMySafePlace.getFloorAPT());
            msafeplace.put(mplace);

            mJsonObject.put("WiFiInfo", msafeplace);
            mJsonObject.put("Message", mMySafePlace.getMessage());
            JSONArray mResQEmail = new JSONArray();
            JSONObject memail = new JSONObject();
            JSONObject memail2 = new JSONObject();
            JSONObject memail3 = new JSONObject();
            // Email1 is always the first entry; emails 2 and 3 are added only when non-null and
            // non-empty. Example: Email2 "" with Email3 set gives a two-entry array.
            memail.put("Email", mMySafePlace.getEmail1());
            mResQEmail.put(memail);
            if(mMySafePlace.getEmail2() != null && !mMySafePlace.getEmail2().equalsIgnoreCase("")){
                memail2.put("Email", "" + mMySafePlace.getEmail2());
                mResQEmail.put(memail2);
            }
            if(mMySafePlace.getEmail3() != null && !mMySafePlace.getEmail3().equalsIgnoreCase("")){
                memail3.put("Email", "" + mMySafePlace.getEmail3());
                mResQEmail.put(memail3);
            }
            mJsonObject.put("ResQEmails", mResQEmail);
            mJsonObject.put("NotificationType", NotificationType);


            Log.d("getCurrentSsid", "createBlobData: "+mJsonObject.toString());
        } catch (JSONException mE) {
            mE.printStackTrace();
        }
        return mJsonObject;
    }

    /**
     * Posts an entry or exit payload for the place. Every path that completes without an exception
     * later sets the matching busy flag back, so later reports of that type can run.
     */
    private void updateToServer(final Context context, final MySafePlace mMySafePlace, final String type) {
        if(App.Debug){
            Log.d("getCurrentSsid", "updateToServer"+type);
        }
        try {
            String URL = "https://api.alertservice.example:" + AppConfig.Port_SafePlaceNotify + "/rest/ResQ_SafePlaceNotify";

            if (App.Debug)
                Log.d("getCurrentSsid", "sendDataTOServer URL : " + URL);

            // When offline nothing is posted. The record the caller queued stays for the flush
            // loop, and the flags are reset after two seconds.
            if (AppConfig.isNetworkAvailable(context)) {
                PostApi mPostApi = new PostApi(Request.Method.POST, URL,
                        createBlobData(mMySafePlace,type),
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                if (App.Debug) {
                                    Log.d(      "getCurrentSsid", "onResponse" + response.toString());
                                }
                                try {
                                    // Built only to be passed to deleteBlobData with the place id
                                    // as hash id; the stored record itself is not looked up here.
                                    final QueueData mQueueData = new QueueData();
                                    mQueueData.setBlobData(createBlobData(mMySafePlace,"Entry"));
                                    mQueueData.setStatus("Connected");
                                    mQueueData.setHashID("" + mMySafePlace.getId());

                                    if (response.has("Status")) {
                                        String Status = response.getString("Status");
                                        // A fail status releases the flag at once, and ok releases
                                        // it after 100 ms. A reply without Status releases neither
                                        // flag.
                                        if (Status.equalsIgnoreCase("fail")) {


                                            App.mDBHandler.deleteBlobData(mQueueData);
                                            String Error = response.getString("ErrorMsg");

                                            if (type.equalsIgnoreCase("Entry"))
                                                wifiStatus = true;
                                            if (type.equalsIgnoreCase("Exit"))
                                                wifiStatusDisconnect = true;

                                        } else if (Status.equalsIgnoreCase("ok")) {

                                            App.mDBHandler.deleteBlobData(mQueueData);
                                            // use Handler to delay
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (type.equalsIgnoreCase("Entry"))
                                                        wifiStatus = true;
                                                    if (type.equalsIgnoreCase("Exit"))
                                                        wifiStatusDisconnect = true;
                                                }
                                            }, 100);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error leaves the queued record in place, so a later
                        // broadcast's flush loop posts it again; the flag is released after 100
                        // ms.
                        if (App.Debug) {
                            Log.d("getCurrentSsid", "onErrorResponse" + error.toString());
                        }
                        // use Handler to delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (type.equalsIgnoreCase("Entry"))
                                    wifiStatus = true;
                                if (type.equalsIgnoreCase("Exit"))
                                    wifiStatusDisconnect = true;
                            }
                        }, 100);
                    }
                });
                App.getVolleyQueue().add(mPostApi);

            } else {
                Log.d("getCurrentSsid", "updateToServer: No internet connection");
                // use Handler to delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (type.equalsIgnoreCase("Entry"))
                            wifiStatus = true;
                        if (type.equalsIgnoreCase("Exit"))
                            wifiStatusDisconnect = true;
                        // Offline also re-arms exit scheduling, not only the flag for this report
                        // type.
                        wifiNONetwork = true;
                    }
                }, 2000);
            }
        } catch (Exception mEx) {
            mEx.printStackTrace();
        }
    }

    /**
     * Re-posts one stored record's payload unchanged and deletes the record once the server
     * answers with status ok or fail. On a network error, a reply without Status, or when offline,
     * the record stays queued for a later broadcast.
     */
    private void updateDBToServer(final Context context, final QueueData mQueueData) {
        if(mQueueData != null) {
            String URL = "https://api.alertservice.example:" + AppConfig.Port_SafePlaceNotify + "/rest/ResQ_SafePlaceNotify";

            if (App.Debug)
                Log.d("getCurrentSsid", "sendDataTOServer URL : " + URL);

            if (AppConfig.isNetworkAvailable(context)) {

                PostApi mPostApi = new PostApi(Request.Method.POST, URL,
                        mQueueData.getBlobData(),
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                if (App.Debug) {
                                    Log.d("getCurrentSsid", "onResponse" + response.toString());
                                }
                                try {
                                    if (response.has("Status")) {
                                        String Status = response.getString("Status");
                                        if (Status.equalsIgnoreCase("fail")) {
                                            String Error = response.getString("ErrorMsg");
                                            App.mDBHandler.deleteBlobData(mQueueData);
                                        } else if (Status.equalsIgnoreCase("ok")) {
                                            App.mDBHandler.deleteBlobData(mQueueData);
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
                            Log.d("getCurrentSsid", "onErrorResponse" + error.toString());
                        }
                    }
                });
                App.getVolleyQueue().add(mPostApi);

            }
        }
    }
    }
