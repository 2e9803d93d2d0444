/* Stand-in for Kochava's old Android tracker, which no registry serves: it sends nothing, it logs what it would send. */
package com.kochava.android.tracker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Feature {
    private static final String TAG = "kochava";
    private static Handler sAttributionHandler;
    private static boolean sErrorDebug;
    private static boolean sDebug;
    private final HashMap<String, Object> mConfig;

    public static void setAttributionHandler(Handler handler) {
        sAttributionHandler = handler;
    }

    public static void setErrorDebug(boolean enabled) {
        sErrorDebug = enabled;
    }

    public static void enableDebug(boolean enabled) {
        sDebug = enabled;
    }

    /** When the config requests attribution, the handler gets the config as JSON: no ad network attributes here. */
    public Feature(Context context, HashMap<String, Object> config) {
        mConfig = new HashMap<String, Object>(config);
        if (sErrorDebug && !config.containsKey("kochava_app_id")) {
            Log.e(TAG, "no kochava_app_id in the config");
        }
        send("init", config);
        // The attribution message is queued during construction, before any event is sent, whereas
        // the real tracker delivers attribution only after its server answers.
        if (Boolean.TRUE.equals(config.get("request_attribution")) && sAttributionHandler != null) {
            Message msg = sAttributionHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("attributionData", new JSONObject(config).toString());
            msg.setData(data);
            sAttributionHandler.sendMessage(msg);
        }
    }

    public void event(String name, String value) {
        send("event", payload("event_name", name, "event_data", value));
    }

    public void linkIdentity(Map<String, String> identities) {
        send("identityLink", identities);
    }

    public void eventSpatial(String title, double x, double y, double z, String extra) {
        send("spatial", payload("title", title, "x", x, "y", y, "z", z, "extra", extra));
    }

    public void deepLinkEvent(String url) {
        send("deeplink", payload("uri", url));
    }

    private static HashMap<String, Object> payload(Object... keysAndValues) {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            payload.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return payload;
    }

    private void send(String action, Map<String, ?> data) {
        Log.i(TAG, action + " " + new JSONObject(data));
        if (sDebug) {
            Log.d(TAG, action + " for app " + mConfig.get("kochava_app_id") + " at " + System.currentTimeMillis());
        }
    }
}
