/*
 * Checks PluginAdColony through what it logs under its tag. Each test plays an ad with playAds and
 * compares, exactly, the lines that PluginAdColonyListener writes. setUp configures app1 with
 * zoneA and zoneB and settles the looper, so both zones are known before any test runs.
 */
package com.aldelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginAdColonyTest {
    private PluginAdColony mPlugin;

    @Before
    public void setUp() throws Exception {
        mPlugin = new PluginAdColony(Robolectric.buildActivity(Activity.class).setup().get());
        mPlugin.configure("app1;zoneA,zoneB");
        Example.settle();
    }

    /** Plays an ad and returns what the plugin logged of it. */
    private String play(String json) throws Exception {
        // Clears the log first, so only this play's lines are returned.
        ShadowLog.clear();
        mPlugin.playAds(new JSONObject(json));
        Example.settle();
        return Example.log(PluginAdColony.TAG);
    }

    @Test
    public void zoneStatus() {
        // A configured zone reports active, and an unknown one does not.
        assertEquals("active", mPlugin.zoneStatusForZone("zoneA"));
        assertNotEquals("active", mPlugin.zoneStatusForZone("zoneX"));
    }

    @Test
    public void playsVideoAndRewardAds() throws Exception {
        assertEquals("ad started in zone zoneA\nad finished in zone zoneA: shown\n",
                play("{\"Param1\":\"zoneA\",\"Param2\":false,\"Param3\":false,\"Param4\":false}"));
        assertEquals("ad started in zone zoneB\nad finished in zone zoneB: shown\nreward granted: 1 zoneB\n",
                play("{\"Param1\":\"zoneB\",\"Param2\":true,\"Param3\":true,\"Param4\":false}"));
        // A request without Param2 to Param4 makes the plugin log an exception instead of playing.
        assertEquals("Exception in show\n", play("{\"Param1\":\"zoneA\"}"));
    }

    @Test
    public void noAdWhilePaused() throws Exception {
        String ad = "{\"Param1\":\"zoneA\",\"Param2\":false,\"Param3\":false,\"Param4\":false}";
        // The pause reaches the plugin through AldeLia, and an ad requested while paused is not
        // shown.
        AldeLia.onPause();
        assertEquals("ad finished in zone zoneA: not shown, paused\n", play(ad));
        AldeLia.onResume();
        assertTrue(play(ad).endsWith("ad finished in zone zoneA: shown\n"));
    }

    @Test
    public void notifyIAPCompleteReachesAdColony() throws Exception {
        ShadowLog.clear();
        // Param1 is the transaction, Param2 the product, Param4 the price and Param5 the currency,
        // as the expected AdColony log line shows.
        mPlugin.notifyIAPComplete(new JSONObject(
                "{\"Param1\":\"tx1\",\"Param2\":\"gems_10\",\"Param3\":1,\"Param4\":0.99,\"Param5\":\"USD\"}"));
        assertEquals("IAP complete: product gems_10, transaction tx1, 0.99 USD",
                Example.log("AdColony").trim());
    }
}
