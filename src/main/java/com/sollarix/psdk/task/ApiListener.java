package com.sollarix.psdk.task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an ApiTask request, called on the main thread.
 */
public abstract class ApiListener {

    /**
     * @param data the reply's "data" (may be null) when its code is 0
     */
    public abstract void onResponse(JSONObject data) throws JSONException;

    public void onFailed(int code, String msg, JSONObject data) {
    }

    public void onCompleted() {
    }
}
