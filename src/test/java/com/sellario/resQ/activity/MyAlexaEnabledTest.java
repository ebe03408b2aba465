/*
 * Drives the Alexa-enabled device list against the test server. A device is registered over the
 * server API, the list is opened from the main screen's tile, and the test checks that both an
 * item click and the add button start AddMyAlexaEnabled for a result with the right extras. A
 * second device is then added on the server and a result is delivered back to the list, which must
 * reload and show both devices.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import resq.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyAlexaEnabledTest extends ServerBacked {

    @Test
    public void listsTheUsersAlexaDevicesOpensTheFormAndRefreshesWhenItReturns() throws Exception {
        Activity main = Run.mainScreenAs(server, "ann@example.com");
        // The user id left in preferences by the sign-in; devices must be added under this id for
        // the list fetch to return them.
        String userId = App.myPref.getString("UserID", "");
        addAlexaDevice(server, userId, "Kitchen", "1 Main St");
        // open only returns after the list's adapter is set, so the first device is already loaded
        // when the texts are read below.
        MyAlexaEnabled list = open(main);

        assertTrue(Run.visibleTexts(list).containsAll(Arrays.asList("Kitchen", "1 Main St")));
        ((ListView) list.findViewById(R.id.my_alexa_list)).performItemClick(null, 0, 0);
        Intent update = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(AddMyAlexaEnabled.class.getName(), update.getComponent().getClassName());
        JSONObject stored = new JSONObject(update.getStringExtra("jsondatatr"));
        assertEquals("Kitchen", stored.getJSONObject("Data").getString("NickName"));
        assertEquals("Ann", new JSONObject(update.getStringExtra("UserProfile")).getString("FirstName"));

        ((EditText) list.findViewById(R.id.my_alexa_pin)).setText("4821");
        // The add button takes the other path: it carries the typed PIN in pincodedata and no
        // jsondatatr, unlike the edit intent above.
        list.findViewById(R.id.add_my_alexa).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("4821", add.getStringExtra("pincodedata"));
        assertNull(add.getStringExtra("jsondatatr"));
        assertEquals("Lee", new JSONObject(add.getStringExtra("UserProfile")).getString("LastName"));

        addAlexaDevice(server, userId, "Bedroom", "2 Oak Ave");
        // The result code is RESULT_CANCELED but carries STATUS 1. The list is still expected to
        // refetch, because the Bedroom device was added on the server just before and must appear.
        shadowOf(list).receiveResult(add, Activity.RESULT_CANCELED, new Intent().putExtra("STATUS", 1));
        // A count of 2 shows that a new fetch ran and returned both devices, not a redraw of the
        // first one alone.
        Run.until(() -> ((ListView) list.findViewById(R.id.my_alexa_list)).getCount() == 2);
        assertTrue(Run.visibleTexts(list).containsAll(Arrays.asList("Bedroom", "2 Oak Ave")));
    }

    /** The main screen's Alexa tile, and the list it opens once the devices have arrived. */
    static MyAlexaEnabled open(Activity main) {
        // The tile starts the list with a plain startActivity, so the intent is taken from the
        // main screen and built by hand.
        main.findViewById(R.id.myalexaenabled).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        MyAlexaEnabled list = Robolectric.buildActivity(MyAlexaEnabled.class, next).setup().get();
        // Polls until the adapter is set, which this helper treats as the sign that the device
        // list has arrived.
        Run.until(() -> ((ListView) list.findViewById(R.id.my_alexa_list)).getAdapter() != null);
        return list;
    }

    /** Adds an Alexa device for the user, as their other phone would. */
    static void addAlexaDevice(StandInServer server, String userId, String nickName, String address) throws Exception {
        // Posts an Add request to ResQ_AddAlexaDevice. Only the nickname and address text vary
        // between calls; the PIN, owner, location description and coordinates are fixed.
        JSONObject reply = Run.post(server, "ResQ_AddAlexaDevice", new JSONObject().put("UserID", userId).put("OpType", "Add")
                .put("PINNumber", "1234").put("NickName", nickName).put("LocationDesc", "Counter")
                .put("OwnerInfo", new JSONObject().put("Salutation", "Ms.").put("Name", "Ann Lee")
                        .put("Phone", new JSONObject().put("Mobile", "+15555550123")))
                .put("Address", new JSONObject().put("Latitude", 40.0).put("Longitude", -75.0).put("Text", address))
                .put("FindMyPhone", new JSONArray()));
        // Stops the test here if the server rejects the add, instead of later with an unexplained
        // short list.
        assertEquals("ok", reply.getString("Status"));
    }
}
