/*
 * Stand-in for Google Play's billing service, which only a device has: a store catalogue that answers
 * unpaid. Nothing is bought or owned unless a test's own call says so, and it signs nothing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingService extends IInAppBillingService.Stub {
    private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private PendingIntent mBuyIntent;

    public void addProduct(String sku, String title, String description, double price, String currencyCode)
            throws JSONException {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", description).put("price", format.format(price))
                .put("price_amount_micros", Math.round(price * 1000000)).put("price_currency_code", currencyCode)
                .toString());
    }

    /** For a test: buy requests answer with this intent, instead of ending as cancelled by the user. */
    public void answerBuyWith(PendingIntent buyIntent) {
        mBuyIntent = buyIntent;
    }

    /** For a test: records a purchase, its JSON data and signature, as owned. */
    public void addOwned(String purchaseData, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseData);
        mOwned.put(purchase.getString("purchaseToken"), new String[] {purchase.getString("productId"), purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 (supported) for any API version and type, while the real service answers 3,
        // billing unavailable, for versions it does not support.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // Takes any number of SKUs and silently skips unknown ones, while the real service takes
        // at most 20 per call.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku));
            }
        }
        Bundle response = response(0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle response = response(mBuyIntent == null ? 1 : 0); // 1: cancelled by the user
        response.putParcelable("BUY_INTENT", mBuyIntent);
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle response = response(0);
        String[] keys = {"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"};
        // Lists every owned purchase in one reply, whatever the type, with no
        // INAPP_CONTINUATION_TOKEN, while the real service pages its results and keeps
        // subscriptions apart under type subs.
        for (int i = 0; i < keys.length; i++) {
            ArrayList<String> list = new ArrayList<String>();
            for (String[] owned : mOwned.values()) {
                list.add(owned[i]);
            }
            response.putStringArrayList(keys[i], list);
        }
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8; // 8: not owned
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int a, String p, List<String> oldSkus, String sku, String t, String d) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int a, String p, String sku, String t, String d, Bundle extras) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getPurchaseHistory(int a, String p, String t, String token, Bundle extras) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int isBillingSupportedExtraParams(int a, String p, String t, Bundle extras) {
        throw new UnsupportedOperationException();
    }
}
