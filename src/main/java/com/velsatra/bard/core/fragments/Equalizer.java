/*
 * Builds the audio-effects screen: five equalizer band sliders drawn over a preset curve, a row of
 * preset name tags, toggles and sliders for bass boost and virtualization, and a waveform of the
 * current song. onCreateView only finds the views and registers with the greenrobot EventBus,
 * onViewCreated wires every listener, and onDestroyView unregisters, so events reach onEvent only
 * while a view exists. User input is saved through Variables and posted as events for the player.
 * Starting values come either from a REQUEST_ALL post while MediaService is running or from the
 * saved preset in initBandsAndSliders. A song given before the view exists is kept in savedSong
 * until onViewCreated.
 */
package com.velsatra.bard.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.ApplicationEqualizerCommunication;
import com.velsatra.bard.core.events.ApplicationPresetCommunication;
import com.velsatra.bard.core.events.BassBoostToggledEvent;
import com.velsatra.bard.core.events.BassBoostValueEvent;
import com.velsatra.bard.core.events.EqualizerPresetEvent;
import com.velsatra.bard.core.events.EqualizerToggledEvent;
import com.velsatra.bard.core.events.VirtualizationToggledEvent;
import com.velsatra.bard.core.events.VirtualizationValueEvent;
import com.velsatra.bard.core.fragments.equalizer.EqualizerPresetName;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.ui.FlatSlider;
import com.velsatra.bard.ui.PresetSlider;
import com.velsatra.bard.ui.PresetView;
import com.velsatra.bard.ui.SuperStickyScrollView;
import com.velsatra.bard.ui.TagLayout;
import com.velsatra.bard.ui.ToggleView;
import com.velsatra.bard.ui.waveform.CheapSoundFile;
import com.velsatra.bard.ui.waveform.WaveformView;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class Equalizer extends BardFragment {
    private Bard                    bard;
    private View                    root;
    private SuperStickyScrollView   superStickyScrollView;

    private PresetView              presetView;
    private TagLayout               presetNamesContainer;

    /**
     * Indexed by band 0 to 4. The same index is used for presetFrequencies and for the band values
     * in presetView, so all three must stay the same length and order.
     */
    private PresetSlider[]          presetSliders;
    private TextView[]              presetFrequencies;

    private ToggleView              toggleEqualization;
    private ToggleView              toggleBassBoost;
    private ToggleView              toggleVirtualization;

    private View                    equalizationView;
    private View                    bassBoostView;
    private View                    virtualizationView;

    private FlatSlider              bassBoostSlider;
    private FlatSlider              virtualizerSlider;
    private TextView                bassBoosterValue;
    private TextView                virtualizerValue;

    /**
     * Holds one tag per preset, with ids 0 to 9 and 11. No tag has id 10, and id 11 is the custom
     * preset that touching any band slider switches to.
     */
    private ArrayList<EqualizerPresetName>  presetNames;
    private WaveformView                    waveformView;
    /**
     * Set only while waveformView is still null; onViewCreated loads it and clears it.
     */
    private Song                            savedSong = null;
    /**
     * The last song handed to the waveform. EqualizerToggledEvent reloads it when equalization is
     * switched back on.
     */
    private Song                            currentSong = null;
    private CheapSoundFile                  currentSoundFile = null;
    /**
     * Answers true to every progress report and does nothing else with the fraction.
     */
    private CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {
        @Override
        public boolean reportProgress(double fraction_complete) {
            return true;
        }
    };

    public Equalizer() {
        super();
        // getSimpleName gives "Equalizer" here, so every instance shares that fragment id.
        setFragmentId(getClass().getSimpleName());
    }

    /**
     * Returns a fresh fragment on every call, not a shared one.
     */
    public static Equalizer getInstance() {
        return new Equalizer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // Bard.
        bard = (Bard) getActivity();
        root = inflater.inflate(R.layout.equalizer, null);

        superStickyScrollView = (SuperStickyScrollView) root.findViewById(R.id.sticky_scroll_view);

        waveformView = (WaveformView) root.findViewById(R.id.waveform_view);
        waveformView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        presetNamesContainer = ((TagLayout) root.findViewById(R.id.preset_names_container));
        presetView = (PresetView) root.findViewById(R.id.preset_view);
        presetView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        presetSliders = new PresetSlider[5];
        presetSliders[0] = (PresetSlider) root.findViewById(R.id.band_0);
        presetSliders[1] = (PresetSlider) root.findViewById(R.id.band_1);
        presetSliders[2] = (PresetSlider) root.findViewById(R.id.band_2);
        presetSliders[3] = (PresetSlider) root.findViewById(R.id.band_3);
        presetSliders[4] = (PresetSlider) root.findViewById(R.id.band_4);

        presetFrequencies = new TextView[5];
        presetFrequencies[0] = (TextView) root.findViewById(R.id.band_name_0);
        presetFrequencies[1] = (TextView) root.findViewById(R.id.band_name_1);
        presetFrequencies[2] = (TextView) root.findViewById(R.id.band_name_2);
        presetFrequencies[3] = (TextView) root.findViewById(R.id.band_name_3);
        presetFrequencies[4] = (TextView) root.findViewById(R.id.band_name_4);

        toggleEqualization = (ToggleView) root.findViewById(R.id.equalizer_toggle);
        toggleBassBoost = (ToggleView) root.findViewById(R.id.bassbooster_toggle);
        toggleVirtualization = (ToggleView) root.findViewById(R.id.virtualizer_toggle);

        // The parent rows are kept so that a click anywhere on a row flips its toggle (see the
        // click listeners in onViewCreated).
        equalizationView = (View) toggleEqualization.getParent();
        bassBoostView = (View) toggleBassBoost.getParent();
        virtualizationView = (View) toggleVirtualization.getParent();

        bassBoostSlider = (FlatSlider) root.findViewById(R.id.bass_boost_slider);
        virtualizerSlider = (FlatSlider) root.findViewById(R.id.virtualizer_slider);

        bassBoosterValue = (TextView) root.findViewById(R.id.bass_booster_value);
        virtualizerValue = (TextView) root.findViewById(R.id.virtualizer_value);

        // The check stops a second onCreateView from registering twice, which EventBus would
        // reject with an exception. onDestroyView undoes the registration.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int currentlySavedPreset;

        // savedSong is only set when a song arrived before the waveform view existed. It is loaded
        // now that the view is ready, and cleared so a later view does not load it again.
        if(savedSong != null){
            loadSoundFileInToWaveformView(savedSong);
            savedSong = null;
        }

        presetNamesContainer.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.default_margin_small));
        presetNamesContainer.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.default_margin_small));

        // A custom preset always shows as tag 11, whatever the saved preset number is.
        if(Variables.isCustom()) {
            currentlySavedPreset = 11;
        }
        else {
            currentlySavedPreset = Variables.getSavedPreset();
        }

        presetNames = new ArrayList<EqualizerPresetName>();

        // Tag ids are distinct, so at most one tag starts selected. If the saved preset is 10 or
        // any number outside the list, none does.
        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_normal),
                currentlySavedPreset == 0,
                0));

        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_classical),
                currentlySavedPreset == 1,
                1));

        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_dance),
                currentlySavedPreset == 2,
                2));

        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_flat),
                currentlySavedPreset == 3,
                3));

        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_folk),
                currentlySavedPreset == 4,
                4));

        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_heavy_metal),
                currentlySavedPreset == 5,
                5));

        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_hip_hop),
                currentlySavedPreset == 6,
                6));

        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_jazz),
                currentlySavedPreset == 7,
                7));

        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_pop),
                currentlySavedPreset == 8,
                8));

        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_rock),
                currentlySavedPreset == 9,
                9));

        presetNames.add(new EqualizerPresetName(
                presetNamesContainer,
                getResources().getString(R.string.preset_custom),
                currentlySavedPreset == 11,
                11));
        // Draws the curve in a range of -1500 to 1500 with all five bands at 0. Real values arrive
        // later through setValueOfBand.
        presetView.setValues(-1500, 1500,
                (short) 0,
                (short) 0,
                (short) 0,
                (short) 0,
                (short) 0
        );

        // Each column is one sixth of the width left after the big margin. For example, a PX_WIDTH
        // of 1080 and a margin of 48 give (1080 - 48) / 6 = 172 px, so the five bands fill five
        // sixths of that width.
        LinearLayout.LayoutParams paramsForSliders = new LinearLayout.LayoutParams(
                (int) ((Config.PX_WIDTH - getResources().getDimensionPixelSize(R.dimen.default_margin_big)) / 6f),
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        /** Setting up equalizer bands */
        for(int i = 0; i < presetSliders.length; i++) {
            // One LayoutParams object is shared by all ten views, so all columns get the same
            // width.
            presetFrequencies[i].setLayoutParams(paramsForSliders);
            presetSliders[i].setLayoutParams(paramsForSliders);
        }

        // The labels are fixed text and are not read from the audio effect.
        presetFrequencies[0].setText("60 Hz");
        presetFrequencies[1].setText("230 Hz");
        presetFrequencies[2].setText("910 Hz");
        presetFrequencies[3].setText("3.6K Hz");
        presetFrequencies[4].setText("14K Hz");

        // Touching a band disables the outer scroll view, so a vertical drag moves the slider
        // rather than the page; the release turns scrolling back on. Touching also switches the
        // tags to preset 11 and marks the state custom. Only updates with fromUser set are posted,
        // so values pushed in by setValueOfSlider are not sent back to the player.
        presetSliders[0].setOnProgressListener(new PresetSlider.OnProgressListener() {
            @Override
            public void onStartTrackingTouch() {
                superStickyScrollView.setScrollingEnabled(false);
                EventBus.getDefault().post(new EqualizerPresetEvent(11, false));
                Variables.setIsCustom(true);
            }

            @Override
            public void onStopTrackingTouch() {
                superStickyScrollView.setScrollingEnabled(true);
            }

            @Override
            public void onProgressUpdate(int progress, boolean fromUser) {
                if(fromUser)
                    EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.REQUEST_0, progress, true));
            }
        });
        // Bands 1 to 4 repeat band 0's listener. Only the REQUEST_n constant changes, and that
        // constant ties each slider to its band.
        presetSliders[1].setOnProgressListener(new PresetSlider.OnProgressListener() {
            @Override
            public void onStartTrackingTouch() {
                superStickyScrollView.setScrollingEnabled(false);
                EventBus.getDefault().post(new EqualizerPresetEvent(11, false));
                Variables.setIsCustom(true);
            }

            @Override
            public void onStopTrackingTouch() {
                superStickyScrollView.setScrollingEnabled(true);
            }

            @Override
            public void onProgressUpdate(int progress, boolean fromUser) {
                if(fromUser)
                    EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.REQUEST_1, progress, true));
            }
        });
        presetSliders[2].setOnProgressListener(new PresetSlider.OnProgressListener() {
            @Override
            public void onStartTrackingTouch() {
                superStickyScrollView.setScrollingEnabled(false);
                EventBus.getDefault().post(new EqualizerPresetEvent(11, false));
                Variables.setIsCustom(true);
            }

            @Override
            public void onStopTrackingTouch() {
                superStickyScrollView.setScrollingEnabled(true);
            }

            @Override
            public void onProgressUpdate(int progress, boolean fromUser) {
                if(fromUser)
                    EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.REQUEST_2, progress, true));
            }
        });
        presetSliders[3].setOnProgressListener(new PresetSlider.OnProgressListener() {
            @Override
            public void onStartTrackingTouch() {
                superStickyScrollView.setScrollingEnabled(false);
                EventBus.getDefault().post(new EqualizerPresetEvent(11, false));
                Variables.setIsCustom(true);
            }

            @Override
            public void onStopTrackingTouch() {
                superStickyScrollView.setScrollingEnabled(true);
            }

            @Override
            public void onProgressUpdate(int progress, boolean fromUser) {
                if(fromUser)
                    EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.REQUEST_3, progress, true));
            }
        });
        presetSliders[4].setOnProgressListener(new PresetSlider.OnProgressListener() {
            @Override
            public void onStartTrackingTouch() {
                superStickyScrollView.setScrollingEnabled(false);
                EventBus.getDefault().post(new EqualizerPresetEvent(11, false));
                Variables.setIsCustom(true);
            }

            @Override
            public void onStopTrackingTouch() {
                superStickyScrollView.setScrollingEnabled(true);
            }

            @Override
            public void onProgressUpdate(int progress, boolean fromUser) {
                if(fromUser)
                    EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.REQUEST_4, progress, true));
            }
        });
        // A band slider accepts touch only while MediaService is running and equalization is on.
        // Otherwise a drag would change nothing audible.
        presetSliders[0].setTouchPrecondition(new PresetSlider.TouchPrecondition() {
            @Override
            public boolean checkCanTouch() {
                return MediaService.running && Variables.isEqualization();
            }
        });
        presetSliders[1].setTouchPrecondition(new PresetSlider.TouchPrecondition() {
            @Override
            public boolean checkCanTouch() {
                return MediaService.running && Variables.isEqualization();
            }
        });
        presetSliders[2].setTouchPrecondition(new PresetSlider.TouchPrecondition() {
            @Override
            public boolean checkCanTouch() {
                return MediaService.running && Variables.isEqualization();
            }
        });
        presetSliders[3].setTouchPrecondition(new PresetSlider.TouchPrecondition() {
            @Override
            public boolean checkCanTouch() {
                return MediaService.running && Variables.isEqualization();
            }
        });
        presetSliders[4].setTouchPrecondition(new PresetSlider.TouchPrecondition() {
            @Override
            public boolean checkCanTouch() {
                return MediaService.running && Variables.isEqualization();
            }
        });

        // Scaling the preset curve also scales the noise drawn in the waveform, so the two views
        // move together.
        presetView.setOnWaveformScaleListener(new PresetView.OnWaveformScaleListener() {
            @Override
            public void scaleChanged(float progress) {
                waveformView.setNoiseScale(progress);
            }
        });
        // The saved state is restored before the callbacks are attached, so this restore posts no
        // toggle event. Clicks pass true instead of false.
        toggleEqualization.setViewToggled(Variables.isEqualization(), false);
        toggleEqualization.setCallbacks(new ToggleView.Callbacks() {
            @Override
            public void onToggled(boolean toggled) {
                Variables.setEqualization(toggled);
                // Posts the value read back from Variables, which makes the stored setting the
                // single source for listeners.
                EventBus.getDefault().post(new EqualizerToggledEvent(Variables.isEqualization()));
            }
        });
        equalizationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks made while the toggle is animating are dropped, so rapid taps cannot flip
                // it twice mid-animation.
                if (!toggleEqualization.isAnimating()) {
                    toggleEqualization.setViewToggled(!toggleEqualization.isToggled(), true);
                }
            }
        });

        // Bass boost follows the same restore-then-attach order as equalization.
        toggleBassBoost.setViewToggled(Variables.isBassBoost(), false);
        toggleBassBoost.setCallbacks(new ToggleView.Callbacks() {
            @Override
            public void onToggled(boolean toggled) {
                Variables.setBassBoost(toggled);
                EventBus.getDefault().post(new BassBoostToggledEvent(Variables.isBassBoost()));
            }
        });
        bassBoostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!toggleBassBoost.isAnimating()) {
                    toggleBassBoost.setViewToggled(!toggleBassBoost.isToggled(), true);
                }
            }
        });

        // Virtualization follows the same restore-then-attach order as equalization.
        toggleVirtualization.setViewToggled(Variables.isVirtualization(), false);
        toggleVirtualization.setCallbacks(new ToggleView.Callbacks() {
            @Override
            public void onToggled(boolean toggled) {
                Variables.setVirtualization(toggled);
                EventBus.getDefault().post(new VirtualizationToggledEvent(Variables.isVirtualization()));
            }
        });
        virtualizationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!toggleVirtualization.isAnimating()) {
                    toggleVirtualization.setViewToggled(!toggleVirtualization.isToggled(), true);
                }
            }
        });

        // The slider and its label use a percentage, and initializeWithValue runs before the
        // progress listener is attached, so restoring the value posts nothing.
        bassBoosterValue.setText(Variables.getBassBoosterValue() + "%");
        bassBoostSlider.initializeWithValue(Variables.getBassBoosterValue());
        bassBoostSlider.setTouchPrecondition(new FlatSlider.TouchPrecondition() {
            @Override
            public boolean checkCanTouch() {
                return MediaService.running && Variables.isBassBoost();
            }
        });
        // Unlike the band sliders, the start and stop hooks are empty, so the page stays
        // scrollable while this slider is dragged.
        bassBoostSlider.setOnProgressListener(new FlatSlider.OnProgressListener() {
            @Override
            public void onStartTrackingTouch() {

            }

            @Override
            public void onStopTrackingTouch() {

            }

            @Override
            public void onProgressUpdate(int progress, boolean fromUser) {
                // The update is saved and posted whether or not it came from the user. Variables
                // keeps the percentage, while the event carries ten times it: for example, 50 %
                // posts 500.
                bassBoosterValue.setText(progress + "%");
                Variables.setBassBoosterValue(progress);
                EventBus.getDefault().post(new BassBoostValueEvent(progress * 10));
            }
        });

        virtualizerValue.setText(Variables.getVirtualizationValue() + "%");
        // Restored before its listener is attached, the same way as the bass boost slider.
        virtualizerSlider.initializeWithValue(Variables.getVirtualizationValue());
        virtualizerSlider.setTouchPrecondition(new FlatSlider.TouchPrecondition() {
            @Override
            public boolean checkCanTouch() {
                return MediaService.running && Variables.isVirtualization();
            }
        });
        virtualizerSlider.setOnProgressListener(new FlatSlider.OnProgressListener() {
            @Override
            public void onStartTrackingTouch() {

            }

            @Override
            public void onStopTrackingTouch() {

            }

            @Override
            public void onProgressUpdate(int progress, boolean fromUser) {
                // Same rule as bass boost: the label and Variables keep the percentage, and the
                // event gets progress × 10, so 30 % posts 300.
                virtualizerValue.setText(progress + "%");
                Variables.setVirtualizationValue(progress);
                EventBus.getDefault().post(new VirtualizationValueEvent(progress * 10));
            }
        });

        // With the service running, ask it for the current band values; otherwise use the saved preset
        if(MediaService.running) {
            // -1 fills the value slot because this request is not about one band.
            EventBus.getDefault().post(new ApplicationEqualizerCommunication(ApplicationEqualizerCommunication.Event.REQUEST_ALL, -1, true));

        } else initBandsAndSliders();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes away, so no event handler touches views that are being
        // torn down. The waveform is then released.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
        if(waveformView != null)
            waveformView.release();
    }

    /**
     * With no view yet, the song is only remembered. With a view, the old waveform is released
     * first. A file whose name CheapSoundFile does not support leaves the view released. A
     * supported file that fails to parse passes a null sound file to setSoundFile, along with the
     * song id and duration.
     */
    public void loadSoundFileInToWaveformView(Song song) {
        if(waveformView == null) {
            // View not created yet; the song is loaded in onViewCreated
            savedSong = song;
        }
        else {
            currentSong = song;
            waveformView.release();
            boolean isFilenameSupported = CheapSoundFile.isFilenameSupported(currentSong.getFullPath());
            if(isFilenameSupported) {
                try{
                    currentSoundFile = CheapSoundFile.create(currentSong.getFullPath(), listener);
                } catch(Exception e){
                    currentSoundFile = null;
                }
                waveformView.setSoundFile(currentSoundFile, currentSong.getId(), currentSong.getDuration());
            }
            else{
                waveformView.release();
            }
        }
    }

    /**
     * Reads preset 11 when the custom flag is set, otherwise the saved preset, and pushes each
     * value to both the curve and the slider. The loop runs over the returned array's length,
     * which must not exceed the five sliders. The final post selects the matching tag with the
     * same id logic as onViewCreated.
     */
    private void initBandsAndSliders() {
        short[] savedPreset;
        if(Variables.isCustom()){
            savedPreset = Variables.getPresetValues((short) 11);
        } else {
            savedPreset = Variables.getPresetValues(Variables.getSavedPreset());
        }

        for(int band = 0; band < savedPreset.length; band++) {
            setValueOfBand(band, savedPreset[band]);
            setValueOfSlider(band, savedPreset[band]);
        }

        EventBus.getDefault().post(new EqualizerPresetEvent(Variables.isCustom() ? 11 : Variables.getSavedPreset(), false));
    }

    /**
     * Only events marked for the media equalizer are forwarded. The id is narrowed to a short and
     * sent on as an ApplicationPresetCommunication, while the UI-only posts from slider touches
     * and initBandsAndSliders stop here.
     */
    public void onEvent(EqualizerPresetEvent event) {
        if(event.isForMediaEqualizer()) {
            short request = (short) event.getId();
            EventBus.getDefault().post(new ApplicationPresetCommunication(request));
        }
    }

    /**
     * Does nothing before a view exists. Turning equalization on reloads currentSong, so the
     * waveform is rebuilt after being switched off.
     */
    public void onEvent(EqualizerToggledEvent event) {
        if(waveformView != null) {
            if(event.isToggled()) {
                waveformView.onWaveformToggledOn();
                if(currentSong != null) {
                    loadSoundFileInToWaveformView(currentSong);
                }
            }
            else {
                waveformView.onWaveformToggledOff();
            }
        }
    }

    /**
     * Forwards one band value to the preset curve without range checks.
     */
    public void setValueOfBand(int bandId, short value) {
        presetView.setValue(bandId, value);
    }

    /**
     * Indexes presetSliders directly, so sliderId must be 0 to 4 and onCreateView must already
     * have run.
     */
    public void setValueOfSlider(int sliderId, short value) {
        presetSliders[sliderId].setValueFromEqualizer(value);
    }

    /**
     * Returns null until onCreateView has run.
     */
    public WaveformView getWaveformView() {
        return waveformView;
    }
}
