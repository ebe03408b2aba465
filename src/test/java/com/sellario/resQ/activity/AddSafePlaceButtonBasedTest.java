/*
 * Drives the safe-place list end to end against the test server from ServerBacked, adding a place
 * through the button form and then editing it. The form is filled and saved twice, first with no
 * network and then online, until it finishes. The list is then refreshed and its first row opened
 * through details into the edit form. The test ends by checking both the local database row and
 * the server's copy of the place.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;
import com.sellario.resQ.model.MySafePlace;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AddSafePlaceButtonBasedTest extends ServerBacked {

    @Test
    public void addsAButtonPlaceAndEditsIt() throws Exception {
        Activity main = Run.mainScreenAs(server, "ann@example.com");
        ActivityController<SafePlaces> list = SafePlacesTest.open(main);
        list.get().findViewById(R.id.add_button_safe_place).performClick();
        Activity form = Run.follow(list.get());
        ((EditText) form.findViewById(R.id.safeplace_location_serial_no)).setText("RQ-7");
        ((EditText) form.findViewById(R.id.safeplace_location_name)).setText("Office");
        ((EditText) form.findViewById(R.id.safeplace_message)).setText("Ann is at work");
        EditText contact = form.findViewById(R.id.safeplace_email);
        // Before the number is typed, a tap on the contact field's icon must ask for READ_CONTACTS
        // again.
        AddSafePlaceTest.asksForContactsAgain(form, contact);
        contact.setText("+15550100");
        // The first save runs with no active network and leaves the form open, as the second click
        // on the same form shows; offline also checks that no progress dialog is left showing.
        AddSafePlaceTest.offline(() -> shadowOf(form).clickMenuItem(R.id.profile_done));
        shadowOf(form).clickMenuItem(R.id.profile_done);
        Run.until(form::isFinishing);

        // Pausing and resuming the list, then idling the main looper, lets it reload so the new
        // row is visible before its texts are read.
        list.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Run.visibleTexts(list.get()).containsAll(Arrays.asList("Office", "ResQ button RQ-7")));
        ((ListView) list.get().findViewById(R.id.safe_places_list)).performItemClick(null, 0, 0);
        Activity details = Run.follow(list.get());
        shadowOf(details).clickMenuItem(R.id.profile_edit);
        Activity edit = Run.follow(details);
        ((EditText) edit.findViewById(R.id.safeplace_location_name)).setText("Head office");
        shadowOf(edit).clickMenuItem(R.id.profile_done);
        Run.until(edit::isFinishing);

        List<MySafePlace> stored = App.mDBHandler.getSafePlaceByUname("ann@example.com");
        // Exactly one row shows the edit replaced the place rather than adding a second one.
        assertEquals(1, stored.size());
        assertEquals("Head office", stored.get(0).getLocationName());
        // The server copy is looked up by the UserID kept in prefs and the identifier from the
        // local row, so the two stores must agree on that identifier.
        JSONObject fetched = Run.post(server, "ResQ_FetchSafePlace", new JSONObject().put("UserID", App.myPref.getString("UserID", ""))
                .put("Identifier", stored.get(0).getIdentifier())).getJSONObject("Data");
        assertEquals("Head office", fetched.getString("LocationName"));
        assertEquals("RQ-7", fetched.getString("SerialNo"));
    }
}
