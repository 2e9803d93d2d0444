/*
 * Drives AldeLiaIAPGooglePlay against the billing service that Example.bindStore binds, and checks
 * the lines that Example.Results records for init, purchase, restore and a failed query. Each test
 * builds a fresh plugin on a new Activity. Results arrive through the main looper, so the tests
 * wait with await or settle before asserting.
 */
package com.aldelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.GooglePlayBillingService;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AldeLiaIAPGooglePlayTest {
    private final Example.Results mResults = new Example.Results();
    private final GooglePlayBillingService mStore = new GooglePlayBillingService();
    private AldeLiaIAPGooglePlay mPlugin;

    /**
     * The listener is set before init, since init reports through IAPWrapper. Passing init as
     * false leaves the plugin uninitialised, for tests of that state.
     */
    private void start(GooglePlayBillingService store, boolean init) throws Exception {
        Example.bindStore(store);
        IAPWrapper.setListener(mResults);
        mPlugin = new AldeLiaIAPGooglePlay(Robolectric.buildActivity(Activity.class).setup().get());
        if (init) {
            HashMap<String, String> info = new HashMap<String, String>();
            info.put("key", "the game's public key");
            info.put("items", "{\"gems\":{\"id\":\"gems_10\"},\"noads\":{\"id\":\"no_ads\"}}");
            mPlugin.init(info, "gems_10,no_ads");
            // Waits for the product list, so each test starts after setup and the first inventory
            // query have finished.
            mResults.await("products");
        }
    }

    @After
    public void tearDown() {
        // Hands onDestroy to every listener registered with AldeLia, so one test's plugins receive
        // it before the next test runs.
        AldeLia.onDestroy();
    }

    @Test
    public void initReportsBothProducts() throws Exception {
        start(mStore, true);
        // Initialisation is reported before the product list.
        assertEquals("initialised true", mResults.mResults.get(0));
        String products = mResults.await("products 0");
        assertTrue(products, products.contains("{\"id\":\"gems_10\",\"title\":\"10 gems\",\"desc\":\"A pouch of gems\","
                + "\"price\":\"$0.99\",\"currencyCode\":\"USD\",\"priceValue\":0.99}"));
        assertTrue(products, products.contains("\"id\":\"no_ads\",\"title\":\"No ads\""));
    }

    @Test
    public void purchaseBeforeInitFails() throws Exception {
        start(mStore, false);
        mPlugin.purchase("gems_10", 0);
        assertEquals("purchase 1 Google Play IAB hasn't been initilized.", mResults.mResults.get(0));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        start(mStore, true);
        mPlugin.purchase("gems_10", 0);
        // With no buy intent set on the store, the game hears ret 2, cancelled.
        assertTrue(mResults.await("purchase").startsWith("purchase 2"));
    }

    @Test
    public void purchaseFlowResults() throws Exception {
        start(mStore, true);
        mStore.answerBuyWith(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        mPlugin.purchase("gems_10", 0);
        Example.settle();
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk")
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems_10\",\"purchaseToken\":\"t1\"}");
        // 10001 is the request code of the plugin's purchase flow, and true means the plugin
        // claimed the result. This data's signature does not verify, so the game hears ret 1,
        // failed.
        assertTrue(AldeLia.onActivityResult(10001, Activity.RESULT_OK, data));
        assertTrue(mResults.await("purchase").startsWith("purchase 1"));

        mResults.mResults.clear();
        mPlugin.purchase("gems_10", 0);
        Example.settle();
        assertTrue(AldeLia.onActivityResult(10001, Activity.RESULT_CANCELED, null));
        assertTrue(mResults.await("purchase").startsWith("purchase 2"));
        // The cancelled flow already cleared the pending listener, so a repeated result is not
        // claimed.
        assertFalse(AldeLia.onActivityResult(10001, Activity.RESULT_OK, data));
    }

    @Test
    public void restoreOwnsNoUnverifiedPurchase() throws Exception {
        // This owned purchase does not pass verification. Restore therefore finds nothing and
        // reports true with an empty message.
        mStore.addOwned("{\"productId\":\"no_ads\",\"purchaseToken\":\"t2\"}", "c2lnbmVk");
        start(mStore, true);
        mResults.mResults.clear();
        mPlugin.restorePurchase();
        assertEquals("[restore true ]", mResults.mResults.toString());
    }

    @Test
    public void failedQueryReportsFailure() throws Exception {
        // An error code from getPurchases fails the inventory query, and the plugin reports
        // products with ret 1.
        start(new GooglePlayBillingService() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle error = new Bundle();
                error.putInt("RESPONSE_CODE", 6);
                return error;
            }
        }, true);
        assertTrue(mResults.await("products").startsWith("products 1"));
    }
}
