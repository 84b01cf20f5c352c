/*
 * Applies a bass boost effect to the audio session of the current MediaPlayer and keeps it in step
 * with the app's bass boost setting. attachMediaPlayer creates the effect only when the setting is
 * on, and releaseFromMediaPlayer frees it. BassBoostToggledEvent messages from the EventBus switch
 * the effect on or off while a song plays. destroy must be called to unregister from the EventBus
 * that the constructor joined.
 */
package com.velsatra.bard.mediaplayer;

import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;

import com.velsatra.bard.core.events.BassBoostToggledEvent;
import com.velsatra.bard.util.Debug;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

public class MediaBassBoost
        implements AudioEffect.OnControlStatusChangeListener,
        AudioEffect.OnEnableStatusChangeListener,
        BassBoost.OnParameterChangeListener{
    private BassBoost bassBoost;
    /**
     * Kept so a later toggle-on can create the effect on the same player. It is null after
     * release.
     */
    private MediaPlayer mediaPlayer;

    public MediaBassBoost(){
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    public void destroy(){
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    public void attachMediaPlayer(MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
        if(Variables.isBassBoost()) {
            // Priority 0 on the player's session id ties the effect to that player's output.
            bassBoost = new BassBoost(0,mediaPlayer.getAudioSessionId());

            // The stored booster value is multiplied by 10 before use, so a stored 50 becomes
            // strength 500.
            if(bassBoost.getStrengthSupported())
                bassBoost.setStrength((short)(Variables.getBassBoosterValue() * 10));

            bassBoost.setControlStatusListener(this);
            bassBoost.setEnableStatusListener(this);
            bassBoost.setParameterListener(this);

            bassBoost.setEnabled(true);
        }
    }

    public void releaseFromMediaPlayer(){
        if(bassBoost != null){
            bassBoost.setEnabled(false);
            // Listeners are cleared before release, so no callback reaches this object for a freed
            // effect.
            bassBoost.setControlStatusListener(null);
            bassBoost.setEnableStatusListener(null);
            bassBoost.setParameterListener((BassBoost.OnParameterChangeListener) null);
            bassBoost.release();
            bassBoost = null;
        }
        mediaPlayer = null;
    }

    public void setValue(int value) {
        if (bassBoost != null) {
            // Callers pass the effect's own strength units here; no ×10 scaling is applied.
            bassBoost.setStrength((short)value);
        }
    }

    public void onEvent(final BassBoostToggledEvent bassBoostToggledEvent){
        if(bassBoostToggledEvent.isToggled()){
            // Turned on during a song: the effect is created on that song's player now.
            if(bassBoost == null && mediaPlayer != null)
                attachMediaPlayer(mediaPlayer);
            if(bassBoost != null) {
                bassBoost.setEnabled(true);
                bassBoost.setStrength((short)(Variables.getBassBoosterValue() * 10));
            }
        }else{
            if(bassBoost != null) {
                // Strength is zeroed before disabling. A later toggle-on restores it from the
                // stored value.
                bassBoost.setStrength((short)0);
                bassBoost.setEnabled(false);
            }
        }
    }

    @Override
    public void onControlStatusChange(AudioEffect effect,boolean controlGranted){
        Debug.log("onControlStatusChange : controlGranted: " + controlGranted);
    }

    @Override
    public void onEnableStatusChange(AudioEffect effect,boolean enabled){
        Debug.log("onEnableStatusChange : enabled: " + enabled);
    }

    @Override
    public void onParameterChange(BassBoost effect,int status,int param,short value){
        Debug.log("onParameterChange : status: " + status + ", param: " + param + ", value: " + value);
    }
}
