/*
 * Sends the boot and power-connected broadcasts and reads which service each one started. Boot
 * starts ResQWatchService even before sign-in; power only once a user is signed in.
 */
package com.sellario.resQ.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.service.ResQWatchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BootReceiver and PowerConnectionReceiver start the watch service when the phone starts and when it is plugged in. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest extends ServerBacked {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsTheWatchOnBootAndOnPowerOnceSignedIn() {
        assertEquals(ResQWatchService.class.getName(), startedBy(Intent.ACTION_BOOT_COMPLETED));
        // Before sign-in, plugging in must start nothing.
        assertNull(startedBy(Intent.ACTION_POWER_CONNECTED));

        Run.signedInAs(server, "ann@example.com");
        assertEquals(ResQWatchService.class.getName(), startedBy(Intent.ACTION_POWER_CONNECTED));
    }

    /** The service Android started after this broadcast, or null. */
    private String startedBy(String action) {
        app.sendBroadcast(new Intent(action));
        // Delivers the broadcast before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService pops the entry, so each call sees only the service its own
        // broadcast started.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }
}
