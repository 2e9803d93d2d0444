/* Stand-in for the AdColony 2.x SDK, which no registry serves: no real ad plays. */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Keeps the app's zones; an ad plays from show() until the main looper next runs, or cancelVideo(). */
public class AdColony {
    static final String TAG = "AdColony";
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static final Set<AdColonyAdAvailabilityListener> sAvailabilityListeners = new CopyOnWriteArraySet<AdColonyAdAvailabilityListener>();
    private static final Set<AdColonyV4VCListener> sV4VCListeners = new CopyOnWriteArraySet<AdColonyV4VCListener>();
    private static List<String> sZones = Arrays.asList();
    private static Activity sActivity;
    private static String sCustomId;
    private static boolean sPaused;
    private static AdColonyVideoAd sPlaying;

    public static void configure(Activity activity, String clientOptions, String appId, final String... zoneIds) {
        sActivity = activity;
        sZones = Arrays.asList(zoneIds);
        Log.i(TAG, "configured app " + appId + ", options " + clientOptions + ", zones " + sZones);
        sMain.post(new Runnable() {
            public void run() {
                for (String zone : zoneIds) {
                    for (AdColonyAdAvailabilityListener l : sAvailabilityListeners) {
                        // Every configured zone is reported available on the next main-looper run,
                        // whereas the real SDK reports a zone only once its ad has loaded.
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
        // Only "active" or "unknown" here, while the real SDK can also answer other states such as
        // "off" or "loading".
        return sZones.contains(zoneId) ? "active" : "unknown";
    }

    public static void setCustomID(String id) {
        sCustomId = id;
    }

    public static String getCustomID() {
        return sCustomId;
    }

    public static String getDeviceID() {
        return Settings.Secure.getString(sActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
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
        Log.i(TAG, "IAP complete: product " + productId + ", transaction " + transactionId + ", " + price + " " + currencyCode);
    }

    static void play(final AdColonyVideoAd ad) {
        String notShown = sPaused ? "paused" : sPlaying != null ? "another ad is playing"
                : sZones.contains(ad.mZoneId) ? null : "no ad in zone " + ad.mZoneId;
        if (notShown != null) {
            ad.finished(notShown);
            return;
        }
        sPlaying = ad;
        ad.started();
        sMain.post(new Runnable() {
            public void run() {
                if (sPlaying == ad) {
                    finish(null);
                }
            }
        });
    }

    private static void finish(String notShown) {
        AdColonyVideoAd ad = sPlaying;
        sPlaying = null;
        ad.finished(notShown);
        if (ad instanceof AdColonyV4VCAd && notShown == null) {
            for (AdColonyV4VCListener l : sV4VCListeners) {
                // The reward is always a success of amount 1, where the real SDK pays the reward
                // set for the zone.
                l.onAdColonyV4VCReward(true, ad.mZoneId, 1);
            }
        }
    }
}
