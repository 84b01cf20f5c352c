/*
 * Drives an Equalizer effect on the current MediaPlayer's audio session and persists its five band
 * levels per preset through Variables. Attaching a player releases any previous effect, creates a
 * new one when equalization is on, seeds the stored presets on first use, then restores the saved
 * levels; releasing saves the levels back. Band changes are posted on the EventBus as
 * ApplicationEqualizerCommunication messages so the sliders follow the effect, and
 * EqualizerToggledEvent messages switch the live effect. destroy unregisters what the constructor
 * registered.
 */
package com.velsatra.bard.mediaplayer;

import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import com.velsatra.bard.core.events.ApplicationEqualizerCommunication;
import com.velsatra.bard.core.events.EqualizerToggledEvent;
import com.velsatra.bard.util.Debug;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

public class MediaEqualizer
        implements AudioEffect.OnControlStatusChangeListener,
        AudioEffect.OnEnableStatusChangeListener,
        Equalizer.OnParameterChangeListener{

    private Equalizer equalizer;
    /**
     * Remembered so a toggle-on can rebuild the effect on the same player.
     */
    private MediaPlayer mediaPlayer;

    public MediaEqualizer(){
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    public void destroy(){
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    public void attachMediaPlayer(MediaPlayer mediaPlayer){
        // An effect still held is released first, its levels saved.
        releaseFromMediaPlayer();
        this.mediaPlayer = mediaPlayer;
        if(Variables.isEqualization()) {
            equalizer = new Equalizer(0,mediaPlayer.getAudioSessionId());

            if(Variables.isFirstTimeEqualizer()){
                //default values
                short[] values = new short[5];
                // Each device preset is applied in turn, its band levels are copied into values
                // (which holds five bands), and the result is stored under that preset's index.
                for(short i = 0;i < equalizer.getNumberOfPresets();i++){
                    equalizer.usePreset(i);

                    for(short j = 0;j < equalizer.getNumberOfBands();j++)
                        values[j] = equalizer.getBandLevel(j);

                    Variables.setPresetValues(i,values);
                }

                // Slot 11 is then seeded with all-zero levels as the flat starting point for the
                // custom setting.
                for(short i =0;i<values.length;i++)
                    values[i] = 0;

                Variables.setPresetValues((short)11,values);
                // Seeding happens once; later attaches skip straight to restoring the stored
                // levels.
                Variables.setFirstTimeEqualizer(false);
            }

            equalizer.setControlStatusListener(this);
            equalizer.setEnableStatusListener(this);
            equalizer.setParameterListener(this);

            equalizer.setEnabled(true);

            //restore data
            loadValues();
        }
    }

    public void releaseFromMediaPlayer(){
        if(equalizer != null){
            saveValues();
            equalizer.setEnabled(false);
            equalizer.setControlStatusListener(null);
            equalizer.setEnableStatusListener(null);
            equalizer.setParameterListener((Equalizer.OnParameterChangeListener) null);
            equalizer.release();
            equalizer = null;
        }
        mediaPlayer = null;
    }

    public void onAllRequested(){
        // All five bands are posted with the flag true, whereas setValue posts a single band with
        // false.
        EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.RESPONSE_0,getValue(0),true));
        EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.RESPONSE_1,getValue(1),true));
        EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.RESPONSE_2,getValue(2),true));
        EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.RESPONSE_3,getValue(3),true));
        EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.RESPONSE_4,getValue(4),true));
    }

    private void loadValues(){
        short[] values;

        if(Variables.isCustom()){
            // Custom levels are applied on top of device preset 0, whose band levels setValue then
            // overwrites.
            equalizer.usePreset((short) 0);
            values = Variables.getPresetValues((short)11); //Custom
        }else{
            equalizer.usePreset(Variables.getSavedPreset());
            values = Variables.getPresetValues(Variables.getSavedPreset()); //Presets
        }

        // Each stored level goes through setValue, so it is clamped and one slider update is
        // posted per band, followed by the full refresh below.
        for(int i =0;i < values.length;i++)
            setValue(i,values[i]);

        onAllRequested();
    }

    private void saveValues(){
        if(equalizer != null){
            short[] values = new short[5];
            // Levels are read back from the live effect rather than tracked separately, so they
            // reflect any clamping.
            for(short i = 0;i < 5;i++)
                values[i] = getValue(i);

            //Store in custom if custom is active, otherwise in the saved preset
            if(Variables.isCustom()){
                Variables.setPresetValues((short)11,values);
            }else{
                Variables.setPresetValues(Variables.getSavedPreset(),values);
            }
        }
    }

    public void setPreset(short preset){
        // The current levels are saved into the old slot before switching, so edits to the
        // previous preset or to the custom setting are kept.
        saveValues();

        Variables.setSavedPreset(preset);
        // Index 11 is the custom slot, so selecting it turns custom mode on and any other index
        // turns it off.
        Variables.setIsCustom(preset == 11);

        //load values; with no effect (equalization off or no song) the next attach loads them
        if(equalizer != null)
            loadValues();
    }

    public void setValue(int band,int value){
        // With no effect nothing happens, and no slider message is sent. Band numbers other than 0
        // to 4 set the level but post nothing.
        if(equalizer != null) {
            // The level is clamped into the device's getBandLevelRange. With a range of -1500 to
            // 1500, a request of 2000 sets 1500. The value is cast to short before clamping, so
            // ints beyond the short range wrap first.
            equalizer.setBandLevel((short)band,(short)java.lang.Math.min(equalizer.getBandLevelRange()[1],java.lang.Math.max(equalizer.getBandLevelRange()[0],(short)value)));

            //change the sliders
            if(band == 0)
                EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.RESPONSE_0,getValue(0),false));
            else if(band == 1)
                EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.RESPONSE_1,getValue(1),false));
            else if(band == 2)
                EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.RESPONSE_2,getValue(2),false));
            else if(band == 3)
                EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.RESPONSE_3,getValue(3),false));
            else if(band == 4)
                EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.RESPONSE_4,getValue(4),false));
        }
    }

    public short getValue(int band){
        // Without an effect every band reads as 0. saveValues never stores these zeros, since it
        // also requires an effect.
        if(equalizer != null)
            return equalizer.getBandLevel((short)band);

        return (short)0;
    }

    public void setEnabled(boolean set){
        // The setting is stored first, and any live effect then follows it. No effect is created
        // here when turning on.
        Variables.setEqualization(set);

        if(equalizer != null)
            equalizer.setEnabled(isEnabled());
    }

    public boolean isEnabled(){
        return Variables.isEqualization();
    }

    /**
     * Only enables or disables the live effect, creating it if a song plays without one. The
     * stored setting is left as it is.
     */
    public void onEvent(final EqualizerToggledEvent equalizerToggledEvent){
        if(equalizerToggledEvent.isToggled()){
            if(equalizer == null && mediaPlayer != null)
                attachMediaPlayer(mediaPlayer);
            if(equalizer != null)
                equalizer.setEnabled(true);
        }else{
            if(equalizer != null)
                equalizer.setEnabled(false);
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
    public void onParameterChange(Equalizer effect,int status,int param1,int param2,int value){
        Debug.log("onParameterChange : status: " + status + ", param1: " + param1+ ", param2: " + param2+ ", value: " + value);
    }
}
