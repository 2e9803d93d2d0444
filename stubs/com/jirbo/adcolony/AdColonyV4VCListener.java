/* Stand-in for the AdColony 2.x SDK, which no registry serves: it plays no real ad and renders nothing. */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
