/* Stand-in for the AdColony 2.x SDK, which no registry serves: no real ad plays. */
package com.jirbo.adcolony;

public class AdColonyVideoAd {
    final String mZoneId;
    private AdColonyAdListener mListener;
    private String mNotShown = "not played";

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
        return mNotShown == null;
    }

    /** Why the ad was not shown, or null when it was. */
    public String notShownReason() {
        return mNotShown;
    }

    public void show() {
        AdColony.play(this);
    }

    void started() {
        if (mListener != null) {
            mListener.onAdColonyAdStarted(this);
        }
    }

    void finished(String notShown) {
        mNotShown = notShown;
        if (mListener != null) {
            mListener.onAdColonyAdAttemptFinished(this);
        }
    }
}
