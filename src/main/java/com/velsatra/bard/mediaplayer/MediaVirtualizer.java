/*
 * Applies the Android Virtualizer audio effect to a MediaPlayer's audio session, driven by stored
 * settings and bus events. The constructor registers the object on the EventBus and destroy
 * unregisters it. attachMediaPlayer remembers the player and creates the effect only when
 * virtualization is on in Variables, while releaseFromMediaPlayer frees the effect and forgets the
 * player. While a player is remembered, toggle events create, enable or disable the effect, and
 * setValue changes its strength.
 */
package com.velsatra.bard.mediaplayer;

import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Virtualizer;

import com.velsatra.bard.core.events.VirtualizationToggledEvent;
import com.velsatra.bard.util.Debug;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

public class MediaVirtualizer implements AudioEffect.OnControlStatusChangeListener, AudioEffect.OnEnableStatusChangeListener, Virtualizer.OnParameterChangeListener {

    private Virtualizer virtualizer;
    private MediaPlayer mediaPlayer;

    public MediaVirtualizer() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Needs a non-null player when virtualization is on, since its audio session id is read; the
     * effect gets priority 0, and its strength is the stored setting times 10, so 50 becomes 500
     * on the effect's 0 to 1000 scale.
     */
    public void attachMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        if (Variables.isVirtualization()) {
            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
            if (virtualizer.getStrengthSupported()) {
                virtualizer.setStrength((short)(Variables.getVirtualizationValue() * 10));
            }
            virtualizer.setControlStatusListener(this);
            virtualizer.setEnableStatusListener(this);
            virtualizer.setParameterListener(this);
            virtualizer.setEnabled(true);
        }
    }

    /**
     * Listeners are cleared before release; clearing mediaPlayer means later toggle events cannot
     * recreate the effect until the next attach.
     */
    public void releaseFromMediaPlayer() {
        if (virtualizer != null) {
            virtualizer.setEnabled(false);
            virtualizer.setControlStatusListener(null);
            virtualizer.setEnableStatusListener(null);
            virtualizer.setParameterListener((Virtualizer.OnParameterChangeListener) null);
            virtualizer.release();
            virtualizer = null;
        }
        mediaPlayer = null;
    }

    /**
     * No-op while no effect exists; the value is used as the strength without scaling.
     */
    public void setValue(int value) {
        if (virtualizer != null) {
            virtualizer.setStrength((short)value);
        }
    }

    public void onEvent(VirtualizationToggledEvent virtualizationToggledEvent) {
        // Toggling on during a song creates the virtualizer on that song's player. Toggling off
        // zeroes the strength before disabling.
        if (virtualizationToggledEvent.isToggled() && virtualizer == null && mediaPlayer != null) {
            attachMediaPlayer(mediaPlayer);
        }
        if (virtualizationToggledEvent.isToggled() && virtualizer != null) {
            virtualizer.setEnabled(true);
            virtualizer.setStrength((short) (Variables.getVirtualizationValue() * 10));
        } else if (virtualizer != null) {
            virtualizer.setStrength((short) 0);
            virtualizer.setEnabled(false);
        }
    }

    /**
     * The three listener callbacks only log what the effect reports.
     */
    @Override
    public void onControlStatusChange(AudioEffect audioEffect, boolean controlGranted) {
        Debug.log("onControlStatusChange : controlGranted: " + controlGranted);
    }

    @Override
    public void onEnableStatusChange(AudioEffect audioEffect, boolean enabled) {
        Debug.log("onEnableStatusChange : enabled: " + enabled);
    }

    @Override
    public void onParameterChange(Virtualizer virtualizer, int status, int param, short value) {
        Debug.log("onParameterChange : status: " + status + ", param: " + param + ", value: " + value);
    }
}
