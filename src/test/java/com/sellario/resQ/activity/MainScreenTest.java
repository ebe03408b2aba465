package com.sellario.resQ.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;
import com.sellario.resQ.service.ResQWatchService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import resq.server.StandInServer;

/** SettingsNewDesign, the main screen: its tiles, its drawer and what it does on start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerBacked {

    /**
     * The application whose system services, package manager and permissions the tests shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen after signing in, with what it started on its own put aside. */
    static SettingsNewDesign signedIn(StandInServer server) {
        // Each getNextStartedActivity call removes one activity from the queue, so the empty loop
        // drains it.
        SettingsNewDesign screen = (SettingsNewDesign) Run.signedIn(server);
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // put aside
        }
        return screen;
    }

    /** Picks an item of the screen's drawer. */
    static void select(SettingsNewDesign screen, int item) {
        // Calls the listener directly with the menu item found by id, without opening the drawer.
        screen.onNavigationItemSelected(((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    private static String opened(Activity screen) {
        // Takes the next started activity off the queue, so repeated calls see the activities in
        // the order they were started.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private static int shownResId(ImageView image) {
        // Icons are compared by the resource id their drawable was loaded from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    @Test
    public void tilesOpenTheirScreens() {
        SettingsNewDesign screen = signedIn(server);
        // The tiles and the screens run in parallel: tile i must open screens[i].
        int[] tiles = {R.id.about, R.id.mydevice, R.id.profile, R.id.mysafeplaces, R.id.myalexaenabled};
        Class<?>[] screens = {AboutActivity.class, ResQbuttonsGridView.class, ProfileActivity.class, SafePlaces.class, MyAlexaEnabled.class};
        for (int i = 0; i < tiles.length; i++) {
            screen.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), opened(screen));
        }
        // Two tiles open dialogs rather than screens: tell-a-friend shows its email field, and
        // logout asks for confirmation.
        screen.findViewById(R.id.tellus).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tell_friend_email).isShown());
        screen.findViewById(R.id.logout_icon).performClick();
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Are you sure you want to Logout?", question.getText().toString());
    }

    @Test
    public void volunteerTileTogglesAndTurningOffSetsTheReminderThatOpensTheMainScreen() {
        SettingsNewDesign screen = signedIn(server);
        ImageView icon = screen.findViewById(R.id.volenteer_image);

        // From the state after sign-in, the first click turns volunteering on, and turning it on
        // schedules no alarm.
        screen.findViewById(R.id.voluenter_notification).performClick();
        assertTrue(App.getPref().getBoolean("isWillingToVolunteer"));
        assertEquals("Volunteer Notification(s) Enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_volenteer_notification, shownResId(icon));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        screen.findViewById(R.id.voluenter_notification).performClick();
        assertFalse(App.getPref().getBoolean("isWillingToVolunteer"));
        // This toast starts with a space, unlike the drawer's toast; both are checked exactly as
        // shown.
        assertEquals(" Volunteer Notification(s) Disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_volenteer_notification_inactive, shownResId(icon));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms().peekNextScheduledAlarm();
        // The reminder is due 8 × 3,600,000 ms = 28,800,000 ms (eight hours) later on the
        // elapsed-realtime clock.
        assertEquals(8 * 3600000L, reminder.getTriggerAtMs() - SystemClock.elapsedRealtime());

        // Firing the alarm and idling the main looper lets its receiver post notification 25,
        // whose tap opens the main screen.
        alarms().fireAlarm(reminder);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(25);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SettingsNewDesign.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void drawerTurnsVolunteeringOffWithAReminderAndBackOnInANewScreenCancelsIt() {
        // Volunteering is set on before sign-in, so the drawer's dialog offers "Disable".
        App.getPref().put("isWillingToVolunteer", true);
        SettingsNewDesign screen = signedIn(server);

        select(screen, R.id.help_notification);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Disable", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.getPref().getBoolean("isWillingToVolunteer"));
        assertEquals("Volunteer Notification(s) Disabled", ShadowToast.getTextOfLatestToast());
        // Disabling schedules exactly one reminder.
        assertEquals(1, alarms().getScheduledAlarms().size());

        // A fresh screen offers "Enable", so the choice was kept in preferences and not only in
        // the first screen.
        SettingsNewDesign next = (SettingsNewDesign) Run.start(new Intent(app, SettingsNewDesign.class));
        select(next, R.id.help_notification);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enable", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.getPref().getBoolean("isWillingToVolunteer"));
        assertEquals("Volunteer Notification(s) Enabled", ShadowToast.getTextOfLatestToast());
        // Enabling again cancels the reminder.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * Opens the tell-a-friend form, fills in the email and a fixed phone number, then submits; the
     * form is returned so the caller can check whether it stayed open.
     */
    private static Dialog tellAFriend(SettingsNewDesign screen, String email) {
        screen.findViewById(R.id.tellus).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tell_friend_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.tell_friend_phone)).setText("+15550101");
        dialog.findViewById(R.id.tell_friend_submit).performClick();
        return dialog;
    }

    @Test
    public void tellAFriendSendsTheInvitation() {
        SettingsNewDesign screen = signedIn(server);
        Dialog form = tellAFriend(screen, "bob@example.com");

        // A valid email closes the form; the latest dialog is then the progress dialog, and no
        // toast after it closes means no error was shown.
        assertFalse(form.isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        Run.until(() -> !progress.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tellAFriendRefusesABadEmailAndShowsTheServersRefusalOrNoNetwork() {
        SettingsNewDesign screen = signedIn(server);
        // An email without a dot after the "@" is refused: the form stays open and the email field
        // carries the error.
        Dialog form = tellAFriend(screen, "bob@example");
        assertTrue(form.isShowing());
        assertEquals("Please Enter the Email", ((EditText) form.findViewById(R.id.tell_friend_email)).getError().toString());

        // An unknown user id makes the server refuse, and its message is shown as a toast; commit
        // writes it before the next request. The old form is dismissed first, so that a fresh one
        // is found.
        App.myPref.edit().putString("UserID", "no-such-user").commit();
        form.dismiss();
        tellAFriend(screen, "bob@example.com");
        Run.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("User account does not exist.", ShadowToast.getTextOfLatestToast());

        AddSafePlaceTest.offline(() -> tellAFriend(screen, "bob@example.com"));
        // Without a network the toast is "No Internet " with a trailing space.
        assertEquals("No Internet ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpRateShareFeedbackAndVideosSendTheirIntents() {
        SettingsNewDesign screen = signedIn(server);

        // the videos open though no position of the phone is known yet
        select(screen, R.id.video);
        // The video list starts later, so the test waits with peek, which leaves the activity in
        // the queue for opened to take.
        Run.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(VideoListActivity.class.getName(), opened(screen));

        select(screen, R.id.help);
        assertEquals(Uri.parse("https://resq.example/faq"), shadowOf(screen).getNextStartedActivity().getData());

        select(screen, R.id.tell_a_friend);
        // Share and feedback start a chooser; the real intent rides inside it as EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Checkout ResQ Button App", share.getStringExtra(Intent.EXTRA_SUBJECT));

        select(screen, R.id.feedback);
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("vnd.android.cursor.item/email", mail.getType());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        select(screen, R.id.rate_this_app);
        // The store app's market URI is tried first.
        assertEquals(Uri.parse("market://details?id=com.sellario.resQ"), shadowOf(screen).getNextStartedActivity().getData());

        // with no store app, the store's web page opens instead
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.sellario.resQ");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only a browser resolves the web URI, and checkActivities(true) makes any start of an
        // intent that nothing resolves fail. The market intent therefore fails, and the web page
        // is opened instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(app).checkActivities(true);
        select(screen, R.id.rate_this_app);
        assertEquals(web, shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void alertToneIsInstalledOnceStoragePermissionIsGranted() throws Exception {
        // With location granted, the permission the screen asks for next is storage, found first
        // in its last request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsNewDesign screen = signedIn(server);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the callback directly with request code 300.
        screen.onRequestPermissionsResult(300, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The tone is copied byte for byte from the asset beep.mp3 into the public alarms folder
        // as "ResQ alert.mp3", and a preference flag records the copy.
        File tone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "ResQ alert.mp3");
        try (InputStream shipped = app.getAssets().open("beep.mp3")) {
            assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(tone.toPath()));
        }
        assertTrue(App.getPref().getBoolean("pref_key_ringtones_copied"));

        // After the copy, a new screen with storage denied requests no permission at all.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity next = Run.start(new Intent(app, SettingsNewDesign.class));
        assertNull(shadowOf(next).getLastRequestedPermission());
    }

    @Test
    public void startsTheWatchServiceShowsTheCarouselAndAsksToTurnBluetoothOn() {
        // Bluetooth is off, so the screen must ask to turn it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Run.signedIn is used instead of signedIn, so the Bluetooth request stays in the queue
        // for the check below.
        SettingsNewDesign screen = (SettingsNewDesign) Run.signedIn(server);

        List<String> services = new ArrayList<>();
        // Drains every started service, so the watch service is found whatever else started with
        // it.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            services.add(started.getComponent().getClassName());
        }
        assertTrue(services.contains(ResQWatchService.class.getName()));

        Intent bluetooth = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.getAction());

        // The carousel's first image view shows the first landing image, and it shows the second
        // after 3.5 s of main-looper time.
        ImageView carousel = (ImageView) ((ViewGroup) screen.findViewById(R.id.carouselView)).getChildAt(0);
        assertEquals(R.drawable.applanding1_new, shownResId(carousel));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(R.drawable.applanding2_new, shownResId(carousel));
    }

    @Test
    public void opensTheLinkHandedInAndLeavesOnTheSecondBack() {
        signedIn(server);
        Activity screen = Run.start(new Intent(app, SettingsNewDesign.class).putExtra("onClickURL", "resq.example/news"));
        Intent link;
        do {
            link = shadowOf(screen).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(link.getAction()));
        assertEquals(Uri.parse("https://resq.example/news"), link.getData());

        // The first back only warns. The second exits with status 0, starts the home screen and
        // finishes the activity.
        screen.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Run.exitStatus(screen::onBackPressed));
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());
    }
}
