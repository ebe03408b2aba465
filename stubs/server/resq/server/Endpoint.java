// Stand-in for the ResQ server: one /rest/<Name> endpoint, and the reply shapes they share.
package resq.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

interface Endpoint {

    JsonObject handle(JsonObject request);

    static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", "ok");
        if (data != null) {
            reply.add("Data", data);
        }
        return reply;
    }

    static JsonObject fail(String errorMsg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", "fail");
        reply.addProperty("ErrorMsg", errorMsg);
        return reply;
    }
}
