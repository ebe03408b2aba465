// Stand-in for the ResQ server: incidents (a pressed ResQ button), the volunteers told about them, their answers and reports.
package resq.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Incidents {

    /** Volunteers whose phone was last this close to the place hear about an incident. */
    static final double NEAR_METRES = 5000;
    /** How often, in seconds, the screens of an open incident fetch it again. */
    private static final String REFRESH_SECONDS = "30";
    /** The circle drawn around the place, in metres. */
    private static final int RADIUS_METRES = 50;

    /** The report types and the icon ("Icons" key) that offers each. "Emergency" is the button owner's own. */
    private static final Map<String, String> ICON_OF_TYPE = Map.of(
            "Police", "Police", "Fire", "Fire", "Medical", "Ambulance", "False Alarm", "FalseAlarm", "Resolved", "Resolved");
    /** Reports that call for help: the reporting phone then advertises the button, so ResQ phones in range join in. */
    private static final List<String> CALLS_FOR_HELP = List.of("Police", "Fire", "Medical", "Emergency");

    private static final class Incident {
        String code;
        State.SmlDev button;
        double latitude;
        double longitude;
        /** "Alert" until someone reports, then the latest report type. */
        String type = "Alert";
        boolean resolved;
        /** Icons key → "YES" or "NO". */
        final Map<String, String> icons = new LinkedHashMap<>();
        /** The volunteers told about it, and each one's WillHelp answer ("" until they answer). */
        final Map<State.User, String> volunteers = new LinkedHashMap<>();
        /** {"UserID", "IncidentType", "Ticks"} of each report, oldest first. */
        final List<JsonObject> reports = new ArrayList<>();
    }

    private final State state;
    private final Map<String, Incident> incidents = new LinkedHashMap<>();

    Incidents(State state) {
        this.state = state;
    }

    void addTo(Map<String, Endpoint> endpoints) {
        endpoints.put("SmlDeviceEntry", Endpoint.forUser(state, this::entry));
        endpoints.put("GetIncidentDetail", Endpoint.forUser(state, this::detail));
        endpoints.put("VolunteerNotificationResponseStatus", Endpoint.forUser(state, this::answer));
        endpoints.put("ReportIncidentType", Endpoint.forUser(state, this::report));
    }

    /**
     * A phone heard a registered button ("SmlDevEntry": "UUID", "Major", "Minor"). A ResQ button starts an incident at
     * the phone's "Location", or joins the one it has open. The owner's phone gets the PIN hashes to end it; any other
     * phone is asked to help.
     */
    private JsonObject entry(State.User user, JsonObject request) {
        JsonObject heard = State.obj(request, "SmlDevEntry");
        State.SmlDev dev;
        try {
            dev = state.smlDevByBeacon(State.str(heard, "UUID"), Integer.parseInt(State.str(heard, "Major")),
                    Integer.parseInt(State.str(heard, "Minor")));
        } catch (NumberFormatException e) {
            dev = null;
        }
        if (dev == null) {
            return Endpoint.fail("This device is not registered.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("SellaRioType", Reports.sellaRioType(dev));
        data.addProperty("IgnoreUntilExit", "NO");
        data.addProperty("IgnoreUntil", "0");
        data.addProperty("ReportBleScan", "NO");
        if (state.safePlaceButtons.getOrDefault(user, Set.of()).contains(dev.serialNo)) {
            // The user keeps this button as a safe place: the phone tells the place's contacts of arriving, and later of leaving.
            JsonArray serials = new JsonArray();
            serials.add(dev.serialNo);
            data.addProperty("ProcessSafePlaceEntry", "YES");
            data.add("ProcessSafePlaceSerialNo", serials);
        }
        boolean panic = Devices.BUTTON.equals(dev.kind);
        data.addProperty("FlashLights", panic);
        data.addProperty("SetAlarm", panic);
        if (!panic) {
            // No incident; the serial number lets the phone name the device in its reports (ReportLocation, devices in range).
            data.addProperty("IncidentCode", "");
            data.addProperty("SerialNo", dev.serialNo);
            return Endpoint.ok(data);
        }
        Incident incident = openIncidentOf(dev);
        double[] place = state.lastLocations.get(user);
        if (incident == null) {
            incident = start(dev, place);
        } else if (place != null) {
            incident.latitude = place[0];
            incident.longitude = place[1];
        }
        data.addProperty("IncidentCode", incident.code);
        data.addProperty("SerialNo", dev.serialNo);
        data.addProperty("NotifyOnScreen", "YES");
        if (user == dev.owner) {
            data.addProperty("DisableCode", State.str(dev.settings, "DisablePin").toLowerCase(Locale.ROOT));
            data.addProperty("EmergencyCode", State.str(dev.settings, "EmergencyPin").toLowerCase(Locale.ROOT));
            data.addProperty("NotifyScreenTransitsTo", "DisableCodePopup");
            data.addProperty("NotifyOnScreenMsg", "Your ResQ button " + dev.nickName
                    + " has raised an alert. If you are safe, enter your disable PIN.");
            data.addProperty("NotifyOnScreenQuestion", "no");
            data.addProperty("NotifyOnScreenQuestionYes", "");
            data.addProperty("NotifyOnScreenQuestionNo", "");
        } else {
            data.addProperty("NotifyScreenTransitsTo", "IncidentLocation");
            data.addProperty("NotifyOnScreenMsg", helpRequiredFor(dev) + " needs help near you. Can you help?");
            data.addProperty("NotifyOnScreenQuestion", "yes");
            data.addProperty("NotifyOnScreenQuestionYes", "Yes");
            data.addProperty("NotifyOnScreenQuestionNo", "No");
        }
        return Endpoint.ok(data);
    }

    /** A new incident of the button at the place (0/0 when the phone had no fix); volunteers near it are told. */
    private Incident start(State.SmlDev dev, double[] place) {
        Incident incident = new Incident();
        incident.code = "INC" + state.newId();
        incident.button = dev;
        if (place != null) {
            incident.latitude = place[0];
            incident.longitude = place[1];
        }
        incident.icons.put("Police", yes(State.str(dev.settings, "CallPolice")));
        incident.icons.put("Ambulance", "YES");
        incident.icons.put("Fire", "YES");
        incident.icons.put("FalseAlarm", "YES");
        incident.icons.put("Resolved", "YES");
        incident.icons.put("Volunteer", yes(State.str(dev.settings, "CallVolunteers")));
        incidents.put(incident.code, incident);
        if (place != null && incident.icons.get("Volunteer").equals("YES")) {
            tellVolunteersNear(incident);
        }
        return incident;
    }

    /** Pushes the incident to every volunteer (profile "GuardianAngel" on) whose phone was last near the place. */
    private void tellVolunteersNear(Incident incident) {
        for (Map.Entry<State.User, double[]> located : state.lastLocations.entrySet()) {
            State.User user = located.getKey();
            if (user == incident.button.owner || user.profile == null
                    || !State.str(user.profile, "GuardianAngel").equalsIgnoreCase("true")) {
                continue;
            }
            double metres = metres(incident.latitude, incident.longitude, located.getValue()[0], located.getValue()[1]);
            if (metres > NEAR_METRES) {
                continue;
            }
            Map<String, String> push = new LinkedHashMap<>();
            push.put("Opcode", "IncidentNotification");
            push.put("gcm.notification.title", "ResQ: help needed nearby");
            push.put("gcm.notification.body", helpRequiredFor(incident.button) + " needs help about "
                    + Math.round(metres) + " m from you. Can you help?");
            push.put("NotificationType", "volunteer");
            push.put("IncidentCode", incident.code);
            push.put("NotifyOnScreenQuestion", "yes");
            push.put("NotifyOnScreenQuestionYes", "Yes");
            push.put("NotifyOnScreenQuestionNo", "No");
            state.push(user, push);
            incident.volunteers.put(user, "");
        }
    }

    private JsonObject detail(State.User user, JsonObject request) {
        Incident incident = incidents.get(State.str(request, "IncidentCode"));
        if (incident == null) {
            return Endpoint.fail("This incident does not exist.");
        }
        State.SmlDev dev = incident.button;
        JsonObject location = new JsonObject();
        location.addProperty("Latitude", incident.latitude);
        location.addProperty("Longitude", incident.longitude);
        location.addProperty("Radius", RADIUS_METRES);
        location.addProperty("Address", "");
        location.addProperty("LocationDesc", "");
        JsonObject ownerPhone = dev.owner.profile == null ? new JsonObject() : State.obj(dev.owner.profile, "Phone");
        JsonObject phone = new JsonObject();
        phone.addProperty("Mobile", State.str(State.obj(dev.settings, "Phone"), "Mobile"));
        phone.addProperty("Home", State.str(ownerPhone, "Home"));
        phone.addProperty("Work", State.str(ownerPhone, "Work"));
        JsonObject icons = new JsonObject();
        for (Map.Entry<String, String> icon : incident.icons.entrySet()) {
            icons.addProperty(icon.getKey(), icon.getValue());
        }
        int coming = 0;
        for (String willHelp : incident.volunteers.values()) {
            coming += willHelp.equalsIgnoreCase("YES") ? 1 : 0;
        }
        JsonObject about = new JsonObject();
        about.addProperty("Type", incident.resolved ? "Resolved" : incident.type);
        about.addProperty("HelpRequiredFor", helpRequiredFor(dev));
        about.addProperty("RefreshMap", incident.resolved ? "0" : REFRESH_SECONDS);
        about.add("Phone", phone);
        about.add("Icons", icons);
        about.addProperty("VolunteersComing", coming);
        JsonObject data = new JsonObject();
        data.addProperty("IncidentCode", incident.code);
        data.add("Location", location);
        data.add("Incident", about);
        return Endpoint.ok(data);
    }

    /** A volunteer's answer ("WillHelp": "YES" or "NO") to being told about the incident. */
    private JsonObject answer(State.User user, JsonObject request) {
        Incident incident = incidents.get(State.str(request, "IncidentCode"));
        if (incident == null) {
            return Endpoint.fail("This incident does not exist.");
        }
        incident.volunteers.put(user, State.str(request, "WillHelp").toUpperCase(Locale.ROOT));
        return Endpoint.ok(null);
    }

    /**
     * What someone at the incident reports ("IncidentType"): a type its icons offer, or the owner's "Resolved" and
     * "Emergency" after their PIN. "Resolved" closes it.
     */
    private JsonObject report(State.User user, JsonObject request) {
        Incident incident = incidents.get(State.str(request, "IncidentCode"));
        if (incident == null) {
            return Endpoint.fail("This incident does not exist.");
        }
        if (incident.resolved) {
            return Endpoint.fail("This incident is already resolved.");
        }
        String type = State.str(request, "IncidentType");
        boolean owner = user == incident.button.owner;
        boolean offered = ICON_OF_TYPE.containsKey(type) && incident.icons.get(ICON_OF_TYPE.get(type)).equals("YES");
        if (!offered && !(owner && (type.equals("Resolved") || type.equals("Emergency")))) {
            return Endpoint.fail("\"" + type + "\" cannot be reported for this incident.");
        }
        JsonObject report = new JsonObject();
        report.addProperty("UserID", user.id);
        report.addProperty("IncidentType", type);
        report.addProperty("Ticks", State.now());
        incident.reports.add(report);
        incident.type = type;
        incident.resolved = type.equals("Resolved");

        String name = helpRequiredFor(incident.button);
        JsonObject data = new JsonObject();
        if (type.equals("Resolved")) {
            data.addProperty("ReportMessage", "Thank you. The incident of " + name + " is resolved.");
        } else if (type.equals("Emergency")) {
            data.addProperty("ReportMessage", "Your emergency has been reported. Volunteers near you are asked to help.");
        } else if (type.equals("False Alarm")) {
            data.addProperty("ReportMessage", "Thank you. The alert of " + name + " is reported as a false alarm.");
        } else {
            data.addProperty("ReportMessage", "Thank you. Your call for " + type.toLowerCase(Locale.ROOT)
                    + " help for " + name + " has been recorded.");
        }
        JsonObject broadcast = new JsonObject();
        broadcast.addProperty("Present", CALLS_FOR_HELP.contains(type) ? "YES" : "NO");
        broadcast.addProperty("UUID", incident.button.uuid);
        broadcast.addProperty("Major", String.valueOf(incident.button.major));
        broadcast.addProperty("Minor", String.valueOf(incident.button.minor));
        data.add("BroadcastUUID", broadcast);
        return Endpoint.ok(data);
    }

    private Incident openIncidentOf(State.SmlDev dev) {
        for (Incident incident : incidents.values()) {
            if (incident.button == dev && !incident.resolved) {
                return incident;
            }
        }
        return null;
    }

    /** The person the button belongs to, as its owner entered them on it: "Ms. Ann Lee". */
    private static String helpRequiredFor(State.SmlDev dev) {
        String name = (State.str(dev.settings, "Salutation") + " " + State.str(dev.settings, "FirstName") + " "
                + State.str(dev.settings, "LastName")).trim().replaceAll("\\s+", " ");
        return name.isEmpty() ? dev.owner.name : name;
    }

    private static String yes(String choice) {
        return choice.equalsIgnoreCase("Yes") ? "YES" : "NO";
    }

    /** The great-circle distance between two positions, in metres. */
    static double metres(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLng = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
