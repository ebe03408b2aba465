// Stand-in for the ResQ server: a user's Alexa-enabled devices: list, add (with the PIN the device gave) and change.
package resq.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Alexa {

    private final State state;
    /** Each user's Alexa devices by serial number, in the order they were added, in the shape the app reads back. */
    private final Map<State.User, Map<String, JsonObject>> devices = new HashMap<>();

    Alexa(State state) {
        this.state = state;
    }

    void addTo(Map<String, Endpoint> endpoints) {
        endpoints.put("ResQ_GetMyAlexaDevices", Endpoint.forUser(state, this::myDevices));
        endpoints.put("ResQ_AddAlexaDevice", Endpoint.forUser(state, this::save));
    }

    /** The sender's Alexa devices, and their profile for the form. */
    private JsonObject myDevices(State.User user, JsonObject request) {
        JsonArray list = new JsonArray();
        for (JsonObject device : devicesOf(user).values()) {
            list.add(device.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("AlexaDevices", list);
        if (user.profile != null) {
            data.add("UserProfile", State.profileForForms(user.profile));
        }
        return Endpoint.ok(data);
    }

    /**
     * Adds (OpType "Add": a new serial number for the device that gave "PINNumber") or changes ("Update", named by
     * "SerialNo") the sender's Alexa device. Mobiles are kept without their "+", as the app shows them with one.
     */
    private JsonObject save(State.User user, JsonObject request) {
        Map<String, JsonObject> owned = devicesOf(user);
        boolean update = "Update".equalsIgnoreCase(State.str(request, "OpType"));
        String serialNo = State.str(request, "SerialNo").trim();
        if (update && !owned.containsKey(serialNo)) {
            return Endpoint.fail("The Alexa device " + serialNo + " is not in your account.");
        }
        if (!update) {
            if (State.str(request, "PINNumber").trim().isEmpty()) {
                return Endpoint.fail("Please enter the PIN your Alexa device gave you.");
            }
            serialNo = "AX-" + state.newId();
        }
        JsonObject owner = State.obj(request, "OwnerInfo");
        JsonObject device = new JsonObject();
        device.addProperty("SerialNo", serialNo);
        device.addProperty("NickName", State.str(request, "NickName").trim());
        device.addProperty("Salutation", State.str(owner, "Salutation"));
        device.addProperty("Name", State.str(owner, "Name"));
        device.add("Phone", State.mobileWithoutPlus(State.obj(owner, "Phone")));
        device.addProperty("LocationDesc", State.str(request, "LocationDesc"));
        device.add("Address", State.obj(request, "Address").deepCopy());
        JsonArray findMyPhone = new JsonArray();
        JsonElement sent = request.get("FindMyPhone");
        if (sent != null && sent.isJsonArray()) {
            for (JsonElement member : sent.getAsJsonArray()) {
                if (member.isJsonObject()) {
                    JsonObject phone = State.mobileWithoutPlus(member.getAsJsonObject());
                    phone.addProperty("Name", State.str(member.getAsJsonObject(), "Name"));
                    findMyPhone.add(phone);
                }
            }
        }
        device.add("FindMyPhone", findMyPhone);
        owned.put(serialNo, device);
        JsonObject reply = Endpoint.ok(null);
        reply.addProperty("ErrorMsg", State.str(device, "NickName") + (update ? " has been updated." : " has been added."));
        return reply;
    }

    private Map<String, JsonObject> devicesOf(State.User user) {
        return devices.computeIfAbsent(user, k -> new LinkedHashMap<>());
    }
}
