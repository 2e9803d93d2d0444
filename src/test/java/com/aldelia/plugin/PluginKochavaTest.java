/*
 * Robolectric tests that drive PluginKochava and check the text Example.log returns for the
 * "kochava" tag. One test configures the plugin, sends an event and a deep link, then reads back
 * attribution and the logged JSON. The other passes a non-map identity link and expects a
 * ClassCastException in that log instead of an identityLink send.
 */
package com.aldelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginKochavaTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own plugin built
     * on a freshly set-up Robolectric activity.
     */
    private final PluginKochava mPlugin = new PluginKochava(Robolectric.buildActivity(Activity.class).setup().get());

    @Test
    public void configureDeliversAttributionAndEvents() throws Exception {
        // Attribution is expected to be null until configure has run.
        assertNull(mPlugin.retrieveAttribution());
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("kochava_app_id", "kotest123");
        mPlugin.configure(config);
        mPlugin.trackEvent("level", "3");
        mPlugin.sendDeepLink("game://level/3");
        Example.settle();
        assertEquals("kotest123", new JSONObject(mPlugin.retrieveAttribution()).getString("kochava_app_id"));
        assertTrue(Example.log("kochava"), Example.log("kochava").contains("event {\"event_name\":\"level\",\"event_data\":\"3\"}"));
        assertTrue(Example.log("kochava"), Example.log("kochava").contains("deeplink {\"uri\":\"game:\\/\\/level\\/3\"}"));
        mPlugin.shutdown();
        mPlugin.trackEvent("level", "4");
        Example.settle();
        assertTrue(Example.log("kochava"), !Example.log("kochava").contains("level 4"));
    }

    @Test
    public void identityLinkWithoutMapReachesNoTracker() throws Exception {
        mPlugin.configure(new HashMap<String, String>());
        mPlugin.identityLinkEvent("not a map");
        Example.settle();
        assertTrue(Example.log("kochava"), Example.log("kochava").contains("exception java.lang.ClassCastException"));
        assertTrue(Example.log("kochava"), !Example.log("kochava").contains("identityLink"));
    }
}
