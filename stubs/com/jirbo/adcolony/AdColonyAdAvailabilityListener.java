/* Stand-in for the AdColony 2.x SDK, which no registry serves: it plays no real ad and renders nothing. */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
