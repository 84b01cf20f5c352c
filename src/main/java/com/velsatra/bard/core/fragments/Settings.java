/*
 * Settings screen fragment. onCreateView sets the title, hides the more button and registers with
 * EventBus. Once the bounce-in ends, a callback inflates the settings layout, fills in the app
 * name and version, draws the library size bars and adds each setting row followed by a separator.
 * A DatabaseUpdateEventDone event redraws the bars with fresh counts. onDestroyView unregisters
 * and, unless setJumpUpdateOnDestroy(true) was called since the view was created, refreshes
 * library collections and search filters and posts events carrying the current albums-per-row,
 * alphabetical-sections, queue-disk and queue-lock values.
 */
package com.velsatra.bard.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.events.AlbumsPerRowEvent;
import com.velsatra.bard.core.events.AlphabeticalSectionsToggledEvent;
import com.velsatra.bard.core.events.DatabaseUpdateEventDone;
import com.velsatra.bard.core.events.QueueDiskToggledEvent;
import com.velsatra.bard.core.events.QueueLockToggleEvent;
import com.velsatra.bard.core.fragments.settings.AlbumsPerRow;
import com.velsatra.bard.core.fragments.settings.AlphabeticalSectionsToggle;
import com.velsatra.bard.core.fragments.settings.CleverGenre;
import com.velsatra.bard.core.fragments.settings.CleverHeadphones;
import com.velsatra.bard.core.fragments.settings.CleverIncomingCall;
import com.velsatra.bard.core.fragments.settings.DiskRotation;
import com.velsatra.bard.core.fragments.settings.ForceCloseService;
import com.velsatra.bard.core.fragments.settings.LibraryCollections;
import com.velsatra.bard.core.fragments.settings.QueueLock;
import com.velsatra.bard.core.fragments.settings.ViewLanguage;
import com.velsatra.bard.core.fragments.settings.ViewVersionNotes;
import com.velsatra.bard.core.fragments.settings.WakeLock;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Debug;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

public class Settings extends BardBounceInFragment {
    private LinearLayout settingsBody;

    /**
     * Holds this fragment for the anonymous BouncedCallback, where `this` would mean the callback,
     * so it can be handed to ViewLanguage; set in onCreateView.
     */
    private Settings instance;

    private FrameLayout fragmentContainer;

    /**
     * Set to false in onCreateView and again at the end of every onDestroyView, so one
     * setJumpUpdateOnDestroy(true) skips the refresh for a single teardown only.
     */
    private boolean jumpUpdateOnDestroy;

    public Settings() {
        setFragmentId(getClass().getSimpleName());
    }

    /**
     * Returns a new fragment on each call, not a shared one.
     */
    public static Settings getInstance() {
        return new Settings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        jumpUpdateOnDestroy = false;

        // The root from the superclass may be null, so the view lookups below are guarded and
        // fragmentContainer stays unset in that case.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        if (root != null) {
            ((AutoResizeTextView) root.findViewById(R.id.title)).setText(getResources().getString(R.string.settings));

            root.findViewById(R.id.more).setVisibility(View.GONE);

            fragmentContainer = (FrameLayout) root.findViewById(R.id.fragment_container);
        }

        // The check keeps the same subscriber from being registered twice when the view is
        // recreated without an unregister in between.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Settings content is built only after the bounce finishes. Until then the count views do
        // not exist, so a database event that arrives early finds nothing to update.
        setBouncedCallback(new BouncedCallback() {
            @Override
            public void onBounced() {
                // attachToRoot is true, so the settings layout goes straight into
                // fragmentContainer and getRoot() lookups can find its views.
                LayoutInflater.from(fragmentContainer.getContext()).inflate(R.layout.settings,
                        fragmentContainer,
                        true);

                ((TextView) getRoot().findViewById(R.id.app_name)).setText(getResources()
                        .getString(R.string.app_full_name));
                ((TextView) getRoot().findViewById(R.id.app_version)).setText(getResources().getString(R.string.app_version_prefix) + " "
                        + getResources().getString(R.string.app_version_name) + Config.MIDDLE_DOT
                        + getResources().getString(R.string.app_version_build) + " "
                        + getResources().getString(R.string.app_version_code));

                updateLibrarySizeLabels();

                // settingsBody must be assigned before the first getSeparator() call, which takes
                // its context and parent from it.
                settingsBody = (LinearLayout) getRoot().findViewById(R.id.settings_body);

                // Rows appear in the order they are added, each followed by a separator, including
                // the last row.
                settingsBody.addView(new LibraryCollections(settingsBody).getView());
                settingsBody.addView(getSeparator());
                settingsBody.addView(new AlbumsPerRow(settingsBody).getView());
                settingsBody.addView(getSeparator());
                settingsBody.addView(new AlphabeticalSectionsToggle(settingsBody).getView());
                settingsBody.addView(getSeparator());
                settingsBody.addView(new DiskRotation(settingsBody).getView());
                settingsBody.addView(getSeparator());
                settingsBody.addView(new CleverGenre(settingsBody).getView());
                settingsBody.addView(getSeparator());
                settingsBody.addView(new CleverHeadphones(settingsBody).getView());
                settingsBody.addView(getSeparator());
                settingsBody.addView(new CleverIncomingCall(settingsBody).getView());
                settingsBody.addView(getSeparator());
                settingsBody.addView(new ForceCloseService(settingsBody).getView());
                settingsBody.addView(getSeparator());
                settingsBody.addView(new QueueLock(settingsBody).getView());
                settingsBody.addView(getSeparator());
                // Unlike the other rows, this one is also given the activity and this fragment
                // through instance.
                settingsBody.addView(new ViewLanguage(getBard(), instance, settingsBody).getView());
                settingsBody.addView(getSeparator());
                settingsBody.addView(new WakeLock(settingsBody).getView());
                settingsBody.addView(getSeparator());
                settingsBody.addView(new ViewVersionNotes(getBard(), settingsBody).getView());
                settingsBody.addView(getSeparator());
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        Debug.log("JUMP UPDATE ON DESTROY : " + jumpUpdateOnDestroy);

        // With the flag left false, for example after the user changed albums per row, listeners
        // get the stored settings values as soon as the screen closes.
        if (!jumpUpdateOnDestroy) {
            getBard().getMenu().getLibrary().updateCollections();
            getBard().getSearch().refreshFilters();
            EventBus.getDefault().post(new AlbumsPerRowEvent(Variables.getAlbumsPerRow()));
            EventBus.getDefault().post(new AlphabeticalSectionsToggledEvent(Variables.isAlphabeticalSections()));
            EventBus.getDefault().post(new QueueDiskToggledEvent(Variables.isDiskToggled()));
            EventBus.getDefault().post(new QueueLockToggleEvent(Variables.isQueueLock()));
        }

        jumpUpdateOnDestroy = false;
    }

    private View getSeparator() {
        // Inflated with settingsBody as parent but not attached, so it gets LinearLayout params
        // and the caller's addView attaches it.
        return LayoutInflater.from(settingsBody.getContext()).inflate(R.layout.separator_line, settingsBody, false);
    }

    public void setJumpUpdateOnDestroy(boolean jumpUpdateOnDestroy) {
        this.jumpUpdateOnDestroy = jumpUpdateOnDestroy;
    }

    /**
     * EventBus delivers this because the fragment registered in onCreateView; it redraws the bars
     * with the new counts.
     */
    public void onEvent(DatabaseUpdateEventDone databaseUpdateEventDone) {
        updateLibrarySizeLabels();
    }

    /**
     * Does nothing until the bounce has inflated the count views. sizes, parents and the labels
     * share one index order: artists, albums, songs, genres, composers, folders, years, playlists.
     */
    public void updateLibrarySizeLabels() {
        // The null check on artists_count is how the method tells whether the bounce has inflated
        // the settings content yet.
        if (getRoot() != null && getRoot().findViewById(R.id.artists_count) != null) {
            int[] sizes = new int[8];
            LinearLayout[] parents = {(LinearLayout) getRoot().findViewById(R.id.artists_count).getParent(),
                    (LinearLayout) getRoot().findViewById(R.id.albums_count).getParent(),
                    (LinearLayout) getRoot().findViewById(R.id.songs_count).getParent(),
                    (LinearLayout) getRoot().findViewById(R.id.genres_count).getParent(),
                    (LinearLayout) getRoot().findViewById(R.id.composers_count).getParent(),
                    (LinearLayout) getRoot().findViewById(R.id.folders_count).getParent(),
                    (LinearLayout) getRoot().findViewById(R.id.years_count).getParent(),
                    (LinearLayout) getRoot().findViewById(R.id.playlists_count).getParent()};

            sizes[0] = Config.database.getArtistCount();
            sizes[1] = Config.database.getAlbumCount();
            sizes[2] = Config.database.getSongCount();
            sizes[3] = Config.database.getGenreCount();
            sizes[4] = Config.database.getComposerCount();
            sizes[5] = Config.database.getFolderCount();
            sizes[6] = Config.database.getYearCount();
            sizes[7] = Config.database.getPlaylistCount();

            // Finds the first largest count; strict > keeps the earliest index on ties, and with
            // all counts zero item stays 0.
            int item = 0;
            int max = 0;

            for (int j = 0; j < sizes.length; j++) {
                if (sizes[j] > max) {
                    max = sizes[j];
                    item = j;
                }
            }

            int contentSize = getResources().getDimensionPixelSize(R.dimen.settings_library_dimension_bar_max_size);
            int padding = getResources().getDimensionPixelSize(R.dimen.default_margin_small);
            int margin = getResources().getDimensionPixelSize(R.dimen.default_margin);

            // Each bar's length is proportional to the largest collection
            for (int j = 0; j < sizes.length; j++) {
                float size;

                // Example with contentSize 200 and margin 16: counts {50, 100, 200, …} give songs
                // (the max) 216, artists 16 + 200*50/200 = 66 and albums 116. When every count is
                // zero, index 0 still gets 216, the others get 16, and the division by zero is
                // never reached.
                if (j == item)
                    size = margin + contentSize;
                else if (sizes[item] == 0)
                    size = margin;
                else
                    size = margin + (float) contentSize * sizes[j] / sizes[item];

                // The bar length is applied as left padding, truncated to int; the right padding
                // stays at margin and top and bottom use the small padding.
                parents[j].setPadding((int) size, padding, margin, padding);
            }

            ((TextView) getRoot().findViewById(R.id.artists_count)).setText(String.valueOf(sizes[0]));
            ((TextView) getRoot().findViewById(R.id.albums_count)).setText(String.valueOf(sizes[1]));
            ((TextView) getRoot().findViewById(R.id.songs_count)).setText(String.valueOf(sizes[2]));
            ((TextView) getRoot().findViewById(R.id.genres_count)).setText(String.valueOf(sizes[3]));
            ((TextView) getRoot().findViewById(R.id.composers_count)).setText(String.valueOf(sizes[4]));
            ((TextView) getRoot().findViewById(R.id.folders_count)).setText(String.valueOf(sizes[5]));
            ((TextView) getRoot().findViewById(R.id.years_count)).setText(String.valueOf(sizes[6]));
            ((TextView) getRoot().findViewById(R.id.playlists_count)).setText(String.valueOf(sizes[7]));
        }
    }
}
