/*
 * Holds eight flags for which library collections are shown and persists them through Variables.
 * Each setter refuses a change that would leave all eight unchecked, and returns false when it
 * does. Flags change only in memory until saveAll writes them.
 */
package com.velsatra.bard.core.fragments.contents;

import com.velsatra.bard.util.Variables;

public class ContentChecked {

    /**
     * One flag per collection. saveAll maps each flag to the ObjectBundle.ContentType of the same
     * name.
     */
    private boolean
            artistsChecked,
            albumsChecked,
            songsChecked,
            genresChecked,
            composersChecked,
            foldersChecked,
            yearsChecked,
            playlistsChecked;

    /**
     * The constructor does not enforce the at-least-one rule, so an all-false state can be built.
     * In that state, each setter still accepts true.
     */
    public ContentChecked(
            boolean artistsChecked,
            boolean albumsChecked,
            boolean songsChecked,
            boolean genresChecked,
            boolean composersChecked,
            boolean foldersChecked,
            boolean yearsChecked,
            boolean playlistsChecked) {
        this.artistsChecked = artistsChecked;
        this.albumsChecked = albumsChecked;
        this.songsChecked = songsChecked;
        this.genresChecked = genresChecked;
        this.composersChecked = composersChecked;
        this.foldersChecked = foldersChecked;
        this.yearsChecked = yearsChecked;
        this.playlistsChecked = playlistsChecked;
    }

    public boolean isArtistsChecked() {
        return artistsChecked;
    }

    /**
     * Inside the condition, artistsChecked is the parameter, not the field, while the other seven
     * names are fields. The check therefore asks whether the new value plus the other flags would
     * all be false. Example: only albums checked; setAlbumsChecked(false) is refused, while
     * setArtistsChecked(false) is accepted because albums stays true.
     */
    public boolean setArtistsChecked(boolean artistsChecked) {
        if (!artistsChecked &&
                !albumsChecked &&
                !songsChecked &&
                !genresChecked &&
                !composersChecked &&
                !foldersChecked &&
                !yearsChecked &&
                !playlistsChecked) {
            return false;
        } else {
            this.artistsChecked = artistsChecked;
            return true;
        }
    }

    public boolean isAlbumsChecked() {
        return albumsChecked;
    }

    /**
     * Same rule: the albumsChecked parameter is tested with the other seven fields, so unchecking
     * the last checked collection is refused.
     */
    public boolean setAlbumsChecked(boolean albumsChecked) {
        if (!artistsChecked &&
                !albumsChecked &&
                !songsChecked &&
                !genresChecked &&
                !composersChecked &&
                !foldersChecked &&
                !yearsChecked &&
                !playlistsChecked) {
            return false;
        } else {
            this.albumsChecked = albumsChecked;
            return true;
        }
    }

    public boolean isSongsChecked() {
        return songsChecked;
    }

    /**
     * Same rule for songs: the parameter shadows the field in the test.
     */
    public boolean setSongsChecked(boolean songsChecked) {
        if (!artistsChecked &&
                !albumsChecked &&
                !songsChecked &&
                !genresChecked &&
                !composersChecked &&
                !foldersChecked &&
                !yearsChecked &&
                !playlistsChecked) {
            return false;
        } else {
            this.songsChecked = songsChecked;
            return true;
        }
    }

    public boolean isGenresChecked() {
        return genresChecked;
    }

    /**
     * Same rule for genres: the parameter shadows the field in the test.
     */
    public boolean setGenresChecked(boolean genresChecked) {
        if (!artistsChecked &&
                !albumsChecked &&
                !songsChecked &&
                !genresChecked &&
                !composersChecked &&
                !foldersChecked &&
                !yearsChecked &&
                !playlistsChecked) {
            return false;
        } else {
            this.genresChecked = genresChecked;
            return true;
        }
    }

    public boolean isComposersChecked() {
        return composersChecked;
    }

    /**
     * Same rule for composers: the parameter shadows the field in the test.
     */
    public boolean setComposersChecked(boolean composersChecked) {
        if (!artistsChecked &&
                !albumsChecked &&
                !songsChecked &&
                !genresChecked &&
                !composersChecked &&
                !foldersChecked &&
                !yearsChecked &&
                !playlistsChecked) {
            return false;
        } else {
            this.composersChecked = composersChecked;
            return true;
        }
    }

    public boolean isFoldersChecked() {
        return foldersChecked;
    }

    /**
     * Same rule for folders: the parameter shadows the field in the test.
     */
    public boolean setFoldersChecked(boolean foldersChecked) {
        if (!artistsChecked &&
                !albumsChecked &&
                !songsChecked &&
                !genresChecked &&
                !composersChecked &&
                !foldersChecked &&
                !yearsChecked &&
                !playlistsChecked) {
            return false;
        } else {
            this.foldersChecked = foldersChecked;
            return true;
        }
    }

    public boolean isYearsChecked() {
        return yearsChecked;
    }

    /**
     * Same rule for years: the parameter shadows the field in the test.
     */
    public boolean setYearsChecked(boolean yearsChecked) {
        if (!artistsChecked &&
                !albumsChecked &&
                !songsChecked &&
                !genresChecked &&
                !composersChecked &&
                !foldersChecked &&
                !yearsChecked &&
                !playlistsChecked) {
            return false;
        } else {
            this.yearsChecked = yearsChecked;
            return true;
        }
    }

    public boolean isPlaylistsChecked() {
        return playlistsChecked;
    }

    /**
     * Same rule for playlists: the parameter shadows the field in the test.
     */
    public boolean setPlaylistsChecked(boolean playlistsChecked) {
        if (!artistsChecked &&
                !albumsChecked &&
                !songsChecked &&
                !genresChecked &&
                !composersChecked &&
                !foldersChecked &&
                !yearsChecked &&
                !playlistsChecked) {
            return false;
        } else {
            this.playlistsChecked = playlistsChecked;
            return true;
        }
    }

    /**
     * Writes all eight flags, including unchanged ones, so the stored selection matches this
     * object after the call.
     */
    public void saveAll() {
        Variables.setCollectionSelected(ObjectBundle.ContentType.ARTISTS, artistsChecked);
        Variables.setCollectionSelected(ObjectBundle.ContentType.ALBUMS, albumsChecked);
        Variables.setCollectionSelected(ObjectBundle.ContentType.SONGS, songsChecked);
        Variables.setCollectionSelected(ObjectBundle.ContentType.GENRES, genresChecked);
        Variables.setCollectionSelected(ObjectBundle.ContentType.COMPOSERS, composersChecked);
        Variables.setCollectionSelected(ObjectBundle.ContentType.FOLDERS, foldersChecked);
        Variables.setCollectionSelected(ObjectBundle.ContentType.YEARS, yearsChecked);
        Variables.setCollectionSelected(ObjectBundle.ContentType.PLAYLISTS, playlistsChecked);
    }

}
