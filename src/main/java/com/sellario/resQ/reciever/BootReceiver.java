/*
 * When its broadcast arrives, stores the current Wi-Fi SSID in ResQWatchService's shared static
 * field if the device is on Wi-Fi, then starts that service.
 */
package com.sellario.resQ.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sellario.resQ.app.AppConfig;
import com.sellario.resQ.service.ResQWatchService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("BroadCast Reciever","Broadcast Recieved");
        startBlueToothService(context);
    }

    private static Intent sServiceIntent;

    private void startBlueToothService(Context context) {
        if(AppConfig.getConnectivityStatus(context) == AppConfig.TYPE_WIFI){
            ResQWatchService.CURRENT_WIFI_SSID = AppConfig.getCurrentSsid(context);
        }
        sServiceIntent = new Intent(context, ResQWatchService.class);
        // From Android O a background app must start a service with startForegroundService; older
        // releases use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            context.startForegroundService(sServiceIntent);
        } else {
            context.startService(sServiceIntent);
        }
    }
}
