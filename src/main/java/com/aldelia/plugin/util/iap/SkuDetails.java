/*
 * Wraps one JSON entry of getSkuDetails' DETAILS_LIST and reads its fields on each call. A missing
 * field yields an empty string, or 0 for the amount.
 */
package com.aldelia.plugin.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as Google Play's getSkuDetails gives them. */
public class SkuDetails {
    private final JSONObject mJson;

    SkuDetails(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }

    public double getPriceAmount() {
        // Converts micros to units: a price_amount_micros of 990000 gives 0.99.
        return mJson.optLong("price_amount_micros") / 1000000.0;
    }
}
