/*
 * Tests the registration screen reached through the sign-in screen's register button. The register
 * helper fills email, password, repeated password and first name, then submits. One test confirms
 * the new account can sign in on the server and the next screen is SetupUserProfile. Another
 * checks that mismatched passwords are refused, and a third that the screen stores GPS fixes in
 * the app's prefs.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreateUserTest extends ServerBacked {

    /** SignInUser's register button, from the app's start, then the account's name and passwords. */
    private static Activity register(String password, String again) {
        // signInScreen starts the app and returns its sign-in screen.
        Activity signIn = SignInUserTest.signInScreen();
        signIn.findViewById(R.id.register).performClick();
        Activity createUser = Run.follow(signIn);
        ((EditText) createUser.findViewById(R.id.create_UserID)).setText("ann@example.com");
        ((EditText) createUser.findViewById(R.id.create_passwd)).setText(password);
        ((EditText) createUser.findViewById(R.id.create_repasswd)).setText(again);
        ((EditText) createUser.findViewById(R.id.profile_name_first)).setText("Ann");
        // Submitting inside the helper leaves callers only the outcome to check.
        createUser.findViewById(R.id.create_submit).performClick();
        return createUser;
    }

    @Test
    public void registersTheAccountAndOpensSetupUserProfile() throws Exception {
        Activity createUser = register("secret", "secret");

        // A successful submit finishes the screen after starting SetupUserProfile.
        Run.until(createUser::isFinishing);
        assertEquals(SetupUserProfile.class, Run.follow(createUser).getClass());
        JSONObject signIn = Run.post(server, "ValidateUser", new JSONObject()
                .put("User", new JSONObject().put("Name", "ann@example.com").put("Passwd", Run.hash("secret"))));
        assertEquals("ok", signIn.getString("Status"));
    }

    @Test
    public void keepsThePhonesLocationWhileOpen() {
        // Granted before the screen opens, so it can listen for location fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity signIn = SignInUserTest.signInScreen();
        signIn.findViewById(R.id.register).performClick();
        Activity createUser = Run.follow(signIn);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-75.5);
        // The fix is fed through the location manager's shadow, and idling the main looper
        // delivers it.
        shadowOf((LocationManager) createUser.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Both coordinates are kept as strings, so 40.5 is stored as "40.5".
        assertEquals("40.5", App.getPref().getString("prevLatitude"));
        assertEquals("-75.5", App.getPref().getString("prevLongitude"));
    }

    @Test
    public void mismatchedPasswordsShowItsError() {
        Activity createUser = register("secret", "secrets");

        // "secret" and "secrets" differ by one trailing letter; the error sits on the repeat field
        // and the screen stays open.
        assertEquals("Passwords do not match", ((EditText) createUser.findViewById(R.id.create_repasswd)).getError().toString());
        assertFalse(createUser.isFinishing());
    }
}
