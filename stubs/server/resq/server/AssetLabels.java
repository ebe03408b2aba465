// Stand-in for the ResQ server: assets labelled with the user's tracker fixed to them.
package resq.server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

final class AssetLabels {

    private final State state;
    /** The product bar code each tracker labels, by the tracker's serial number. */
    private final Map<String, String> labels = new HashMap<>();

    AssetLabels(State state) {
        this.state = state;
    }

    void addTo(Map<String, Endpoint> endpoints) {
        endpoints.put("ResQ_LabelAsset", Endpoint.forUser(state, this::labelAsset));
    }

    /** "LabelAsset": {"TrackerBarcode", "ProductBarcode"}; the tracker must be one of the sender's devices. */
    private JsonObject labelAsset(State.User user, JsonObject request) {
        JsonObject label = State.obj(request, "LabelAsset");
        String tracker = State.str(label, "TrackerBarcode").trim();
        String product = State.str(label, "ProductBarcode").trim();
        State.SmlDev dev = state.smlDev(tracker);
        if (dev == null || dev.owner != user) {
            return Endpoint.fail("The tracker " + tracker + " is not in your account.");
        }
        if (product.isEmpty()) {
            return Endpoint.fail("Please scan the asset's bar code.");
        }
        labels.put(dev.serialNo, product);
        JsonObject reply = Endpoint.ok(null);
        reply.addProperty("ErrorMsg", "Asset " + product + " is now labelled with " + dev.nickName + " (" + dev.serialNo + ").");
        return reply;
    }
}
