/*
 * Tests the safe place details screen for a Wi-Fi place and provides helpers that the button-place
 * test reuses. opened follows the main screen's Safe places list to its first entry. share fills
 * in and submits the share dialog. askToDelete confirms deletion without waiting, and delete also
 * waits for the screen to finish. The test shares with an unknown user and a known user, deletes,
 * and checks that the place is gone both locally and on the server.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;
import com.sellario.resQ.model.MySafePlace;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SafePlacesDetailsTest extends ServerBacked {

    @Test
    public void showsSharesAndDeletesAWifiPlace() throws Exception {
        Run.post(server, "CreateUser", user("carl@example.com"));
        Activity main = Run.mainScreenAs(server, "ann@example.com");
        MySafePlace place = SafePlacesTest.storedPlace(server, "Home", "HomeNet", null);
        Activity details = opened(main);
        assertEquals("HomeNet", ((EditText) details.findViewById(R.id.safeplace_location_wifiname)).getText().toString());
        assertEquals("1 Main St", ((EditText) details.findViewById(R.id.safeplace_address)).getText().toString());

        AddSafePlaceTest.offline(() -> share(details, "carl@example.com"));
        AddSafePlaceTest.offline(() -> askToDelete(details));
        // An address with no account gets a toast naming it, and no push.
        share(details, "dave@example.com");
        Run.until(() -> "dave@example.com is not a ResQ user.".equals(ShadowToast.getTextOfLatestToast()));
        share(details, "carl@example.com");
        // Polls until the server has queued a push for that user's id.
        Run.until(() -> !server.takePushes("regid-carl@example.com").isEmpty());

        delete(details);
        assertEquals("Safe Place is removed from your account.", ShadowToast.getTextOfLatestToast());
        assertTrue(App.mDBHandler.getSafePlaceByUname("ann@example.com").isEmpty());
        // Fetching the deleted identifier now returns the status fail, so the delete reached the
        // server and not only the local database.
        assertEquals("fail", Run.post(server, "ResQ_FetchSafePlace", new JSONObject()
                .put("UserID", App.myPref.getString("UserID", "")).put("Identifier", place.getIdentifier())).getString("Status"));
    }

    /** The first place of the list that the main screen's Safe places tile opens, opened. */
    static Activity opened(Activity main) {
        // Clicks row 0, so each caller stores the place it wants to open as the only or first
        // entry.
        ListView list = SafePlacesTest.open(main).get().findViewById(R.id.safe_places_list);
        list.performItemClick(null, 0, 0);
        // The list's context is the safe places activity, which is the one that starts the details
        // screen.
        return Run.follow((Activity) list.getContext());
    }

    /** Shares the place on the details screen with the user of this email or phone (the field's contact icon asks for the contacts). */
    static void share(Activity details, String to) {
        shadowOf(details).clickMenuItem(R.id.profile_share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        AddSafePlaceTest.asksForContactsAgain(details, dialog.findViewById(R.id.tell_friend_email));
        ((TextView) dialog.findViewById(R.id.tell_friend_email)).setText(to);
        // Submits without waiting; callers poll for the toast or push that follows.
        dialog.findViewById(R.id.tell_friend_submit).performClick();
    }

    /** Deletes the place on the details screen, confirmed, and waits for the screen to close. */
    static void delete(Activity details) {
        // askToDelete does not wait for the screen to close, so offline runs call it directly,
        // while this method adds the wait.
        askToDelete(details);
        Run.until(details::isFinishing);
    }

    /** Asks to delete the place on the details screen, and confirms it. */
    static void askToDelete(Activity details) {
        shadowOf(details).clickMenuItem(R.id.profile_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to Delete?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the confirm click runs before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A CreateUser request from another phone, whose push registration id is "regid-" + name. */
    static JSONObject user(String name) throws JSONException {
        // The name serves both as the login and as the suffix of the push id, so tests can look up
        // pushes as regid- plus the name. The password is sent through Run.hash.
        return new JSONObject().put("User", new JSONObject().put("Name", name).put("Passwd", Run.hash("secret")))
                .put("Device", new JSONObject().put("GCMRegKey", "regid-" + name));
    }
}
