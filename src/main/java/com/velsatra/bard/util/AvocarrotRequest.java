/*
 * Holds one pending ad request: the list position the ad is for, the callback to notify, and the
 * tab it waits for, where -1 lets it start on any tab.
 */
package com.velsatra.bard.util;

public class AvocarrotRequest {
    private int tab;
    private AvocarrotFactory.Response response;
    private int position;

    public AvocarrotRequest(int position, AvocarrotFactory.Response response, int tab){
        this.position = position;
        this.response = response;
        this.tab = tab;
    }

    public int getPosition() {
        return position;
    }

    public AvocarrotFactory.Response getResponse() {
        return response;
    }

    public int getTab(){
        return tab;
    }
}
