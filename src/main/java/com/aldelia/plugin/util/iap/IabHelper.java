/*
 * Talks to Google Play's billing service for one-time in-app products. startSetup binds the
 * service, and the query, purchase and consume calls then use it. Inventory queries and consumes
 * run on their own thread and post their results back to the main thread. The purchase flow
 * instead starts a buy intent and waits for the Activity to pass its result to
 * handleActivityResult. The mAsyncOperation flag allows one such operation at a time and is
 * cleared before each listener runs.
 */
package com.aldelia.plugin.util.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;

/**
 * In-app purchases through Google Play's billing service (API 3, type "inapp"). Every purchase it
 * accepts is verified against the game's public key.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, which keeps them apart from Google Play's response
     * codes; those are zero or more.
     */
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int VERIFICATION_FAILED = -1003;
    static final int SEND_INTENT_FAILED = -1004;
    static final int USER_CANCELLED = -1005;
    static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final String INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPackage;
    private final String mSignatureBase64;
    /**
     * finish uses this to deliver async results on the main thread, whatever thread did the work.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect. Every query, purchase
     * and consume call dereferences it, so setup must have finished first.
     */
    private IInAppBillingService mService;
    /**
     * The name of the operation in progress, or null. It is read and written only through the
     * synchronized flagStartAsync and flagEndAsync.
     */
    private String mAsyncOperation;
    /**
     * launchPurchaseFlow saves these so handleActivityResult can tell its own result from others.
     * A non-null listener also marks a flow as pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Holding the application context, not the caller's, means the helper does not keep an
        // Activity alive.
        mContext = ctx.getApplicationContext();
        mPackage = mContext.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds Google Play's billing service and asks whether it supports in-app products. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // Starts as BILLING_UNAVAILABLE, so a binder that yields no interface is reported
                // as a failure.
                int response = BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        // Asks about API version 3 and type inapp; a response of OK means in-app
                        // billing works for this package.
                        response = mService.isBillingSupported(3, mPackage, INAPP);
                    }
                } catch (RemoteException e) {
                    response = REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // The explicit package limits the bind to the Play Store's service; Android rejects
        // implicit service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When binding fails, no connection callback will ever come, so the failure is reported
        // here instead.
        if (!mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    private synchronized void flagStartAsync(String operation) {
        if (mAsyncOperation != null) {
            // A second operation while one is pending throws rather than queueing. For example,
            // calling consumeAsync before a query's listener has run throws here.
            throw new IllegalStateException("Can't " + operation + " during " + mAsyncOperation);
        }
        mAsyncOperation = operation;
    }

    public synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    /** Runs the billing call off the main thread; it hands its result to finish, which runs it on the main thread. */
    private void async(String operation, Runnable work) {
        flagStartAsync(operation);
        // Each operation gets a new thread. The flag set just before is what stops two from
        // running at once.
        new Thread(work).start();
    }

    private void finish(final Runnable result) {
        mMainHandler.post(new Runnable() {
            public void run() {
                // The flag is cleared before the listener runs, so the listener may itself start
                // the next operation.
                flagEndAsync();
                result.run();
            }
        });
    }

    /** Reads the owned purchases and, when asked, the details of them and of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        async("query inventory", new Runnable() {
            public void run() {
                // Created before the calls, so a failure part-way still hands the listener
                // whatever purchases were read so far.
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    // Details are fetched only when the caller asked for them and the purchases
                    // were read with OK.
                    if (response == OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreSkus);
                    }
                } catch (RemoteException e) {
                    response = REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    // Only SKU-detail parsing throws JSONException out to here. A purchase whose
                    // JSON fails to parse is dropped inside verifiedPurchase instead.
                    response = BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, "Inventory query");
                finish(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        });
    }

    /** The data of every owned purchase that passes verification. */
    public ArrayList<String> getAllPurchases() throws RemoteException {
        // Runs on the calling thread and discards queryPurchases' response code. A failed query
        // therefore yields an empty or partial list rather than an error.
        Inventory inv = new Inventory();
        queryPurchases(inv);
        ArrayList<String> data = new ArrayList<String>();
        for (Purchase p : inv.mPurchaseMap.values()) {
            data.add(p.getOriginalJson());
        }
        return data;
    }

    private int queryPurchases(Inventory inv) throws RemoteException {
        String token = null;
        // Pages through the owned purchases. Each page may carry a continuation token, and the
        // loop ends on the first page without one.
        do {
            Bundle owned = mService.getPurchases(3, mPackage, INAPP, token);
            if (responseCode(owned) != OK) {
                return responseCode(owned);
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel: entry i of the signature list signs entry i of the data
            // list.
            for (int i = 0; i < data.size(); i++) {
                Purchase p = verifiedPurchase(data.get(i), signatures.get(i));
                if (p != null) {
                    // Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
                    inv.mPurchaseMap.put(p.getSku(), p);
                }
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (token != null);
        return OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned SKUs come first, then moreSkus. The set drops duplicates, so an owned SKU that is
        // also in moreSkus is asked for once.
        LinkedHashSet<String> asked = new LinkedHashSet<String>(inv.mPurchaseMap.keySet());
        asked.addAll(moreSkus);
        ArrayList<String> skus = new ArrayList<String>(asked);
        // Google Play answers at most 20 SKUs a call
        for (int i = 0; i < skus.size(); i += 20) {
            Bundle query = new Bundle();
            // For example, 45 SKUs go out in batches 0–19, 20–39 and 40–44. The copy detaches each
            // batch from the subList view before it goes into the Bundle.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + 20, skus.size()))));
            Bundle details = mService.getSkuDetails(3, mPackage, INAPP, query);
            // A failing batch ends the query with its code, but details stored from earlier
            // batches stay in the inventory.
            if (responseCode(details) != OK) {
                return responseCode(details);
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails d = new SkuDetails(json);
                inv.mSkuMap.put(d.getSku(), d);
            }
        }
        return OK;
    }

    /** Asks Google Play for a buy intent and starts it; its result comes to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Set before the request so that an async call made meanwhile throws. It is cleared at the
        // end of this method on failure, or in handleActivityResult on success.
        flagStartAsync("purchase");
        int response;
        try {
            Bundle buy = mService.getBuyIntent(3, mPackage, sku, INAPP, "");
            response = responseCode(buy);
            if (response == OK) {
                // Stored only once a buy intent exists, so a failed request leaves no pending flow
                // for handleActivityResult to claim.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                PendingIntent intent = buy.getParcelable("BUY_INTENT");
                // The purchase screen's result comes back through the Activity's onActivityResult
                // with this requestCode.
                act.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException e) {
            response = REMOTE_EXCEPTION;
        } catch (Exception e) {
            response = SEND_INTENT_FAILED;
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(new IabResult(response, "Buying " + sku), null);
    }

    /** Takes the purchase flow's result; false when requestCode is not the flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Because the listener is cleared on first handling, a second result with the same code
        // returns false.
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        mPurchaseListener = null;
        flagEndAsync();
        Purchase purchase = null;
        int response = UNKNOWN_PURCHASE_RESPONSE;
        // A cancel is reported as USER_CANCELLED whatever the data holds. RESULT_OK with null
        // data, or any other result code, keeps UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_CANCELED) {
            response = USER_CANCELLED;
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            // responseCode counts missing extras or a missing RESPONSE_CODE as OK.
            response = responseCode(data.getExtras());
            if (response == OK) {
                purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                // Even when Google Play reports success, a purchase that fails verification is
                // reported as VERIFICATION_FAILED with a null purchase.
                response = purchase == null ? VERIFICATION_FAILED : OK;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
        return true;
    }

    /** Consumes the purchase, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        async("consume", new Runnable() {
            public void run() {
                int response;
                try {
                    // The purchase token identifies what to consume; the SKU is used only in the
                    // result's message.
                    response = mService.consumePurchase(3, mPackage, purchase.getToken());
                } catch (RemoteException e) {
                    response = REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                finish(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    /** The purchase, when its signature is the game key's over its data; else null. */
    private Purchase verifiedPurchase(String data, String signature) {
        try {
            // The key is decoded and rebuilt on each call. Any failure in decoding, verifying or
            // parsing the JSON falls to the catch and rejects the purchase.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the exact UTF-8 bytes of the data string, so the JSON must
            // reach here unchanged.
            sig.update(data.getBytes("UTF-8"));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return new Purchase(data);
            }
        } catch (Exception e) {
            if (mDebugLog) {
                Log.d(TAG, "Verification error", e);
            }
        }
        // Logged both when verify returns false and after a caught exception.
        Log.w(TAG, "Purchase rejected, its signature does not verify: " + data);
        return null;
    }

    private static int responseCode(Bundle b) {
        Object code = b == null ? null : b.get("RESPONSE_CODE");
        // A missing bundle or entry counts as OK. Reading the value as a Number accepts either an
        // Integer or a Long.
        return code == null ? OK : ((Number) code).intValue();
    }
}
