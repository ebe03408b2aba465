/*
 * Robolectric test of the safe places list that the main screen's tile opens, run against the
 * `server` field inherited from ServerBacked. The list is first opened while empty. One Wi-Fi
 * place and one button place are then recorded on both the server and the phone through
 * storedPlace, and the same activity is paused and resumed so that it shows them. The test then
 * checks the row texts, that each row opens a screen holding that place's Wi-Fi name or serial,
 * and that the two add buttons open the two add screens. open and storedPlace are static, so other
 * test classes can reuse them.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;
import com.sellario.resQ.model.MySafePlace;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import resq.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SafePlacesTest extends ServerBacked {

    @Test
    public void listsThePlacesOnThePhoneAndOpensTheirScreens() {
        Activity main = Run.mainScreenAs(server, "ann@example.com");
        ActivityController<SafePlaces> list = open(main);
        // The list is opened before any place exists, so this first check sees the empty-list
        // text.
        assertTrue(Run.visibleTexts(list.get()).contains("You have no safe places yet."));

        storedPlace(server, "Home", "HomeNet", null);
        storedPlace(server, "Front door", null, "RQ-1");
        // The places are added while the list is already showing, so it only sees them after this
        // pause and resume. Idling the main looper then runs the posted work, so the adapter is
        // filled before its count is read.
        list.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ListView places = list.get().findViewById(R.id.safe_places_list);
        // The clicks below depend on this row order: row 0 is the Wi-Fi place added first and row
        // 1 is the button place.
        assertEquals(2, places.getCount());
        assertTrue(Run.visibleTexts(list.get()).containsAll(Arrays.asList("Home", "Wi-Fi HomeNet", "Front door", "ResQ button RQ-1")));

        // performItemClick with a null view passes only a position and an id. Run.follow gives the
        // activity that the click started, and its field must hold the value stored with that
        // place.
        places.performItemClick(null, 0, 0);
        assertEquals("HomeNet", ((EditText) Run.follow(list.get()).findViewById(R.id.safeplace_location_wifiname)).getText().toString());
        places.performItemClick(null, 1, 1);
        assertEquals("RQ-1", ((EditText) Run.follow(list.get()).findViewById(R.id.safeplace_location_serial_no)).getText().toString());
        list.get().findViewById(R.id.add_wifi_safe_place).performClick();
        assertEquals(AddSafePlace.class, Run.follow(list.get()).getClass());
        list.get().findViewById(R.id.add_button_safe_place).performClick();
        assertEquals(AddSafePlaceButtonBased.class, Run.follow(list.get()).getClass());
    }

    /** The main screen's Safe places tile, and the list it opens. */
    static ActivityController<SafePlaces> open(Activity main) {
        // The tile is clicked on a main screen that is already running. The test checks that the
        // started intent targets SafePlaces and builds the activity from that same intent, so
        // setup runs create, start and resume with the extras the main screen put in.
        main.findViewById(R.id.mysafeplaces).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SafePlaces.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SafePlaces.class, next).setup();
    }

    /** A place that this phone added: on the server and stored on the phone (a button place when serial is given). */
    public static MySafePlace storedPlace(StandInServer server, String name, String ssid, String serial) {
        try {
            // The place is first added on the server with the phone's UserID, DeviceID and regId
            // taken from App.myPref, and any of them that is missing is sent as an empty string.
            // The Identifier in the reply's Data is then stored with the local record, which links
            // the two copies.
            JSONObject request = new JSONObject().put("UserID", App.myPref.getString("UserID", ""))
                    .put("DeviceID", App.myPref.getString("DeviceID", "")).put("GCMRegKey", App.myPref.getString("regId", ""))
                    .put("LocationName", name).put("Message", "I am at " + name)
                    .put("ResQEmails", new JSONArray().put(new JSONObject().put("Email", "bob@example.com")));
            // A non-null serial makes a button place that carries SerialNo and no WiFiInfo. A null
            // serial sends the given SSID with fixed coordinates instead.
            if (serial != null) {
                request.put("SerialNo", serial);
            } else {
                request.put("WiFiInfo", new JSONArray().put(new JSONObject().put("SSID", ssid).put("BSSID", "00:11:22:33:44:55")
                        .put("Location", new JSONObject().put("Latitude", 40.0).put("Longitude", -75.0)).put("LocDescription", "2nd floor")));
            }
            JSONObject reply = Run.post(server, "ResQ_AddSafePlace", request);
            MySafePlace place = new MySafePlace();
            place.setIdentifier(reply.getJSONObject("Data").getString("Identifier"));
            place.setUserName(App.myPref.getString("UNAME", ""));
            place.setLocationName(name);
            place.setMessage("I am at " + name);
            place.setEmail1("bob@example.com");
            place.setEmail2("");
            place.setEmail3("");
            // Every place made here has both enter and exit notification turned on.
            place.setNotifyEnter(1);
            place.setNotifyExit(1);
            // The serial is stored even when it is null, so Wi-Fi places are saved without one.
            place.setmSerialNo(serial);
            if (serial == null) {
                place.setWifiSSID(ssid);
                place.setWifiBSSID("00:11:22:33:44:55");
                // The address and floor are set only on the local record; the request sends the
                // floor text as LocDescription but no address line.
                place.setAddress("1 Main St");
                place.setFloorAPT("2nd floor");
                place.setLatitude("40.0");
                place.setLongitude("-75.0");
            }
            App.mDBHandler.addMyPlaces(place);
            return place;
        } catch (JSONException e) {
            // JSONException is checked. Wrapping it in AssertionError lets callers skip a throws
            // clause while a bad request still fails the test.
            throw new AssertionError(e);
        }
    }
}
