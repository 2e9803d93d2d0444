/* Stand-in for the AdColony 2.x SDK, which no registry serves: no real ad plays. */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(boolean success, String name, int amount);
}
