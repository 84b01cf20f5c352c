/*
 * Wraps one AdMob banner view with a retry policy. createBanner must run first: it builds the
 * main-thread handler, the reload runnable, the single reused ad request and the listener, and
 * only then can load send the request. Each failed load raises a counter. Below MAX_TRIES a reload
 * is posted ten seconds later; at the limit the banner tears itself down. A successful load resets
 * the counter.
 */
package com.velsatra.bard.util;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdMobSingleton {
    private static final int MAX_TRIES = 3;
    private Handler handler;
    private Runnable runnable;
    private AdView adView;
    /**
     * Counts failures since the last success; for example fail, fail, loaded leaves it at 0 again.
     */
    private int failedLoadCount = 0;
    private AdRequest adRequest;

    public AdMobSingleton(AdView adView){
        this.adView = adView;
    }

    public void createBanner(){
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                load();
            }
        };
        adRequest = (new AdRequest.Builder()).build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Debug.log("AD CLOSED");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                failedLoadCount++;
                // With MAX_TRIES at 3, the first and second failures each schedule a retry and the
                // third destroys the banner, so there is one initial load plus at most two
                // retries.
                if(failedLoadCount>=MAX_TRIES){
                    destroyBanner();
                }
                else{
                    handler.postDelayed(runnable,10000);
                }
                Debug.log("AD FAILED TO LOAD : "+errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Debug.log("AD LEFT APPLICATION");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Debug.log("AD OPENED");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                failedLoadCount = 0;
                Debug.log("AD LOADED");
            }
        });
        Debug.log("AD CREATED");
    }

    public void destroyBanner(){
        adView.setAdListener(null);
        adView.pause();
        adView.destroy();
        // Dropping the queued runnable stops a pending retry from calling loadAd on the view that
        // was just destroyed.
        handler.removeCallbacks(runnable);
        // A banner that tore itself down after MAX_TRIES failures has no parent left.
        if(adView.getParent()!=null){
            ((ViewGroup)adView.getParent()).removeView(adView);
        }
        Debug.log("AD DESTROYED");
    }

    public void load(){
        adView.loadAd(adRequest);
    }
}
