/*
 * Manages one native ad slot from the Avocarrot SDK through idle, loading, loaded, failed and
 * destroyed states. The constructor builds the SDK object and its listener at once; load then
 * starts the request. SDK callbacks update the state and forward each event first to the factory
 * response and then to the client response, either of which may be null. Once loaded,
 * assignCustomModel fills caller-supplied views from the first returned model and binds the
 * container for clicks. An exception while creating or loading triggers destroyBanner, which
 * reports the destruction and drops the SDK object and the model.
 */
package com.velsatra.bard.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avocarrot.androidsdk.AdError;
import com.avocarrot.androidsdk.AvocarrotCustom;
import com.avocarrot.androidsdk.AvocarrotCustomListener;
import com.avocarrot.androidsdk.CustomModel;
import com.velsatra.bard.R;

import java.util.List;

public class AvocarrotSingleton {
    private Activity activity;
    private AvocarrotCustom avocarrotCustom;
    private CustomModel customModel;
    private AvocarrotFactory.Response factoryResponse;
    private AvocarrotFactory.Response clientResponse;
    /**
     * Self reference handed to the callbacks, because inside the anonymous listener this refers to
     * the listener rather than the slot.
     */
    private AvocarrotSingleton instance;
    private State state;
    private int position;

    public AvocarrotSingleton(int position, Activity activity, AvocarrotFactory.Response factoryResponse, AvocarrotFactory.Response clientResponse){
        this.activity = activity;
        this.factoryResponse = factoryResponse;
        this.clientResponse = clientResponse;
        instance = this;
        state = State.STATE_IDLE;
        this.position = position;
        createBanner();
    }

    public void createBanner(){
        try {
            // If building the SDK object or reading the keys throws, the catch runs destroyBanner,
            // leaving avocarrotCustom null and the state destroyed before load is ever called.
            avocarrotCustom = new AvocarrotCustom(activity, activity.getResources().getString(R.string.avocarrot_api_key), activity.getResources().getString(R.string.avocarrot_placement_key));
            avocarrotCustom.setSandbox(AvocarrotFactory.SANDBOX);
            avocarrotCustom.setLogger(Debug.DEBUG_ENABLED, "ALL");
            avocarrotCustom.setListener(new AvocarrotCustomListener() {
                @Override
                public void onAdLoaded(List<CustomModel> list) {
                    super.onAdLoaded(list);
                    // State is set to success before the list is checked. With a null or empty
                    // list, onAdError then overwrites it with LOAD_FAIL, so only the error is
                    // reported to the responses.
                    state = State.STATE_LOAD_SUCCESS;
                    if (list != null && list.size() >= 1) {
                        customModel = list.get(0);
                        if(factoryResponse!=null){
                            factoryResponse.onAdLoaded(instance);
                        }
                        if(clientResponse!=null){
                            clientResponse.onAdLoaded(instance);
                        }
                    }
                    else{
                        // A load with no model is treated as an error, passing a null AdError to
                        // the SDK's own handler.
                        onAdError(null);
                    }
                }

                @Override
                public void onAdError(AdError adError) {
                    super.onAdError(adError);
                    state = State.STATE_LOAD_FAIL;
                    if(factoryResponse!=null){
                        factoryResponse.onAdError(instance);
                    }
                    if(clientResponse!=null){
                        clientResponse.onAdError(instance);
                    }
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    if(factoryResponse!=null){
                        factoryResponse.onAdClicked(instance);
                    }
                    if(clientResponse!=null){
                        clientResponse.onAdClicked(instance);
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    if(factoryResponse!=null){
                        factoryResponse.onAdImpression(instance);
                    }
                    if(clientResponse!=null){
                        clientResponse.onAdImpression(instance);
                    }
                }
            });
        }
        catch (Exception e){
            destroyBanner();
        }
    }

    public void load(){
        try {
            state = State.STATE_LOADING;
            // onAdRequested is reported only after loadAd returns without throwing. If creation
            // failed, avocarrotCustom is null here and the resulting exception is routed to
            // destroyBanner.
            avocarrotCustom.loadAd();
            if(factoryResponse!=null){
                factoryResponse.onAdRequested(instance);
            }
            if(clientResponse!=null){
                clientResponse.onAdRequested(instance);
            }
        }
        catch (Exception e){
            destroyBanner();
        }
    }

    public void destroyBanner(){
        // Listeners are told first, while the slot still holds its SDK object and model; only then
        // is the slot marked destroyed and cleared.
        if(factoryResponse!=null){
            factoryResponse.onAdDestroyed(instance);
        }
        if(clientResponse!=null){
            clientResponse.onAdDestroyed(instance);
        }
        state = State.STATE_DESTROYED;
        if(avocarrotCustom!=null) {
            avocarrotCustom.clear();
            avocarrotCustom = null;
        }
        if(customModel!=null){
            customModel=null;
        }
    }

    public void assignCustomModel(ViewGroup adContainer, TextView titleView, ImageView imageView, TextView buttonTextView, TextView descriptionView, ImageView iconView){
        // Nothing is touched when the slot failed or was destroyed, or when no model has arrived
        // yet (idle or loading). Each null view argument is skipped on its own, so callers pass
        // only the views their layout has.
        if(isUseless() || customModel==null){
            return;
        }
        if(titleView!=null){
            titleView.setText(customModel.getTitle());
        }

        if(buttonTextView!=null){
            buttonTextView.setText(customModel.getCTAText());
        }

        if(descriptionView!=null){
            descriptionView.setText(customModel.getDescription());
        }
        if(imageView!=null){
            avocarrotCustom.loadImage(customModel,imageView);
        }
        if(iconView!=null){
            avocarrotCustom.loadIcon(customModel,iconView);
        }

        if(adContainer!=null){
            avocarrotCustom.bindView(customModel,adContainer);
            // Clicks anywhere on the container are passed to the SDK with the current model, until
            // the slot is destroyed.
            adContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // destroyBanner sets avocarrotCustom to null while the container may still
                    // hold this listener, so clicks after destruction do nothing.
                    if(avocarrotCustom!=null){
                        avocarrotCustom.handleClick(customModel);
                    }
                }
            });
        }
    }

    /**
     * Only the failed and destroyed states count as useless; idle, loading and loaded slots can
     * still be used.
     */
    public boolean isUseless(){
        return state==State.STATE_DESTROYED || state==State.STATE_LOAD_FAIL;
    }

    enum State{
        STATE_IDLE,
        STATE_LOADING,
        STATE_LOAD_SUCCESS,
        STATE_LOAD_FAIL,
        STATE_DESTROYED
    }

    public int getPosition() {
        return position;
    }
}
