/* Stand-in for Kochava's old Android tracker, which no registry serves: it sends nothing and logs what it would send. */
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

    /**
     * Keeps the config; when it requests attribution, the attribution handler gets the config as JSON,
     * since no ad network here attributes the install.
     */
    public Feature(Context context, HashMap<String, Object> config) {
        mConfig = new HashMap<String, Object>(config);
        if (sErrorDebug && !mConfig.containsKey("kochava_app_id")) {
            Log.e(TAG, "config has no kochava_app_id");
        }
        send("init", mConfig);
        if (Boolean.TRUE.equals(mConfig.get("request_attribution")) && sAttributionHandler != null) {
            Bundle data = new Bundle();
            data.putString("attributionData", new JSONObject(mConfig).toString());
            Message msg = sAttributionHandler.obtainMessage();
            msg.setData(data);
            sAttributionHandler.sendMessage(msg);
        }
    }

    public void event(String name, String value) {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("event_name", name);
        payload.put("event_data", value);
        send("event", payload);
    }

    public void linkIdentity(Map<String, String> identities) {
        send("identityLink", identities);
    }

    public void eventSpatial(String title, double x, double y, double z, String extra) {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("title", title);
        payload.put("x", x);
        payload.put("y", y);
        payload.put("z", z);
        payload.put("extra", extra);
        send("spatial", payload);
    }

    public void deepLinkEvent(String url) {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("uri", url);
        send("deeplink", payload);
    }

    private void send(String action, Map<String, ?> data) {
        Log.i(TAG, action + " " + new JSONObject(data));
        if (sDebug) {
            Log.d(TAG, "for app " + mConfig.get("kochava_app_id") + " at " + System.currentTimeMillis() + ": " + action);
        }
    }
}
