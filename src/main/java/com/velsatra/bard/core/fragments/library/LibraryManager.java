/*
 * Builds the list of library tabs from the collections the user has enabled, and checks whether
 * their titles fit across the screen. getLibraryComponents tests each content type in a fixed
 * order (artists, albums, songs, genres, composers, folders, years, playlists). For each selected
 * type it creates a DataFragment and wraps it in a LibraryComponent. exceedScreenWidth takes such
 * a list, sums the measured widths of the upper-cased titles in a sample TextView, and compares
 * the total with Config.PX_WIDTH.
 */
package com.velsatra.bard.core.fragments.library;

import android.content.Context;
import android.widget.TextView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.fragments.DataFragment;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Variables;

import java.util.ArrayList;

public class LibraryManager {

    /**
     * Each component's position is fragments.size() read before its add, so positions run 0, 1, 2
     * over the selected types only. For example, with artists disabled, albums gets position 0 and
     * songs 1. The list is empty when no collection is selected, and every call creates fresh
     * fragments.
     */
    public static ArrayList<LibraryComponent> getLibraryComponents(Context context) {
        ArrayList<LibraryComponent> fragments = new ArrayList<>();

        // ARTISTS
        if (Variables.isCollectionSelected(ObjectBundle.ContentType.ARTISTS)) {
            // Plain collections all pass NONE for filter, playlist type, header and scroll bar,
            // and -1 as the last bundle argument; only the playlists block below differs.
            fragments.add(new LibraryComponent(
                    DataFragment.getInstance(new ObjectBundle(ObjectBundle.ContentType.ARTISTS,
                            ObjectBundle.FilterType.NONE,
                            ObjectBundle.PlaylistType.NONE,
                            ObjectBundle.HeaderType.NONE,
                            ObjectBundle.ScrollBarType.NONE, -1)),
                    fragments.size(),
                    context.getResources().getString(R.string.artist_plural),
                    R.drawable.check));
        }

        // ALBUMS
        if (Variables.isCollectionSelected(ObjectBundle.ContentType.ALBUMS)) {
            fragments.add(new LibraryComponent(
                    DataFragment.getInstance(new ObjectBundle(ObjectBundle.ContentType.ALBUMS,
                            ObjectBundle.FilterType.NONE,
                            ObjectBundle.PlaylistType.NONE,
                            ObjectBundle.HeaderType.NONE,
                            ObjectBundle.ScrollBarType.NONE, -1)),
                    fragments.size(),
                    context.getResources().getString(R.string.album_plural),
                    R.drawable.check));
        }

        // SONGS
        if (Variables.isCollectionSelected(ObjectBundle.ContentType.SONGS)) {
            fragments.add(new LibraryComponent(
                    DataFragment.getInstance(new ObjectBundle(ObjectBundle.ContentType.SONGS,
                            ObjectBundle.FilterType.NONE,
                            ObjectBundle.PlaylistType.NONE,
                            ObjectBundle.HeaderType.NONE,
                            ObjectBundle.ScrollBarType.NONE, -1)),
                    fragments.size(),
                    context.getResources().getString(R.string.song_plural),
                    R.drawable.check));
        }

        // GENRES
        if (Variables.isCollectionSelected(ObjectBundle.ContentType.GENRES)) {
            fragments.add(new LibraryComponent(
                    DataFragment.getInstance(new ObjectBundle(ObjectBundle.ContentType.GENRES,
                            ObjectBundle.FilterType.NONE,
                            ObjectBundle.PlaylistType.NONE,
                            ObjectBundle.HeaderType.NONE,
                            ObjectBundle.ScrollBarType.NONE, -1)),
                    fragments.size(),
                    context.getResources().getString(R.string.genre_plural),
                    R.drawable.check));
        }

        // COMPOSERS
        if (Variables.isCollectionSelected(ObjectBundle.ContentType.COMPOSERS)) {
            fragments.add(new LibraryComponent(
                    DataFragment.getInstance(new ObjectBundle(ObjectBundle.ContentType.COMPOSERS,
                            ObjectBundle.FilterType.NONE,
                            ObjectBundle.PlaylistType.NONE,
                            ObjectBundle.HeaderType.NONE,
                            ObjectBundle.ScrollBarType.NONE, -1)),
                    fragments.size(),
                    context.getResources().getString(R.string.composer_plural),
                    R.drawable.check));
        }

        // FOLDERS
        if (Variables.isCollectionSelected(ObjectBundle.ContentType.FOLDERS)) {
            fragments.add(new LibraryComponent(
                    DataFragment.getInstance(new ObjectBundle(ObjectBundle.ContentType.FOLDERS,
                            ObjectBundle.FilterType.NONE,
                            ObjectBundle.PlaylistType.NONE,
                            ObjectBundle.HeaderType.NONE,
                            ObjectBundle.ScrollBarType.NONE, -1)),
                    fragments.size(),
                    context.getResources().getString(R.string.folder_plural),
                    R.drawable.check));
        }

        // YEARS
        if (Variables.isCollectionSelected(ObjectBundle.ContentType.YEARS)) {
            fragments.add(new LibraryComponent(
                    DataFragment.getInstance(new ObjectBundle(ObjectBundle.ContentType.YEARS,
                            ObjectBundle.FilterType.NONE,
                            ObjectBundle.PlaylistType.NONE,
                            ObjectBundle.HeaderType.NONE,
                            ObjectBundle.ScrollBarType.NONE, -1)),
                    fragments.size(),
                    context.getResources().getString(R.string.year_plural),
                    R.drawable.check));
        }

        // PLAYLISTS
        if (Variables.isCollectionSelected(ObjectBundle.ContentType.PLAYLISTS)) {
            // Playlists are the only tab built with a PLAYLISTS filter, the PERSONAL_PLAYLISTS
            // type and Config.PLAYLIST_DATA_FRAGMENT_FORCE_LOADED_ID in place of -1.
            fragments.add(new LibraryComponent(
                    DataFragment.getInstance(new ObjectBundle(ObjectBundle.ContentType.PLAYLISTS,
                            ObjectBundle.FilterType.PLAYLISTS,
                            ObjectBundle.PlaylistType.PERSONAL_PLAYLISTS,
                            ObjectBundle.HeaderType.NONE,
                            ObjectBundle.ScrollBarType.NONE, Config.PLAYLIST_DATA_FRAGMENT_FORCE_LOADED_ID)),
                    fragments.size(),
                    context.getResources().getString(R.string.playlist_plural),
                    R.drawable.check));
        }

        // The list order follows the order of the checks above, whatever order the collections
        // were selected in.
        return fragments;
    }

    /**
     * Uses the caller's TextView as a measuring tool, overwriting its text with each title in
     * turn, so it should be a view whose displayed text does not matter. A null or empty list
     * returns false without touching the view. Titles are upper-cased before measuring, which can
     * make them wider than they are as stored.
     */
    public static boolean exceedScreenWidth(Context context, TextView test, ArrayList<LibraryComponent> pages) {
        if (pages == null || pages.size() == 0){
            return Boolean.FALSE;
        }

        int totalWidth = 0;
        for (int i = 0 ; i < pages.size() ; i++) {
            String item = pages.get(i).getTitle().toUpperCase();
            test.setText(item);
            // Both specs are 0, which encodes MeasureSpec.UNSPECIFIED, so the view reports the
            // full width its text wants rather than a width clipped to a parent.
            test.measure(0, 0);
            // Widths are summed with no spacing or padding between tabs. For example, titles
            // measuring 200, 180 and 220 px give 600, which exceeds a PX_WIDTH of 540.
            totalWidth += test.getMeasuredWidth();
        }

        // The comparison is strict, so a total exactly equal to the screen width counts as
        // fitting.
        if (totalWidth > Config.PX_WIDTH) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

}
