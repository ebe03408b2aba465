package com.sellario.resQ.reciever;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;
import com.sellario.resQ.service.ResQWatchServiceTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** NetworkChangeListener: a connectivity change tells a Wi-Fi safe place's contacts of arriving and leaving. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeListenerTest extends ServerBacked {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reportsEntryWhenThePlaceWifiConnectsAndExitWhenThePhoneMovesToMobileData() throws Exception {
        Run.signedInAs(server, "ann@example.com");
        // The place is named after the SSID that connect reports below.
        ResQWatchServiceTest.safePlace(server, "HomeNet", "Disconnected", 1);
        connect(ConnectivityManager.TYPE_WIFI, "HomeNet");
        // Moving the clock 60 s on lets the listener's delayed work run before the outbox is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> noticed("Entry"));

        // Wi-Fi is switched off before the change to mobile data, so the listener sees the place's
        // network gone.
        ResQWatchServiceTest.wifi().setWifiEnabled(false);
        connect(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Run.until(() -> noticed("Exit") && App.mDBHandler.getAllBlobData().isEmpty());
        assertTrue(server.outbox().stream().anyMatch(m -> m.get("Message").getAsString().equals("Wifi Disable")));
        // the listener's guards open again a moment after the replies
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The phone is now on this kind of network (with this Wi-Fi SSID), and Android says so. */
    private void connect(int type, String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected one of the given type.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // For mobile data the WifiInfo stays blank, with no SSID or network id.
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setNetworkId(1);
        }
        shadowOf(ResQWatchServiceTest.wifi()).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean noticed(String type) {
        // A notice counts only if it went to the place's contact and has the wanted
        // NotificationType.
        return server.outbox().stream().anyMatch(m -> m.get("To").getAsString().equals("bob@HomeNet.example")
                && m.get("NotificationType").getAsString().equals(type));
    }
}
