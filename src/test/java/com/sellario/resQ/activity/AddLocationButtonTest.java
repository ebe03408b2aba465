/*
 * Tests the form that adds a location button, with LocationButtonDetailsTest.Places installed as a
 * shadow for place search. It covers a full add through search, then an edit that moves and
 * renames it. It also covers the rules between title, message, link and address, an edit of a
 * place picked with its name as its address, and the contact icon's permission path. Each add
 * opens from the device grid through MyDevices.addForm with a serial. After a save, the details
 * screen that follows is read through LocationButtonDetailsTest.shown and texts.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationButtonDetailsTest.Places.class)
public class AddLocationButtonTest extends ServerBacked {

    @Test
    public void addsAButtonAtThePlaceFoundThenEditMovesAndRenamesIt() {
        Run.signedInAs(server, "ann@example.com");
        Activity form = MyDevices.addForm(MyDevices.open().get(), R.id.add_location_button, "LB-1");
        fill(form, "Front desk", "Acme", "Welcome", "Goodbye");
        ((EditText) form.findViewById(R.id.device_emergency_name)).setText("Dan Fox");
        // The autocomplete fragment's view is used as an EditText. Typing a query and firing the
        // search action picks the place whose address the details later show.
        EditText search = (EditText) form.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment).getView();
        search.setText("City Hall");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(form).clickMenuItem(R.id.profile_done);

        Run.until(form::isFinishing);
        // The address the details show comes from the "City Hall" search; the test never types an
        // address.
        Activity details = LocationButtonDetailsTest.shown(Run.follow(form), "Front desk");
        assertEquals(Arrays.asList("Acme", "Welcome", "Goodbye", "1 Centre St, New York", "Dan Fox"), LocationButtonDetailsTest.texts(details,
                R.id.device_companyname, R.id.device_entryMsg, R.id.device_exitMsg, R.id.device_address, R.id.device_emergency_name));

        shadowOf(details).clickMenuItem(R.id.profile_edit);
        Activity edit = Run.follow(details);
        assertEquals(Arrays.asList("Front desk", "Acme", "1 Centre St, New York", "Dan Fox"), LocationButtonDetailsTest.texts(edit,
                R.id.device_nickname, R.id.device_companyname, R.id.editAddresstext, R.id.device_emergency_name));
        ((EditText) edit.findViewById(R.id.device_nickname)).setText("Back door");
        // Clicking the address starts a picker, and its result is handed back at once with a new
        // name, address and coordinates, as a finished picker would return them.
        edit.findViewById(R.id.editAddresstext).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("place_name", "Harbor").putExtra("place_address", "9 Dock Rd, New York")
                .putExtra("place_latitude", 40.7033).putExtra("place_longitude", -74.017));
        shadowOf(edit).clickMenuItem(R.id.profile_done);

        Run.until(edit::isFinishing);
        Activity moved = LocationButtonDetailsTest.shown(Run.follow(edit), "Back door");
        // The company is unchanged while the address is the newly picked one, so the edit keeps
        // fields it did not touch.
        assertEquals(Arrays.asList("Acme", "9 Dock Rd, New York"), LocationButtonDetailsTest.texts(moved, R.id.device_companyname, R.id.device_address));
    }

    @Test
    public void titleAndMessageGoTogetherLinksNeedBothAndAnAddressIsNeeded() {
        Run.signedInAs(server, "ann@example.com");
        Activity form = MyDevices.addForm(MyDevices.open().get(), R.id.add_location_button, "LB-1");
        EditText title = (EditText) form.findViewById(R.id.device_entryMsg);
        EditText message = (EditText) form.findViewById(R.id.device_exitMsg);

        // A title without a message puts the error on the message field; the next step reverses
        // the pair.
        fill(form, "Front desk", "Acme", "Welcome", "");
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Enter the Message", String.valueOf(message.getError()));

        fill(form, "Front desk", "Acme", "", "Goodbye");
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Enter the Title", String.valueOf(title.getError()));

        // With both empty, the pair rule passes, so the title's old error is cleared first. A link
        // alone then sets the title error again, showing a link needs a title too.
        fill(form, "Front desk", "Acme", "", "");
        title.setError(null);
        ((EditText) form.findViewById(R.id.device_onclickLink)).setText("http://acme.example");
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Enter the Title", String.valueOf(title.getError()));

        // Title and message are both set but no address was picked, so the save stops with a toast
        // and the form stays open.
        fill(form, "Front desk", "Acme", "Welcome", "Goodbye");
        shadowOf(form).clickMenuItem(R.id.profile_done);
        assertEquals("Please Enter the Address", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void editOpensForAPlaceWithNoKnownAddressAndOfflineSaveClosesItsDialog() {
        Run.signedInAs(server, "ann@example.com");
        Activity form = MyDevices.addForm(MyDevices.open().get(), R.id.add_location_button, "LB-1");
        fill(form, "Front desk", "Acme", "", "");
        form.findViewById(R.id.editAddresstext).performClick();
        // The picked place's address is the same text as its name, "Field".
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("place_name", "Field").putExtra("place_address", "Field").putExtra("place_latitude", 41.0).putExtra("place_longitude", -73.0));
        shadowOf(form).clickMenuItem(R.id.profile_done);
        Run.until(form::isFinishing);
        Activity details = LocationButtonDetailsTest.shown(Run.follow(form), "Front desk");

        shadowOf(details).clickMenuItem(R.id.profile_edit);
        Activity edit = Run.follow(details);
        // The edit form shows the nickname but an empty address for this place.
        assertEquals(Arrays.asList("Front desk", ""), LocationButtonDetailsTest.texts(edit, R.id.device_nickname, R.id.editAddresstext));
        AddSafePlaceTest.offline(() -> shadowOf(edit).clickMenuItem(R.id.profile_done));
        // The save made with no connection leaves the edit form open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aContactIconAsksAgainAfterADenialAndKeepsANumberPickedWithoutPlus() {
        Run.signedInAs(server, "ann@example.com");
        Activity form = MyDevices.addForm(MyDevices.open().get(), R.id.add_location_button, "LB-1");
        AddSafePlaceTest.asksForContactsAgain(form, form.findViewById(R.id.emergencyContact_title_clear));
        MyDevices.allowContactsAndPickNumber(form, "5550100");
        assertEquals("+5550100", ((EditText) form.findViewById(R.id.device_emergency_phone)).getText().toString());
    }

    private static void fill(Activity form, String nickName, String company, String title, String message) {
        // fields and values pair up by index, and the location description always gets "Lobby".
        int[] fields = {R.id.device_nickname, R.id.device_companyname, R.id.device_locDes, R.id.device_entryMsg, R.id.device_exitMsg};
        String[] values = {nickName, company, "Lobby", title, message};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
    }
}
