// Stand-in for the Avocarrot Android SDK's AdError (the SDK is served by no registry).
package com.avocarrot.androidsdk;

/**
 * Passed to AvocarrotCustomListener.onAdError when an ad request fails.
 */
public class AdError {
}
