/* Stand-in for the AdColony 2.x SDK, which no registry serves: it plays no real ad and renders nothing. */
package com.jirbo.adcolony;

/** A video ad in one zone; show() plays it through AdColony. */
public class AdColonyVideoAd {
    final String mZoneId;
    AdColonyAdListener mListener;
    private String mNotShownReason = "not played";

    public AdColonyVideoAd(String zoneId) {
        mZoneId = zoneId;
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public String getZoneID() {
        return mZoneId;
    }

    public boolean shown() {
        return mNotShownReason == null;
    }

    /** Why the ad was not shown, or null when it was. */
    public String notShownReason() {
        return mNotShownReason;
    }

    public void show() {
        AdColony.play(this);
    }

    void started() {
        if (mListener != null) {
            mListener.onAdColonyAdStarted(this);
        }
    }

    void finished(String notShownReason) {
        mNotShownReason = notShownReason;
        if (mListener != null) {
            mListener.onAdColonyAdAttemptFinished(this);
        }
    }
}
