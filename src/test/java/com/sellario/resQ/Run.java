package com.sellario.resQ;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sellario.resQ.GcmNotification.GCMNotificationIntentService;
import com.sellario.resQ.GcmNotification.GcmBroadcastReceiver;
import com.sellario.resQ.activity.SettingsNewDesign;
import com.sellario.resQ.activity.SplashScreen;
import com.sellario.resQ.app.App;
import com.sellario.resQ.service.ResQWatchService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import resq.server.StandInServer;

/** What the start class and the tests share: the stand-in server, following screens, and waiting for replies. */
public final class Run {

    private Run() {
    }

    /** Starts the stand-in server and points the app at it through the server-address setting. */
    public static StandInServer server() {
        StandInServer server = StandInServer.start();
        App.getPref().put(App.SERVER_ADDRESS, server.baseUrl());
        return server;
    }

    /** Posts a request to the stand-in server as another phone would, and returns its reply. */
    public static JSONObject post(StandInServer server, String name, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/rest/" + name).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(reply);
            }
            return new JSONObject(reply.toString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The password hash the app sends: lowercase SHA-256 hex. */
    public static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (replies from the server arrive on other threads). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one started last, as Android would, and returns it. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        }
        return start(next);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a person sees on the screen, top to bottom. */
    public static List<String> visibleTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint() == null ? "" : text.getHint());
            if (!shown.isEmpty()) {
                texts.add(shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Registers name (password "secret", push registration id "regid-" + name) with a profile on the server, as another
     * phone would; returns the reply's Data.
     */
    public static JSONObject register(StandInServer server, String name) {
        try {
            JSONObject data = post(server, "CreateUser", new JSONObject()
                    .put("User", new JSONObject().put("Name", name).put("Passwd", hash("secret")))
                    .put("Device", new JSONObject().put("GCMRegKey", "regid-" + name))).getJSONObject("Data");
            post(server, "SetupUserProfile", new JSONObject().put("UserID", data.getString("UserID"))
                    .put("UserProfile", new JSONObject().put("Salutation", "Ms.").put("FirstName", "Ann").put("LastName", "Lee")
                            .put("Phone", new JSONObject().put("Mobile", "+15555550123"))
                            .put("Email", new JSONObject().put("Home", name))));
            return data;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Registers "ann@example.com", then starts the app as a new user and signs in through SignInUser; returns the main
     * screen it opens.
     */
    public static Activity signedIn(StandInServer server) {
        register(server, "ann@example.com");
        Activity signIn = follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
        ((EditText) signIn.findViewById(R.id.create_UserID)).setText("ann@example.com");
        ((EditText) signIn.findViewById(R.id.create_passwd)).setText("secret");
        signIn.findViewById(R.id.create_submit).performClick();
        until(signIn::isFinishing);
        return follow(signIn);
    }

    /** Registers name and leaves this phone signed in as that user, as SignInUser does; returns the user id. */
    public static String signedInAs(StandInServer server, String name) {
        JSONObject data = register(server, name);
        try {
            String userId = data.getString("UserID");
            App.myPref.edit().putString("UserID", userId).putString("DeviceID", data.getString("DeviceID"))
                    .putString("IsSETUP", "Done").putString("UNAME", name).putString("regId", "regid-" + name).commit();
            return userId;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers name, leaves this phone signed in as that user and opens the main screen. */
    public static Activity mainScreenAs(StandInServer server, String name) {
        signedInAs(server, name);
        return start(new Intent(App.getAppContext(), SettingsNewDesign.class));
    }

    /**
     * Leaves this phone (with Bluetooth LE, location allowed) signed in as name, opens the main screen and runs the
     * ResQWatchService it starts, as Android would; returns the running service.
     */
    public static ResQWatchService watching(StandInServer server, String name) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mainScreenAs(server, name);
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(ResQWatchService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        ResQWatchService service = Robolectric.buildService(ResQWatchService.class, started).create().startCommand(0, 1).get();
        // Its once-a-minute timer keeps real time: the tests run its task themselves, on Robolectric's clock.
        ReflectionHelpers.<Timer>getField(service, "mTimer").cancel();
        return service;
    }

    /** Hands a push's payload to GcmBroadcastReceiver as the push service would, and runs the service it starts. */
    public static void deliver(Map<String, String> payload) {
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> extra : payload.entrySet()) {
            received.putExtra(extra.getKey(), extra.getValue());
        }
        new GcmBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), received);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!service.getComponent().getClassName().equals(GCMNotificationIntentService.class.getName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildIntentService(GCMNotificationIntentService.class, service).create().handleIntent();
    }

    /** Delivers the one push that the server queued for the registration id. */
    public static void deliverPush(StandInServer server, String regKey) {
        List<Map<String, String>> pushes = server.takePushes(regKey);
        if (pushes.size() != 1) {
            throw new AssertionError("expected one push for " + regKey + ", got " + pushes);
        }
        deliver(pushes.get(0));
    }

    /** Runs the step, which must end the app with System.exit; returns the exit status. */
    public static int exitStatus(Runnable step) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException(String.valueOf(status));
            }
        });
        try {
            step.run();
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exit) {
            return Integer.parseInt(exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }
}
