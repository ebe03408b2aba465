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

    /** An endpoint for a known user: the one that the request's UserID names. */
    interface ForUser {
        JsonObject handle(State.User user, JsonObject request);
    }

    /** The endpoint, answering a request from an unknown user with "User account does not exist.". */
    static Endpoint forUser(State state, ForUser endpoint) {
        return request -> {
            State.User user = state.userOf(request);
            return user == null ? fail(Accounts.NO_ACCOUNT) : endpoint.handle(user, request);
        };
    }
}
