// Stand-in for the sign-in SDK's "me" request: answers from the account carried by the access token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK, which fetches the user from the Graph API over the network, this stub builds the
 * answer locally from the access token's fields, and it reports an error when the token or its
 * user id is missing.
 */
public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final String[] ALL_FIELDS = {"id", "name", "email", "gender", "birthday"};

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread; with a "fields" parameter only the fields named there are given. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.getUserId() == null || token.getUserId().isEmpty()) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError("No signed-in user for this token")));
                    return;
                }
                String fields = parameters.getString("fields");
                String[] wanted = fields == null ? ALL_FIELDS : fields.split(",");
                JSONObject user = new JSONObject();
                try {
                    for (String field : wanted) {
                        String key = field.trim();
                        String value = valueOf(key);
                        if (value != null) {
                            user.put(key, value);
                        }
                    }
                } catch (JSONException e) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(e.getMessage())));
                    return;
                }
                callback.onCompleted(user, new GraphResponse(null));
            }
        });
    }

    private String valueOf(String field) {
        switch (field) {
            case "id":
                return token.getUserId();
            case "name":
                return token.getName();
            case "email":
                return token.getEmail();
            case "gender":
                return token.getGender();
            case "birthday":
                return token.getBirthday();
            default:
                return null;
        }
    }
}
