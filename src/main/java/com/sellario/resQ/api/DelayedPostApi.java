package com.sellario.resQ.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * A long-poll request to the ResQ server: the server holds the reply until it has news, so it waits long and is not retried.
 */
public class DelayedPostApi extends PostApi {

    private static final int WAIT_MILLIS = 120000;

    public DelayedPostApi(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(WAIT_MILLIS, 0, 1f));
    }
}
