// Stand-in for the ResQ server: accounts, sign-in, profile, password reset, invitations and configuration.
package resq.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.regex.Pattern;

final class Accounts {

    /** The app registers a token sign-in user when it gets exactly this text. */
    static final String NO_ACCOUNT = "User account does not exist.";

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final State state;

    Accounts(State state) {
        this.state = state;
    }

    void addTo(Map<String, Endpoint> endpoints) {
        endpoints.put("CreateUser", this::createUser);
        endpoints.put("ValidateUser", this::validateUser);
        endpoints.put("GetUserProfile", Endpoint.forUser(state, this::getUserProfile));
        endpoints.put("SetupUserProfile", Endpoint.forUser(state, this::setupUserProfile));
        endpoints.put("ForgotPassword", this::forgotPassword);
        endpoints.put("TellAFriend", Endpoint.forUser(state, this::tellAFriend));
        endpoints.put("ResQ_GetPortMapping", Endpoint.forUser(state, this::getPortMapping));
    }

    /** Login type "None" (or none given) signs in with a password; any other type with its token. */
    private static boolean byToken(String loginType) {
        return !loginType.isEmpty() && !loginType.equalsIgnoreCase("None");
    }

    private JsonObject createUser(JsonObject request) {
        JsonObject user = State.obj(request, "User");
        JsonObject login = State.obj(user, "LoginToken");
        String name = State.str(user, "Name").trim();
        String passwd = State.str(user, "Passwd");
        String loginType = State.str(login, "Type");
        String token = State.str(login, "TokenID");

        if (name.isEmpty()) {
            return Endpoint.fail("Please enter a valid Email or Mobile No.");
        }
        if (state.userByName(name) != null) {
            return Endpoint.fail("An account for " + name + " already exists.");
        }
        boolean byToken = byToken(loginType);
        if (byToken && token.isEmpty()) {
            return Endpoint.fail("The sign-in token is missing.");
        }
        if (!byToken && passwd.isEmpty()) {
            return Endpoint.fail("Please enter a password.");
        }
        State.User created = state.addUser(name);
        if (byToken) {
            created.loginType = loginType;
            created.token = token;
        } else {
            created.passwd = passwd;
        }
        return Endpoint.ok(signedIn(created, state.deviceFor(created, State.obj(request, "Device"))));
    }

    private JsonObject validateUser(JsonObject request) {
        JsonObject user = State.obj(request, "User");
        JsonObject login = State.obj(user, "LoginToken");
        String loginType = State.str(login, "Type");
        State.User found;
        if (byToken(loginType)) {
            found = state.userByToken(loginType, State.str(login, "TokenID"));
            if (found == null) {
                return Endpoint.fail(NO_ACCOUNT);
            }
        } else {
            found = state.userByName(State.str(user, "Name"));
            if (found == null) {
                return Endpoint.fail(NO_ACCOUNT);
            }
            if (found.passwd == null || !found.passwd.equals(State.str(user, "Passwd"))) {
                return Endpoint.fail("Invalid password.");
            }
        }
        return Endpoint.ok(signedIn(found, state.deviceFor(found, State.obj(request, "Device"))));
    }

    private JsonObject signedIn(State.User user, State.Device device) {
        JsonObject data = new JsonObject();
        data.addProperty("UserID", user.id);
        data.addProperty("DeviceID", device.id);
        data.addProperty("CurrentTime", State.now());
        data.addProperty("DeviceCreatedTime", device.created);
        data.add("PortMapping", state.config.deepCopy());
        return data;
    }

    private JsonObject getUserProfile(State.User user, JsonObject request) {
        if (user.profile == null) {
            return Endpoint.fail("User Profile does not exist");
        }
        JsonObject data = new JsonObject();
        data.add("UserProfile", user.profile.deepCopy());
        return Endpoint.ok(data);
    }

    private JsonObject setupUserProfile(State.User user, JsonObject request) {
        JsonObject profile = State.obj(request, "UserProfile");
        if (State.str(profile, "FirstName").trim().isEmpty()) {
            return Endpoint.fail("Please enter your first name.");
        }
        user.profile = profile.deepCopy();
        return Endpoint.ok(null);
    }

    private JsonObject forgotPassword(JsonObject request) {
        String name = State.str(State.obj(request, "User"), "Name").trim();
        State.User user = state.userByName(name);
        if (user == null) {
            return Endpoint.fail(NO_ACCOUNT);
        }
        state.outbox.add(mail(user.name, "Reset your ResQ password"));
        JsonObject reply = Endpoint.ok(null);
        reply.addProperty("ErrorMsg", "A mail to reset your password has been sent to " + user.name + ".");
        return reply;
    }

    private JsonObject tellAFriend(State.User user, JsonObject request) {
        JsonElement list = request.get("FriendList");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
            return Endpoint.fail("Please enter the Email of your friend.");
        }
        JsonArray friends = list.getAsJsonArray();
        StringBuilder sentTo = new StringBuilder();
        for (JsonElement friend : friends) {
            String email = friend.isJsonObject() ? State.str(friend.getAsJsonObject(), "Email").trim() : "";
            if (!EMAIL.matcher(email).matches()) {
                return Endpoint.fail("\"" + email + "\" is not a valid Email.");
            }
            sentTo.append(sentTo.length() == 0 ? "" : ", ").append(email);
        }
        for (JsonElement friend : friends) {
            JsonObject invitation = mail(State.str(friend.getAsJsonObject(), "Email").trim(), "Checkout ResQ Button App");
            invitation.addProperty("Phone", State.str(friend.getAsJsonObject(), "Phone"));
            invitation.addProperty("From", user.name);
            state.outbox.add(invitation);
        }
        JsonObject reply = Endpoint.ok(null);
        reply.addProperty("ErrorMsg", "Your invitation has been sent to " + sentTo + ".");
        return reply;
    }

    private JsonObject getPortMapping(State.User user, JsonObject request) {
        State.Device device = user.devices.get(State.str(request, "DeviceID"));
        if (device == null) {
            return Endpoint.fail("This device is not registered. Please sign in again.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("UserID", user.id);
        data.addProperty("DeviceID", device.id);
        data.add("PortMapping", state.config.deepCopy());
        return Endpoint.ok(data);
    }

    private static JsonObject mail(String to, String subject) {
        JsonObject mail = new JsonObject();
        mail.addProperty("To", to);
        mail.addProperty("Subject", subject);
        mail.addProperty("Sent", State.now());
        return mail;
    }
}
