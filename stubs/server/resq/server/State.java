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
     * "DeviceID" and "GCMRegKey" beside it. A newer push id for that device is kept. Null when unknown.
     */
    User userOf(JsonObject request) {
        User user = usersById.get(str(request, "UserID"));
        if (user != null) {
            Device device = user.devices.get(str(request, "DeviceID"));
            String regKey = str(request, "GCMRegKey");
            if (device != null && !regKey.isEmpty()) {
                device.regKey = regKey;
            }
        }
        return user;
    }

    /** The text of o[key], or "" when it is absent, null or not a plain value. */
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
}
