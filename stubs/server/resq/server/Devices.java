// Stand-in for the ResQ server: a user's devices (ResQ buttons, switches, ...): list, add, change, fetch, delete, hand over.
package resq.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Devices {

    static final String BUTTON = "ResQButton";
    static final String SWITCH = "ResQSwitch";
    static final String LOCATION_BUTTON = "LocationButton";
    static final String TRACKER = "Tracker";

    /** The kinds AddSellaRio takes, each named by the key under "SmlDevUser" that holds its settings. */
    private static final List<String> SELLARIO_KINDS = List.of(SWITCH, LOCATION_BUTTON, TRACKER);

    private final State state;

    Devices(State state) {
        this.state = state;
    }

    void addTo(Map<String, Endpoint> endpoints) {
        endpoints.put("GetMyResQButtons", Endpoint.forUser(state, this::myDevices));
        endpoints.put("AddSmlDevice", this::addSmlDevice);
        endpoints.put("AddSellaRio", this::addSellaRio);
        endpoints.put("GetSmlDeviceInfo", Endpoint.forUser(state, this::deviceInfo));
        endpoints.put("DeleteSellaRio", Endpoint.forUser(state, this::delete));
        endpoints.put("ResQ_ChangeButtonOwner", Endpoint.forUser(state, this::changeOwner));
    }

    /** The sender's devices ({"SerialNo", "NickName", "Type"}), and their profile for the add forms. */
    private JsonObject myDevices(State.User user, JsonObject request) {
        JsonArray list = new JsonArray();
        for (State.SmlDev dev : state.smlDevsOf(user)) {
            JsonObject item = new JsonObject();
            item.addProperty("SerialNo", dev.serialNo);
            item.addProperty("NickName", dev.nickName);
            item.addProperty("Type", dev.kind);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("SmlDevs", list);
        if (user.profile != null) {
            data.add("UserProfile", State.profileForForms(user.profile));
        }
        return Endpoint.ok(data);
    }

    /** A ResQ button: "SmlDevUser" is its owner's profile, contacts, choices and PIN hashes. */
    private JsonObject addSmlDevice(JsonObject request) {
        JsonObject settings = State.obj(State.obj(request, "SmlDev"), "SmlDevUser").deepCopy();
        JsonObject phone = State.obj(settings, "Phone");
        phone.addProperty("Mobile", State.str(phone, "Mobile").replaceFirst("^\\+", "").trim());
        settings.add("Phone", phone);
        return save(request, BUTTON, settings);
    }

    /** Any other kind: "SmlDevUser" holds one object under the kind's name. */
    private JsonObject addSellaRio(JsonObject request) {
        JsonObject user = State.obj(State.obj(request, "SmlDev"), "SmlDevUser");
        for (String kind : SELLARIO_KINDS) {
            JsonElement settings = user.get(kind);
            if (settings != null && settings.isJsonObject()) {
                return save(request, kind, settings.getAsJsonObject().deepCopy());
            }
        }
        return Endpoint.fail("This kind of device cannot be added.");
    }

    /** Adds (OpType "Add") or changes ("Update") the sender's device named by "SmlDev"."SerialNo". */
    private JsonObject save(JsonObject request, String kind, JsonObject settings) {
        State.User user = state.userOf(request);
        if (user == null) {
            return Endpoint.fail(Accounts.NO_ACCOUNT);
        }
        JsonObject smlDev = State.obj(request, "SmlDev");
        String serialNo = State.str(smlDev, "SerialNo").trim();
        if (serialNo.isEmpty()) {
            return Endpoint.fail("Please enter the serial number.");
        }
        boolean update = "Update".equalsIgnoreCase(State.str(request, "OpType"));
        State.SmlDev dev = state.smlDev(serialNo);
        if (dev != null && dev.owner != user) {
            return Endpoint.fail("The device " + serialNo + " is registered to another user.");
        }
        if (update && dev == null) {
            return Endpoint.fail("The device " + serialNo + " is not in your account.");
        }
        if (!update && dev != null) {
            return Endpoint.fail("The device " + serialNo + " is already in your account.");
        }
        if (dev == null) {
            dev = state.addSmlDev(user, serialNo, kind);
        }
        if (SWITCH.equals(kind)) {
            // What the switch itself reports stays as it was; a new one has not reported yet.
            keep(settings, dev.settings, "MacAddress", new JsonPrimitive(""));
            keep(settings, dev.settings, "LastHeartBeat", new JsonPrimitive(0));
            keep(settings, dev.settings, "Address", new JsonObject());
        }
        if (TRACKER.equals(kind)) {
            // Kept without the "+", which the tracker's screens put before a mobile.
            withoutPlus(settings, "NotifyEmail");
            withoutPlus(settings, "LocationDevice");
        }
        dev.nickName = State.str(smlDev, "NickName");
        dev.settings = settings;
        return Endpoint.ok(null);
    }

    private static void withoutPlus(JsonObject settings, String key) {
        JsonElement list = settings.get(key);
        if (list != null && list.isJsonArray()) {
            for (JsonElement item : list.getAsJsonArray()) {
                JsonObject entry = item.isJsonObject() ? item.getAsJsonObject() : new JsonObject();
                if (entry.has("Mobile")) {
                    entry.addProperty("Mobile", State.str(entry, "Mobile").replaceFirst("^\\+", "").trim());
                }
            }
        }
    }

    private static void keep(JsonObject settings, JsonObject before, String key, JsonElement fresh) {
        settings.add(key, before.has(key) ? before.get(key) : fresh);
    }

    /** The sender's device as {"SmlDev": {"SerialNo", "NickName", "UUID", "Major", "Minor", "SmlDevUser"}}. */
    private JsonObject deviceInfo(State.User user, JsonObject request) {
        State.SmlDev dev = owned(user, State.str(request, "SerialNo"));
        if (dev == null) {
            return notYours(request);
        }
        JsonObject smlDev = new JsonObject();
        smlDev.addProperty("SerialNo", dev.serialNo);
        smlDev.addProperty("NickName", dev.nickName);
        smlDev.addProperty("UUID", dev.uuid);
        smlDev.addProperty("Major", String.valueOf(dev.major));
        smlDev.addProperty("Minor", String.valueOf(dev.minor));
        smlDev.add("SmlDevUser", smlDevUser(dev));
        JsonObject data = new JsonObject();
        data.add("SmlDev", smlDev);
        return Endpoint.ok(data);
    }

    /** "SmlDevUser" in the shape the kind's details screen reads. */
    private JsonObject smlDevUser(State.SmlDev dev) {
        JsonObject settings = dev.settings.deepCopy();
        if (BUTTON.equals(dev.kind)) {
            JsonObject emergency = new JsonObject();
            emergency.add("MaxEmergencyContacts", state.config.get("MaxPanicButtonEmergencyContacts"));
            settings.add("Emergency", emergency);
            return settings;
        }
        if (TRACKER.equals(dev.kind)) {
            settings.addProperty("UUID", dev.uuid);
            settings.addProperty("Major", String.valueOf(dev.major));
            settings.addProperty("Minor", String.valueOf(dev.minor));
            settings.add("CurrentLocation", currentLocation(dev));
        }
        JsonObject user = new JsonObject();
        user.add(dev.kind, settings);
        if (LOCATION_BUTTON.equals(dev.kind)) {
            // Its details and edit screens read "Tracker" beside "LocationButton"; a location button tracks nothing.
            user.add(TRACKER, new JsonObject());
        }
        return user;
    }

    /** Where the tracker was last reported ({"Address", "Latitude", "Longitude", "Ticks"}), or that it has not been yet. */
    private static JsonObject currentLocation(State.SmlDev dev) {
        JsonObject current = new JsonObject();
        if (dev.lastLocation == null) {
            current.addProperty("Address", "No location yet");
            return current;
        }
        double latitude = dev.lastLocation.get("Latitude").getAsDouble();
        double longitude = dev.lastLocation.get("Longitude").getAsDouble();
        String address = State.str(dev.lastLocation, "Address");
        current.addProperty("Address", address.isEmpty() ? String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude) : address);
        current.addProperty("Latitude", latitude);
        current.addProperty("Longitude", longitude);
        current.add("Ticks", dev.lastLocation.has("Ticks") ? dev.lastLocation.get("Ticks") : new JsonPrimitive(0));
        return current;
    }

    private JsonObject delete(State.User user, JsonObject request) {
        State.SmlDev dev = owned(user, State.str(request, "SerialNo"));
        if (dev == null) {
            return notYours(request);
        }
        state.removeSmlDev(dev);
        return Endpoint.ok(null);
    }

    /** Hands the device to the user whose account is the "Email" or "Mobile" of "NewOwner"[0]. */
    private JsonObject changeOwner(State.User user, JsonObject request) {
        State.SmlDev dev = owned(user, State.str(request, "SerialNo"));
        if (dev == null) {
            return notYours(request);
        }
        JsonElement owners = request.get("NewOwner");
        JsonObject named = owners != null && owners.isJsonArray() && owners.getAsJsonArray().size() > 0
                && owners.getAsJsonArray().get(0).isJsonObject() ? owners.getAsJsonArray().get(0).getAsJsonObject() : new JsonObject();
        String contact = State.str(named, "Email").isEmpty() ? State.str(named, "Mobile") : State.str(named, "Email");
        State.User newOwner = state.userByNameOrMobile(contact);
        if (newOwner == null) {
            return Endpoint.fail("There is no ResQ user with " + contact.trim() + ".");
        }
        dev.owner = newOwner;
        JsonObject reply = Endpoint.ok(null);
        reply.addProperty("ErrorMsg", dev.nickName + " now belongs to " + newOwner.name + ".");
        return reply;
    }

    private State.SmlDev owned(State.User user, String serialNo) {
        State.SmlDev dev = state.smlDev(serialNo);
        return dev != null && dev.owner == user ? dev : null;
    }

    private static JsonObject notYours(JsonObject request) {
        return Endpoint.fail("The device " + State.str(request, "SerialNo").trim() + " is not in your account.");
    }
}
