// Stand-in for the Avocarrot Android SDK's AvocarrotCustomListener (the SDK is served by no registry).
package com.avocarrot.androidsdk;

import java.util.List;

/**
 * Receives the outcome of ad requests and the ad's impressions and clicks. Subclasses override
 * the callbacks they need.
 */
public abstract class AvocarrotCustomListener {

    public void onAdLoaded(List<CustomModel> list) {
    }

    public void onAdError(AdError adError) {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
