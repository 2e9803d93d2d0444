/*
 * Connects a Google Play in-app billing helper to IAPWrapper, which receives every outcome as a
 * numeric code: 0 success, 1 failure, 2 cancel, 3 restore, 4 timeout. init reads an item table
 * into mItems, then builds the helper from the key and starts setup; only a successful setup sets
 * mInit and triggers a first product query. requestProducts, purchase and restorePurchase each
 * check mInit and then the network before doing any work. A purchase records its product and type
 * in shared fields, which the purchase and consume listeners read; consumables are consumed before
 * success is reported, and onActivityResult must forward results to the helper.
 */
package com.aldelia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.util.Log;

import com.aldelia.plugin.util.iap.IabHelper;
import com.aldelia.plugin.util.iap.IabResult;
import com.aldelia.plugin.util.iap.Inventory;
import com.aldelia.plugin.util.iap.Purchase;
import com.aldelia.plugin.util.iap.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AldeLiaIAPGooglePlay implements InterfaceIAP, PluginListener {
    final static String TAG = "AldeLia IAPGooglePlay";
    
    private static final String ERR_NETWORK = "Network Unreachable";
    private static final String ERR_INIT = "Google Play IAB hasn't been initilized.";
    
    /**
     * Compared with the failed purchase's response code; for a consumable it leads to consuming
     * the owned purchase instead of reporting a failure.
     */
    private static final int IAP_ALREADY_OWNED = 7;
    
    /**
     * Comma-separated product ids passed to init; requestProducts splits them on commas.
     */
    private String _productList;
    
    static boolean bDebug = false;
    Context mContext;
    /**
     * Static and overwritten by each constructor, so the static report methods always send results
     * for the most recently created instance.
     */
    static InterfaceIAP mAdapter;
    
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(TAG, msg);
        }
    }
    
    IabHelper mHelper = null;

    /**
     * Passed to launchPurchaseFlow; the helper sees the same code again when onActivityResult
     * forwards the result.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code

    // info key that holds the Google Play license key
    static final String GOOGLE_APP_KEY = "key";

    /**
     * Non-empty only while a product request waits for its inventory answer; the inventory
     * listener reads it and then clears it.
     */
    private String mQueryProducts = "";

    public AldeLiaIAPGooglePlay(Context context) {
        mContext = context;
        mAdapter = this;
    }
    
    private Context getContext() {
        return mContext;
    }
    
    private Activity getActivity() {
        return (Activity) mContext;
    }
    
    private Inventory mInventory;
    /**
     * The "items" entry is a JSON object keyed by item name, for example
     * {"gems":{"id":"gems_100"},"noads":{"id":"no_ads","type":"nonconsumable"}}. This stores
     * gems_100 as CONSUMABLE and no_ads as NON_CONSUMABLE, because the type starts with "non"; an
     * item with no type is consumable.
     */
    public void init(Map<String, String> info, String productsStringDef) {
        LogD("init Google IAP ");
        _productList = productsStringDef;
        JSONObject item_data;
        try {
            item_data = new JSONObject(info.get("items"));
            for (int i = 0; i < item_data.names().length(); i++) {
                IapItem item = new IapItem();
                item.name = item_data.names().getString(i);
                JSONObject obj = item_data.getJSONObject(item.name);
                item.productId = obj.getString("id");
                if (obj.has("type")) {
                    String type_str = obj.getString("type");
                    if (type_str.startsWith("non")) {
                        item.type = NON_CONSUMABLE;
                    } else {
                        item.type = CONSUMABLE;
                    }
                } else {
                    item.type = CONSUMABLE;
                }
                mItems.put(item.productId, item);
            }
        } catch (JSONException e1) {
            // On malformed JSON, the items parsed so far stay in mItems and the key setup below
            // still runs.
            e1.printStackTrace();
        }

        try {
            final String appKey = info.get("key");
            // Setup is handed to runOnMainThread, so init returns before setup ends; its outcome
            // arrives later through onInitialized.
            AldeLia.runOnMainThread(new Runnable() {
                public void run() {
                    initWithKey(appKey);
                }
            });
        } catch (Exception e) {
            LogE("Invalid Google IAB Key", e);
        }
    }

    private boolean mInit = false;
    public void requestProducts() {
        LogD("Requesting Products: '" + _productList + "'");
        // A request made before setup succeeds reports code 1 with empty data instead of querying.
        if (!mInit) {
            onRequestResult(1, ERR_INIT, "");
            return;
        }

        if (!networkReachable()) {
            onRequestResult(1, ERR_NETWORK, "");
            return;
        }

        mQueryProducts = _productList;
        // Split without trimming, so "a,b" gives [a, b] but "a, b" gives [a, " b"].
        final List<String> moreSkus = Arrays.asList(_productList.split(","));
        AldeLia.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On IllegalStateException the helper's async flag is ended so a later call
                    // can run, but this request reports nothing and mQueryProducts stays set.
                    mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
                } catch (IllegalStateException ex) {
                    LogD("Please retry in a few seconds.");
                    mHelper.flagEndAsync();
                }
            }
        });
    }

    /**
     * Type codes kept in IapItem.type and mCurrItemType; only NON_CONSUMABLE is checked by value,
     * so any other type passed to purchase is handled as consumable.
     */
    private static final int CONSUMABLE = 0;
    private static final int NON_CONSUMABLE = 1;
    private String mCurrItem = "";
    private int mCurrItemType = CONSUMABLE;
    /**
     * Keyed by product id, not by item name; the purchase listener looks items up by mCurrItem.
     */
    private Map<String, IapItem> mItems = new HashMap<String, IapItem>();
    
    public void purchase(String productId, int type) {
        LogD("payForProduct invoked " + productId);
        if (!mInit) {
            onPayResult(1, ERR_INIT);
            return;
        }
        if (!networkReachable()) {
            onPayResult(1, ERR_NETWORK);
            return;
        }

        // Only one purchase is tracked at a time; a second call before the first resolves
        // overwrites these fields.
        mCurrItem = productId;
        mCurrItemType = type;

        AldeLia.runOnMainThread(new Runnable() {
            public void run() {
                try {
                    mHelper.launchPurchaseFlow(getActivity(), productId, RC_REQUEST, mPurchaseFinishedListener);
                } catch (IllegalStateException ex) {
                    LogD("Please retry in a few seconds.");
                    mHelper.flagEndAsync();
                }
            }
        });
    }

    public void restorePurchase() {
        if (!mInit) {
            onRestoreComplete(false, ERR_INIT);
            return;
        }
        if (!networkReachable()) {
            onRestoreComplete(false, ERR_NETWORK);
            return;
        }
        // Each owned purchase string is reported with code 3, then completion is reported; an
        // empty list reports only completion.
        ArrayList<String> products = getPurchases();
        for (String data : products) {
            onPayResult(3, data);
        }
        onRestoreComplete(true, "");
    }

    /**
     * Returns an empty list when the helper is not yet built or the query throws RemoteException.
     */
    public ArrayList<String> getPurchases() {
        ArrayList<String> products = new ArrayList<String>();
        try {
            if (mHelper != null) {
                products = mHelper.getAllPurchases();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return products;
    }

    public void setDebug(boolean debug) {
        bDebug = debug;
        if (mHelper != null) {
            mHelper.enableDebugLogging(debug);
        }
    }

    public String getVersion() {
        return "1.2.0";
    }
    
    /**
     * False when there is no active network, when it is not available, or when the check throws.
     */
    private boolean networkReachable() {
        boolean bRet = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            bRet = (null == netInfo) ? false : netInfo.isAvailable();
        } catch (Exception e) {
            LogE("Fail to check network status", e);
        }
        LogD("NetWork reachable : " + bRet);
        return bRet;
    }

    /**
     * Static so the listener objects can call it; it reports through mAdapter before logging.
     */
    private static void onRequestResult(int ret, String msg, String data) {
        IAPWrapper.onRequestResult(mAdapter, ret, msg, data);
        LogD("GooglePlay Request result : " + ret + " msg : " + msg + " data :" + data);
    }
    
    private static void onPayResult(int ret, String msg) {
        IAPWrapper.onPayResult(mAdapter, ret, msg);
        LogD("GooglePlay result : " + ret + " msg : " + msg);
    }


    /**
     * Shows (true) or dismisses (false) a waiting screen; does nothing here.
     */
    void setWaitScreen(boolean b) {
    }

    void onInitialized(boolean set) {
        IAPWrapper.onInitialized(set);
    }

    void onRestoreComplete(boolean ok, String msg) {
        IAPWrapper.onRestoreComplete(ok, msg);
    }

    // Called when a normal purchase succeeded
    void onPurchaseSuccess(String msg) {
        // Clearing the current item before reporting means the next purchase starts fresh; the
        // handlers below do the same and differ only in the code sent.
        mCurrItem = "";
        mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 0, msg);
    }

    // Called when a normal purchase failed
    void onPurchaseFail(String msg) {
        mCurrItem = "";
        mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 1, msg);
    }

    // Called when a normal purchase cancelled
    void onPurchaseCancel(String msg) {
        mCurrItem = "";
        mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 2, msg);
    }

    // Called when a normal purchase timeout
    void onPurchaseTimeout(String msg) {
        mCurrItem = "";
        mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 4, msg);
    }

    // Called when a restore purchase succeeded
    void onPurchaseRestore(String msg) {
        mCurrItem = "";
        mCurrItemType = CONSUMABLE;
        IAPWrapper.onPayResult(mAdapter, 3, msg);
    }

    // Creates the billing helper with the given public key and starts its setup
    public void initWithKey(String key) {
        String base64EncodedPublicKey = key;
        mHelper = new IabHelper(getContext(), base64EncodedPublicKey);
        if (bDebug) {
            mHelper.enableDebugLogging(bDebug);
        }
        // Registers this object so onActivityResult and onDestroy are called on it; onDestroy
        // removes it again.
        AldeLia.addListener(this);

        LogD("Starting setup.");
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    LogD("Setup finished.");

                    if (!result.isSuccess()) {
                        LogD("Problem setting up in-app billing: " + result);
                        onInitialized(false);
                        return;
                    }

                    // The only place mInit becomes true, which unlocks requestProducts, purchase
                    // and restorePurchase.
                    mInit = true;

                    LogD("Setup successful. Querying inventory.");
                    onInitialized(true);
                    // The first product query runs at once, and its answer goes through
                    // onRequestResult like any later request.
                    requestProducts();
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown by startSetup itself, as opposed to a failed result passed
            // to the callback.
            mInit = false;
            LogE("initWithKey fail, maybe google play service not installed!", e);
            onInitialized(false);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            LogD("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                LogD("Failed to query inventory: " + result);
                // A failure is reported only while a request is pending; clearing the list keeps a
                // later callback from reporting it twice.
                if (mQueryProducts.length() > 0) {
                    onRequestResult(1, result.getMessage(), "");
                    mQueryProducts = "";
                }
                return;
            }

            LogD("Query inventory was successful.");
            // Only requested ids that have details are reported. If "a,b" was requested and only a
            // has details, the data is a one-element array.
            if (mQueryProducts.length() > 0) {
                final List<String> products = Arrays.asList(mQueryProducts.split(","));
                List<SkuDetails> skuList = new ArrayList<SkuDetails>();
                for (String p : products) {
                    if (inventory.hasDetails(p)) {
                        SkuDetails sku = inventory.getSkuDetails(p);
                        skuList.add(sku);
                    }
                }
                String data = productToJson(skuList);
                LogD("Got product details: " + data);
                onRequestResult(0, "Product request successful", data);
                mQueryProducts = "";
            } else {
                // With no pending list, every product detail in the inventory is reported.
                List<SkuDetails> skuList = inventory.getSkuList();
                String data = productToJson(skuList);
                onRequestResult(0, "Product request successful.", data);
            }
            // Kept for the purchase listener, which takes an already-owned consumable's purchase
            // from this inventory.
            mInventory = inventory;
        }
    };

    /**
     * Builds one JSON object per product with id, title, desc, price, currencyCode and priceValue;
     * if a put throws, the partly filled object is still added.
     */
    private String productToJson(List<SkuDetails> products) {
        JSONArray list = new JSONArray();
        for (SkuDetails p : products) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", p.getSku());
                obj.put("title", p.getTitle());
                obj.put("desc", p.getDescription());
                obj.put("price", p.getPrice());
                obj.put("currencyCode", p.getPriceCurrencyCode());
                obj.put("priceValue", p.getPriceAmount());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            list.put(obj);

        }
        return list.toString();
    }

    /** The developer payload is read but not checked; every purchase is accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
        @SuppressWarnings("unused")
        String payload = p.getDeveloperPayload();

        return true;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // For an already-owned consumable, the owned purchase is consumed and success
                // comes from the consume listener; an already-owned non-consumable falls through
                // and is reported as a failure with code 1.
                if (result.getResponse() == IAP_ALREADY_OWNED) {
                    IapItem item = mItems.get(mCurrItem);
                    if (item.type == CONSUMABLE) {
                        Purchase p = mInventory.getPurchase(item.productId);
                        mHelper.consumeAsync(p, mConsumeFinishedListener);
                        return;
                    }
                }
                LogD("Error purchasing: " + result);

                // -1005: cancelled in the helper, 1: cancelled by the user in Google Play
                if (-1005 == result.getResponse() || 1 == result.getResponse()) {

                    onPurchaseCancel(result.getMessage());
                } else {

                    onPurchaseFail(result.getMessage());
                }
                return;
            }

            LogD("Success!");
            // non-consumables are delivered at once, consumables are consumed first
            if (mCurrItemType == NON_CONSUMABLE) {
                onPurchaseSuccess(purchase.getSku());
            } else {
                // A consumable's success is reported only after consumption succeeds, in
                // mConsumeFinishedListener.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };
    /**
     * Reports success with the purchase's product id, or "android.test" when the purchase is null;
     * a failed consumption is only logged, so no pay result is sent and the current item stays
     * set.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogD("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                LogD("Consumption successful. Provisioning.");
                if (purchase != null) {
                    onPurchaseSuccess(purchase.getSku());
                } else {
                    onPurchaseSuccess("android.test");
                }
            } else {
                LogD("Error while consuming: " + result);
            }
            setWaitScreen(false);
            LogD("End consumption flow.");
        }
    };

    /**
     * Forwards every activity result to the helper and returns its answer; mHelper must already
     * exist, so initWithKey has to have run.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        LogD("onActivityResult(" + requestCode + ", " + resultCode + ", data)");
        // Pass on the activity result to the helper for handling
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Unregisters the listener added in initWithKey.
     */
    @Override
    public void onDestroy() {
        AldeLia.removeListener(this);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
