// Stand-in for the ResQ server: what the phones report in the background: where they saw a device, where they are, what is in range.
package resq.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class Reports {

    private final State state;

    Reports(State state) {
        this.state = state;
    }

    void addTo(Map<String, Endpoint> endpoints) {
        endpoints.put("ReportLocation", Endpoint.forUser(state, this::reportLocation));
        endpoints.put("ReportDeviceLocation", Endpoint.forUser(state, this::reportDeviceLocation));
        endpoints.put("Resq_ReportDevicesInRange", Endpoint.forUser(state, this::devicesInRange));
    }

    /**
     * A device the phone reported by SmlDeviceEntry, named by "SerialNo", is still in range ("SmlDevStatus"."DevicePresent"
     * "yes") or gone ("NO"): it was last seen at "Location". While it is in range the reply tells the phone how to go on.
     */
    private JsonObject reportLocation(State.User user, JsonObject request) {
        State.SmlDev dev = state.smlDev(State.str(request, "SerialNo"));
        if (dev == null) {
            return Endpoint.fail("This device is not registered.");
        }
        dev.lastLocation = State.obj(request, "Location").deepCopy();
        record("ReportLocation", request);
        if (State.str(State.obj(request, "SmlDevStatus"), "DevicePresent").equalsIgnoreCase("NO")) {
            return Endpoint.ok(null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("SellaRioType", sellaRioType(dev));
        // The devices around help to find a device whose incident is open.
        data.addProperty("ReportBleScan", State.str(request, "IncidentCode").isEmpty() ? "NO" : "YES");
        data.addProperty("IgnoreUntilExit", "NO");
        data.addProperty("FlashLights", false);
        data.addProperty("SetAlarm", false);
        return Endpoint.ok(data);
    }

    /** Where the user's phone is now: kept as where the user is (State.userOf). */
    private JsonObject reportDeviceLocation(State.User user, JsonObject request) {
        record("ReportDeviceLocation", request);
        return Endpoint.ok(null);
    }

    /** What the phone has in range, as the server asked: its "TrackerDevices" are where the phone is. */
    private JsonObject devicesInRange(State.User user, JsonObject request) {
        JsonElement trackers = request.get("TrackerDevices");
        if (trackers != null && trackers.isJsonArray()) {
            for (JsonElement tracker : trackers.getAsJsonArray()) {
                State.SmlDev dev = tracker.isJsonObject() ? state.smlDev(State.str(tracker.getAsJsonObject(), "SerialNo")) : null;
                if (dev != null) {
                    dev.lastLocation = State.obj(request, "Location").deepCopy();
                }
            }
        }
        record("Resq_ReportDevicesInRange", request);
        return Endpoint.ok(null);
    }

    /** The report as it came, without the push keys, named by "Report". */
    private void record(String name, JsonObject request) {
        JsonObject report = request.deepCopy();
        report.remove("GCMRegKey");
        report.remove("GCMProjectKey");
        report.addProperty("Report", name);
        state.reports.add(report);
    }

    /** The button type the app knows a device kind by ("Tracker", "Location", ...). */
    static String sellaRioType(State.SmlDev dev) {
        return dev.kind.equals(Devices.LOCATION_BUTTON) ? "Location" : dev.kind;
    }
}
