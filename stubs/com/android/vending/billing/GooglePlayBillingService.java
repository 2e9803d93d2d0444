/*
 * Stand-in for Google Play's billing service, which only a device has: it holds a store catalogue
 * and answers unpaid. Nothing is bought or owned unless a test's own call says so, and it signs nothing.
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
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    private final Map<String, String> mOwnedSkus = new LinkedHashMap<String, String>();
    private final Map<String, String> mOwnedData = new LinkedHashMap<String, String>();
    private final Map<String, String> mOwnedSignatures = new LinkedHashMap<String, String>();
    private PendingIntent mBuyIntent;

    /** Adds a product to the store's catalogue. */
    public void addProduct(String sku, String title, String description, double price, String currencyCode)
            throws JSONException {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("description", description).put("price", format.format(price))
                .put("price_amount_micros", Math.round(price * 1000000)).put("price_currency_code", currencyCode)
                .toString());
    }

    /** For a test: buy requests answer with this intent instead of being cancelled. */
    public void answerBuyWith(PendingIntent buyIntent) {
        mBuyIntent = buyIntent;
    }

    /** For a test: records a purchase, as its JSON data and signature, as owned. */
    public void addOwned(String purchaseData, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseData);
        String token = purchase.getString("purchaseToken");
        mOwnedSkus.put(token, purchase.getString("productId"));
        mOwnedData.put(token, purchaseData);
        mOwnedSignatures.put(token, signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku));
            }
        }
        Bundle response = response(RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (mBuyIntent == null) {
            return response(RESULT_USER_CANCELED);
        }
        Bundle response = response(RESULT_OK);
        response.putParcelable("BUY_INTENT", mBuyIntent);
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle response = response(RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkus.values()));
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwnedData.values()));
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mOwnedSignatures.values()));
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        mOwnedSkus.remove(purchaseToken);
        mOwnedSignatures.remove(purchaseToken);
        return mOwnedData.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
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
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }
}
