/*
 * Reads and writes the Android MediaStore audio tables and tidies song metadata for display.
 * hasSongsInDb queries through the shared Config.contentResolver. The playlist methods take a Bard
 * and use its content resolver, or take a resolver directly. Playlist operations first look a
 * playlist up by name (idForPlaylist or getPlayListId) and then insert, update or delete by that
 * _ID, so names act as keys and the first matching row wins. The correction helpers replace null,
 * negative or placeholder values with fixed fallbacks such as "Other" and "<Unknown>". Every write
 * method catches any Exception and returns normally, so a failed write is not reported to the
 * caller.
 */
package com.velsatra.bard.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velsatra.bard.core.Bard;

import java.io.File;

public class DatabaseUtils {

    /**
     * Returns true when MediaStore holds at least one external audio row whose IS_MUSIC is
     * nonzero. A null cursor counts as no songs. Config.contentResolver must already be set before
     * the first call.
     */
    public static boolean hasSongsInDb() {
        Cursor cursor = Config.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.IS_MUSIC
                }, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null);
        if (cursor != null) {
            Debug.log("TROVATE " + cursor.getCount() + " CANZONI.");
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) return true;
        }
        return false;
    }

    //CORREZIONE DEI GENERE NONSPECIFICATI
    public static String getGenreNameCorrection(String genre) {
        // A null genre takes the else branch, so the method never returns null.
        if (genre != null) {
            // Matching is by substring on the trimmed, lower-cased value. So "Unknown Genre",
            // "Other", "Soundtrack", "?" or a web address all become "Other", and so does any
            // genre that merely contains one of these pieces, such as "Rock Soundtrack". A blank
            // or whitespace-only genre trims to the empty string and also maps to "Other".
            if ((genre.toLowerCase().trim().contains("unknown")) ||
                    (genre.toLowerCase().trim().contains("other")) ||
                    (genre.toLowerCase().trim().contains("genre")) ||
                    (genre.toLowerCase().trim().contains("not specified")) ||
                    (genre.toLowerCase().trim().contains("name")) ||
                    (genre.toLowerCase().trim().contains("null")) ||
                    (genre.toLowerCase().trim().contains("null")) ||
                    (genre.toLowerCase().trim().contains("?")) ||
                    (genre.toLowerCase().trim().contains("soundtrack")) ||
                    (genre.toLowerCase().trim().contains("www.")) ||
                    (genre.toLowerCase().trim().contains(".com")) ||
                    (genre.toLowerCase().trim().contains(".it")) ||
                    (genre.toLowerCase().trim().contains(".es")) ||
                    (genre.toLowerCase().trim().contains(".fr")) ||
                    (genre.toLowerCase().trim().contains(".en")) ||
                    (genre.toLowerCase().trim().contains(".gb")) ||
                    (genre.toLowerCase().trim().contains(".ru")) ||
                    (genre.toLowerCase().trim().contains(".uk")) ||
                    (genre.toLowerCase().trim().contains(".net")) ||
                    (genre.toLowerCase().trim().contains(".org")) ||
                    (genre.toLowerCase().trim().equals(""))) {
                genre = "Other";
            } // if
        } else {
            genre = "Other";
        } // if - else
        // A genre that passes every check is returned with its original case and surrounding
        // spaces, because the trimmed, lower-cased copies are used only for testing.
        return genre;
    }

    //CORREZIONE DEL NOME DEL COMPOSITORE
    public static String getComposerNameCorrection(String composer) {
        // Only null is replaced; an empty composer string passes through unchanged.
        if (composer == null)
            composer = "<Unknown>";
        return composer;
    }

    //CORREGGE L'ANNO SE NON E' SPECIFICATO
    public static int getYearIdCorrection(int year) {
        // Negative years clamp to 0, so -1 returns 0; zero and positive years are returned as
        // given.
        if (year < 0)
            year = 0;
        return year;
    }

    //ESTRAE IL NOME DELLA DIRECTORY DI APPARTENENZA DEL FILE
    public static String getDirectoryNameFromFile(String songFilePath) {
        String name;
        if (songFilePath == null) name = "<Unknown>";
        else {
            File songFile = new File(songFilePath);
            // Takes the last element of the parent path: "/sdcard/Music/song.mp3" has parent
            // "/sdcard/Music" and gives "Music".
            name = songFile.getParentFile().getName();
        } // if - else
        return name;
    }

    //ESTRAE IL PATH DELLA DIRECTORY DI APPARTENENZA DEL FILE
    public static String getDirectoryPathFromFile(String songFilePath) {
        String path;
        if (songFilePath == null) path = "<Unknown>";
        else {
            File pathFile = new File(songFilePath);
            // Keeps the absolute path up to, but not including, the last separator:
            // "/sdcard/Music/song.mp3" gives "/sdcard/Music". getAbsolutePath first resolves a
            // relative path against the process's working directory.
            path = pathFile.getAbsolutePath().substring(0,
                    pathFile.getAbsolutePath().lastIndexOf(File.separator));
        } // if - else
        return path;
    }

    // ESTRAE L'ULTIMA DATA DI MODIFICA DEL FILE CANZONE
    public static long getLastModifiedFileDate(String songFilePath) {
        long date;
        // A null path falls back to the current time.
        if (songFilePath == null) date = System.currentTimeMillis();
        else {
            File file = new File(songFilePath);
            // File.lastModified gives milliseconds since the epoch and returns 0 when the file
            // does not exist or cannot be read. So a missing file yields 0, not the current time.
            date = file.lastModified();
        } // if - else
        return date;
    }

    // PLAYLIST OPERATIONS
    private static int idForPlaylist(final Bard bard, final String name) {
        ContentResolver contentResolver = bard.getContentResolver();
        Cursor cursorCount = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{name},
                MediaStore.Audio.Playlists.NAME);
        int id = -1;
        if (cursorCount != null) {
            // On an empty cursor moveToFirst leaves the position after the last row, so the
            // isAfterLast check is what detects that nothing matched.
            cursorCount.moveToFirst();
            if (!cursorCount.isAfterLast())
                id = cursorCount.getInt(0);
            cursorCount.close();
        } // if
        return id;
    }

    /**
     * Inserts a playlist only when none with that exact name exists, so two calls with the same
     * name leave a single row.
     */
    public static void createPlaylist(final Bard bard, final String name) {
        try {
            int playlistId = idForPlaylist(bard, name);

            if (playlistId < 0) {
                ContentResolver resolver = bard.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME, name);
                // MediaStore dates are in seconds.
                values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            } // if
        } catch (Exception e) { }
    }

    /**
     * Resolves name to an _ID through getPlayListId, then deletes the playlist row with that _ID.
     */
    public static void deletePlaylist(final Bard bard, final String name) {
        try {
            String playlistid = getPlayListId(bard, name);
            ContentResolver resolver = bard.getContentResolver();
            String where = MediaStore.Audio.Playlists._ID + "=?";
            String[] whereVal = {playlistid};
            resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, whereVal);
        } catch (Exception e) { }
    }

    /**
     * Finds the playlist by oldName and sets its NAME to newName as given. If another playlist
     * already has newName, later name lookups return whichever matching row the query lists first.
     */
    public static void renamePlaylist(final Bard bard, final String oldName, final String newName) {
        try {
            String playlistid = getPlayListId(bard, oldName);
            Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = bard.getContentResolver();
            ContentValues values = new ContentValues();
            String where = MediaStore.Audio.Playlists._ID + " =? ";
            String[] whereVal = {playlistid};
            values.put(MediaStore.Audio.Playlists.NAME, newName);
            resolver.update(uri, values, where, whereVal);
        } catch (Exception e) { }
    }

    /**
     * Returns the _ID, as a string, of the first playlist row whose NAME matches. Returns null
     * when nothing matches, the cursor is null, or the query throws. Unlike idForPlaylist, it
     * applies no sort order.
     */
    public static String getPlayListId(final Bard bard, String playlistName) {
        String playListId = null;
        try {
            Uri newuri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            String where = MediaStore.Audio.Playlists.NAME + "=?";
            String[] whereVal = {playlistName};
            String[] projection = {MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME};
            Cursor record = bard.getContentResolver().query(newuri, projection,
                    where, whereVal, null);
            int playlistcursorcount = 0;
            if (record != null)
                playlistcursorcount = record.getCount();
            if (playlistcursorcount > 0) {
                record.moveToFirst();
                int playListIdColumn = record.getColumnIndex(MediaStore.Audio.Playlists._ID);
                playListId = record.getString(playListIdColumn);
            } // if
            if (record != null) record.close();
        } catch (Exception e) {
            playListId = null;
        }
        return playListId;
    }

    /**
     * Works the other way from getPlayListId: returns the NAME of the playlist with the given _ID,
     * or null when none is found or any exception occurs.
     */
    public static String getPlayListName(final Bard bard, String playListId) {
        String playListName = null;
        try {
            Uri newuri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            String where = MediaStore.Audio.Playlists._ID + "=?";
            String[] whereVal = {playListId};
            String[] projection = {MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME};
            Cursor record = bard.getContentResolver().query(newuri, projection,
                    where, whereVal, null);
            int playlistCursorCount = 0;
            if (record != null)
                playlistCursorCount = record.getCount();
            if (playlistCursorCount > 0) {
                record.moveToFirst();
                int playListNameColumn = record.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                playListName = record.getString(playListNameColumn);
            } // if
            if (record != null) record.close();
        } catch (Exception e) {
            playListName = null;
        }
        return playListName;
    }

    /**
     * Appends songId to the end of the playlist. Members are read in descending PLAY_ORDER, so the
     * first row holds the highest order. The new member gets that value plus one, or 0 for an
     * empty playlist: existing orders 0, 1 and 4 give the new member 5.
     */
    public static void addSongToPlaylist(ContentResolver mContentResolver,
                                         int playlistId,
                                         int songId) {
        try {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            Cursor cursor = mContentResolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                    null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC ");
            int base = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) base = cursor.getInt(0) + 1;
                cursor.close();
            } // if
            ContentValues value = new ContentValues();
            value.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
            value.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
            mContentResolver.insert(uri, value);
        } catch (Exception e) { }
    }

    /**
     * Deletes every member row of the playlist whose AUDIO_ID equals songId, but only after the
     * count(*) query returns a non-empty cursor. The selection is built by joining the int songId
     * into the string, so no selection arguments are passed.
     */
    public static void removeSongFromPlaylist(ContentResolver mContentResolver, int playlistId, int songId) {
        try {
            String[] cols = {"count(*)"};
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            Cursor cur = mContentResolver.query(uri, cols, null, null, null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                cur.getInt(0);
                cur.close();
                mContentResolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID
                        + " = " + songId, null);
            } // if
        } catch (Exception e) { }
    }
}
