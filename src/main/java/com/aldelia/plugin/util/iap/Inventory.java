package com.aldelia.plugin.util.iap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a query found: the products' details and the verified purchases that are owned, by SKU. */
public class Inventory {
    /**
     * Insertion order is kept, so lists come back in the order the query added them.
     */
    final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<SkuDetails> getSkuList() {
        // Returns a copy, so changing the list leaves the inventory as it is. The getters give
        // null for an unknown SKU.
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
