/*
 * Builds the app's explore screen: a search bar, five playlist sections (most played, favorites,
 * recently added, recently played, personal), a row of extra buttons and a Facebook like button,
 * each inflated into a placeholder frame of the explore layout. Each section pairs a clickable
 * header, which opens a Playlist fragment on the Bard activity, with a SystemPlaylitsBodyManager
 * that fills the section body and the header's subtitle. The fragment listens on the default
 * EventBus from onCreateView until onDestroyView. ExploreUpdate events refresh one section, while
 * library and albums-per-row events fan out into several ExploreUpdate posts that come back
 * through that same handler.
 */
package com.velsatra.bard.core.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.facebook.share.widget.LikeView;
import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.AlbumsPerRowEvent;
import com.velsatra.bard.core.events.DatabaseUpdateEventDone;
import com.velsatra.bard.core.events.ExploreUpdate;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.core.fragments.contents.ObjectBundle.ContentType;
import com.velsatra.bard.core.fragments.contents.ObjectBundle.FilterType;
import com.velsatra.bard.core.fragments.contents.ObjectBundle.HeaderType;
import com.velsatra.bard.core.fragments.contents.ObjectBundle.PlaylistType;
import com.velsatra.bard.core.fragments.contents.ObjectBundle.ScrollBarType;
import com.velsatra.bard.core.fragments.explore.DatabaseUpdateManager;
import com.velsatra.bard.core.fragments.explore.SystemPlaylitsBodyManager;

import de.greenrobot.event.EventBus;

public class Explore extends BardToggleFragment {

    private View root;
    private Bard bard;
    private ImageView settings;
    /**
     * White SRC_IN filter shared by the settings icon and the R.id.icon image; SRC_IN keeps each
     * icon's shape and replaces its colour.
     */
    private PorterDuffColorFilter settingsIconColorFilter;
    private PorterDuffColorFilter searchColorFilter;
    private PorterDuffColorFilter systemPlaylistIconColorFilter;
    /**
     * Silver filter applied to the R.id.view image of every playlist header.
     */
    private PorterDuffColorFilter viewColorFilter;
    private LayoutInflater layoutInflater;
    private StickyScrollView stickyScrollView;

    /**
     * One manager per section; all are null until onViewCreated runs.
     */
    private SystemPlaylitsBodyManager mostPlayed;
    private SystemPlaylitsBodyManager favorites;
    private SystemPlaylitsBodyManager recentlyAdded;
    private SystemPlaylitsBodyManager recentlyPlayed;
    private SystemPlaylitsBodyManager personal;

    /**
     * Created in onViewCreated and used only by the central button of the extra-buttons row.
     */
    private DatabaseUpdateManager databaseUpdateManager;

    /**
     * The fragment id is the simple class name, "Explore".
     */
    public Explore() {
        setFragmentId(this.getClass().getSimpleName());
    }

    /**
     * Returns a new fragment on every call; nothing is cached.
     */
    public static Explore getInstance() {
        return new Explore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a Bard activity, or this cast throws ClassCastException.
        bard = ((Bard) getActivity());
        root = inflater.inflate(R.layout.explore, null);
        settings = (ImageView) root.findViewById(R.id.settings);
        stickyScrollView = (StickyScrollView) root.findViewById(R.id.super_sticky_scroll_view);
        // Registration is checked first because EventBus throws if the same subscriber registers
        // twice; the matching unregister is in onDestroyView.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        databaseUpdateManager = new DatabaseUpdateManager(getContext());

        // Every build* helper below inflates with this, so it must be set before they run.
        layoutInflater = LayoutInflater.from(bard);

        settingsIconColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        settings.setColorFilter(settingsIconColorFilter);
        ((ImageView) root.findViewById(R.id.icon)).setColorFilter(settingsIconColorFilter);
        settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bard.addFragment(new Settings());
            }
        });

        searchColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        systemPlaylistIconColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        viewColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.silver), PorterDuff.Mode.SRC_IN);

        // The whole inflated search frame is the click target; a tap asks the activity's search
        // component to show itself.
        buildSearchFrame((FrameLayout) root.findViewById(R.id.container_search_frame), new OnClickListener() {
            @Override
            public void onClick(View v) {
                bard.getSearch().showSearch();
            }
        });
        // Each header gets the section colour twice: resolved here for the icon tint, and as a
        // resource id to Playlist.getInstance for the opened screen. Headers must be built before
        // the managers below, which look up the subtitle TextView inside each inflated header;
        // built the other way round, that lookup would find nothing.
        buildPlaylistHeader((FrameLayout) root.findViewById(R.id.container_most_played_header), getResources().getColor(R.color.sun_flower), R.drawable.most_played, R.string.most_played, new OnClickListener() {
            @Override
            public void onClick(View v) {
                bard.addFragment(Playlist.getInstance(getResources().getString(R.string.most_played), R.color.sun_flower, new ObjectBundle(ContentType.SONGS, FilterType.PLAYLISTS, PlaylistType.MOST_PLAYED, HeaderType.NONE, ScrollBarType.NONE, 0)));
            }
        });
        buildPlaylistHeader((FrameLayout) root.findViewById(R.id.container_favorites_header), getResources().getColor(R.color.alizarin), R.drawable.favorites, R.string.favorites, new OnClickListener() {
            @Override
            public void onClick(View v) {
                bard.addFragment(Playlist.getInstance(getResources().getString(R.string.favorites), R.color.alizarin, new ObjectBundle(ContentType.SONGS, FilterType.PLAYLISTS, PlaylistType.FAVORITES, HeaderType.NONE, ScrollBarType.NONE, 0)));
            }
        });
        buildPlaylistHeader((FrameLayout) root.findViewById(R.id.container_recently_added_header), getResources().getColor(R.color.amethyst), R.drawable.recent, R.string.recently_added, new OnClickListener() {
            @Override
            public void onClick(View v) {
                bard.addFragment(Playlist.getInstance(getResources().getString(R.string.recently_added), R.color.amethyst, new ObjectBundle(ContentType.SONGS, FilterType.PLAYLISTS, PlaylistType.RECENTLY_ADDED, HeaderType.NONE, ScrollBarType.NONE, 0)));
            }
        });
        buildPlaylistHeader((FrameLayout) root.findViewById(R.id.container_recently_played_header), getResources().getColor(R.color.peter_river), R.drawable.recent, R.string.recently_played, new OnClickListener() {
            @Override
            public void onClick(View v) {
                bard.addFragment(Playlist.getInstance(getResources().getString(R.string.recently_played), R.color.peter_river, new ObjectBundle(ContentType.SONGS, FilterType.PLAYLISTS, PlaylistType.RECENTLY_PLAYED, HeaderType.NONE, ScrollBarType.NONE, 0)));
            }
        });
        buildPlaylistHeader((FrameLayout) root.findViewById(R.id.container_personal_playlists_header), getResources().getColor(R.color.turquoise), R.drawable.personal_playlists, R.string.personal_playlists, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the four other sections, this one opens with ContentType.PLAYLISTS, so it
                // lists playlists rather than songs.
                bard.addFragment(Playlist.getInstance(getResources().getString(R.string.personal_playlists), R.color.turquoise, new ObjectBundle(ContentType.PLAYLISTS, FilterType.PLAYLISTS, PlaylistType.PERSONAL_PLAYLISTS, HeaderType.NONE, ScrollBarType.NONE, 0)));
            }
        });

        // Each manager gets its body frame and its header's subtitle. update() fills them at once,
        // so the screen shows data without waiting for an ExploreUpdate. The personal section
        // below uses the emerald button background although its header is turquoise.
        mostPlayed = new SystemPlaylitsBodyManager(bard, PlaylistType.MOST_PLAYED, (FrameLayout) root.findViewById(R.id.container_most_played_body), (TextView) root.findViewById(R.id.container_most_played_header).findViewById(R.id.subtitle), R.drawable.most_played, R.drawable.button_normal_sunflower);
        mostPlayed.update();
        favorites = new SystemPlaylitsBodyManager(bard, PlaylistType.FAVORITES, (FrameLayout) root.findViewById(R.id.container_favorites_body), (TextView) root.findViewById(R.id.container_favorites_header).findViewById(R.id.subtitle), R.drawable.favorites, R.drawable.button_normal_alizarin);
        favorites.update();
        recentlyAdded = new SystemPlaylitsBodyManager(bard, PlaylistType.RECENTLY_ADDED, (FrameLayout) root.findViewById(R.id.container_recently_added_body), (TextView) root.findViewById(R.id.container_recently_added_header).findViewById(R.id.subtitle), R.drawable.recent, R.drawable.button_normal_amethyst);
        recentlyAdded.update();
        recentlyPlayed = new SystemPlaylitsBodyManager(bard, PlaylistType.RECENTLY_PLAYED, (FrameLayout) root.findViewById(R.id.container_recently_played_body), (TextView) root.findViewById(R.id.container_recently_played_header).findViewById(R.id.subtitle), R.drawable.recent, R.drawable.button_normal_peter_river);
        recentlyPlayed.update();
        personal = new SystemPlaylitsBodyManager(bard, PlaylistType.PERSONAL_PLAYLISTS, (FrameLayout) root.findViewById(R.id.container_personal_playlists_body), (TextView) root.findViewById(R.id.container_personal_playlists_header).findViewById(R.id.subtitle), R.drawable.personal_playlists, R.drawable.button_normal_emerald);
        personal.update();

        buildStuffLayout((FrameLayout) root.findViewById(R.id.container_stuff_layout));
        buildFacebookFrame((FrameLayout) root.findViewById(R.id.container_facebook));
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register in onCreateView, so a view that is destroyed and recreated can
        // register again.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void buildSearchFrame(ViewGroup parent, OnClickListener searchEvent) {
        View v;
        // The parent is passed with attachToRoot false, so the parent's layout params apply and
        // the addView below does the attaching.
        v = layoutInflater.inflate(R.layout.explore_search_frame, parent, false);
        ((ImageView) v.findViewById(R.id.image)).setColorFilter(searchColorFilter);
        v.setOnClickListener(searchEvent);
        parent.addView(v);
    }

    /**
     * color is a resolved color value, because callers pass getColor results. It is the last
     * filter set on the image, so it replaces the white systemPlaylistIconColorFilter.
     */
    private void buildPlaylistHeader(ViewGroup parent, int color, int imageRes, int titleRes, OnClickListener viewEvent) {
        View v;
        v = layoutInflater.inflate(R.layout.explore_playlist_header, parent, false);
        // The whole header row takes the click, not just the title.
        v.setOnClickListener(viewEvent);
        ((ImageView) v.findViewById(R.id.image)).setColorFilter(systemPlaylistIconColorFilter);
        ((ImageView) v.findViewById(R.id.image)).setImageResource(imageRes);
        ((TextView) v.findViewById(R.id.title)).setText(titleRes);
        ((ImageView) v.findViewById(R.id.view)).setColorFilter(viewColorFilter);
        ((ImageView) v.findViewById(R.id.image)).setColorFilter(color);
        parent.addView(v);
    }

    private void buildStuffLayout(ViewGroup parent) {
        View v;
        v = layoutInflater.inflate(R.layout.explore_stuff_layout, parent, false);
        v.findViewById(R.id.button_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.velsatra.bard"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app store is installed to open the page.
                }
            }
        });
        v.findViewById(R.id.button_central).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the database update manager first, then asks the activity to refresh its
                // library.
                databaseUpdateManager.update();
                bard.updateLibrary();
            }
        });
        v.findViewById(R.id.button_right).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bard.addFragment(Tour.getInstance(false));
            }
        });
        parent.addView(v);
    }

    private void buildFacebookFrame(ViewGroup parent) {
        View v;
        v = layoutInflater.inflate(R.layout.explore_facebook, parent, false);
        ((LikeView) v.findViewById(R.id.like_view)).setObjectIdAndType("https://www.facebook.com/example-page/", LikeView.ObjectType.PAGE);
        parent.addView(v);
    }

    public void scrollToTop() {
        // Scrolls the sticky container back to its origin on both axes.
        stickyScrollView.scrollTo(0, 0);
    }

    /**
     * A null event is ignored, and types without a section reach default and do nothing.
     * SINGLE_PERSONAL_PLAYLIST refreshes the whole personal section, since there is no
     * per-playlist manager here.
     */
    public void onEvent(ExploreUpdate exploreUpdate) {
        if (exploreUpdate != null) {
            switch (exploreUpdate.getType()) {
                case MOST_PLAYED:
                    mostPlayed.update();
                    break;
                case FAVORITES:
                    favorites.update();
                    break;
                case RECENTLY_ADDED:
                    recentlyAdded.update();
                    break;
                case RECENTLY_PLAYED:
                    recentlyPlayed.update();
                    break;
                case PERSONAL_PLAYLISTS:
                    personal.update();
                    break;
                case SINGLE_PERSONAL_PLAYLIST:
                    personal.update();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Refreshes every section by posting one ExploreUpdate per type. Because both
     * PERSONAL_PLAYLISTS and SINGLE_PERSONAL_PLAYLIST are posted, personal.update() runs twice.
     */
    public void onEvent(DatabaseUpdateEventDone databaseUpdateEventDone) {
        EventBus.getDefault().post(new ExploreUpdate(PlaylistType.MOST_PLAYED));
        EventBus.getDefault().post(new ExploreUpdate(PlaylistType.FAVORITES));
        EventBus.getDefault().post(new ExploreUpdate(PlaylistType.RECENTLY_ADDED));
        EventBus.getDefault().post(new ExploreUpdate(PlaylistType.RECENTLY_PLAYED));
        EventBus.getDefault().post(new ExploreUpdate(PlaylistType.PERSONAL_PLAYLISTS));
        EventBus.getDefault().post(new ExploreUpdate(PlaylistType.SINGLE_PERSONAL_PLAYLIST));
    }

    /**
     * Only the four song sections are refreshed here; the personal section is left as it is.
     */
    public void onEvent(AlbumsPerRowEvent albumsPerRowEvent) {
        EventBus.getDefault().post(new ExploreUpdate(PlaylistType.MOST_PLAYED));
        EventBus.getDefault().post(new ExploreUpdate(PlaylistType.FAVORITES));
        EventBus.getDefault().post(new ExploreUpdate(PlaylistType.RECENTLY_ADDED));
        EventBus.getDefault().post(new ExploreUpdate(PlaylistType.RECENTLY_PLAYED));
    }

    /**
     * These getters let other code reach the section managers directly; each returns null before
     * onViewCreated.
     */
    public SystemPlaylitsBodyManager getMostPlayed() {
        return mostPlayed;
    }

    public SystemPlaylitsBodyManager getFavorites() {
        return favorites;
    }

    public SystemPlaylitsBodyManager getRecentlyAdded() {
        return recentlyAdded;
    }

    public SystemPlaylitsBodyManager getRecentlyPlayed() {
        return recentlyPlayed;
    }

    public SystemPlaylitsBodyManager getPersonal() {
        return personal;
    }
}
