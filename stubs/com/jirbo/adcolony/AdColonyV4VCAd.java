/* Stand-in for the AdColony 2.x SDK, which no registry serves: it plays no real ad and renders nothing. */
package com.jirbo.adcolony;

/** A video ad that rewards the player who watches it to its end (video for virtual currency). */
public class AdColonyV4VCAd extends AdColonyVideoAd {
    boolean mConfirmationDialog;
    boolean mResultsDialog;

    public AdColonyV4VCAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyV4VCAd withConfirmationDialog(boolean show) {
        mConfirmationDialog = show;
        return this;
    }

    public AdColonyV4VCAd withResultsDialog(boolean show) {
        mResultsDialog = show;
        return this;
    }
}
