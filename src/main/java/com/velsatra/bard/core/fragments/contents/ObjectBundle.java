/*
 * Carries a description of which music-library content to show (what kind of items, what they are
 * filtered by, which playlist, header and scroll-bar style, and the id of the filtering item) and
 * turns it into a database Cursor. An instance is built directly or from createEmpty, flattened
 * into an Android Bundle by createBundleFromNavigationBundle, and rebuilt by
 * createNavigationBundleFromBundle, with enums stored as ordinals. makeRawQuery then picks a
 * query: fixed SQL for the built-in song playlists, MediaStore queries for personal playlists, or
 * SQL assembled from getTableName, getWhereClause and getOrderClause for everything else.
 */
package com.velsatra.bard.core.fragments.contents;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Debug;

public class ObjectBundle {

    // Content Type
    public enum ContentType {
        PLAYLISTS,
        ARTISTS,
        ALBUMS,
        SONGS,
        GENRES,
        COMPOSERS,
        FOLDERS,
        YEARS,
        NONE
    }

    // Filter Type
    public enum FilterType {
        PLAYLISTS,
        ARTISTS,
        ALBUMS,
        GENRES,
        COMPOSERS,
        FOLDERS,
        YEARS,
        NONE
    }

    // Playlist Type
    public enum PlaylistType {
        RECENTLY_ADDED,
        MOST_PLAYED,
        FAVORITES,
        RECENTLY_PLAYED,
        PERSONAL_PLAYLISTS,
        SINGLE_PERSONAL_PLAYLIST,
        NONE
    }

    // Header Type
    public enum HeaderType {
        STICKY,
        NONE
    }

    // scroll bar Type
    public enum ScrollBarType {
        FAST,
        NONE
    }

    private ContentType contentType;
    private FilterType filterType;
    private PlaylistType playlistType;
    private HeaderType headerType;
    private ScrollBarType scrollBarType;
    /**
     * Id of the item named by filterType (for example an album id, or a MediaStore playlist id for
     * SINGLE_PERSONAL_PLAYLIST); createEmpty sets it to -1.
     */
    private int filterId;

    public ObjectBundle(ContentType contentType, FilterType filterType, PlaylistType playlistType, HeaderType headerType, ScrollBarType scrollBarType, int filterId) {
        this.contentType = contentType;
        this.filterType = filterType;
        this.playlistType = playlistType;
        this.headerType = headerType;
        this.scrollBarType = scrollBarType;
        this.filterId = filterId;

    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public PlaylistType getPlaylistType() {
        return playlistType;
    }

    public void setPlaylistType(PlaylistType playlistType) {
        this.playlistType = playlistType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public HeaderType getHeaderType() {
        return headerType;
    }

    public void setHeaderType(HeaderType headerType) {
        this.headerType = headerType;
    }

    public ScrollBarType getScrollBarType() {
        return scrollBarType;
    }

    public void setScrollBarType(ScrollBarType scrollBarType) {
        this.scrollBarType = scrollBarType;
    }

    /**
     * Every enum is NONE and filterId is -1; createNavigationBundleFromBundle starts from this, so
     * any key missing from a Bundle keeps these defaults.
     */
    public static ObjectBundle createEmpty() {
        return new ObjectBundle(ContentType.NONE, FilterType.NONE, PlaylistType.NONE, HeaderType.NONE, ScrollBarType.NONE, -1);
    }

    /**
     * Each enum is written as its ordinal, so reordering or inserting enum constants changes which
     * value a stored int maps back to. A null argument yields an empty Bundle, which
     * createNavigationBundleFromBundle turns back into the createEmpty values.
     */
    public static Bundle createBundleFromNavigationBundle(ObjectBundle objectBundle){

        Bundle bundle = new Bundle();

        if (objectBundle != null) {
            bundle.putInt("ObjectContentType", objectBundle.getContentType().ordinal());
            bundle.putInt("ObjectFilterType", objectBundle.getFilterType().ordinal());
            bundle.putInt("ObjectPlaylistType", objectBundle.getPlaylistType().ordinal());
            bundle.putInt("ObjectHeaderType", objectBundle.getHeaderType().ordinal());
            bundle.putInt("ObjectScrollBarType", objectBundle.getScrollBarType().ordinal());
            bundle.putInt("ObjectFilterId", objectBundle.getFilterId());
        }

        return bundle;

    }

    /**
     * Reverses createBundleFromNavigationBundle by indexing values() with the stored ordinal; e.g.
     * "ObjectContentType" = 3 gives ContentType.SONGS. A null Bundle or an absent key leaves that
     * field at its createEmpty default.
     */
    public static ObjectBundle createNavigationBundleFromBundle(Bundle bundle){

        ObjectBundle objectBundle = ObjectBundle.createEmpty();

        if (bundle != null){

            if (bundle.containsKey("ObjectContentType")) {
                objectBundle.setContentType(ContentType.values()[bundle.getInt("ObjectContentType")]);
            }

            if (bundle.containsKey("ObjectFilterType")) {
                objectBundle.setFilterType(FilterType.values()[bundle.getInt("ObjectFilterType")]);
            }

            if (bundle.containsKey("ObjectPlaylistType")) {
                objectBundle.setPlaylistType(PlaylistType.values()[bundle.getInt("ObjectPlaylistType")]);
            }

            if (bundle.containsKey("ObjectHeaderType")) {
                objectBundle.setHeaderType(HeaderType.values()[bundle.getInt("ObjectHeaderType")]);
            }

            if (bundle.containsKey("ObjectScrollBarType")) {
                objectBundle.setScrollBarType(ScrollBarType.values()[bundle.getInt("ObjectScrollBarType")]);
            }

            if (bundle.containsKey("ObjectFilterId")) {
                objectBundle.setFilterId(bundle.getInt("ObjectFilterId"));
            }
        }

        return objectBundle;

    }

    /**
     * True for SONGS, GENRES, COMPOSERS, FOLDERS, YEARS and PLAYLISTS; false for ARTISTS, ALBUMS,
     * NONE and for a null argument.
     */
    public static boolean isListMode(ObjectBundle objectBundle){
        return (objectBundle != null && (
            objectBundle.getContentType() == ObjectBundle.ContentType.SONGS ||
            objectBundle.getContentType() == ObjectBundle.ContentType.GENRES ||
            objectBundle.getContentType() == ObjectBundle.ContentType.COMPOSERS ||
            objectBundle.getContentType() == ObjectBundle.ContentType.FOLDERS ||
            objectBundle.getContentType() == ObjectBundle.ContentType.YEARS ||
            objectBundle.getContentType() == ObjectBundle.ContentType.PLAYLISTS));
    }

    /**
     * Writes each field through Debug.log, one line per field, labelled with the same names used
     * as Bundle keys.
     */
    public static void print(ObjectBundle objectBundle){

        Debug.log("ObjectContentType : " + objectBundle.getContentType().toString());
        Debug.log("ObjectFilterType : " + objectBundle.getFilterType().toString());
        Debug.log("ObjectPlaylistType : " + objectBundle.getPlaylistType().toString());
        Debug.log("ObjectHeaderType : " + objectBundle.getHeaderType().toString());
        Debug.log("ObjectScrollBarType : " + objectBundle.getScrollBarType().toString());
        Debug.log("ObjectFilterId : " + objectBundle.getFilterId());

    }

    /**
     * Maps a data-provider type onto the matching ContentType; any type without a case here
     * becomes NONE.
     */
    public static ContentType transformInContentType(AbstractDataProvider.Type type){

        ContentType contentType;

        switch (type){
            case LIST_ARTIST:
                contentType = ContentType.ARTISTS;
                break;

            case GRID_ALBUM:
                contentType = ContentType.ALBUMS;
                break;

            case LIST_SONG:
                contentType = ContentType.SONGS;
                break;

            case LIST_GENRE:
                contentType = ContentType.GENRES;
                break;

            case LIST_COMPOSER:
                contentType = ContentType.COMPOSERS;
                break;

            case LIST_FOLDER:
                contentType = ContentType.FOLDERS;
                break;

            case LIST_YEAR:
                contentType = ContentType.YEARS;
                break;

            case LIST_PLAYLIST:
                contentType = ContentType.PLAYLISTS;
                break;

            default:
                contentType = ContentType.NONE;
                break;
        }

        return contentType;
    }

    /**
     * Same mapping as transformInContentType except LIST_SONG has no case, so it falls to NONE
     * because FilterType has no SONGS value.
     */
    public static FilterType transformInFilterType(AbstractDataProvider.Type type){

        FilterType filterType;

        switch (type){

            case LIST_ARTIST:
                filterType = FilterType.ARTISTS;
                break;

            case GRID_ALBUM:
                filterType = FilterType.ALBUMS;
                break;

            case LIST_GENRE:
                filterType = FilterType.GENRES;
                break;

            case LIST_COMPOSER:
                filterType = FilterType.COMPOSERS;
                break;

            case LIST_FOLDER:
                filterType = FilterType.FOLDERS;
                break;

            case LIST_YEAR:
                filterType = FilterType.YEARS;
                break;

            case LIST_PLAYLIST:
                filterType = FilterType.PLAYLISTS;
                break;

            default:
                filterType = FilterType.NONE;
                break;
        }

        return filterType;
    }

    /**
     * Songs filtered by album are ordered by track number; every other combination is sorted
     * case-insensitively by LOWER(NormalizedName). The leading space lets the result be appended
     * directly after a table name or WHERE clause.
     */
    public static String getOrderClause(ContentType contentType, FilterType filterType){

        String orderClause = " ORDER BY LOWER(NormalizedName) ASC";

        if (contentType == ContentType.SONGS && filterType == FilterType.ALBUMS) {
            orderClause = " ORDER BY Track ASC";
        }

        return orderClause;

    }

    /**
     * ARTISTS and ALBUMS filter on the column directly. For GENRES, COMPOSERS, FOLDERS and YEARS,
     * album lists go through a subquery on Songs, because the filtering id is matched on the Songs
     * table rather than on Albums: ALBUMS filtered by GENRES with id 7 gives " WHERE Id IN (SELECT
     * AlbumId FROM Songs WHERE GenreId=7)", while SONGS filtered the same way gives " WHERE
     * GenreId=7". PLAYLISTS and NONE leave the clause empty, so no rows are excluded.
     */
    public static String getWhereClause(ContentType contentType, FilterType filterType, int filterId){

        String whereClause = "";

        switch (filterType){

            case ARTISTS:
                whereClause = " WHERE ArtistId=" + filterId;
                break;

            case ALBUMS:
                whereClause = " WHERE AlbumId=" + filterId;
                break;

            case GENRES:
                if (contentType == ContentType.ALBUMS){
                    whereClause = " WHERE Id IN (SELECT AlbumId FROM Songs WHERE GenreId=" + filterId + ")";
                } else {
                    whereClause = " WHERE GenreId=" + filterId;
                }
                break;

            case COMPOSERS:
                if (contentType == ContentType.ALBUMS){
                    whereClause = " WHERE Id IN (SELECT AlbumId FROM Songs WHERE ComposerId=" + filterId + ")";
                } else {
                    whereClause = " WHERE ComposerId=" + filterId;
                }
                break;

            case FOLDERS:
                if (contentType == ContentType.ALBUMS){
                    whereClause = " WHERE Id IN (SELECT AlbumId FROM Songs WHERE FolderId=" + filterId + ")";
                } else {
                    whereClause = " WHERE FolderId=" + filterId;
                }
                break;

            case YEARS:
                if (contentType == ContentType.ALBUMS){
                    whereClause = " WHERE Id IN (SELECT AlbumId FROM Songs WHERE YearId=" + filterId + ")";
                } else {
                    whereClause = " WHERE YearId=" + filterId;
                }
                break;

        }

        return whereClause;

    }

    /**
     * Each name starts with a space because makeRawQuery appends it directly after "SELECT *
     * FROM"; PLAYLISTS and NONE return the empty string.
     */
    public static String getTableName(ContentType contentType){

        String tableName = "";

        switch (contentType){

            case ARTISTS:
                tableName = " Artists";
                break;

            case ALBUMS:
                tableName = " Albums";
                break;

            case SONGS:
                tableName = " Songs";
                break;

            case GENRES:
                tableName = " Genres";
                break;

            case COMPOSERS:
                tableName = " Composers";
                break;

            case FOLDERS:
                tableName = " Folders";
                break;

            case YEARS:
                tableName = " Years";
                break;
        }

        return tableName;
    }

    /**
     * Returns null whenever no branch assigns the cursor, e.g. SONGS with PERSONAL_PLAYLISTS or
     * NONE, or PLAYLISTS content with any playlist type other than PERSONAL_PLAYLISTS.
     */
    public static Cursor makeRawQuery(ObjectBundle objectBundle){

        String rawQuery;
        Cursor cursor = null;

        // The built-in song playlists select only five columns (Id, Name, Duration, AlbumId,
        // ArtistId), unlike the SELECT * path below, so readers of the cursor must expect either
        // shape.
        if (objectBundle.getContentType() == ContentType.SONGS && objectBundle.getFilterType() == FilterType.PLAYLISTS){

            switch (objectBundle.getPlaylistType()){

                case MOST_PLAYED :

                    // Only songs played at least once, most played first.
                    rawQuery = "SELECT Id, Name, Duration, AlbumId, ArtistId FROM Songs WHERE TimesPlayed>0 ORDER BY TimesPlayed DESC";
                    cursor = Config.database.rawQuery(rawQuery, null);

                    break;

                case FAVORITES :

                    // Favorite=1 marks a favourite; the newest played come first.
                    rawQuery = "SELECT Id, Name, Duration, AlbumId, ArtistId FROM Songs WHERE Favorite=1 ORDER BY DateLastPlayed DESC";
                    cursor = Config.database.rawQuery(rawQuery, null);

                    break;

                case RECENTLY_ADDED :

                    // No WHERE clause: every song is listed, newest DateAdded first.
                    rawQuery = "SELECT Id, Name, Duration, AlbumId, ArtistId FROM Songs ORDER BY DateAdded DESC";
                    cursor = Config.database.rawQuery(rawQuery, null);

                    break;

                case RECENTLY_PLAYED :

                    // Uses the same TimesPlayed>0 filter as MOST_PLAYED, but sorts by last play
                    // time instead of play count.
                    rawQuery = "SELECT Id, Name, Duration, AlbumId, ArtistId FROM Songs WHERE TimesPlayed>0 ORDER BY DateLastPlayed DESC";
                    cursor = Config.database.rawQuery(rawQuery, null);

                    break;

                case SINGLE_PERSONAL_PLAYLIST:

                    // Reads the members of one MediaStore playlist on the "external" volume, using
                    // filterId as the playlist id; only AUDIO_ID is returned, not the song columns
                    // selected by the SQL branches.
                    cursor = Config.contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", objectBundle.getFilterId()), new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);

                    break;

                case PERSONAL_PLAYLISTS:

                    break;

            }
        } else if (objectBundle.getContentType() == ContentType.PLAYLISTS && objectBundle.getFilterType() == FilterType.PLAYLISTS){

            switch (objectBundle.getPlaylistType()){

                case PERSONAL_PLAYLISTS :

                    // Lists every playlist in MediaStore on external storage, returning its id and
                    // name, sorted by name.
                    cursor = Config.contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, "name ASC");

                    break;

            }

        } else {

            // Assembled from the three helpers; e.g. SONGS filtered by ALBUMS with filterId 12
            // gives "SELECT * FROM Songs WHERE AlbumId=12 ORDER BY Track ASC". The helpers'
            // leading spaces are what separate the pieces.
            rawQuery = "SELECT * FROM" +
                    getTableName(objectBundle.getContentType()) +
                    getWhereClause(objectBundle.getContentType(), objectBundle.getFilterType(), objectBundle.getFilterId()) +
                    getOrderClause(objectBundle.getContentType(), objectBundle.getFilterType());

            cursor = Config.database.rawQuery(rawQuery, null);
        }

        return cursor;
    }

}
