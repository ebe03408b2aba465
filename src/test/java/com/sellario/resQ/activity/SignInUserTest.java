/*
 * Robolectric tests of the sign-in screen, run against the test server that ServerBacked provides
 * as server. Each test reaches the screen from a fresh SplashScreen and drives it through its
 * views: the submit button, the provider buttons and back presses. It then checks what the screen
 * shows: field errors, Snackbar or toast texts, or the next screen reached through Run.follow.
 * Accounts the app must find are created first with Run.post calls to the server. The Google and
 * Facebook cases stand in for the provider screen by answering the started request through answer.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInUserTest extends ServerBacked {

    /** The app's start for a new user: SplashScreen, followed to the sign-in screen. */
    static Activity signInScreen() {
        // setup() takes SplashScreen through create, start and resume. With no setup stored, the
        // splash goes on to the sign-in screen, and Run.follow returns that next activity.
        return Run.follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    /**
     * Fills both fields before the click, so one call checks whatever the screen validates on
     * submit. A field left as "" tests the empty case.
     */
    static void submit(Activity signIn, String name, String password) {
        ((EditText) signIn.findViewById(R.id.create_UserID)).setText(name);
        ((EditText) signIn.findViewById(R.id.create_passwd)).setText(password);
        // The click runs the screen's own checks, and only input that passes them reaches the
        // server.
        signIn.findViewById(R.id.create_submit).performClick();
    }

    /** The text of the Snackbar the screen shows, waiting for it to appear. */
    static String snackbar(Activity screen) {
        // The Snackbar appears only after the server's reply arrives, so the view is polled for
        // rather than read at once.
        Run.until(() -> screen.findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((TextView) screen.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Answers the sign-in screen that SignInUser started for a result, as the provider's screen would. */
    private static void answer(Activity signIn, Intent result) {
        // Pops the one request the click recorded. receiveResult hands RESULT_OK and the given
        // extras to the screen under that request's code, as a finished provider screen would.
        ShadowActivity.IntentForResult started = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(signIn).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    private static CharSequence error(Activity screen, int id) {
        // getError is null when the field shows no error, so the callers' toString needs the check
        // to have failed.
        return ((TextView) screen.findViewById(id)).getError();
    }

    @Test
    public void signsInWithPasswordAndOpensTheMainScreen() throws Exception {
        // Run.signedIn goes through the whole password sign-in. The test expects it to end on
        // SettingsNewDesign with the profile's full name saved under NAME.
        Activity main = Run.signedIn(server);

        assertEquals(SettingsNewDesign.class, main.getClass());
        assertEquals("Ann Lee", App.getPref().getString("NAME"));
    }

    @Test
    public void showsItsErrorsForAnEmptyOrBadNameAndAnEmptyPassword() {
        Activity signIn = signInScreen();

        // Each submit overwrites both fields, so every check below sees only its own input; the
        // error moves from the name field to the password field once the name passes.
        submit(signIn, "", "secret");
        assertEquals("Please enter a valid Email or Mobile No", error(signIn, R.id.create_UserID).toString());
        // Spaces make the name neither an email nor a number, so the second, format message is
        // expected rather than the empty one.
        submit(signIn, "ann at home", "secret");
        assertEquals("Please enter a Valid EMail format or Mobile", error(signIn, R.id.create_UserID).toString());
        // A ten-digit number passes the name check, leaving the empty password as the only fault.
        submit(signIn, "5555550123", "");
        assertEquals("Please enter your Password.", error(signIn, R.id.create_passwd).toString());
        // No rejected submit may leave the screen.
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void serverRefusesAWrongPasswordAndAnUnknownUser() throws Exception {
        // The account is created on the server directly, with the password passed through
        // Run.hash, so only the app's sign-in request is under test.
        Run.post(server, "CreateUser", new JSONObject()
                .put("User", new JSONObject().put("Name", "ann@example.com").put("Passwd", Run.hash("secret"))));

        // A new screen for each attempt, so the second snackbar text cannot be the first one still
        // showing.
        Activity wrongPassword = signInScreen();
        submit(wrongPassword, "ann@example.com", "guess");
        assertEquals("Invalid password.", snackbar(wrongPassword));

        Activity unknown = signInScreen();
        submit(unknown, "bob@example.com", "secret");
        assertEquals("User account does not exist.", snackbar(unknown));
    }

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheServersReply() throws Exception {
        Run.post(server, "CreateUser", new JSONObject()
                .put("User", new JSONObject().put("Name", "ann@example.com").put("Passwd", Run.hash("secret"))));
        Activity signIn = signInScreen();

        // The dialog reuses the tell_friend layout; "ann" has no "@" and must be stopped in the
        // dialog before any request is made.
        signIn.findViewById(R.id.forgotPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.tell_friend_email);
        email.setText("ann");
        dialog.findViewById(R.id.tell_friend_submit).performClick();
        assertEquals("Please Enter the Email", email.getError().toString());

        email.setText("ann@example.com");
        dialog.findViewById(R.id.tell_friend_submit).performClick();
        // The toast only comes with the server's reply, which names the address the mail went to.
        Run.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A mail to reset your password has been sent to ann@example.com.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleRegistersAnUnknownAccountAndSignsInAKnownOne() throws Exception {
        Activity unknown = signInScreen();
        // The button starts the Google screen for a result; answer supplies its extras instead.
        unknown.findViewById(R.id.sign_in_button).performClick();
        answer(unknown, new Intent().putExtra("email", "bob@example.com").putExtra("id", "g-2")
                .putExtra("displayName", "Bob Ray").putExtra("givenName", "Bob").putExtra("familyName", "Ray")
                .putExtra("idToken", "google-token-bob"));
        // With no account for this email, the app registers one and moves on to profile setup,
        // prefilled with the answer's givenName.
        Run.until(unknown::isFinishing);
        Activity setup = Run.follow(unknown);
        assertEquals(SetupUserProfile.class, setup.getClass());
        assertEquals("Bob", ((EditText) setup.findViewById(R.id.profile_name_first)).getText().toString());

        // A known Google user needs both a LoginToken whose TokenID matches the answered idToken
        // and a profile; with both, sign-in skips setup and opens the main screen.
        JSONObject known = Run.post(server, "CreateUser", new JSONObject().put("User", new JSONObject()
                .put("Name", "ann@example.com").put("LoginToken", new JSONObject().put("Type", "Google").put("TokenID", "google-token-ann"))));
        Run.post(server, "SetupUserProfile", new JSONObject().put("UserID", known.getJSONObject("Data").getString("UserID"))
                .put("UserProfile", new JSONObject().put("FirstName", "Ann").put("LastName", "Lee")));
        Activity signIn = signInScreen();
        signIn.findViewById(R.id.sign_in_button).performClick();
        answer(signIn, new Intent().putExtra("email", "ann@example.com").putExtra("givenName", "Ann")
                .putExtra("idToken", "google-token-ann"));
        Run.until(signIn::isFinishing);
        assertEquals(SettingsNewDesign.class, Run.follow(signIn).getClass());
    }

    @Test
    public void facebookRegistersAnUnknownAccountAndSignsInAKnownOne() throws Exception {
        Activity unknown = signInScreen();
        // The Facebook answer carries "name" but no given name, so setup prefills the first-name
        // field with the full "Bob Ray".
        unknown.findViewById(R.id.fb_login_button).performClick();
        answer(unknown, new Intent().putExtra("token", "fb-token-bob").putExtra("userId", "fb-2")
                .putExtra("name", "Bob Ray").putExtra("email", "bob@example.com"));
        Run.until(unknown::isFinishing);
        Activity setup = Run.follow(unknown);
        assertEquals(SetupUserProfile.class, setup.getClass());
        assertEquals("Bob Ray", ((EditText) setup.findViewById(R.id.profile_name_first)).getText().toString());

        // Type "FaceBook" and TokenID "fb-token-ann" match the token answered below, which makes
        // this account the known one.
        JSONObject known = Run.post(server, "CreateUser", new JSONObject().put("User", new JSONObject()
                .put("Name", "ann@example.com").put("LoginToken", new JSONObject().put("Type", "FaceBook").put("TokenID", "fb-token-ann"))));
        Run.post(server, "SetupUserProfile", new JSONObject().put("UserID", known.getJSONObject("Data").getString("UserID"))
                .put("UserProfile", new JSONObject().put("FirstName", "Ann").put("LastName", "Lee")));
        Activity signIn = signInScreen();
        signIn.findViewById(R.id.fb_login_button).performClick();
        answer(signIn, new Intent().putExtra("token", "fb-token-ann").putExtra("userId", "fb-1")
                .putExtra("name", "Ann Lee").putExtra("email", "ann@example.com"));
        Run.until(signIn::isFinishing);
        assertEquals(SettingsNewDesign.class, Run.follow(signIn).getClass());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        Activity signIn = signInScreen();

        // The first back press only warns; the screen stays open.
        signIn.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        // Run.exitStatus runs the second press and returns the status the app exits with, which
        // must be 0. The press must also send the user home through a CATEGORY_HOME intent and
        // finish the screen.
        assertEquals(0, Run.exitStatus(signIn::onBackPressed));
        assertEquals(Intent.CATEGORY_HOME, shadowOf(signIn).getNextStartedActivity().getCategories().iterator().next());
        assertTrue(signIn.isFinishing());
    }
}
