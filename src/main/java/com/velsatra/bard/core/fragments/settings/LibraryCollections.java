/*
 * Settings row that lets the user switch each of eight library collection types on or off:
 * artists, albums, songs, genres, composers, folders, years and playlists. updateView loads the
 * current flags from Variables into a ContentChecked object and builds one chip per type with
 * buildFilter. An enabled chip shows a green check and a disabled one shows a red cross. A tap
 * flips the chip's state and passes it to the matching ContentChecked setter. Only when that
 * setter returns true are all flags saved and the chip redrawn.
 */
package com.velsatra.bard.core.fragments.settings;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.fragments.contents.ContentChecked;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.ui.TagLayout;
import com.velsatra.bard.util.Variables;

public class LibraryCollections extends SettingsObject {

    private View view;
    private ViewGroup parent;
    private TagLayout contentsLayout;
    /**
     * The emerald filter tints the check icon of enabled chips; the alizarin filter below tints
     * the cross icon of disabled ones.
     */
    private PorterDuffColorFilter filterOnColorFilter;
    private PorterDuffColorFilter filterOffColorFilter;
    /**
     * Holds the working set of eight flags that every chip's listener changes and saves, so all
     * chips share one state object.
     */
    private ContentChecked contentChecked;

    public LibraryCollections(ViewGroup parent) {
        this.parent = parent;
        updateView();
    }

    @Override
    public void updateView() {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_library_collections, parent, false);
        contentsLayout = (TagLayout) view.findViewById(R.id.contents_layout);
        // The flags are passed in this fixed order: artists, albums, songs, genres, composers,
        // folders, years, playlists.
        contentChecked = new ContentChecked(
                Variables.isCollectionSelected(ObjectBundle.ContentType.ARTISTS),
                Variables.isCollectionSelected(ObjectBundle.ContentType.ALBUMS),
                Variables.isCollectionSelected(ObjectBundle.ContentType.SONGS),
                Variables.isCollectionSelected(ObjectBundle.ContentType.GENRES),
                Variables.isCollectionSelected(ObjectBundle.ContentType.COMPOSERS),
                Variables.isCollectionSelected(ObjectBundle.ContentType.FOLDERS),
                Variables.isCollectionSelected(ObjectBundle.ContentType.YEARS),
                Variables.isCollectionSelected(ObjectBundle.ContentType.PLAYLISTS));
        // The filters must exist before the buildFilter calls below, because each chip picks one
        // of them straight away.
        filterOnColorFilter = new PorterDuffColorFilter(contentsLayout.getContext().getResources().getColor(R.color.emerald), PorterDuff.Mode.SRC_IN);
        filterOffColorFilter = new PorterDuffColorFilter(contentsLayout.getContext().getResources().getColor(R.color.alizarin), PorterDuff.Mode.SRC_IN);

        contentsLayout.setHorizontalSpacing(view.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin_small));
        contentsLayout.setVerticalSpacing(view.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin_small));

        // Each chip reads its starting state directly from Variables, the same source used to fill
        // contentChecked above.
        contentsLayout.addView(buildFilter(contentsLayout.getContext().getResources().getString(R.string.artist_plural), Variables.isCollectionSelected(ObjectBundle.ContentType.ARTISTS)));
        contentsLayout.addView(buildFilter(contentsLayout.getContext().getResources().getString(R.string.album_plural), Variables.isCollectionSelected(ObjectBundle.ContentType.ALBUMS)));
        contentsLayout.addView(buildFilter(contentsLayout.getContext().getResources().getString(R.string.song_plural), Variables.isCollectionSelected(ObjectBundle.ContentType.SONGS)));
        contentsLayout.addView(buildFilter(contentsLayout.getContext().getResources().getString(R.string.genre_plural), Variables.isCollectionSelected(ObjectBundle.ContentType.GENRES)));
        contentsLayout.addView(buildFilter(contentsLayout.getContext().getResources().getString(R.string.composer_plural), Variables.isCollectionSelected(ObjectBundle.ContentType.COMPOSERS)));
        contentsLayout.addView(buildFilter(contentsLayout.getContext().getResources().getString(R.string.folder_plural), Variables.isCollectionSelected(ObjectBundle.ContentType.FOLDERS)));
        contentsLayout.addView(buildFilter(contentsLayout.getContext().getResources().getString(R.string.year_plural), Variables.isCollectionSelected(ObjectBundle.ContentType.YEARS)));
        contentsLayout.addView(buildFilter(contentsLayout.getContext().getResources().getString(R.string.playlist_plural), Variables.isCollectionSelected(ObjectBundle.ContentType.PLAYLISTS)));
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Returns the chip without adding it to a parent; updateView does that. The label text is also
     * the key the click listener uses to pick the matching setter.
     */
    private View buildFilter(final String text, final boolean isSelected) {
        final View v = LayoutInflater.from(contentsLayout.getContext()).inflate(R.layout.search_filter, contentsLayout, false);
        // The tag holds R.drawable.check when selected and R.drawable.close otherwise. The click
        // listener reads it back as an Integer to learn the chip's current state.
        v.setTag(isSelected ? R.drawable.check : R.drawable.close);
        ((ImageView) v.findViewById(R.id.icon)).setColorFilter(isSelected ? filterOnColorFilter : filterOffColorFilter);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(!isSelected ? R.drawable.close : R.drawable.check);
        ((TextView) v.findViewById(R.id.text)).setText(text);
        // Padding is given as left, top, right, bottom. Selected chips use the plain medium, big
        // and small dimensions, and unselected chips use the matching "_selected" dimensions.
        v.findViewById(R.id.icon).setPadding(
                isSelected ? v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium) : v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium_selected),
                isSelected ? v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_big) : v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_big_selected),
                isSelected ? v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium) : v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium_selected),
                isSelected ? v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_small) : v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_small_selected));

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ret stays false when no label matches, and in that case the chip and the stored
                // flags are left as they are.
                boolean ret = false;
                // The listener only acts when the clicked view is a LinearLayout; for any other
                // view type the tap does nothing.
                if(v instanceof LinearLayout) {
                    // The current state is read from the tag and inverted. For example, a tag of
                    // close gives false, which flips to true, so the collection is being switched
                    // on.
                    boolean isSelected = ((Integer) v.getTag()).intValue() == R.drawable.check;
                    isSelected = !isSelected;
                    // Labels are compared with the localized string resources, so a chip only
                    // reaches a setter if its text equals one of these eight strings.
                    if (text.equals(contentsLayout.getContext().getResources().getString(R.string.artist_plural))) {
                        ret = contentChecked.setArtistsChecked(isSelected);
                    }
                    else if (text.equals(contentsLayout.getContext().getResources().getString(R.string.album_plural))) {
                        ret = contentChecked.setAlbumsChecked(isSelected);

                    }
                    else if (text.equals(contentsLayout.getContext().getResources().getString(R.string.song_plural))) {
                        ret = contentChecked.setSongsChecked(isSelected);

                    }
                    else if (text.equals(contentsLayout.getContext().getResources().getString(R.string.genre_plural))) {
                        ret = contentChecked.setGenresChecked(isSelected);

                    }
                    else if (text.equals(contentsLayout.getContext().getResources().getString(R.string.composer_plural))) {
                        ret = contentChecked.setComposersChecked(isSelected);

                    }
                    else if (text.equals(contentsLayout.getContext().getResources().getString(R.string.folder_plural))) {
                        ret = contentChecked.setFoldersChecked(isSelected);
                    }
                    else if (text.equals(contentsLayout.getContext().getResources().getString(R.string.year_plural))) {
                        ret = contentChecked.setYearsChecked(isSelected);
                    }
                    else if (text.equals(contentsLayout.getContext().getResources().getString(R.string.playlist_plural))) {
                        ret = contentChecked.setPlaylistsChecked(isSelected);
                    }

                    // A false return leaves both the chip and the stored flags unchanged;
                    // ContentChecked's setter decides whether a change is accepted.
                    if (ret) {
                        // Saves all eight flags at once, not only the one that changed.
                        contentChecked.saveAll();
                        // Tag, tint, icon and padding are redrawn with the same rules as
                        // buildFilter. Updating the tag here is what makes the next tap flip back.
                        v.setTag(isSelected ? R.drawable.check : R.drawable.close);
                        ((ImageView) v.findViewById(R.id.icon)).setColorFilter(isSelected ? filterOnColorFilter : filterOffColorFilter);
                        ((ImageView) v.findViewById(R.id.icon)).setImageResource(!isSelected ? R.drawable.close : R.drawable.check);
                        v.findViewById(R.id.icon).setPadding(
                                isSelected ? v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium) : v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium_selected),
                                isSelected ? v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_big) : v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_big_selected),
                                isSelected ? v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium) : v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_medium_selected),
                                isSelected ? v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_small) : v.getContext().getResources().getDimensionPixelSize(R.dimen.search_filter_margin_small_selected));
                    }
                }
            }
        });

        return v;
    }

}
