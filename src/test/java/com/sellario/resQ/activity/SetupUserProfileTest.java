/*
 * Robolectric test that a user who has an account but no profile is sent from sign-in to profile
 * setup. On the setup screen, submit checks the first name, then the terms checkbox, then the
 * mobile number before it saves. The saved profile is then read back from the server, together
 * with the local volunteer preference.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rey.material.widget.Switch;
import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupUserProfileTest extends ServerBacked {

    @Test
    public void signInWithoutProfileSetsItUpAfterItsChecksAndOpensTheMainScreen() throws Exception {
        // The account is created with only a name and a hashed password, so sign-in finds no
        // profile and opens setup.
        Run.post(server, "CreateUser", new JSONObject()
                .put("User", new JSONObject().put("Name", "ann@example.com").put("Passwd", Run.hash("secret"))));
        Activity signIn = SignInUserTest.signInScreen();
        SignInUserTest.submit(signIn, "ann@example.com", "secret");
        Run.until(signIn::isFinishing);
        Activity setup = Run.follow(signIn);
        assertEquals(SetupUserProfile.class, setup.getClass());
        EditText firstName = setup.findViewById(R.id.profile_name_first);
        EditText mobile = setup.findViewById(R.id.profile_phone_mobile);

        // Each submit stops at the first missing item, in this order: first name error, terms
        // toast, mobile error. Fixing one item reveals the next.
        setup.findViewById(R.id.create_submit).performClick();
        assertEquals("Please Enter First Name", firstName.getError().toString());
        firstName.setText("Ann");
        setup.findViewById(R.id.create_submit).performClick();
        assertEquals("Please Accept Terms of Service", ShadowToast.getTextOfLatestToast());
        ((CheckBox) setup.findViewById(R.id.tandc_checkbox)).setChecked(true);
        setup.findViewById(R.id.create_submit).performClick();
        assertEquals("Please Enter Your Mobile Number", mobile.getError().toString());

        // With the SIM country set to us, focusing the mobile field fills in +1. The appended
        // digits then give +15555550123 on the server.
        shadowOf((TelephonyManager) setup.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        mobile.requestFocus();
        assertEquals("+1", mobile.getText().toString());
        mobile.append("5555550123");
        ((Switch) setup.findViewById(R.id.profile_switch)).setChecked(false);
        setup.findViewById(R.id.create_submit).performClick();
        Run.until(setup::isFinishing);
        assertEquals(SettingsNewDesign.class, Run.follow(setup).getClass());
        JSONObject profile = Run.post(server, "GetUserProfile", new JSONObject().put("UserID", App.myPref.getString("UserID", "")))
                .getJSONObject("Data").getJSONObject("UserProfile");
        assertEquals("Ann", profile.getString("FirstName"));
        assertEquals("+15555550123", profile.getJSONObject("Phone").getString("Mobile"));
        assertFalse(profile.getBoolean("GuardianAngel"));
        assertFalse(App.getPref().getBoolean("isWillingToVolunteer"));
    }
}
