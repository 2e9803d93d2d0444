package com.aldelia.plugin.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as Google Play's getSkuDetails gives them. */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final double mPriceAmount;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mPriceAmount = o.optLong("price_amount_micros") / 1000000.0;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public double getPriceAmount() {
        return mPriceAmount;
    }
}
