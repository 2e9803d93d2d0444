/*
 * Wraps a Kochava tracker behind the plugin lifecycle interface, with most lifecycle hooks left
 * empty. `configure` copies the caller's parameters and, on the main thread, registers an
 * attribution `Handler` and then builds the tracker with attribution requested. The event methods
 * each post a main-thread task that forwards to the tracker only if it exists. Attribution text
 * reaches the volatile `_attribution` field through handler messages, and `retrieveAttribution`
 * reads it from any thread. `shutdown` drops the tracker, so later tasks skip their work.
 */
package com.aldelia.plugin;

import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PluginKochava implements PluginListener {

    static final String TAG = "PluginKochava";

    private android.content.Context _context;
    private com.kochava.android.tracker.Feature _tracker;
    private android.os.Handler _attributionHandler;
    /**
     * Volatile because it is written on the main thread in `handleMessage` but read by whichever
     * thread calls `retrieveAttribution`.
     */
    private volatile String _attribution;

    private static native void attributionCallback();

    public PluginKochava(android.content.Context ctx) {
        _context = ctx;
        Log.d(TAG, "constructed");
    }

    public void init() {
    }

    public void configure(Map<String, String> params) {

        try {

            // The parameters are copied into an `Object`-valued map so the Boolean at 47 can sit
            // beside the string entries; a null `params` makes `putAll` throw, and that is caught
            // and printed at 56.
            final HashMap<String, Object> config = new HashMap<>();
            config.putAll(params);

            // This `try` only covers posting the task; exceptions thrown inside `run()` happen
            // later on the main thread and are not caught here.
            AldeLia.runOnMainThread(new Runnable() {
                public void run() {

                    // Stores the attribution data delivered by the tracker
                    PluginKochava.this._attributionHandler = new android.os.Handler() {
                        public void handleMessage(android.os.Message msg) {
                            // Each message overwrites the previous value, and a bundle without the
                            // "attributionData" key stores null.
                            PluginKochava.this._attribution = msg.getData().getString("attributionData");
                        }
                    };
                    // The no-argument `Handler` binds to the looper of the thread that builds it,
                    // which is why it is created inside this main-thread task. It is registered
                    // before the `Feature` below is built with `request_attribution` set.
                    com.kochava.android.tracker.Feature.setAttributionHandler(PluginKochava.this._attributionHandler);

                    config.put("request_attribution", true);
                    PluginKochava.this._tracker = new com.kochava.android.tracker.Feature(_context, config);

                    Log.d(TAG, "initialized");

                }
            });

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void shutdown() {
        // Tasks that are already posted still run, but their null checks make them skip the
        // tracker call.
        _tracker = null;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void enableLogging(final boolean enabled) {
        try
        {
            AldeLia.runOnMainThread(new Runnable() {

                public void run() {
                    // The same flag drives both static debug switches.
                    com.kochava.android.tracker.Feature.setErrorDebug(enabled);
                    com.kochava.android.tracker.Feature.enableDebug(enabled);
                    Log.i("kochava", "enableLogging");
                }

            });
        }
        catch (Exception e)
        {
            Log.e("kochava", "exception "+e);
        }
    }

    public void setLimitAdTracking(final boolean limit) {
    }

    /**
     * _tracker is set only by configure's main-thread task; without it these event methods
     * do nothing.
     */
    public void trackEvent(final String eventName, final String eventValue) {
        try
        {
            AldeLia.runOnMainThread(new Runnable() {

                public void run() {
                    // The check runs when the task executes, not when it is posted, so it sees a
                    // `shutdown` that happened in between.
                    if (_tracker == null) return;
                    _tracker.event(eventName, eventValue);
                    Log.i("kochava", "trackEvent "+eventName+" "+eventValue);
                }

            });
        }
        catch (Exception e)
        {
            Log.e("kochava", "exception "+e);
        }
    }

    public void identityLinkEvent(final Object linkData) {
        try
        {
            // The cast is unchecked: a non-`HashMap` argument throws `ClassCastException` here,
            // which is logged, and nothing is posted; key and value types are not verified at
            // runtime.
            final HashMap<String, String> data = (HashMap<String, String>) linkData;
            AldeLia.runOnMainThread(new Runnable() {

                public void run() {
                    if (_tracker == null) return;
                    _tracker.linkIdentity(data);
                    Log.i("kochava", "linkIdentity");
                }

            });
        }
        catch (Exception e)
        {
            Log.e("kochava", "exception "+e);
        }
    }

    public void spatialEvent(String title, float xValue, float yValue, float zValue) {
        try
        {
            AldeLia.runOnMainThread(new Runnable() {

                public void run() {
                    if (_tracker == null) return;
                    // The fifth argument is always passed as an empty string.
                    _tracker.eventSpatial(title, xValue, yValue, zValue, "");
                    Log.i("kochava", "spatialEvent");
                }

            });
        }
        catch (Exception e)
        {
            Log.e("kochava", "exception "+e);
        }
    }

    public String retrieveAttribution() {
        // Returns null until the attribution handler has received its first message.
        return _attribution;
    }

    public void sendDeepLink(String url) {
        try
        {
            AldeLia.runOnMainThread(new Runnable() {

                public void run() {
                    if (_tracker == null) return;
                    _tracker.deepLinkEvent(url);
                    Log.i("kochava", "sendDeepLink");
                }

            });
        }
        catch (Exception e)
        {
            Log.e("kochava", "exception "+e);
        }
    }
}
