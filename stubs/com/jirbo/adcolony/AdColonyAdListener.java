/* Stand-in for the AdColony 2.x SDK, which no registry serves: it plays no real ad and renders nothing. */
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdStarted(AdColonyVideoAd ad);

    void onAdColonyAdAttemptFinished(AdColonyVideoAd ad);
}
