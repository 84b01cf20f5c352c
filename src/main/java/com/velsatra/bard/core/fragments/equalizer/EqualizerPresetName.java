package com.velsatra.bard.core.fragments.equalizer;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.events.EqualizerPresetEvent;
import com.velsatra.bard.ui.TagLayout;

import de.greenrobot.event.EventBus;

/**
 * One preset chip of the Equalizer. It adds itself to the container, posts its preset to the media
 * equalizer on tap, and while attached to the window highlights itself whenever an
 * EqualizerPresetEvent names its preset (and clears the highlight for any other preset).
 */
public class EqualizerPresetName implements View.OnAttachStateChangeListener {

    private final int presetId;
    private final TextView chip;

    public EqualizerPresetName(TagLayout container, String label, boolean selected, int presetId) {
        this.presetId = presetId;
        this.chip = new TextView(container.getContext());
        int padding = container.getResources().getDimensionPixelSize(R.dimen.default_margin);
        this.chip.setPadding(padding, padding, padding, padding);
        this.chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, container.getResources().getDimensionPixelSize(R.dimen.text_small));
        this.chip.setText(label);
        setSelected(selected);
        this.chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new EqualizerPresetEvent(EqualizerPresetName.this.presetId, true));
            }
        });
        // Registered only while attached, so chips of a destroyed Equalizer view stop listening.
        this.chip.addOnAttachStateChangeListener(this);
        container.addView(this.chip);
    }

    private void setSelected(boolean selected) {
        this.chip.setTextColor(this.chip.getResources().getColor(selected ? R.color.white : R.color.concrete));
        this.chip.setBackgroundResource(selected ? R.drawable.button_selector_turquoise : R.drawable.button_selector_clouds);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(EqualizerPresetEvent event) {
        setSelected(event.getId() == this.presetId);
    }
}
