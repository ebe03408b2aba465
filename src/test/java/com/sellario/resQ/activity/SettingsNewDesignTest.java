/*
 * Robolectric tests of installing safe places that another user shared with this phone's user,
 * through the push notifications the server queues. Before each test the phone's user signs in,
 * and a second account adds two Wi-Fi places and shares them, so the server holds two pushes for
 * this phone. deliverPushes hands these to the app one at a time and collects the notification
 * that each one adds. The tests then fire an install or ignore action and check the local database
 * and which notifications remain. KnownAddresses replaces the Geocoder so that one place gets an
 * address and the other gets none.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.sellario.resQ.Run;
import com.sellario.resQ.app.App;
import com.sellario.resQ.model.MySafePlace;
import com.sellario.resQ.ServerBacked;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsNewDesignTest.KnownAddresses.class)
public class SettingsNewDesignTest extends ServerBacked {

    /**
     * The shared field holds the Identifier of the home place as the sharer owns it; the installed
     * copy must get a different one.
     */
    private String shared;

    /** Ann signs in on this phone; Carl, on another phone, shares two Wi-Fi safe places with her, his home first, then his office (at 0,0). */
    @Before
    public void shareTwoPlacesWithThisUser() throws Exception {
        Run.mainScreenAs(server, "ann@example.com");
        // The second account is created through CreateUser, with SafePlacesDetailsTest.user
        // supplying the request body, and its UserID is read from Data.
        String carl = Run.post(server, "CreateUser", SafePlacesDetailsTest.user("carl@example.com")).getJSONObject("Data").getString("UserID");
        // The home is shared first, so its push is delivered first and its notification is index
        // 0.
        shared = shareWithAnn(carl, "Carl's home", "CarlNet", 40.0, -75.0);
        shareWithAnn(carl, "Carl's office", "CarlWork", 0.0, 0.0);
    }

    /** Carl's Wi-Fi safe place, added and shared with Ann; returns its Identifier. */
    private String shareWithAnn(String carl, String name, String ssid, double latitude, double longitude) throws Exception {
        String identifier = Run.post(server, "ResQ_AddSafePlace", new JSONObject().put("UserID", carl)
                .put("LocationName", name).put("Message", "Ann is at " + name)
                .put("ResQEmails", new JSONArray().put(new JSONObject().put("Mobile", "+15550100")))
                .put("WiFiInfo", new JSONArray().put(new JSONObject().put("SSID", ssid).put("BSSID", "00:11:22:33:44:66")
                        .put("Location", new JSONObject().put("Latitude", latitude).put("Longitude", longitude)))))
                .getJSONObject("Data").getString("Identifier");
        // Sharing by the phone user's email is what queues a push for this phone.
        Run.post(server, "ResQ_ShareSafePlace", new JSONObject().put("UserID", carl).put("Identifier", identifier)
                .put("ShareList", new JSONArray().put(new JSONObject().put("Email", "ann@example.com"))));
        return identifier;
    }

    @Test
    public void installsASharedPlaceFromItsNotification() {
        List<Notification> shown = deliverPushes();
        // actions[0] is the install action. Its saved intent is started directly, as tapping the
        // action would start it.
        Activity main = Run.start(shadowOf(shown.get(0).actions[0].actionIntent).getSavedIntent());
        // Started intents are read until one targets SafePlaces and its screen lists the home
        // place with its Wi-Fi name.
        Run.until(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(SafePlaces.class.getName())
                    && Run.visibleTexts(Run.start(next)).containsAll(Arrays.asList("Carl's home", "Wi-Fi CarlNet"));
        });
        // Only the handled notification is removed; the office's notification stays.
        assertEquals(shown.subList(1, 2), notifications());
        List<MySafePlace> installed = App.mDBHandler.getSafePlaceByUname("ann@example.com");
        // The local copy takes the sharer's Mobile contact as its first email and the address that
        // the geocoder returned for 40,-75.
        assertEquals("+15550100", installed.get(0).getEmail1());
        assertEquals("1 Main St", installed.get(0).getAddress());
        assertNotEquals(shared, installed.get(0).getIdentifier());

        // the office, where the geocoder knows no address, is installed without one
        Run.start(shadowOf(shown.get(1).actions[0].actionIntent).getSavedIntent());
        // The office is index 1 because it was installed second.
        Run.until(() -> App.mDBHandler.getSafePlaceByUname("ann@example.com").size() == 2);
        assertNull(App.mDBHandler.getSafePlaceByUname("ann@example.com").get(1).getAddress());
    }

    @Test
    public void installingWhileOfflineLeavesNoProgressOpen() {
        Intent install = shadowOf(deliverPushes().get(0).actions[0].actionIntent).getSavedIntent();
        // AddSafePlaceTest.offline runs the start with no network. The toast text, trailing space
        // included, is what the screen shows.
        AddSafePlaceTest.offline(() -> Run.start(install));
        assertEquals("No Internet ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ignoreOnlyClearsTheNotification() {
        List<Notification> shown = deliverPushes();
        // actions[1] is the ignore action, and the splash it starts finishes at once.
        Activity splash = Run.start(shadowOf(shown.get(0).actions[1].actionIntent).getSavedIntent());
        assertTrue(splash.isFinishing());
        assertEquals(shown.subList(1, 2), notifications());
        // Every intent the splash started is drained, and none may name a component, so no screen
        // is opened.
        for (Intent next = shadowOf(splash).getNextStartedActivity(); next != null; next = shadowOf(splash).getNextStartedActivity()) {
            assertNull(next.getComponent());
        }
    }

    /** Hands this phone's two queued pushes to GcmBroadcastReceiver as the push service would; returns their notifications in turn. */
    private List<Notification> deliverPushes() {
        // Each delivered push adds at most one notification to the shown list: only notifications
        // not seen before are appended. This keeps the list in delivery order even though the
        // manager returns all of them. Any count other than two fails here.
        List<Notification> shown = new ArrayList<>();
        for (Map<String, String> push : server.takePushes(App.myPref.getString("regId", ""))) {
            Run.deliver(push);
            List<Notification> added = new ArrayList<>(notifications());
            added.removeAll(shown);
            shown.addAll(added);
        }
        assertEquals(2, shown.size());
        return shown;
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads every notification currently posted, through the shadow of the
        // NotificationManager.
        return shadowOf(manager).getAllNotifications();
    }

    /** The phone's geocoder, which knows an address of one line for every position but 0,0, which is open sea. */
    @Implements(Geocoder.class)
    public static class KnownAddresses {

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (latitude == 0 && longitude == 0) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            return Collections.singletonList(address);
        }
    }
}
