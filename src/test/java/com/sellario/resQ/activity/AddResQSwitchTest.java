/*
 * Tests adding a ResQ switch from the device grid, then its details and edit screens. fields and
 * values pair eleven input ids with the texts typed. The details screen is checked on all but the
 * first two fields and the edit form on all eleven. shown waits for a screen's name field to match
 * before reading, and texts reads each id's text in order.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddResQSwitchTest extends ServerBacked {

    @Test
    public void addsASwitchThatItsDetailsShowAndEditsIt() {
        Run.signedInAs(server, "ann@example.com");
        Activity grid = MyDevices.open().get();
        shadowOf(grid).clickMenuItem(R.id.add_resq_switch);
        Activity form = Run.follow(grid);
        int[] fields = {R.id.switch_serial_no, R.id.switch_name, R.id.switch_location_description, R.id.switch_group_no,
                R.id.switch_wifi_ssid_1, R.id.switch_siren_contact_number, R.id.switch_notify_email_1, R.id.switch_notify_email_2,
                R.id.device_emergency_name, R.id.device_emergency_phone, R.id.device_emergency_email};
        String[] values = {"SW-1", "Porch switch", "Front door", "G-7", "HomeNet", "+15550003", "cat@example.com", "+15550004",
                "Dan Fox", "+15550005", "dan@example.com"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        shadowOf(form).clickMenuItem(R.id.profile_done);

        Run.until(form::isFinishing);
        Activity details = shown(Run.follow(form), "Porch switch");
        // The details check skips indexes 0 and 1, the serial and name; the name is already
        // checked through shown.
        assertEquals(Arrays.asList(values).subList(2, values.length), texts(details, Arrays.copyOfRange(fields, 2, fields.length)));

        shadowOf(details).clickMenuItem(R.id.profile_edit);
        Activity edit = Run.follow(details);
        assertEquals(Arrays.asList(values), texts(edit, fields));
        // The serial field is disabled on edit, so an existing switch keeps its serial.
        assertFalse(edit.findViewById(R.id.switch_serial_no).isEnabled());
        ((EditText) edit.findViewById(R.id.switch_name)).setText("Garage switch");
        shadowOf(edit).clickMenuItem(R.id.profile_done);

        Run.until(edit::isFinishing);
        // After the rename, the siren contact number keeps the value typed at the add.
        assertEquals("+15550003", texts(shown(Run.follow(edit), "Garage switch"), new int[]{R.id.switch_siren_contact_number}).get(0));
    }

    /** The switch's details screen once the server's reply has filled it. */
    private static Activity shown(Activity details, String name) {
        // The name field matches only once the server's reply has filled the screen, so reading
        // earlier could see empty fields.
        Run.until(() -> texts(details, new int[]{R.id.switch_name}).get(0).equals(name));
        return details;
    }

    private static List<String> texts(Activity screen, int[] ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) screen.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
