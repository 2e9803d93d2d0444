package com.aldelia.plugin.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Google Play reports it, in its JSON data, which IabHelper has verified. */
public class Purchase {
    /**
     * Kept as received, since the signature was checked over these exact characters.
     * Re-serializing mJson could differ.
     */
    private final String mOriginalJson;
    private final JSONObject mJson;

    Purchase(String json) throws JSONException {
        mOriginalJson = json;
        mJson = new JSONObject(json);
    }

    public String getSku() {
        // optString gives "" when the field is missing.
        return mJson.optString("productId");
    }

    public String getToken() {
        return mJson.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return mJson.optString("developerPayload");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
