package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import resq.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInUserTest {

    private StandInServer server;

    @Before
    public void startServer() {
        server = Run.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signsInWithPasswordAndOpensTheMainScreen() throws Exception {
        JSONObject created = Run.post(server, "CreateUser", new JSONObject()
                .put("User", new JSONObject().put("Name", "ann@example.com").put("Passwd", Run.hash("secret"))));
        String userId = created.getJSONObject("Data").getString("UserID");
        Run.post(server, "SetupUserProfile", new JSONObject().put("UserID", userId)
                .put("UserProfile", new JSONObject().put("FirstName", "Ann").put("LastName", "Lee")));

        Activity signIn = Robolectric.buildActivity(SignInUser.class).setup().get();
        ((EditText) signIn.findViewById(R.id.create_UserID)).setText("ann@example.com");
        ((EditText) signIn.findViewById(R.id.create_passwd)).setText("secret");
        signIn.findViewById(R.id.create_submit).performClick();

        Run.until(() -> signIn.isFinishing());
        assertEquals(SettingsNewDesign.class, Run.follow(signIn).getClass());
    }
}
