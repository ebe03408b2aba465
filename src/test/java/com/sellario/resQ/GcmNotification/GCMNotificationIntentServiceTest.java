package com.sellario.resQ.GcmNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.format.DateFormat;

import com.google.gson.JsonObject;
import com.sellario.resQ.NotificationIntent;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.activity.Incidents;
import com.sellario.resQ.app.App;
import com.sellario.resQ.app.Constants;
import com.sellario.resQ.model.NotificationHistory;
import com.sellario.resQ.service.ResQWatchService;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Registers Torch as the shadow of Camera for every test here, so each Camera.open and
 * setParameters the app makes is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GCMNotificationIntentServiceTest.Torch.class)
public class GCMNotificationIntentServiceTest extends ServerBacked {

    /**
     * The Robolectric application, used as the context for intents and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aSafePlaceNotificationShowsWhenItHappenedAndIsListedInMyAlerts() throws Exception {
        Run.signedInAs(server, "ann@example.com");
        // Ticks is in seconds: the expected text formats 1700000000 as 1700000000000 ms and
        // appends it to the body after a space, a newline and "@ ".
        deliver("Opcode", "SafeLocationNotification", "gcm.notification.title", "ResQ Safe Place", "gcm.notification.body", "Bob arrived at Home",
                "Location", new JSONObject().put("Ticks", 1700000000).toString());
        // Run.deliver consumed the started-service queue up to the push service, so the next entry
        // is a service that handling this push started.
        assertEquals(ResQWatchService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        String text = "Bob arrived at Home \n@ " + DateFormat.format("yyyy-MMM-dd hh:mm:ssaa", 1700000000000L);
        assertEquals(Arrays.asList("ResQ Safe Place", text), titleAndText(only()));
        // Named in full because the imported NotificationHistory is the model class, not this
        // screen. The only entry's title and text come first on the screen.
        Activity alerts = Run.start(new Intent(app, com.sellario.resQ.activity.NotificationHistory.class));
        assertEquals(Arrays.asList("ResQ Safe Place", text), Run.visibleTexts(alerts).subList(0, 2));
    }

    @Test
    public void ringDeviceRingsOnTheAlarmStreamUntilItsNotificationIsSwipedAway() throws Exception {
        Run.signedInAs(server, "ann@example.com");
        List<MediaPlayer> players = phoneRingtone(RingtoneManager.TYPE_RINGTONE);
        deliver("Opcode", "RingDevice", "NotifyOnScreen", "YES", "gcm.notification.title", "Find my phone", "gcm.notification.body", "Your phone is ringing");
        Notification ring = only();
        assertEquals(Arrays.asList("Find my phone", "Your phone is ringing"), titleAndText(ring));
        Run.until(() -> playing(players) != null);
        // Checks that the playing sound uses the alarm stream and that the alarm volume has been
        // set to its maximum.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(playing(players)).getAudioAttributes().getVolumeControlStream());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Sending the delete intent stands for the user swiping the notification away; the sound
        // must then stop.
        ring.deleteIntent.send();
        Run.until(() -> playing(players) == null);
    }

    @Test
    public void anIncidentNearAVolunteerSoundsBrieflyAndAsksWithTheServersAnswersUntilNoClearsIt() throws Exception {
        // Incident alerts use the notification sound, not the ringtone.
        List<MediaPlayer> players = phoneRingtone(RingtoneManager.TYPE_NOTIFICATION);
        String ann = Incidents.annWithButton(server, false);
        Incidents.volunteerAt(server, "vic@example.com", Incidents.LATITUDE, Incidents.LONGITUDE);
        Incidents.press(server, ann, ann);
        Notification incident = Incidents.deliverPush(server, "regid-vic@example.com");
        // The notification carries two actions, Yes first and No second.
        assertEquals(Arrays.asList("Yes", "No"), Arrays.asList(incident.actions[0].title.toString(), incident.actions[1].title.toString()));
        Run.until(() -> playing(players) != null);
        // The sound stops by itself and App.deviceinuse is cleared, without any user action.
        Run.until(() -> playing(players) == null && !App.deviceinuse);

        // Tapping No opens NotificationIntent, after which no notification is left posted.
        assertEquals(NotificationIntent.class, Run.start(shadowOf(incident.actions[1].actionIntent).getSavedIntent()).getClass());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aVolunteerIncidentIsDroppedWhileTheUserDoesNotVolunteerButAnotherKindShows() throws Exception {
        String ann = Incidents.annWithButton(server, false);
        Incidents.volunteerAt(server, "vic@example.com", Incidents.LATITUDE, Incidents.LONGITUDE);
        // Volunteering is turned off after registering, so the incident push for this user must
        // post nothing and store nothing.
        App.getPref().put("isWillingToVolunteer", false);
        Incidents.press(server, ann, ann);
        // A null here means the push produced no notification.
        assertNull(Incidents.deliverPush(server, "regid-vic@example.com"));
        assertTrue(App.mDBHandler.getNotifications("vic@example.com").isEmpty());

        // An IncidentNotification pushed directly, with NotifyOnScreenQuestion "no", is still
        // shown and saved, but it carries no Yes or No actions.
        deliver("Opcode", "IncidentNotification", "NotificationType", "IncidentLocation", "IncidentCode", "INC1", "NotifyOnScreenQuestion", "no",
                "gcm.notification.title", "ResQ Button", "gcm.notification.body", "Ann needs help");
        Notification shown = only();
        assertEquals(Arrays.asList("ResQ Button", "Ann needs help"), titleAndText(shown));
        assertNull(shown.actions);
        assertEquals(1, App.mDBHandler.getNotifications("vic@example.com").size());
    }

    @Test
    public void reportOnlyInRangeSoundsAndFlashesAsAskedAndReportsWhereThePhoneIsWithinTheRadius() throws Exception {
        String ann = Run.signedInAs(server, "ann@example.com");
        List<MediaPlayer> players = phoneRingtone(RingtoneManager.TYPE_RINGTONE);
        // Declares a camera flash so the FlashLights request can turn the torch on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The target below is 0.0002 degrees of latitude north of this spot, about 22 m, well
        // inside the 500 radius.
        lastLocation(40.7128, -74.006);
        deliver("Opcode", "ReportOnlyInRange", "FlashLights", "true", "SetAlarm", "true", "NotifyOnScreen", "NO",
                "Location", new JSONObject().put("Latitude", 40.713).put("Longitude", -74.006).put("Radius", 500).toString());
        // Both effects must happen together: a player playing and a Torch record of
        // FLASH_MODE_TORCH.
        Run.until(() -> playing(players) != null && Torch.modes.contains(Camera.Parameters.FLASH_MODE_TORCH));
        Run.until(() -> !server.reports().isEmpty());
        // The report carries the stored last location, compared as text.
        assertEquals(Arrays.asList("ReportDeviceLocation", ann, "40.7128", "-74.006"), report(0));

        App.deviceinuse = false; // as the main screen does when it opens
        Run.until(() -> playing(players) == null);
    }

    @Test
    public void reportOnlyInRangeReportsNothingBeyondTheRadius() throws Exception {
        Run.signedInAs(server, "ann@example.com");
        lastLocation(40.7128, -74.006);
        // The target at 40.8 is 0.0872 degrees of latitude from the phone, about 9.7 km, beyond
        // the 500 radius, so this push must report nothing.
        deliver("Opcode", "ReportOnlyInRange", "FlashLights", "false", "SetAlarm", "false", "NotifyOnScreen", "NO",
                "Location", new JSONObject().put("Latitude", 40.8).put("Longitude", -74.006).put("Radius", 500).toString());
        lastLocation(40.72, -74.0);
        // A plain ReportDeviceLocation with a new location gives a report that can be told apart
        // from any the first push might send.
        deliver("Opcode", "ReportDeviceLocation");
        Run.until(() -> !server.reports().isEmpty());
        // Waits past the first report so that a late report from the first push would show up as a
        // second entry.
        Thread.sleep(500);
        assertEquals(1, server.reports().size());
        // 40.72 comes from the second push's location, so the single report is not the first
        // push's.
        assertEquals("40.72", report(0).get(2));
    }

    @Test
    public void reportDeviceLocationReportsWhereThePhoneWasLast() throws Exception {
        String ann = Run.signedInAs(server, "ann@example.com");
        lastLocation(40.7128, -74.006);
        deliver("Opcode", "ReportDeviceLocation");
        // Reports go out asynchronously, so the test waits for the server to record one.
        Run.until(() -> !server.reports().isEmpty());
        assertEquals(Arrays.asList("ReportDeviceLocation", ann, "40.7128", "-74.006"), report(0));
    }

    @Test
    public void eachOfTwoLocationInformationNotificationsShowsItsPictureAndItsTapOpensItsOwnLink() throws Exception {
        Run.signedInAs(server, "ann@example.com");
        // Port 0 binds any free port on loopback; the URLs below read it back from getAddress.
        HttpServer pictures = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pictures.createContext("/offer.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // An all-black 40 by 20 PNG, whose size the posted picture is later checked against.
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        pictures.start();
        try {
            deliver("Opcode", "LocationInformationDetail", "NotifyOnScreen", "Yes", "Title", "Corner Cafe", "gcm.notification.body", "Coffee half price today",
                    "NotifyOnScreenImage", "http://127.0.0.1:" + pictures.getAddress().getPort() + "/offer.png", "OnClickAction", "www.example.com/offers");
            // Waits for the first notification before sending the second, so the count check shows
            // the second is added rather than replacing the first.
            Run.until(() -> notifications().size() == 1);
            deliver("Opcode", "LocationInformationDetail", "NotifyOnScreen", "Yes", "Title", "Book Shop", "gcm.notification.body", "New arrivals",
                    "NotifyOnScreenImage", "http://127.0.0.1:" + pictures.getAddress().getPort() + "/offer.png", "OnClickAction", "www.example.com/books");
            Run.until(() -> notifications().size() == 2);
        } finally {
            // Stopped in finally so the port is freed even when a wait times out.
            pictures.stop(0);
        }
        // Picks by title, so the order of posted notifications is not relied on.
        Notification offer = notifications().stream().filter(n -> "Corner Cafe".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        Bitmap picture = (Bitmap) offer.extras.get(Notification.EXTRA_PICTURE);
        assertEquals(Arrays.asList(40, 20), Arrays.asList(picture.getWidth(), picture.getHeight()));
        assertEquals(Arrays.asList("Corner Cafe", "Coffee half price today"),
                Arrays.asList(offer.extras.getString(Notification.EXTRA_TITLE), offer.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString()));
        // Opening the notification starts a screen, which then starts other activities; those are
        // skipped until the ACTION_VIEW one for the link.
        Activity main = Run.start(shadowOf(offer.contentIntent).getSavedIntent());
        Intent link = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(link.getAction())) {
            link = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "https://www.example.com/offers"), Arrays.asList(link.getAction(), link.getDataString()));
    }

    @Test
    public void aTrackerPushKeepsWhereTheTrackerWasInTheHistory() throws Exception {
        Run.signedInAs(server, "ann@example.com");
        deliver("Opcode", Constants.TRACKER_OPCODE, "UUID", "FF6D92F9-3E6E-49D4-834E-7653EA84CDA5", "Major", "1", "Minor", "7",
                "gcm.notification.title", "Backpack", "gcm.notification.body", "Backpack is out of range",
                "Location", new JSONObject().put("Latitude", 40.7128).put("Longitude", -74.006).put("Ticks", 1700000000).toString());
        NotificationHistory row = App.mDBHandler.getNotifications("ann@example.com").get(0);
        // Unlike the safe-place text, the tracker history text has no space on either side of the
        // newline before "@".
        assertEquals(Arrays.asList("Backpack", "Backpack is out of range\n@" + DateFormat.format("yyyy-MMM-dd hh:mm:ssaa", 1700000000000L)),
                Arrays.asList(row.getHISTORY_TITLE(), row.getHISTORY_DATA()));
        // The tracker's coordinates from the Location object are stored as numbers on the row.
        assertEquals(Arrays.asList(40.7128, -74.006), Arrays.asList(row.getLATITUDE(), row.getLONGITUDE()));
        assertEquals(Arrays.asList("FF6D92F9-3E6E-49D4-834E-7653EA84CDA5", "1", "7"), Arrays.asList(row.getUUID(), row.getMAJOR(), row.getMINOR()));
    }

    @Test
    public void eachOfTwoPlainLocationInformationOrTrackerNotificationsOpensItsOwn() throws Exception {
        Run.signedInAs(server, "ann@example.com");
        for (String link : Arrays.asList("www.example.com/offers", "www.example.com/books")) {
            // Each title is its own link, so a notification's title names what its tap must open;
            // NotifyOnScreenImage is empty for these.
            deliver("Opcode", "LocationInformationDetail", "NotifyOnScreen", "Yes", "Title", link, "gcm.notification.body", "Open " + link,
                    "NotifyOnScreenImage", "", "OnClickAction", link);
        }
        for (String minor : Arrays.asList("7", "8")) {
            deliver("Opcode", Constants.TRACKER_OPCODE, "UUID", "FF6D92F9-3E6E-49D4-834E-7653EA84CDA5", "Major", "1", "Minor", minor,
                    "gcm.notification.title", "Tracker " + minor, "gcm.notification.body", "Tracker " + minor + " is out of range",
                    "Location", new JSONObject().put("Latitude", 40.0).put("Longitude", -74.0).put("Ticks", 1700000000).toString());
        }
        // Four notifications means none replaced another, even though the pairs share an opcode
        // and a UUID.
        assertEquals(4, notifications().size());
        for (Notification shown : notifications()) {
            Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
            String title = shown.extras.getString(Notification.EXTRA_TITLE);
            // Index 2 of the colon-split UUID extra must be the minor, so the intent behind
            // "Tracker 7" yields "7"; a link's onClickURL must equal its title.
            assertEquals(title, title.startsWith("Tracker") ? "Tracker " + opens.getStringExtra("UUID").split(":")[2] : opens.getStringExtra("onClickURL"));
        }
    }

    @Test
    public void aNewVersionIsAnnouncedOnlyWhenItDiffersFromThisOne() {
        Run.signedInAs(server, "ann@example.com");
        // A version equal to the app's own posts nothing.
        deliver("Opcode", Constants.NEW_VERSION_AVAILABLE, "ImageVer", Constants.version, "NotifyOnScreen", "YES",
                "gcm.notification.title", "ResQ update", "gcm.notification.body", "A new version is out");
        assertTrue(notifications().isEmpty());
        deliver("Opcode", Constants.NEW_VERSION_AVAILABLE, "ImageVer", Constants.version + ".1", "NotifyOnScreen", "YES",
                "gcm.notification.title", "ResQ update", "gcm.notification.body", "A new version is out");
        assertEquals(Arrays.asList("ResQ update", "A new version is out"), titleAndText(only()));
        // A different version with NotifyOnScreen NO posts nothing more.
        deliver("Opcode", Constants.NEW_VERSION_AVAILABLE, "ImageVer", Constants.version + ".2", "NotifyOnScreen", "NO",
                "gcm.notification.title", "ResQ update", "gcm.notification.body", "A new version is out");
        assertEquals(1, notifications().size());
        // The most recent wake lock must be released once handling ends.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void ringDeviceOnAPhoneWhoseRingtoneIsNoneStillLetsGoOfTheCamera() {
        Run.signedInAs(server, "ann@example.com");
        // phoneRingtone is not called, so no ringtone is set in this test.
        deliver("Opcode", "RingDevice", "NotifyOnScreen", "NO");
        // The camera opened last must end up released even though there is no sound to play.
        Run.until(() -> !Torch.opened.isEmpty() && shadowOf(Torch.opened.get(Torch.opened.size() - 1)).isReleased());
    }

    @Implements(Camera.class)
    public static class Torch extends ShadowCamera {
        /**
         * Flash modes in the order the app set them; the list is synchronized because the polling
         * test thread reads it while other threads may add to it.
         */
        static final List<String> modes = java.util.Collections.synchronizedList(new ArrayList<String>());
        /**
         * Every camera opened through the shadow; the list is static because open is static.
         */
        static final List<Camera> opened = java.util.Collections.synchronizedList(new ArrayList<Camera>());

        @Implementation
        protected static Camera open() {
            // Delegates to ShadowCamera for a working camera, then records it.
            Camera camera = ShadowCamera.open();
            opened.add(camera);
            return camera;
        }

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            // Records the mode before passing the parameters on unchanged.
            modes.add(parameters.getFlashMode());
            super.setParameters(parameters);
        }
    }

    /** The phone's last location, as the watch service stores each location update. */
    private static void lastLocation(double latitude, double longitude) {
        App.getPref().put("prevLatitude", String.valueOf(latitude));
        App.getPref().put("prevLongitude", String.valueOf(longitude));
    }

    /** The server's index-th background report: its name, user and location. */
    private List<String> report(int index) {
        JsonObject report = server.reports().get(index);
        JsonObject location = report.getAsJsonObject("Location");
        return Arrays.asList(report.get("Report").getAsString(), report.get("UserID").getAsString(),
                location.get("Latitude").getAsString(), location.get("Longitude").getAsString());
    }

    /** Hands the payload to GcmBroadcastReceiver as the push service would, and runs the service it starts. */
    private void deliver(String... payload) {
        Map<String, String> extras = new HashMap<>();
        // Reads key-value pairs, so payload needs an even length; a repeated key keeps its last
        // value.
        for (int i = 0; i < payload.length; i += 2) {
            extras.put(payload[i], payload[i + 1]);
        }
        Run.deliver(extras);
    }

    /** Gives the phone a sound of that type, as a phone has, and returns the players that will play it. */
    private List<MediaPlayer> phoneRingtone(int type) {
        Uri tone = Uri.parse("file:///system/media/audio/ringtones/Ring.ogg");
        RingtoneManager.setActualDefaultRingtoneUri(app, type, tone);
        // Gives every data source a 10000 ms duration, so players can prepare and start under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every player created after this call, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    private static MediaPlayer playing(List<MediaPlayer> players) {
        // Iterates a copy, since the create listener may add players while this loop runs.
        for (MediaPlayer player : new ArrayList<>(players)) {
            if (player.isPlaying()) {
                return player;
            }
        }
        return null;
    }

    private static List<String> titleAndText(Notification notification) {
        // EXTRA_TEXT is read as a CharSequence because notification text may be styled.
        return Arrays.asList(notification.extras.getString(Notification.EXTRA_TITLE), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static Notification only() {
        // Fails unless exactly one notification is posted.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists what is posted now, so cancelled notifications drop out.
        return shadowOf(manager).getAllNotifications();
    }
}
