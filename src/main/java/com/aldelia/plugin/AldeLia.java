package com.aldelia.plugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Joins the plugins to the game: the game's Activity calls the lifecycle methods below from its own,
 * and each is handed on to every plugin that has registered itself.
 */
public class AldeLia {
    /**
     * Posting always defers, even when called on the main thread, so r runs after the caller
     * returns.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a plugin may add or remove listeners while a dispatch runs; the loop keeps
     * the set it started with. Adding a listener twice keeps one.
     */
    private static final CopyOnWriteArraySet<PluginListener> sListeners = new CopyOnWriteArraySet<PluginListener>();

    public static void runOnMainThread(Runnable r) {
        sMainHandler.post(r);
    }

    public static void addListener(PluginListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(PluginListener listener) {
        sListeners.remove(listener);
    }

    public static void onStart() {
        for (PluginListener l : sListeners) {
            l.onStart();
        }
    }

    public static void onStop() {
        for (PluginListener l : sListeners) {
            l.onStop();
        }
    }

    public static void onResume() {
        for (PluginListener l : sListeners) {
            l.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener l : sListeners) {
            l.onPause();
        }
    }

    public static void onDestroy() {
        for (PluginListener l : sListeners) {
            l.onDestroy();
        }
    }

    /** Returns true when a plugin took the back press. */
    public static boolean onBackPressed() {
        // Stops at the first plugin that returns true; the later plugins are not asked.
        for (PluginListener l : sListeners) {
            if (l.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    /** Returns true when a plugin took the result. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same rule as onBackPressed: the first plugin that takes the result ends the loop.
        for (PluginListener l : sListeners) {
            if (l.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }
}
