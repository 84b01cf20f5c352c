/*
 * Builds the settings row where the user picks how many albums appear per row, offered as three
 * tappable chips for 2, 3 and 4 inside a TagLayout. updateView inflates the row, creates one
 * AlbumRowElement per option and highlights the chip that matches the value stored in Variables. A
 * tap on a chip stores that number and then calls selectElement, so the highlight follows the
 * stored value.
 */
package com.velsatra.bard.core.fragments.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.ui.TagLayout;
import com.velsatra.bard.util.Variables;

import java.util.ArrayList;

public class AlbumsPerRow extends SettingsObject {

    private View view;
    private ViewGroup parent;
    private TagLayout contentsLayout;
    private ArrayList<AlbumRowElement> elements;

    public AlbumsPerRow(ViewGroup parent) {
        this.parent = parent;
        updateView();
    }

    @Override
    public void updateView() {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_album_per_row, parent, false);
        contentsLayout = (TagLayout) view.findViewById(R.id.contents_layout);
        contentsLayout.setHorizontalSpacing(view.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin_small));
        contentsLayout.setVerticalSpacing(view.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin_small));

        // The list is rebuilt on every updateView, so its elements always belong to the newly
        // inflated layout.
        elements = new ArrayList<>();
        elements.add(new AlbumRowElement("2", 2, false));
        elements.add(new AlbumRowElement("3", 3, false));
        elements.add(new AlbumRowElement("4", 4, false));

        for(int i=0; i < elements.size(); i++) {
            contentsLayout.addView(elements.get(i).getView());
        }
        // If the stored value is not 2, 3 or 4, no chip is highlighted.
        selectElement(Variables.getAlbumsPerRow());
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * The ids are the row counts themselves. A chip is highlighted when its id equals the
     * argument, and every other chip is cleared.
     */
    public void selectElement(int id) {
        for(int i=0; i < elements.size(); i++) {
            elements.get(i).setSelected(id == elements.get(i).getId());
        }
    }

    /**
     * An inner class, so it can inflate into contentsLayout and call the outer selectElement.
     * contentsLayout must therefore be assigned before any element is built, as updateView does.
     */
    class AlbumRowElement {

        private View view;
        private int id;

        public AlbumRowElement(String text, int id, boolean selected) {
            this.id = id;
            view = LayoutInflater.from(contentsLayout.getContext()).inflate(R.layout.album_rows_element, contentsLayout, false);
            ((TextView) view.findViewById(R.id.text)).setText(text);
            setSelected(selected);

            // This final copy is what the anonymous click listener captures.
            final int idForEvent = id;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value is saved first and the highlight is refreshed afterwards. For
                    // example, tapping "3" stores 3, then marks only the chip with id 3.
                    Variables.setAlbumsperRow(idForEvent);
                    selectElement(idForEvent);
                }
            });
        }

        public View getView() {
            return view;
         }

        public int getId() {
            return id;
        }

        /**
         * A selected chip gets white text on the turquoise selector. An unselected chip gets
         * volluto-coloured text on the clouds selector.
         */
        public void setSelected(boolean selected) {
            ((TextView) view.findViewById(R.id.text)).setTextColor(selected ? view.getContext().getResources().getColor(R.color.white) : view.getContext().getResources().getColor(R.color.volluto));
            view.setBackgroundResource(selected ? R.drawable.button_selector_turquoise : R.drawable.button_selector_clouds);
        }
    }

}
