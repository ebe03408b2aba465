package com.sellario.resQ.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A request to the ResQ server: the JSON body is posted and the reply is read as a JSON object.
 */
public class PostApi extends JsonObjectRequest {

    public PostApi(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                   Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        setShouldCache(false);
    }
}
