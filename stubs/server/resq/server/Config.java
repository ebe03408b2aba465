// Stand-in for the ResQ server: its configuration, handed to the app as "PortMapping".
package resq.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Config {

    private static final String[] PORT_KEYS = {
        "Port_CreateUser", "Port_SetupUserProfile", "Port_GetUserProfile", "Port_AddSellaRio",
        "Port_GetSellaRioInfo", "Port_GetMyResQButtons", "Port_ReportSellaRioEntry", "Port_ReportSellaRioLoc",
        "Port_GetIncidentDetail", "Port_ReportIncidentType", "Port_VolunteerOps", "Port_AsyncNotification",
        "Port_TestSellaRio", "Port_DeleteSellaRio", "Port_AddSafePlace", "Port_SafePlaceNotify",
        "Port_ReportDeviceLocation"
    };

    private Config() {
    }

    /** Every service is on this server, so every port is the port it listens on. */
    static JsonObject portMapping(int port) {
        JsonObject map = new JsonObject();
        for (String key : PORT_KEYS) {
            map.addProperty(key, port);
        }
        map.addProperty("EgressSMSPhoneNumber", "+15555550100");
        map.addProperty("FAQ_LinkAddress", "https://resq.example/faq");
        // SetupUserProfile puts "https://" before it, so it is handed out without a scheme.
        map.addProperty("TandC_LinkAddress", "resq.example/terms");
        map.addProperty("Privacy_LinkAddress", "https://resq.example/privacy");
        map.addProperty("BuyButton", "https://resq.example/buy");
        map.addProperty("AllowSellaRioFeature", true);
        map.addProperty("MaxPanicButtonEmergencyContacts", 6);

        JsonArray videos = new JsonArray();
        videos.add(video("Getting started", "Signing in and adding your first ResQ button.", "resq-getting-started"));
        videos.add(video("Panic button", "Raising an alert and who hears about it.", "resq-panic-button"));
        videos.add(video("Safe places", "Letting your contacts know when you arrive or leave.", "resq-safe-places"));
        map.add("YouTubeVideoID", videos);
        return map;
    }

    private static JsonObject video(String title, String description, String videoId) {
        JsonObject video = new JsonObject();
        video.addProperty("Title", title);
        video.addProperty("Description", description);
        video.addProperty("VideoID", videoId);
        return video;
    }
}
