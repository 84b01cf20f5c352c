/*
 * Queues native ad requests and starts each one only when its tab matches, keeping running
 * counters of ad events for logging. addRequest appends and calls iterate. iterate takes the first
 * request whose tab is -1 or the menu's current tab, builds an AvocarrotSingleton wired to both
 * the shared counting Response and the request's own Response, loads it and scans again. Requests
 * for other tabs stay queued until iterate is called again. create and destroy both empty the
 * queue and zero every counter.
 */
package com.velsatra.bard.util;

import com.velsatra.bard.core.Bard;

import java.util.ArrayList;

public class AvocarrotFactory {
    public static final boolean SANDBOX = false;
    public static final int LOAD_FREQUENCY = 20;
    private ArrayList<AvocarrotRequest> requests;
    private Bard bard;
    private int adLoaded;
    private int adErrors;
    private int adClicked;
    private int adImpressions;
    private int adDestroyed;
    private int adRequests;

    public AvocarrotFactory(Bard bard){
        this.bard = bard;
        requests = new ArrayList<>();
    }

    public void create(){
        destroy();
    }

    public void destroy(){
        requests.clear();

        adLoaded = 0;
        adErrors = 0;
        adClicked = 0;
        adImpressions = 0;
        adDestroyed = 0;
        adRequests = 0;
    }

    public void addRequest(AvocarrotRequest request){
        requests.add(request);
        iterate();
    }

    public void iterate(){
        if(requests.size()==0){
            return;
        }

        for(int i = 0;i<requests.size();i++){
            // A tab of -1 matches whatever tab is current.
            if(requests.get(i).getTab()==-1 || requests.get(i).getTab()==bard.getMenu().getCurrentTab()){
                // The request is removed before the recursive call, so each recursion works on a
                // shorter queue and ends. The return stops this loop from going on with indices
                // shifted by the removal.
                AvocarrotRequest request = requests.remove(i);
                AvocarrotSingleton custom = new AvocarrotSingleton(request.getPosition(), bard,response,request.getResponse());
                custom.load();
                iterate();
                return;
            }
        }
    }

    /**
     * Shared by every slot this factory starts; each callback raises its own counter and then logs
     * all six.
     */
    private Response response = new Response() {
        @Override
        public void onAdLoaded(AvocarrotSingleton singleton) {
            adLoaded++;
            print();
        }

        @Override
        public void onAdError(AvocarrotSingleton singleton) {
            adErrors++;
            print();
        }

        @Override
        public void onAdClicked(AvocarrotSingleton singleton) {
            adClicked++;
            print();
        }

        @Override
        public void onAdImpression(AvocarrotSingleton singleton) {
            adImpressions++;
            print();
        }

        @Override
        public void onAdDestroyed(AvocarrotSingleton singleton) {
            adDestroyed++;
            print();
        }

        @Override
        public void onAdRequested(AvocarrotSingleton singleton) {
            adRequests++;
            print();
        }
    };

    private void print(){
        Debug.log(" - adLoaded : "+adLoaded);
        Debug.log(" - adErrors : "+adErrors);
        Debug.log(" - adClicked : "+adClicked);
        Debug.log(" - adImpressions : "+adImpressions);
        Debug.log(" - adDestroyed : "+adDestroyed);
        Debug.log(" - adRequests : "+adRequests);
        // Impressions as a percentage of requests: 20 requests and 5 impressions give 100/20*5 =
        // 25. Results above 100 are clamped to 100, including Infinity when an impression is
        // counted while adRequests is still 0.
        float fillRate = 100/(float)adRequests*(float)adImpressions;
        if(fillRate<0){
            fillRate=0;
        }
        if(fillRate>100){
            fillRate = 100;
        }
        Debug.log(" - FILL RATE : "+fillRate+"%");
    }

    /**
     * Each callback receives the slot that raised the event, so one listener can serve many slots.
     */
    public interface Response {
        void onAdLoaded(AvocarrotSingleton singleton);

        void onAdError(AvocarrotSingleton singleton);

        void onAdClicked(AvocarrotSingleton singleton);

        void onAdImpression(AvocarrotSingleton singleton);

        void onAdDestroyed(AvocarrotSingleton singleton);

        void onAdRequested(AvocarrotSingleton singleton);
    }
}
