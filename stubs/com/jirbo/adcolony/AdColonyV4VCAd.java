/* Stand-in for the AdColony 2.x SDK, which no registry serves: no real ad plays. */
package com.jirbo.adcolony;

import android.util.Log;

/** A video ad that rewards the player who watches it to its end. */
public class AdColonyV4VCAd extends AdColonyVideoAd {
    public AdColonyV4VCAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyV4VCAd withConfirmationDialog(boolean show) {
        Log.i(AdColony.TAG, "zone " + mZoneId + (show ? " asks" : " does not ask") + " before the ad");
        return this;
    }

    public AdColonyV4VCAd withResultsDialog(boolean show) {
        Log.i(AdColony.TAG, "zone " + mZoneId + (show ? " shows" : " does not show") + " the reward after the ad");
        return this;
    }
}
