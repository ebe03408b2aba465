/*
 * Covers a safe place tied to a button serial instead of a Wi-Fi name. Its details must show the
 * serial and email. Sharing and deleting are tried offline first. A share by phone number must
 * then push to that user, and a confirmed delete must leave the signed-in user with no local safe
 * places.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafePlaceDetailButtonTest extends ServerBacked {

    @Test
    public void showsSharesByPhoneAndDeletesAButtonPlace() throws Exception {
        // Creates the share target with a phone number as its name, which gives it the push id
        // regid-+15550123.
        Run.post(server, "CreateUser", SafePlacesDetailsTest.user("+15550123"));
        Activity main = Run.mainScreenAs(server, "ann@example.com");
        // A null Wi-Fi name and the serial RQ-7 make this a button place.
        SafePlacesTest.storedPlace(server, "Office", null, "RQ-7");
        Activity details = SafePlacesDetailsTest.opened(main);
        assertEquals("RQ-7", ((EditText) details.findViewById(R.id.safeplace_location_serial_no)).getText().toString());
        assertEquals("bob@example.com", ((EditText) details.findViewById(R.id.safeplace_email)).getText().toString());

        // The offline delete is only confirmed, not awaited, and the place is still there for the
        // online share that follows.
        AddSafePlaceTest.offline(() -> SafePlacesDetailsTest.share(details, "+15550123"));
        AddSafePlaceTest.offline(() -> SafePlacesDetailsTest.askToDelete(details));
        SafePlacesDetailsTest.share(details, "+15550123");
        // Polls until the server has queued a push for the phone-number user.
        Run.until(() -> !server.takePushes("regid-+15550123").isEmpty());

        SafePlacesDetailsTest.delete(details);
        assertTrue(App.mDBHandler.getSafePlaceByUname("ann@example.com").isEmpty());
    }
}
