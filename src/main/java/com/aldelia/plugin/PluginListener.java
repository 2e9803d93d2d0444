package com.aldelia.plugin;

import android.content.Intent;

/**
 * The game's Activity lifecycle, as AldeLia hands it to each registered plugin.
 */
public interface PluginListener {
    void onStart();

    void onStop();

    void onResume();

    void onPause();

    /**
     * AldeLia hands this to every plugin but keeps the plugin registered unless it removes itself.
     */
    void onDestroy();

    /** Returns true when the plugin took the back press. */
    boolean onBackPressed();

    /** Returns true when the plugin took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
