/* Stand-in for the AdColony 2.x SDK, which no registry serves: no real ad plays. */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
