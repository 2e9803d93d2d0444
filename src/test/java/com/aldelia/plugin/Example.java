/*
 * Plays the game's side end to end. GameActivity creates the three plugins and forwards every
 * lifecycle callback, back press and activity result to AldeLia, and run() then drives purchases,
 * AdColony ads and PluginKochava tracking as a game would. Results implements the game's purchase
 * listener and lets a test wait for a result. bindStore, log and settle are helpers that the other
 * tests share. Billing work runs on its own threads and posts back, so callers pump the main
 * looper before checking results.
 */
package com.aldelia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.GooglePlayBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, with Robolectric as Android: an Activity that loads the three plugins, hands them
 * its lifecycle and calls them as a game would. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static class GameActivity extends Activity {
        AldeLiaIAPGooglePlay iap;
        PluginAdColony adColony;
        PluginKochava kochava;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built in onCreate, so the plugins exist before the first onStart is forwarded to
            // them.
            iap = new AldeLiaIAPGooglePlay(this);
            adColony = new PluginAdColony(this);
            kochava = new PluginKochava(this);
        }

        @Override
        protected void onStart() {
            super.onStart();
            // Start and resume are forwarded after super, while pause, stop and destroy go before
            // it. The plugins therefore act only while the Activity is fully alive.
            AldeLia.onStart();
        }

        @Override
        protected void onResume() {
            super.onResume();
            AldeLia.onResume();
        }

        @Override
        protected void onPause() {
            AldeLia.onPause();
            super.onPause();
        }

        @Override
        protected void onStop() {
            AldeLia.onStop();
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            AldeLia.onDestroy();
            super.onDestroy();
        }

        @Override
        public void onBackPressed() {
            // The default handling, which finishes the Activity, runs only when no plugin took the
            // press.
            if (!AldeLia.onBackPressed()) {
                super.onBackPressed();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A result a plugin claims, such as the purchase flow's, is not passed on to the
            // default handling.
            if (!AldeLia.onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /** The game's end of the purchase results: it prints and keeps each. */
    static class Results implements IAPWrapper.IAPResultListener {
        /**
         * Tests read and clear this list directly; entries keep their order of arrival.
         */
        final List<String> mResults = new ArrayList<String>();

        private void add(String result) {
            System.out.println("game: " + result);
            mResults.add(result);
        }

        public void onRequestResult(int ret, String msg, String data) {
            add("products " + ret + " " + msg + " " + data);
        }

        public void onPayResult(int ret, String msg) {
            add("purchase " + ret + " " + msg);
        }

        public void onInitialized(boolean success) {
            add("initialised " + success);
        }

        public void onRestoreComplete(boolean success, String msg) {
            add("restore " + success + " " + msg);
        }

        /** Runs the main looper until a result starts with prefix, and returns that result. */
        String await(String prefix) throws InterruptedException {
            // Tries up to 50 rounds of settle before giving up. Each round sleeps 10 × 20 ms, so
            // the wait is about 50 × 200 ms = 10 s.
            for (int i = 0; i < 50; i++) {
                settle();
                // Searches the whole list, so a result that matched earlier is returned again.
                // That is why tests clear the list between steps that share a prefix.
                for (String r : mResults) {
                    if (r.startsWith(prefix)) {
                        return r;
                    }
                }
            }
            throw new AssertionError("no " + prefix + " in " + mResults);
        }
    }

    /** Binds the device's Google Play billing service, here the stand-in, with the store's catalogue. */
    static void bindStore(GooglePlayBillingService store) throws JSONException {
        // Adds the catalogue to whichever store is passed in, so a subclass that overrides one
        // call still offers the same two products.
        store.addProduct("gems_10", "10 gems", "A pouch of gems", 0.99, "USD");
        store.addProduct("no_ads", "No ads", "Removes the ads", 2.99, "USD");
        // Robolectric hands this store's binder to a bind that uses this exact intent. It must
        // match the action and package that IabHelper.startSetup sends.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "GooglePlayBillingService"), store);
    }

    /** What was logged under the tag, a line a message. */
    static String log(String tag) {
        StringBuilder log = new StringBuilder();
        // Keeps only the messages, one per line, which is the form the AdColony tests compare.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    /** Runs the main looper, giving the plugins' background work time to post back to it. */
    static void settle() throws InterruptedException {
        // Each of the ten rounds runs the queued main-thread tasks, then sleeps 20 ms so
        // background threads can post more.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        // Sends Log output to the console, so the plugins' logs appear beside the game's lines.
        ShadowLog.stream = System.out;
        Results results = new Results();
        IAPWrapper.setListener(results);
        bindStore(new GooglePlayBillingService());
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        HashMap<String, String> info = new HashMap<String, String>();
        info.put("key", "the game's base64 public key from the Google Play Console");
        info.put("items", "{\"gems\":{\"id\":\"gems_10\"},\"noads\":{\"id\":\"no_ads\",\"type\":\"non-consumable\"}}");
        game.iap.init(info, "gems_10,no_ads");
        // Waiting for each result means the next call starts after the billing helper's operation
        // has ended; an overlapping call would throw.
        results.await("products");
        game.iap.purchase("gems_10", 0);
        results.await("purchase");
        game.iap.restorePurchase();

        game.adColony.configure("appId;zoneA,zoneB");
        game.adColony.playAds(new JSONObject("{\"Param1\":\"zoneA\",\"Param2\":false,\"Param3\":false,\"Param4\":false}"));
        // Lets the first ad's callbacks arrive before the second ad is requested.
        settle();
        game.adColony.playAds(new JSONObject("{\"Param1\":\"zoneB\",\"Param2\":true,\"Param3\":true,\"Param4\":true}"));

        HashMap<String, String> kochavaConfig = new HashMap<String, String>();
        kochavaConfig.put("kochava_app_id", "kogame-example");
        game.kochava.configure(kochavaConfig);
        game.kochava.trackEvent("level_complete", "3");
        settle();
        System.out.println("game: attribution " + game.kochava.retrieveAttribution());
    }
}
