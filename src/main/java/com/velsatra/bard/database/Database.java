/*
 * Keeps a SQLite cache of a music library, with tables for songs, artists, albums, genres,
 * folders, composers, years, playlists and song-to-playlist links, and reads it back as lists of
 * row objects built by each row type's extractFromCursor. createAllTables, dropAllTables and
 * setForeignKeysEnabled work on a SQLiteDatabase handed to them, while every read goes through
 * getDatabaseHelper().getSQLiteDatabase(). Read methods catch all exceptions and fall back to
 * null, an empty list, 0 or false rather than throwing. The song lookup by id and the playlist
 * count also consult the device's MediaStore through Config.contentResolver.
 */
package com.velsatra.bard.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Artist;
import com.velsatra.bard.database.rawdata.Composer;
import com.velsatra.bard.database.rawdata.Folder;
import com.velsatra.bard.database.rawdata.Genre;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.database.rawdata.Year;
import com.velsatra.bard.util.Config;

import java.io.File;
import java.util.ArrayList;

public class Database {
    /**
     * Built once in the constructor from Config's database name and version, with this Database
     * passed in; open, close and every query reach SQLite through it.
     */
    private DatabaseHelper _dbHelper;
    private DatabaseActionCallback _databaseActionCallback;

    //region Query order stuff
    private static final String LOWER_NORMALIZEDNAME_ASC = "LOWER(NormalizedName) ASC";
    /**
     * Only getSongsByAlbum picks this order, when isAlbumTabOrderByTrackNumber is true; elsewhere
     * the LOWER(NormalizedName) order above sorts case-insensitively, so "abba" comes before
     * "Beatles".
     */
    private static final String TRACK_ASC = "Track ASC";
    //endregion

    public Database(Context context, DatabaseActionCallback callback) {
        _databaseActionCallback = callback;
        _dbHelper = new DatabaseHelper(context, Config.DATABASE_NAME, null, Config.DATABASE_VERSION, this);
    }

    public DatabaseHelper getDatabaseHelper() {
        return _dbHelper;
    }

    public DatabaseActionCallback getDatabaseActionCallback() {
        return _databaseActionCallback;
    }

    /**
     * The query methods reach SQLite only through the helper's getSQLiteDatabase, so what they
     * return depends on the helper's state after open or close.
     */
    public void open() {
        if (_dbHelper != null) {
            _dbHelper.open();
        }
    }

    public void close() {
        if (_dbHelper != null) {
            _dbHelper.close();
        }
    }

    public void setForeignKeysEnabled(SQLiteDatabase sql, boolean enabled) {
        String execString = "PRAGMA foreign_keys=";
        execString += enabled ? "ON;" : "OFF;";
        sql.execSQL(execString);
        sql.setForeignKeyConstraintsEnabled(enabled);
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on a database that already has a table
     * leaves that table, its rows and its old columns as they are; a changed column list reaches
     * an existing database only after dropAllTables and a fresh call. Songs points to genre,
     * folder, composer, album, artist and year rows through plain integer Id columns, and
     * SongsPlaylists pairs SongId with PlaylistId under a TEXT key.
     */
    public void createAllTables(SQLiteDatabase sql) {
        // Create Songs table
        sql.execSQL(
                "CREATE TABLE IF NOT EXISTS Songs (" +
                        "Id INTEGER PRIMARY KEY NOT NULL," +
                        "Name TEXT," +
                        "Duration INTEGER," +
                        "Track INTEGER," +
                        "DateAdded INTEGER," +
                        "DateModified INTEGER," +
                        "DateLastPlayed INTEGER," +
                        "TimesPlayed INTEGER," +
                        "TimesBroadcasted INTEGER," +
                        "MimeType TEXT," +
                        "SizeInBytes INTEGER," +
                        "Lyrics TEXT," +
                        "Bookmark INTEGER," +
                        "Rating INTEGER," +
                        "Favorite INTEGER," +
                        "Visible INTEGER," +
                        "FullPath TEXT," +
                        "NormalizedName TEXT," +
                        "GenreId INTEGER," +
                        "FolderId INTEGER," +
                        "ComposerId INTEGER," +
                        "AlbumId INTEGER," +
                        "ArtistId INTEGER," +
                        "YearId INTEGER" +
                        ");");


        // Create Artists table
        sql.execSQL(
                "CREATE TABLE IF NOT EXISTS Artists (" +
                        "Id INTEGER PRIMARY KEY NOT NULL," +
                        "Name TEXT," +
                        "ImagePath TEXT," +
                        "NumberOfAlbums INTEGER," +
                        "NumberOfTracks INTEGER," +
                        "NormalizedName TEXT" +
                        ");");

        // Create Albums table
        sql.execSQL(
                "CREATE TABLE IF NOT EXISTS Albums (" +
                        "Id INTEGER PRIMARY KEY NOT NULL," +
                        "Name TEXT," +
                        "NumberOfTracks INTEGER," +
                        "RawId INTEGER," +
                        "AlbumArtPath TEXT," +
                        "Year INTEGER," +
                        "NormalizedName TEXT," +
                        "ArtistId INTEGER" +
                        ");");

        // Create Genres table
        sql.execSQL(
                "CREATE TABLE IF NOT EXISTS Genres (" +
                        "Id INTEGER PRIMARY KEY NOT NULL," +
                        "Name TEXT," +
                        "NormalizedName TEXT" +
                        ");");

        // Create Folders table
        sql.execSQL(
                "CREATE TABLE IF NOT EXISTS Folders (" +
                        "Id INTEGER PRIMARY KEY NOT NULL," +
                        "Name TEXT," +
                        "Path TEXT," +
                        "DateAdded INTEGER," +
                        "DateModified INTEGER," +
                        "NormalizedName TEXT" +
                        ");");

        // Create Composers table
        sql.execSQL(
                "CREATE TABLE IF NOT EXISTS Composers (" +
                        "Id INTEGER PRIMARY KEY NOT NULL," +
                        "Name TEXT," +
                        "NormalizedName TEXT" +
                        ");");

        // Create Years table
        sql.execSQL(
                "CREATE TABLE IF NOT EXISTS Years (" +
                        "Id INTEGER PRIMARY KEY NOT NULL," +
                        "Name TEXT," +
                        "NormalizedName TEXT" +
                        ");");

        // Create Playlist table
        sql.execSQL(
                "CREATE TABLE IF NOT EXISTS Playlists (" +
                        "Id INTEGER PRIMARY KEY NOT NULL," +
                        "Name TEXT," +
                        "DateAdded INTEGER," +
                        "DateModified INTEGER," +
                        "NormalizedName TEXT" +
                        ");");

        // Create SongsPlaylists info table
        sql.execSQL(
                "CREATE TABLE IF NOT EXISTS SongsPlaylists (" +
                        "Id TEXT PRIMARY KEY NOT NULL," +
                        "SongId INTEGER NOT NULL," +
                        "PlaylistId INTEGER NOT NULL" +
                        ");");
    }

    /**
     * Drops the same nine tables createAllTables makes; IF EXISTS skips any that are absent, and
     * all cached rows are lost.
     */
    public void dropAllTables(SQLiteDatabase sql) {
        // Drop Songs table
        sql.execSQL("DROP TABLE IF EXISTS Songs;");

        // Drop Artists table
        sql.execSQL("DROP TABLE IF EXISTS Artists;");

        // Drop Albums table
        sql.execSQL("DROP TABLE IF EXISTS Albums;");

        // Drop Genres table
        sql.execSQL("DROP TABLE IF EXISTS Genres;");

        // Drop Folders table
        sql.execSQL("DROP TABLE IF EXISTS Folders;");

        // Drop Composers table
        sql.execSQL("DROP TABLE IF EXISTS Composers;");

        // Drop Years table
        sql.execSQL("DROP TABLE IF EXISTS Years;");

        // Drop Playlists table
        sql.execSQL("DROP TABLE IF EXISTS Playlists;");

        // Drop SongsPlaylists table
        sql.execSQL("DROP TABLE IF EXISTS SongsPlaylists;");
    }

    //region public Cursor rawQuery(String query, String[] arguments)
    public Cursor rawQuery(String query, String[] arguments) {
        // Returns the open cursor for the caller to read and close; any exception from the helper
        // or SQLite gives null instead, so callers must null-check.
        Cursor ret = null;

        try {
            // arguments fill the ? placeholders in query in order; null is allowed when query has
            // none.
            ret = getDatabaseHelper().getSQLiteDatabase().rawQuery(query, arguments);
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }
    //endregion

    //region public Song getSongById(int id)
    public Song getSongById(int id) {
        // Returns a Song only after three checks pass in order: the id is a music entry in
        // MediaStore, the Songs table holds exactly one row with that Id, and that row's FullPath
        // names a file that exists; any failed check or exception gives null.
        Song ret = null;

        try {
            // The id is concatenated into the MediaStore selection, so id 42 selects "_id=42 AND
            // is_music!=0"; only entries flagged as music pass.
            Cursor cursor = Config.contentResolver.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.IS_MUSIC }, android.provider.MediaStore.Audio.Media._ID + "=" + id + " AND " + android.provider.MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null);

            // Anything but exactly one match, including a null cursor, ends the lookup before the
            // local table is read.
            if (cursor == null || cursor.getCount() != 1) {
                return null;
            }
            cursor.close();

            try {
                // Reads the cached row for the same Id; the inner catch keeps a failure here from
                // reaching the file check, leaving ret null.
                cursor = getDatabaseHelper().getSQLiteDatabase().query("Songs", null, "Id = " + id, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
                if (cursor != null) {
                    if (cursor.getCount() == 1) {
                        ret = Song.extractFromCursor(cursor).get(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                ret = null;
            }

            if (ret != null) {
                // An empty or missing path is rejected before a File is built, so a non-null
                // result always names a file that existed at check time.
                if (ret.getFullPath() == null || ret.getFullPath().length() == 0) {
                    return null;
                }

                File sourceFile = new File(ret.getFullPath());
                if (!sourceFile.exists()) {
                    ret = null;
                }
            }
        } catch (Exception e) {
            // Covers exceptions from MediaStore, including a NullPointerException when
            // Config.contentResolver is null, and from file access.
            ret = null;
        }
            
        return ret;
    }
    //endregion

    //region public Artist getArtistById(int id)
    public Artist getArtistById(int id) {
        // Returns the one Artists row with this Id, or null for zero rows or any exception; a null
        // cursor also lands in the catch, since calling getCount on it throws
        // NullPointerException.
        Artist ret = null;

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Artists", null, "Id = " + id, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            if (cursor.getCount() == 1) {
                ret = Artist.extractFromCursor(cursor).get(0);
            }
            cursor.close();
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }
    //endregion

    //region public Album getAlbumById(int id)
    public Album getAlbumById(int id) {
        Album ret = null;

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Albums", null, "Id = " + id, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            // Only a count of exactly one is accepted; an unknown id leaves ret null and still
            // closes the cursor.
            if (cursor.getCount() == 1)
                ret = Album.extractFromCursor(cursor).get(0);
            cursor.close();
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }
    //endregion

    //region public Composer getComposerById(int id)
    public Composer getComposerById(int id) {
        Composer ret = null;

        try {
            // Same single-row rule as getArtistById, applied to Composers.
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Composers", null, "Id = " + id, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            if (cursor.getCount() == 1) {
                ret = Composer.extractFromCursor(cursor).get(0);
            }
            cursor.close();
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }
    //endregion

    //region public Genre getGenreById(int id)
    public Genre getGenreById(int id) {
        Genre ret = null;

        try {
            // Same single-row rule as getArtistById, applied to Genres.
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Genres", null, "Id = " + id, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            if (cursor.getCount() == 1) {
                ret = Genre.extractFromCursor(cursor).get(0);
            }
            cursor.close();
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }
    //endregion

    //region public Folder getFolderById(int id)
    public Folder getFolderById(int id) {
        Folder ret = null;

        try {
            // Same single-row rule as getArtistById, applied to Folders.
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Folders", null, "Id = " + id, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            if (cursor.getCount() == 1) {
                ret = Folder.extractFromCursor(cursor).get(0);
            }
            cursor.close();
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Song> getAllSongs()
    public ArrayList<Song> getAllSongs() {
        // Unlike the other list readers, this one returns null rather than an empty list when the
        // query fails, so callers must check for null; without ORDER BY, rows come in SQLite's
        // scan order.
        ArrayList<Song> ret = null;

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Songs", null, null, null, null, null, null, null);
            ret = Song.extractFromCursor(cursor);
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Artist> getAllArtists()
    public ArrayList<Artist> getAllArtists() {
        // Starts as an empty list so a failure returns empty, not null; on success the list built
        // from the cursor replaces it.
        ArrayList<Artist> ret = new ArrayList<Artist>();

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Artists", null, null, null, null, null, null, null);
            ret = Artist.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            // Clearing covers a late failure too: if close throws after extraction, the extracted
            // artists are discarded and an empty list is returned.
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Album> getAllAlbums()
    public ArrayList<Album> getAllAlbums() {
        ArrayList<Album> ret = new ArrayList<Album>();

        try {
            // The leading true asks for SELECT DISTINCT; since every column is selected and Id is
            // the primary key, no two rows are equal, so the same rows come back as from a plain
            // query.
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query(true, "Albums", null, null, null, null, null, null, null);
            ret = Album.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Composer> getAllComposers()
    public ArrayList<Composer> getAllComposers() {
        ArrayList<Composer> ret = new ArrayList<Composer>();

        try {
            // Rows come without ORDER BY, in SQLite's scan order; getAllGenres, getAllFolders and
            // getAllYears below read their tables the same way.
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Composers", null, null, null, null, null, null, null);
            ret = Composer.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Genre> getAllGenres()
    public ArrayList<Genre> getAllGenres() {
        ArrayList<Genre> ret = new ArrayList<Genre>();

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Genres", null, null, null, null, null, null, null);
            ret = Genre.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Folder> getAllFolders()
    public ArrayList<Folder> getAllFolders() {
        ArrayList<Folder> ret = new ArrayList<Folder>();

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Folders", null, null, null, null, null, null, null);
            ret = Folder.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Year> getAllYears()
    public ArrayList<Year> getAllYears(){
        ArrayList<Year> ret = new ArrayList<Year>();

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Years", null, null, null, null, null, null, null);
            ret = Year.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public Year getYearById(int id)
    public Year getYearById(int id) {
        // Same single-row rule as the other id lookups, against the Years table.
        Year ret = null;

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Years", null, "Id = " + id, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            if (cursor.getCount() == 1) {
                ret = Year.extractFromCursor(cursor).get(0);
            }
            cursor.close();
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Song> getSongsByArtist(int artistId)
    public ArrayList<Song> getSongsByArtist(int artistId) {
        ArrayList<Song> ret = new ArrayList<Song>();

        try {
            // Matches Songs.ArtistId directly, so artistId 7 builds the clause "ArtistId = 7"; no
            // Artists row needs to exist for songs to be returned.
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Songs", null, "ArtistId = " + artistId, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            ret = Song.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Song> getSongsByAlbum(int albumId, boolean useRawId, boolean isAlbumTabOrderByTrackNumber)
    public ArrayList<Song> getSongsByAlbum(int albumId, boolean useRawId, boolean isAlbumTabOrderByTrackNumber) {
        // With useRawId false, albumId is matched against Songs.AlbumId. With useRawId true,
        // albumId is treated as an Albums.RawId, which several Albums rows may share; each such
        // album is handled by a recursive call with useRawId false, and their songs are appended
        // in album NormalizedName order.
        ArrayList<Song> ret = new ArrayList<Song>();

        try {
            if (!useRawId) {
                // isAlbumTabOrderByTrackNumber picks numeric Track order, so tracks 1, 2, 10 stay
                // in that order, or else the case-insensitive name order.
                Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Songs", null, "AlbumId = " + albumId, null, null, null, isAlbumTabOrderByTrackNumber ? TRACK_ASC : LOWER_NORMALIZEDNAME_ASC, null);
                ret = Song.extractFromCursor(cursor);
                cursor.close();
            } else {
                // The Albums table has no Track column; track order is applied per album below
                Cursor albumCursor = getDatabaseHelper().getSQLiteDatabase().query("Albums", null, "RawId = " + albumId, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);

                ArrayList<Album> albums = Album.extractFromCursor(albumCursor);

                for (int j = 0; j < albums.size(); j++) {
                    // With RawId 5 shared by albums 12 and 30, album 12's songs come first, then
                    // album 30's, each block sorted on its own. The recursive call catches its own
                    // errors and returns an empty list, so one failing album adds nothing while
                    // the others stay.
                    ret.addAll(getSongsByAlbum(albums.get(j).getId(), false, isAlbumTabOrderByTrackNumber));
                }
                albumCursor.close();
            }
        } catch (Exception e) {
            // A failure at this level, such as in the Albums query, clears every song gathered so
            // far.
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Song> getSongsByComposer(int composerId)
    public ArrayList<Song> getSongsByComposer(int composerId) {
        ArrayList<Song> ret = new ArrayList<Song>();

        try {
            // Keyed on Songs.ComposerId, with the same name order as getSongsByArtist.
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Songs", null, "ComposerId = " + composerId, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            ret = Song.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Song> getSongsByGenre(int genreId)
    public ArrayList<Song> getSongsByGenre(int genreId) {
        ArrayList<Song> ret = new ArrayList<Song>();

        try {
            // Keyed on Songs.GenreId, with the same name order as getSongsByArtist.
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Songs", null, "GenreId = " + genreId, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            ret = Song.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Song> getSongsByFolder(int folderId)
    public ArrayList<Song> getSongsByFolder(int folderId) {
        ArrayList<Song> ret = new ArrayList<Song>();

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Songs", null, "FolderId = " + folderId, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            ret = Song.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public ArrayList<Song> getSongsByYear(int yearId)
    public ArrayList<Song> getSongsByYear(int yearId) {
        ArrayList<Song> ret = new ArrayList<Song>();

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().query("Songs", null, "YearId = " + yearId, null, null, null, LOWER_NORMALIZEDNAME_ASC, null);
            ret = Song.extractFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
    //endregion

    //region public int getSongCountByComposerId(int id)
    public int getSongCountByComposerId(int id) {
        int ret = 0;

        try {
            // COUNT(*) yields exactly one row even when no song matches, so moveToFirst and
            // getInt(0) read the count; a failure also returns 0, so 0 does not tell an error from
            // an empty result.
            Cursor cc = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Songs WHERE ComposerId = " + id, null);
            cc.moveToFirst();
            ret = cc.getInt(0);
            cc.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public int getSongCountByGenreId(int id)
    public int getSongCountByGenreId(int id) {
        int ret = 0;

        try {
            // Same single-row COUNT read as getSongCountByComposerId, filtered on GenreId.
            Cursor cc = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Songs WHERE GenreId = " + id, null);
            cc.moveToFirst();
            ret = cc.getInt(0);
            cc.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public int getSongCountByFolderId(int id)
    public int getSongCountByFolderId(int id) {
        int ret = 0;

        try {
            // Same single-row COUNT read, filtered on FolderId.
            Cursor cc = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Songs WHERE FolderId = " + id, null);
            cc.moveToFirst();
            ret = cc.getInt(0);
            cc.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public int getSongCountByYearId(int id)
    public int getSongCountByYearId(int id) {
        int ret = 0;

        try {
            // Same single-row COUNT read, filtered on YearId.
            Cursor cc = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Songs WHERE YearId = " + id, null);
            cc.moveToFirst();
            ret = cc.getInt(0);
            cc.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public boolean isSongFavorite(int id)
    public boolean isSongFavorite(int id) {
        boolean ret = false;

        try {
            // Favorite is an INTEGER column; only a value of exactly 1 reads as true, so 0 or any
            // other number gives false.
            Cursor cc = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT Favorite FROM Songs WHERE Id = " + id, null);
            if (cc.getCount() > 0) {
                cc.moveToFirst();
                ret = cc.getInt(0) == 1 ? true : false;
                cc.close();
            } else {
                cc.close();
                // An unknown id closes the cursor and throws into the catch, so it reports false
                // just like a song that is not a favorite.
                throw new Exception();
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
    //endregion

    //region public boolean setSongFavorite(int id, boolean isFavorite)
    public boolean setSongFavorite(int id, boolean isFavorite) {
        // Loads the song through getSongById first, so nothing is written unless the song is a
        // MediaStore music entry, has a Songs row and has a file that exists; otherwise false
        // comes back without a write. When the song passes, the result is what Song.query reports
        // for the UPDATE.
        boolean ret = false;

        Song song = getSongById(id);
        if (song != null) {
            // Only the in-memory flag changes here; the row is written by the UPDATE below.
            song.setFavorite(isFavorite);
            ret = Song.query(Database.QueryType.UPDATE, getDatabaseHelper().getSQLiteDatabase(), song);
        }

        return ret;
    }
    //endregion

    //region public int getSongCount()
    public int getSongCount() {
        int ret = 0;

        try {
            // COUNT(*) over the whole table always returns one row; any failure reports 0, the
            // same as an empty table.
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Songs", null);
            cursor.moveToFirst();
            ret = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public int getArtistCount()
    public int getArtistCount() {
        int ret = 0;

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Artists", null);
            cursor.moveToFirst();
            ret = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public int getAlbumCount()
    public int getAlbumCount() {
        int ret = 0;

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Albums", null);
            cursor.moveToFirst();
            ret = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public int getComposerCount()
    public int getComposerCount() {
        int ret = 0;

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Composers", null);
            cursor.moveToFirst();
            ret = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public int getGenreCount()
    public int getGenreCount() {
        int ret = 0;

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Genres", null);
            cursor.moveToFirst();
            ret = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public int getFolderCount()
    public int getFolderCount() {
        int ret = 0;

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Folders", null);
            cursor.moveToFirst();
            ret = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public int getYearCount()
    public int getYearCount() {
        int ret = 0;

        try {
            Cursor cursor = getDatabaseHelper().getSQLiteDatabase().rawQuery("SELECT COUNT (*) FROM Years", null);
            cursor.moveToFirst();
            ret = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }
    //endregion

    //region public int getPlaylistCount()
    public int getPlaylistCount() {
        int ret = 0;

        try {
            // Counts playlists in the device's MediaStore, not rows of this database's Playlists
            // table; only the _ID column is fetched, and the "name ASC" sort does not change the
            // count. A null cursor or any failure gives 0.
            Cursor playlistCursor = Config.contentResolver.query(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { android.provider.MediaStore.Audio.Playlists._ID }, null, null, "name ASC");
            ret = playlistCursor.getCount();
            playlistCursor.close();
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }
    //endregion

    public enum QueryType {
        /**
         * Passed to the row types' query methods to pick the write; setSongFavorite passes UPDATE
         * to Song.query.
         */
        INSERT,
        UPDATE,
        DELETE
    }

}
