/*
 * Shows a playlist, or a list of playlists, as a bounce-in screen with a colored header, a title
 * and a "more" button whose popup depends on the playlist type. onCreateView registers on the
 * EventBus, styles the superclass view, and adds a DataFragment for the ObjectBundle to the
 * fragment container. Loading that fragment's data waits for the bounce callback. An ExploreUpdate
 * of the same playlist type refreshes the title from the database and reloads the data. Title,
 * color and bundle are expected to be set through getInstance before the view is created.
 */
package com.velsatra.bard.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.events.ExploreUpdate;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.core.fragments.popup.PopupManager;
import com.velsatra.bard.ui.AutoResizeTextView;
import com.velsatra.bard.util.DatabaseUtils;

import de.greenrobot.event.EventBus;

public class Playlist extends BardBounceInFragment {


    /**
     * Created in onCreateView only when the superclass returns a view; the bounce callback and
     * onEvent both call it.
     */
    private DataFragment dataFragment;
    private int colorRes;
    private String title;
    private ObjectBundle objectBundle;


    {
        setFragmentId(getClass().getSimpleName());
    }


    public static Playlist getInstance(String title, int colorRes, ObjectBundle objectBundle) {
        Playlist playlist = new Playlist();
        playlist.setTitle(title);
        playlist.setColorRes(colorRes);
        playlist.setObjectBundle(objectBundle);
        return playlist;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Register for Event Bus
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registration happens before super.onCreateView, so it takes place even when no view
            // is returned.
            EventBus.getDefault().register(this);
        }

        View root = super.onCreateView(inflater, container, savedInstanceState);

        if (root != null) {
            root.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Three popups: a single personal playlist gets its title and filter id, the
                    // personal playlists list gets the whole bundle, and any other type gets only
                    // the playlist type.
                    if (objectBundle.getPlaylistType() == ObjectBundle.PlaylistType.SINGLE_PERSONAL_PLAYLIST) {
                        PopupManager.createPopup(getBard(), title, objectBundle.getFilterId(), true);
                    } else if (objectBundle.getPlaylistType() == ObjectBundle.PlaylistType.PERSONAL_PLAYLISTS) {
                        PopupManager.createPopup(getBard(), null, objectBundle);
                    } else {
                        PopupManager.createPopup(getBard(), objectBundle.getPlaylistType(), true);
                    }
                }
            });
            // colorRes is a color resource id and is resolved to a color value here.
            root.findViewById(R.id.layout_colored).setBackgroundColor(getResources().getColor(colorRes));
            ((AutoResizeTextView) root.findViewById(R.id.title)).setText(title);

            // Initialize Data Fragment
            dataFragment = DataFragment.getInstance(objectBundle);
            // The transaction commit is asynchronous; data loading is left to the bounce callback
            // instead of happening here.
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, dataFragment, DataFragment.class.getSimpleName()).commit();
        }

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The data is loaded only once the superclass reports that the bounce-in has finished.
        setBouncedCallback(new BouncedCallback() {
            @Override
            public void onBounced() {
                dataFragment.loadData();
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onDestroyView() {

        // Unregister from Event Bus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Unregistering before super.onDestroyView stops events from reaching a fragment whose
        // view is being torn down.
        super.onDestroyView();
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public void setColorRes(int colorRes) {
        this.colorRes = colorRes;
    }


    public void setObjectBundle(ObjectBundle objectBundle) {
        this.objectBundle = objectBundle;
    }


    public void onEvent(ExploreUpdate exploreUpdate) {
        if (exploreUpdate != null) {
            // Only the playlist type is compared, not the filter id, so any update of the same
            // type triggers a reload.
            if (exploreUpdate.getType() == objectBundle.getPlaylistType()) {
                // The filter id is turned into a string by concatenation; for example, 42 becomes
                // "42".
                String newPlaylistName = DatabaseUtils.getPlayListName(getBard(), "" + objectBundle.getFilterId());
                // When no name is found the old title stays, but the data is still reloaded below.
                if (newPlaylistName != null) {
                    title = newPlaylistName;
                    ((TextView) getRoot().findViewById(R.id.title)).setText(newPlaylistName);
                }
                dataFragment.loadData();
            }
        }
    }
}
