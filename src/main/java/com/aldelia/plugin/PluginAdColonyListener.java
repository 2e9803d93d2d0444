/*
 * Receives AdColony's availability, ad-attempt and reward callbacks and turns each into one info
 * line under PluginAdColony.TAG. It keeps no state, so the log is its only output.
 * PluginAdColonyTest compares these exact lines, so changing their wording changes what those
 * tests expect.
 */
package com.aldelia.plugin;

import android.util.Log;

import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;

/**
 * Hears AdColony's events for PluginAdColony and hands each on in the plugin's log.
 */
public class PluginAdColonyListener implements AdColonyAdAvailabilityListener, AdColonyAdListener, AdColonyV4VCListener {

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
        Log.i(PluginAdColony.TAG, "zone " + zoneId + (available ? " available" : " unavailable"));
    }

    @Override
    public void onAdColonyAdStarted(AdColonyVideoAd ad) {
        Log.i(PluginAdColony.TAG, "ad started in zone " + ad.getZoneID());
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyVideoAd ad) {
        // The reason is appended only when the ad was not shown. For example, a paused plugin
        // yields "ad finished in zone zoneA: not shown, paused".
        Log.i(PluginAdColony.TAG, "ad finished in zone " + ad.getZoneID()
                + (ad.shown() ? ": shown" : ": not shown, " + ad.notShownReason()));
    }

    @Override
    public void onAdColonyV4VCReward(boolean success, String name, int amount) {
        Log.i(PluginAdColony.TAG, "reward " + (success ? "granted: " : "refused: ") + amount + " " + name);
    }
}
