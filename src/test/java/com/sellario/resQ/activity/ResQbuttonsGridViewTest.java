/*
 * Checks the device grid. It must list only the signed-in user's devices, in the order they were
 * added, and route a tap to the details screen for each device's kind. An empty account must show
 * an empty grid whose menu items start AddButton, AddResQSwitch and ScanActivity. The button form
 * must receive the user's profile and the emergency contact limit.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResQbuttonsGridViewTest extends ServerBacked {

    @Test
    public void listsTheUsersDevicesAndOpensTheDetailsOfTheirKind() throws Exception {
        // Another user's button is added first, so the grid can be shown to hold only the
        // signed-in user's devices.
        String other = Run.signedInAs(server, "bob@example.com");
        MyDevices.addButton(server, other, "RB-9", "Bob's button");
        // Signs in the user whose devices the grid should show.
        String userId = Run.signedInAs(server, "ann@example.com");
        MyDevices.addButton(server, userId, "RB-1", "Handbag");
        MyDevices.addSwitch(server, userId, "SW-1", "Porch switch");
        MyDevices.addLocationButton(server, userId, "LB-1", "Front desk");
        MyDevices.addTracker(server, userId, "TR-1", "Backpack");

        Activity grid = MyDevices.open().get();

        // RB-9 is absent, and the rest come in add order, one of each kind.
        assertEquals(Arrays.asList("RB-1", "SW-1", "LB-1", "TR-1"), MyDevices.serials(grid));
        // Each tile shows a nickname and a kind label, here ResQButton and ResQSwitch.
        assertTrue(Run.visibleTexts(grid).containsAll(Arrays.asList("Handbag", "ResQButton", "Porch switch", "ResQSwitch")));
        MyDevices.tap(grid, "SW-1");
        Intent details = shadowOf(grid).getNextStartedActivity();
        assertEquals(ResQSwitchDetails.class.getName(), details.getComponent().getClassName());
        // The details screen receives the tapped serial in the SerialNo extra.
        assertEquals("SW-1", details.getStringExtra("SerialNo"));
        MyDevices.tap(grid, "RB-1");
        assertEquals(SellaRioDetails.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        MyDevices.tap(grid, "LB-1");
        assertEquals(LocationButtonDetails.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        MyDevices.tap(grid, "TR-1");
        assertEquals(TrackerButtonDetails.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsAnEmptyGridAndOpensTheAddFormsWithWhatTheyRead() throws Exception {
        Run.signedInAs(server, "ann@example.com");
        Activity grid = MyDevices.open().get();
        // An empty list rather than null: the fetch ran and found no devices.
        assertEquals(Collections.emptyList(), MyDevices.serials(grid));

        shadowOf(grid).clickMenuItem(R.id.add_resq_button);
        Intent add = shadowOf(grid).getNextStartedActivity();
        assertEquals(AddButton.class.getName(), add.getComponent().getClassName());
        assertEquals("Ann", new JSONObject(add.getStringExtra("UserProfile")).getString("FirstName"));
        // 0 is the fallback if the extra is missing, so the expected 6 cannot be matched by
        // accident.
        assertEquals(6, add.getIntExtra("MaxEmergencyContacts", 0));
        // Parallel arrays: the menu item at index i must start the form at the same index.
        int[] items = {R.id.add_resq_switch, R.id.scan_asset};
        Class<?>[] forms = {AddResQSwitch.class, ScanActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(grid).clickMenuItem(items[i]);
            assertEquals(forms[i].getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
