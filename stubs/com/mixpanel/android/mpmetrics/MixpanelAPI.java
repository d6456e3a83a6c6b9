/*
 * Stand-in for Mixpanel's Android SDK, which is served only as an AAR and sends to Mixpanel's
 * servers. It keeps each tracked event in memory, in order, where a run can read it.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    private final List<JSONObject> tracked = new ArrayList<JSONObject>();

    /** One instance for each project token. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    public synchronized void track(String eventName, JSONObject properties) {
        try {
            tracked.add(new JSONObject().put("event", eventName)
                    .put("properties", properties == null ? new JSONObject() : new JSONObject(properties.toString())));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** What was tracked so far, each as {"event": name, "properties": {...}}. */
    public synchronized List<JSONObject> getTrackedEvents() {
        return new ArrayList<JSONObject>(tracked);
    }
}
