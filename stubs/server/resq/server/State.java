// Stand-in for the ResQ server: everything it knows, held in memory.
package resq.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class State {

    static final class User {
        String id;
        String name;
        /** SHA-256 hex the app sent at sign-up; null for a token sign-in account. */
        String passwd;
        String loginType;
        String token;
        /** The profile as SetupUserProfile sent it; null until then. */
        JsonObject profile;
        final Map<String, Device> devices = new LinkedHashMap<>();
    }

    static final class Device {
        String id;
        long created;
        /** Push registration id: pushes for the user go to it. */
        String regKey;
        JsonObject info;
    }

    /** Handed out as "PortMapping". */
    final JsonObject config;
    /** Mails the server has sent (password resets, invitations): {"To", "Subject", ...}. */
    final List<JsonObject> outbox = new ArrayList<>();

    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private long lastId = 1000;

    State(int port) {
        config = Config.portMapping(port);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String newId() {
        lastId++;
        return String.valueOf(lastId);
    }

    User userByName(String name) {
        return usersByName.get(key(name));
    }

    /** The user named by an "Email/Phone" field: by account name, or else by the mobile of their profile ("+" and spaces aside). */
    User userByNameOrMobile(String contact) {
        User named = userByName(contact);
        String mobile = contact.replaceAll("[+\\s]", "");
        if (named != null || mobile.isEmpty()) {
            return named;
        }
        for (User user : usersById.values()) {
            if (user.profile != null && str(obj(user.profile, "Phone"), "Mobile").replaceAll("[+\\s]", "").equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    User userById(String id) {
        return usersById.get(id);
    }

    User userByToken(String loginType, String token) {
        if (token.isEmpty()) {
            return null;
        }
        for (User user : usersById.values()) {
            if (loginType.equalsIgnoreCase(user.loginType) && token.equals(user.token)) {
                return user;
            }
        }
        return null;
    }

    User addUser(String name) {
        User user = new User();
        user.id = newId();
        user.name = name;
        usersByName.put(key(name), user);
        usersById.put(user.id, user);
        return user;
    }

    /** The user's device with the push id in deviceInfo ("Device" of a sign-in), or a new one. */
    Device deviceFor(User user, JsonObject deviceInfo) {
        String regKey = str(deviceInfo, "GCMRegKey");
        Device device = null;
        if (!regKey.isEmpty()) {
            for (Device known : user.devices.values()) {
                if (regKey.equals(known.regKey)) {
                    device = known;
                }
            }
        }
        if (device == null) {
            device = new Device();
            device.id = newId();
            device.created = now();
            user.devices.put(device.id, device);
        }
        device.regKey = regKey;
        device.info = deviceInfo.deepCopy();
        return device;
    }

    /**
     * The user a later request comes from: it names them by "UserID" at its top level, with
     * "DeviceID" and "GCMRegKey" beside it. A newer push id for that device, and where the phone is, are kept. Null when unknown.
     */
    User userOf(JsonObject request) {
        User user = usersById.get(str(request, "UserID"));
        if (user != null) {
            locate(user, request);
            Device device = user.devices.get(str(request, "DeviceID"));
            String regKey = str(request, "GCMRegKey");
            if (device != null && !regKey.isEmpty()) {
                device.regKey = regKey;
            }
        }
        return user;
    }

    /** The text of o[key], or "" when it is absent, null or not a plain value. */
    /** A copy of a profile as the device forms take it: they show the mobile after a "+" of their own. */
    static JsonObject profileForForms(JsonObject profile) {
        JsonObject copy = profile.deepCopy();
        copy.add("Phone", mobileWithoutPlus(obj(profile, "Phone")));
        return copy;
    }

    /** {"Mobile"} of a phone object, without its leading "+". */
    static JsonObject mobileWithoutPlus(JsonObject phone) {
        JsonObject kept = new JsonObject();
        kept.addProperty("Mobile", str(phone, "Mobile").trim().replaceFirst("^\\+", ""));
        return kept;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** o[key] as an object, or an empty object. */
    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /** A device a user registered: ResQ button, switch, location button, tracker or Alexa device. */
    static final class SmlDev {
        String serialNo;
        /** "ResQButton", or the key under "SmlDevUser" that holds the kind's settings ("ResQSwitch", ...). */
        String kind;
        User owner;
        String nickName = "";
        /** The kind's settings as the owner's app last sent them, with what the device itself reports. */
        JsonObject settings = new JsonObject();
        /** The iBeacon identity phones hear it by; uuid is "" for a kind that does not advertise. */
        String uuid = "";
        int major;
        int minor;
        long added;
        /** Where the device was last heard ({"Latitude", "Longitude", "Ticks"}, from the phones' reports); null until then. */
        JsonObject lastLocation;
    }

    /** The proximity UUID each kind of button advertises (the app's R.array.ServiceUUID). */
    private static final Map<String, String> BEACON_UUIDS = Map.of(
            "ResQButton", "A10E1FC2-69B3-4078-ABC1-BAF116858019",
            "LocationButton", "F99457FA-5FEB-4F02-B414-E2D987E3C611",
            "Tracker", "FF6D92F9-3E6E-49D4-834E-7653EA84CDA5");

    /** Every user's devices by serial number, in the order they were added. */
    private final Map<String, SmlDev> smlDevs = new LinkedHashMap<>();
    private int lastMinor;

    /** The device with this serial number, whoever owns it; null when nobody has added it. */
    SmlDev smlDev(String serialNo) {
        return smlDevs.get(key(serialNo));
    }

    /** A new device of the owner; a beacon kind gets the next free major/minor under its kind's UUID. */
    SmlDev addSmlDev(User owner, String serialNo, String kind) {
        SmlDev dev = new SmlDev();
        dev.serialNo = serialNo.trim();
        dev.kind = kind;
        dev.owner = owner;
        dev.added = now();
        if (BEACON_UUIDS.containsKey(kind)) {
            lastMinor++;
            dev.uuid = BEACON_UUIDS.get(kind);
            dev.major = 1;
            dev.minor = lastMinor;
        }
        smlDevs.put(key(serialNo), dev);
        return dev;
    }

    void removeSmlDev(SmlDev dev) {
        smlDevs.remove(key(dev.serialNo));
    }

    List<SmlDev> smlDevsOf(User owner) {
        List<SmlDev> owned = new ArrayList<>();
        for (SmlDev dev : smlDevs.values()) {
            if (dev.owner == owner) {
                owned.add(dev);
            }
        }
        return owned;
    }

    /** The device a phone heard as uuid/major/minor (any case of the UUID), or null. */
    SmlDev smlDevByBeacon(String uuid, int major, int minor) {
        for (SmlDev dev : smlDevs.values()) {
            if (!dev.uuid.isEmpty() && dev.uuid.equalsIgnoreCase(uuid) && dev.major == major && dev.minor == minor) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Push messages not yet delivered, by the push registration id (a device's regKey) they go to. Each one is its
     * payload as the string extras the phone receives: "Opcode", "gcm.notification.title", "gcm.notification.body", ...
     */
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>();

    /** Queues a push message for each of the user's devices that has a registration id. */
    void push(User user, Map<String, String> payload) {
        for (Device device : user.devices.values()) {
            if (device.regKey != null && !device.regKey.isEmpty()) {
                pushes.computeIfAbsent(device.regKey, k -> new ArrayList<>()).add(new LinkedHashMap<>(payload));
            }
        }
    }

    /** Where each user's phone last was: {latitude, longitude} from the "Location" of its latest request that had a fix. */
    final Map<User, double[]> lastLocations = new HashMap<>();

    /** Keeps the position a request of the user carries; 0/0 is a phone that has no fix yet. */
    void locate(User user, JsonObject request) {
        JsonObject location = obj(request, "Location");
        try {
            double latitude = Double.parseDouble(str(location, "Latitude"));
            double longitude = Double.parseDouble(str(location, "Longitude"));
            if (latitude != 0 || longitude != 0) {
                lastLocations.put(user, new double[]{latitude, longitude});
            }
        } catch (NumberFormatException e) {
            // The request says nothing about where the phone is.
        }
    }

    /** What the phones reported in the background, oldest first: each request as it came, named by "Report". */
    final List<JsonObject> reports = new ArrayList<>();

    /** The serial numbers of the buttons each user keeps as a safe place (ResQ_AddSafePlace with "SerialNo"). */
    final Map<User, Set<String>> safePlaceButtons = new HashMap<>();
}
