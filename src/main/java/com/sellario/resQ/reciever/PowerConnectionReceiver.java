/*
 * Restarts ResQWatchService on each broadcast it receives, but only if a setup value is stored in
 * preferences and the service is not among the running services. The battery status extra is only
 * logged, so the restart does not depend on whether the device is charging. Setup is checked
 * first, so running services are queried only once setup is found.
 */
package com.sellario.resQ.reciever;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;

import com.sellario.resQ.service.ResQWatchService;

public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PowerConnectionReceiver", "onReceive: ");
        // -1 is the fallback when the intent carries no status extra; the value is only logged.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        Log.d("PowerConnectionReceiver", "onReceive:isCharging " + status + (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL) + BatteryManager.BATTERY_STATUS_CHARGING);
        if (getLoginStatus(context)) {
            Log.d("PowerConnectionReceiver", "onReceive:IsSetup done ");
            if (!isMyServiceRunning(ResQWatchService.class, context)) {
                Log.d("PowerConnectionReceiver", "onReceive:service not running restarting again ");
                Intent serviceIntent = new Intent(context, ResQWatchService.class);
                context.startService(serviceIntent);
            } else {
                Log.d("PowerConnectionReceiver", "onReceive:service already running  again ");
            }
        } else {
            Log.d("PowerConnectionReceiver", "onReceive:IsSetup is not done ");
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service entry. Entries are matched by fully
        // qualified class name, so the first match returns true and an empty list gives false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    private boolean getLoginStatus(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CreateUser", Context.MODE_PRIVATE);
        // A missing "IsSETUP" key yields the "" default, which reads as not set up, while any
        // non-empty value counts as done. The flag is true when setup is missing, so the returns
        // below invert it.
        boolean loginStatus = sharedPreferences.getString("IsSETUP", "").isEmpty();
        if (loginStatus) {
            Log.i("PowerConnectionReceiver", "Calling Create User.");
            return false;

        } else {
            Log.i("PowerConnectionReceiver", "Calling DashBoard User.");
            return true;
        }
    }

}
