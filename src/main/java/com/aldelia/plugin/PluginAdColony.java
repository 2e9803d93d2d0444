/*
 * Connects a plugin host to the AdColony SDK. configure posts SDK setup with an app id and zone
 * ids to the main thread, attaches one shared listener for availability and V4VC callbacks, and
 * registers this object with AldeLia as a PluginListener, whose onResume and onPause forward to
 * AdColony. playAds reads its options from JSON and shows either a plain video ad or a V4VC ad on
 * the main thread, with both reporting to the same listener.
 */
package com.aldelia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.Hashtable;

import org.json.JSONObject;

public class PluginAdColony implements InterfaceAds, PluginListener
{
    static final String TAG = "PluginAdColony";
    /**
     * Static, so one setDebug call turns debug logging on or off for every instance.
     */
    private static boolean mDebug = false;
    private Context mContext;
    private String mClientOptions;
    private PluginAdColonyListener mListener;


    /**
     * Errors are logged whatever mDebug is set to; only LogD checks the flag.
     */
    protected static void LogE(String msg, Exception e)
    {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }
    protected static void LogD(String msg)
    {
        if(mDebug) {
            Log.d(TAG, msg);
        }
    }

    public PluginAdColony(Context ctx)
    {
        mContext = ctx;
        // One listener instance is attached to the SDK in configure and to each ad in playVideoAd
        // and playV4vc.
        mListener = new PluginAdColonyListener();
    }

    private Activity getActivity() {
        // The context passed to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        return (Activity) mContext;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {
        AdColony.resume(getActivity());
    }

    @Override
    public void onPause() {
        AdColony.pause();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Expects "appId;zones", for example "app1;z1,z2", which gives app_id "app1" and zones
     * "z1,z2". With no ';' in the string, params[1] throws an uncaught
     * ArrayIndexOutOfBoundsException.
     */
    public void configure (String config)
    {
        String []params = config.split(";");
        String app_id = params[0];
        String zone_ids = params[1];
        configure(app_id, zone_ids);
    }

    public void configure(String app_id, final String zone_ids) {

        // The catch only covers posting the Runnable. Exceptions thrown later, inside run, are not
        // caught here.
        try {
            AldeLia.runOnMainThread(new Runnable() {
                public void run() {
                    // Zone ids are comma-separated, so "z1,z2" becomes {"z1", "z2"}.
                    AdColony.configure(getActivity(), mClientOptions, app_id, zone_ids.split(","));
                    AdColony.addAdAvailabilityListener(mListener);
                    AdColony.addV4VCListener(mListener);
                }
            });


        } catch (Exception e){
            e.printStackTrace();
        }


        // This registration happens right away, possibly before the posted setup has run.
        AldeLia.addListener(this);

    } // configure

    public void init(Hashtable<String, String> config) {

    }

    public void playAds(JSONObject data) {
        try {

            // All four keys are read before anything is posted. A missing key or wrong type throws
            // JSONException, which is logged, and no ad is shown.
            final String zoneID = data.getString("Param1");
            final boolean v4vc = data.getBoolean("Param2");
            final boolean showPrePopup = data.getBoolean("Param3");
            final boolean showPostPopup = data.getBoolean("Param4");

            AldeLia.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (v4vc) {
                        playV4vc(zoneID, showPrePopup, showPostPopup);
                    } else {
                        playVideoAd(zoneID);
                    }
                }
            });
        }catch (Exception e ) {
            LogE("Exception in show", e);
        }
    }

    public void showAds(Hashtable<String, String> config) {

    }
    public void hideAds(Hashtable<String, String> config) {

    }

    private void playVideoAd(String zone_id)
    {
        AdColonyVideoAd ad = new AdColonyVideoAd(zone_id);
        ad.withListener(mListener);
        ad.show();
    }

    private void playV4vc(String zone_id, boolean showPrePopup, boolean showPostPopup){
        AdColonyV4VCAd ad = new AdColonyV4VCAd( zone_id );
        ad.withListener(mListener);
        ad.withConfirmationDialog( showPrePopup );
        ad.withResultsDialog( showPostPopup );
        ad.show();
    }

    public String zoneStatusForZone(String zone_id) {
        return AdColony.statusForZone(zone_id);
    }

    public void setCustomID(String id) {
        AdColony.setCustomID(id);
    }

    public String getCustomID() {
        return AdColony.getCustomID();
    }

    public String getUniqueDeviceID() {
        return AdColony.getDeviceID();
    }

    public void cancelAd() {
        AdColony.cancelVideo();
    }


    public void notifyIAPComplete(JSONObject data) {
        try {

            String transactionID = data.getString("Param1");
            String productID = data.getString("Param2");
            int quantity = data.getInt("Param3");
            double price = data.getDouble("Param4");
            String currencyCode = data.getString("Param5");

            // The argument order differs from the JSON keys: Param1 is the transaction id, but
            // productID is passed first.
            AdColony.notifyIAPComplete(productID, transactionID, currencyCode, price);
        } catch (Exception e) {
            LogE("Exception in notifyIAPComplete", e);
        }
    }

    public void setDebug(boolean debug)
    {
        mDebug = debug;
    }
    public String getSDKVersion() {
        return "2.2.1";
    }
    public String getPluginVersion() {
        return "1.0";
    }
}
