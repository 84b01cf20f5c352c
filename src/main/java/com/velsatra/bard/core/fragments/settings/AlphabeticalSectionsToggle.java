/*
 * Settings row that shows and changes the stored alphabetical-sections flag through a ToggleView.
 * updateView inflates the row, sets the switch from Variables without animation, and writes every
 * new toggle state back through the callback. A tap anywhere on the row flips the switch with
 * animation.
 */
package com.velsatra.bard.core.fragments.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsatra.bard.R;
import com.velsatra.bard.ui.ToggleView;
import com.velsatra.bard.util.Variables;

public class AlphabeticalSectionsToggle extends SettingsObject {

    private View view;
    private ToggleView toggleView;
    private ViewGroup parent;

    public AlphabeticalSectionsToggle(ViewGroup parent) {
        this.parent = parent;
        updateView();
    }

    @Override
    public void updateView() {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_alphabetical_section_toggle, parent, false);
        toggleView = (ToggleView) view.findViewById(R.id.toggle);
        // This is applied before the callbacks are attached, and with animation off, so the stored
        // state appears at once.
        toggleView.setViewToggled(Variables.isAlphabeticalSections(), false);
        toggleView.setCallbacks(new ToggleView.Callbacks() {
            @Override
            public void onToggled(boolean toggled) {
                Variables.setAlphabeticalSections(toggled);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while the switch is still animating are ignored, so rapid taps cannot
                // start a second flip midway.
                if(!toggleView.isAnimating()) {
                    toggleView.setViewToggled(!toggleView.isToggled(), true);
                }
            }
        });
    }

    @Override
    public View getView() {
        return view;
    }
}
