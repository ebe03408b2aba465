/*
 * Follows the profile path from the main screen. The drawer's My Account item must start
 * ProfileActivity. The profile screen must show the signed-in user's name, mobile and email once
 * they load, and its edit button must open SetupUserProfile prefilled with the first name.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends ServerBacked {

    @Test
    public void showsTheSignedInUsersProfileAndOpensSetupUserProfileToChangeIt() throws Exception {
        SettingsNewDesign main = (SettingsNewDesign) Run.signedIn(server);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Calls the drawer's callback directly instead of tapping the drawer, and checks only
        // which activity it starts.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.my_Account));
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The profile button is the route actually followed to build the profile screen.
        main.findViewById(R.id.profile).performClick();
        Activity profile = Run.follow(main);
        TextView name = profile.findViewById(R.id.profile_full_name);
        // Waits for the name text, which stays empty until the profile has loaded.
        Run.until(() -> name.getText().length() > 0);
        assertEquals("Ms. Ann Lee", name.getText().toString());
        assertEquals("Mobile: +15555550123", ((TextView) profile.findViewById(R.id.profile_mobile)).getText().toString());
        assertEquals("Email: ann@example.com", ((TextView) profile.findViewById(R.id.profile_email)).getText().toString());

        profile.findViewById(R.id.profile_edit_button).performClick();
        Activity setup = Run.follow(profile);
        assertEquals(SetupUserProfile.class, setup.getClass());
        assertEquals("Ann", ((EditText) setup.findViewById(R.id.profile_name_first)).getText().toString());
    }
}
