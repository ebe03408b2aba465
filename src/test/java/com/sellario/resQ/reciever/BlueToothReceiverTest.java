/*
 * Checks the Bluetooth warning the app posts as notification 5 while the watch service runs, and
 * removes again once Bluetooth is back on.
 */
package com.sellario.resQ.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BlueToothReceiver, registered by the watch service: a warning while Bluetooth is off. */
@RunWith(RobolectricTestRunner.class)
public class BlueToothReceiverTest extends ServerBacked {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void warnsWhileBluetoothIsOff() {
        // Run.watching signs the user in and starts the watch service that registers the receiver.
        Run.watching(server, "ann@example.com");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        bluetooth(BluetoothAdapter.STATE_OFF);
        // Both the title and the text of notification 5 are checked.
        Notification warning = shadowOf(notifications).getNotification(5);
        assertEquals("SafeAlert", shadowOf(warning).getContentTitle());
        assertEquals("Your Bluetooth is turned off. SafeAlert requires you to turn On the Bluetooth in order to work",
                shadowOf(warning).getContentText());

        bluetooth(BluetoothAdapter.STATE_ON);
        // The ON broadcast must cancel the warning, leaving no notification 5.
        assertNull(shadowOf(notifications).getNotification(5));
    }

    /** Android tells that the Bluetooth adapter is now in this state. */
    private void bluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // The broadcast is only queued on the main looper; idle delivers it before the caller's
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
