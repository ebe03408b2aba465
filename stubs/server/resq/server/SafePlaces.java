// Stand-in for the ResQ server: safe places (a Wi-Fi network or a ResQ button), the notices to their contacts, sharing and installing.
package resq.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SafePlaces {

    /** The fields of ResQ_AddSafePlace that make up a place. */
    private static final String[] FIELDS = {"LocationName", "Message", "ResQEmails", "WiFiInfo", "SerialNo"};

    private static final class Place {
        String id;
        State.User owner;
        /** What ResQ_AddSafePlace sent, FIELDS only. */
        JsonObject data;
        /** Ids of the users it was shared with: they may fetch it. */
        final Set<String> sharedWith = new HashSet<>();
    }

    private final State state;
    private final Map<String, Place> places = new LinkedHashMap<>();

    SafePlaces(State state) {
        this.state = state;
    }

    void addTo(Map<String, Endpoint> endpoints) {
        endpoints.put("ResQ_AddSafePlace", Endpoint.forUser(state, this::add));
        endpoints.put("ResQ_SafePlaceNotify", Endpoint.forUser(state, this::notice));
        endpoints.put("ResQ_DeleteSafePlace", Endpoint.forUser(state, this::delete));
        endpoints.put("ResQ_ShareSafePlace", Endpoint.forUser(state, this::share));
        endpoints.put("ResQ_FetchSafePlace", Endpoint.forUser(state, this::fetch));
    }

    /** A place is its owner's Wi-Fi network or ResQ button: adding the same one again changes it. */
    private JsonObject add(State.User user, JsonObject request) {
        if (State.str(request, "LocationName").trim().isEmpty()) {
            return Endpoint.fail("Please enter the name of the place.");
        }
        if (State.str(request, "Message").trim().isEmpty()) {
            return Endpoint.fail("Please enter the message for your contacts.");
        }
        if (contacts(request).isEmpty()) {
            return Endpoint.fail("Please enter an Email or Mobile No. to notify.");
        }
        String key = key(request);
        if (key.isEmpty()) {
            return Endpoint.fail("Please choose a Wi-Fi network or a ResQ button.");
        }
        Place place = find(user, key);
        if (place == null) {
            place = new Place();
            place.id = state.newId();
            place.owner = user;
            places.put(place.id, place);
        }
        place.data = new JsonObject();
        for (String field : FIELDS) {
            if (request.has(field)) {
                place.data.add(field, request.get(field).deepCopy());
            }
        }
        if (key.startsWith("SerialNo:")) {
            state.safePlaceButtons.computeIfAbsent(user, u -> new HashSet<>()).add(key.substring("SerialNo:".length()));
        }
        JsonObject data = new JsonObject();
        data.addProperty("Identifier", place.id);
        return Endpoint.ok(data);
    }

    /** Tells the contacts of the user's place on this Wi-Fi network that the user arrived ("Entry") or left ("Exit"). */
    private JsonObject notice(State.User user, JsonObject request) {
        String type = State.str(request, "NotificationType");
        if (!type.equals("Entry") && !type.equals("Exit")) {
            return Endpoint.fail("Unknown notification type \"" + type + "\".");
        }
        Place place = find(user, key(request));
        if (place == null && !key(request).isEmpty()) {
            return Endpoint.fail("This safe place is not in your account.");
        }
        // A notice that names no place (the phone's Wi-Fi was turned off) goes to the contacts it lists.
        String name = place == null ? "" : State.str(place.data, "LocationName");
        for (String contact : contacts(place == null ? request : place.data)) {
            JsonObject notice = new JsonObject();
            notice.addProperty("To", contact);
            notice.addProperty("Subject", place == null ? "A notice from " + user.name
                    : user.name + (type.equals("Entry") ? " has arrived at " : " has left ") + name);
            notice.addProperty("Message", State.str(request, "Message"));
            notice.addProperty("NotificationType", type);
            notice.addProperty("Identifier", place == null ? "" : place.id);
            notice.addProperty("Sent", State.now());
            state.outbox.add(notice);
        }
        return Endpoint.ok(null);
    }

    private JsonObject delete(State.User user, JsonObject request) {
        Place place = places.get(State.str(request, "Identifier"));
        if (place == null || place.owner != user) {
            return Endpoint.fail("This safe place is not in your account.");
        }
        places.remove(place.id);
        state.safePlaceButtons.getOrDefault(user, new HashSet<>()).remove(State.str(place.data, "SerialNo").trim());
        return Endpoint.ok(null);
    }

    /** Each user named in ShareList gets a ShareSafePlaceLocation push that lets them install the place. */
    private JsonObject share(State.User user, JsonObject request) {
        Place place = places.get(State.str(request, "Identifier"));
        if (place == null || place.owner != user) {
            return Endpoint.fail("This safe place is not in your account.");
        }
        List<State.User> recipients = new ArrayList<>();
        for (String name : contacts(request, "ShareList")) {
            State.User recipient = state.userByNameOrMobile(name);
            if (recipient == null) {
                return Endpoint.fail(name + " is not a ResQ user.");
            }
            recipients.add(recipient);
        }
        if (recipients.isEmpty()) {
            return Endpoint.fail("Please enter the Email or Mobile No. to share with.");
        }
        String name = State.str(place.data, "LocationName");
        for (State.User recipient : recipients) {
            place.sharedWith.add(recipient.id);
            Map<String, String> push = new LinkedHashMap<>();
            push.put("Opcode", "ShareSafePlaceLocation");
            push.put("gcm.notification.title", "Safe place shared");
            push.put("gcm.notification.body", user.name + " shared the safe place " + name + " with you.");
            push.put("Question", "Do you want to install it?");
            push.put("Identifier", place.id);
            push.put("NotifyScreenTransitsTo", "SettingsNewDesign");
            push.put("NotifyOnScreen", "Yes");
            push.put("NotifyOnScreenMsg", name);
            state.push(recipient, push);
        }
        return Endpoint.ok(null);
    }

    /** The place by Identifier, for its owner and for those it was shared with. */
    private JsonObject fetch(State.User user, JsonObject request) {
        Place place = places.get(State.str(request, "Identifier"));
        if (place == null || (place.owner != user && !place.sharedWith.contains(user.id))) {
            return Endpoint.fail("This safe place was not shared with you.");
        }
        JsonObject data = place.data.deepCopy();
        data.addProperty("Identifier", place.id);
        return Endpoint.ok(data);
    }

    private Place find(State.User user, String key) {
        for (Place known : places.values()) {
            if (known.owner == user && !key.isEmpty() && key.equals(key(known.data))) {
                return known;
            }
        }
        return null;
    }

    /** "SerialNo:<serial>" for a button place, "SSID:<ssid>" for a Wi-Fi place, or "" when the request names neither. */
    private static String key(JsonObject place) {
        String serial = State.str(place, "SerialNo").trim();
        if (!serial.isEmpty()) {
            return "SerialNo:" + serial;
        }
        JsonElement wifi = place.get("WiFiInfo");
        if (wifi != null && wifi.isJsonArray() && wifi.getAsJsonArray().size() > 0 && wifi.getAsJsonArray().get(0).isJsonObject()) {
            String ssid = State.str(wifi.getAsJsonArray().get(0).getAsJsonObject(), "SSID");
            return ssid.isEmpty() ? "" : "SSID:" + ssid;
        }
        return "";
    }

    private static List<String> contacts(JsonObject place) {
        return contacts(place, "ResQEmails");
    }

    /** The non-empty "Email" or "Mobile" values of the array o[key]. */
    private static List<String> contacts(JsonObject o, String key) {
        List<String> found = new ArrayList<>();
        JsonElement list = o.get(key);
        if (list == null || !list.isJsonArray()) {
            return found;
        }
        for (JsonElement entry : (JsonArray) list) {
            if (entry.isJsonObject()) {
                String value = State.str(entry.getAsJsonObject(), "Email").trim();
                if (value.isEmpty()) {
                    value = State.str(entry.getAsJsonObject(), "Mobile").trim();
                }
                if (!value.isEmpty()) {
                    found.add(value);
                }
            }
        }
        return found;
    }
}
