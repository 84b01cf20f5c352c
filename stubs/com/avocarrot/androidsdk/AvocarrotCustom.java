// Stand-in for the Avocarrot Android SDK's AvocarrotCustom (the SDK is served by no registry).
package com.avocarrot.androidsdk;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

/**
 * Native ad loader without an ad network: every request fails through the listener's onAdError.
 */
public class AvocarrotCustom {
    private AvocarrotCustomListener listener;

    public AvocarrotCustom(Activity activity, String apiKey, String placementKey) {
    }

    public void setSandbox(boolean sandbox) {
    }

    public void setLogger(boolean enabled, String level) {
    }

    public void setListener(AvocarrotCustomListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if(this.listener != null) {
            this.listener.onAdError(new AdError());
        }
    }

    /**
     * The model has no images, so the view is cleared.
     */
    public void loadImage(CustomModel customModel, ImageView imageView) {
        imageView.setImageDrawable(null);
    }

    public void loadIcon(CustomModel customModel, ImageView imageView) {
        imageView.setImageDrawable(null);
    }

    /**
     * A bound view shows the ad, which counts as an impression.
     */
    public void bindView(CustomModel customModel, View view) {
        if(this.listener != null) {
            this.listener.onAdImpression();
        }
    }

    public void handleClick(CustomModel customModel) {
        if(this.listener != null) {
            this.listener.onAdClicked();
        }
    }

    /**
     * Releases the listener.
     */
    public void clear() {
        this.listener = null;
    }
}
