/* Stand-in for the AdColony 2.x SDK, which no registry serves: it plays no real ad and renders nothing. */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the configured app and zones; an ad on a configured zone "plays" from show() until the main
 * looper next runs, or until cancelVideo().
 */
public class AdColony {
    static final String TAG = "AdColony";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Set<AdColonyAdAvailabilityListener> sAvailabilityListeners = new CopyOnWriteArraySet<AdColonyAdAvailabilityListener>();
    private static final Set<AdColonyV4VCListener> sV4VCListeners = new CopyOnWriteArraySet<AdColonyV4VCListener>();
    private static final Set<String> sZones = new LinkedHashSet<String>();
    private static Activity sActivity;
    private static String sAppId;
    private static String sCustomId;
    private static boolean sPaused;
    private static AdColonyVideoAd sPlaying;

    public static void configure(Activity activity, String clientOptions, String appId, final String... zoneIds) {
        sActivity = activity;
        sAppId = appId;
        sZones.clear();
        sZones.addAll(Arrays.asList(zoneIds));
        Log.i(TAG, "configured app " + appId + " (options " + clientOptions + ") with zones " + sZones);
        sMainHandler.post(new Runnable() {
            public void run() {
                for (String zone : zoneIds) {
                    for (AdColonyAdAvailabilityListener l : sAvailabilityListeners) {
                        l.onAdColonyAdAvailabilityChange(true, zone);
                    }
                }
            }
        });
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        sAvailabilityListeners.add(listener);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        sV4VCListeners.add(listener);
    }

    public static String statusForZone(String zoneId) {
        return sZones.contains(zoneId) ? "active" : "unknown";
    }

    public static void setCustomID(String id) {
        sCustomId = id;
    }

    public static String getCustomID() {
        return sCustomId;
    }

    public static String getDeviceID() {
        return sActivity == null ? null
                : Settings.Secure.getString(sActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void pause() {
        sPaused = true;
    }

    public static void resume(Activity activity) {
        sActivity = activity;
        sPaused = false;
    }

    public static void cancelVideo() {
        if (sPlaying != null) {
            finish("canceled");
        }
    }

    public static void notifyIAPComplete(String productId, String transactionId, String currencyCode, double price) {
        Log.i(TAG, "IAP complete for app " + sAppId + ": product " + productId + ", transaction " + transactionId
                + ", " + price + " " + currencyCode);
    }

    static void play(final AdColonyVideoAd ad) {
        String notShownReason = sPaused ? "paused" : sPlaying != null ? "another ad is playing"
                : !sZones.contains(ad.mZoneId) ? "no ad in zone " + ad.mZoneId : null;
        if (notShownReason != null) {
            ad.finished(notShownReason);
            return;
        }
        if (ad instanceof AdColonyV4VCAd && ((AdColonyV4VCAd) ad).mConfirmationDialog) {
            Log.i(TAG, "confirmation dialog accepted for zone " + ad.mZoneId);
        }
        sPlaying = ad;
        ad.started();
        sMainHandler.post(new Runnable() {
            public void run() {
                if (sPlaying == ad) {
                    finish(null);
                }
            }
        });
    }

    private static void finish(String notShownReason) {
        AdColonyVideoAd ad = sPlaying;
        sPlaying = null;
        ad.finished(notShownReason);
        if (ad instanceof AdColonyV4VCAd && notShownReason == null) {
            if (((AdColonyV4VCAd) ad).mResultsDialog) {
                Log.i(TAG, "results dialog for zone " + ad.mZoneId);
            }
            for (AdColonyV4VCListener l : sV4VCListeners) {
                l.onAdColonyV4VCReward(new AdColonyV4VCReward(true, ad.mZoneId, 1));
            }
        }
    }
}
