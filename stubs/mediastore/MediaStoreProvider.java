/*
 * Answers the media content URIs from a SQLite database that lives only in memory and is filled at
 * start-up from a tab-separated catalogue file, so every change is lost when the provider is
 * created again; Android's own provider instead keeps a database on the device that its media
 * scanner fills from the files found in storage.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for Android's media provider (authority "media"), which is part of the device and which
 * Robolectric lacks. An in-memory SQLite store seeded from catalogue.txt (its format is at its top),
 * or the file named by the system property bard.catalogue. It answers content://media/VOLUME/audio/
 * media[/ID], genres, genres/ID/members, playlists, playlists/ID/members and albumart/ALBUM_ID.
 * Album art is the .png that sits beside any song of the album, named like the song's file.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 0, AUDIO_ITEM = 1, GENRES = 2, GENRE_MEMBERS = 3, PLAYLISTS = 4,
            PLAYLIST_MEMBERS = 5, ALBUM_ART = 6;
    // Per match: the table read, the table written (null: read only), the column the URI's id filters.
    private static final String[] READ = {"audio", "audio", "genres", "audio", "playlists", "members_audio"};
    private static final String[] WRITE = {"audio", "audio", null, null, "playlists", "members"};
    private static final String[] KEY = {null, "_id", null, "genre_id", null, "playlist_id"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ITEM);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        this.db = SQLiteDatabase.create(null);
        this.db.execSQL("CREATE TABLE audio(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, genre TEXT, genre_id INTEGER,"
                + " composer TEXT, year INTEGER, track INTEGER, duration INTEGER, mime_type TEXT, _size INTEGER,"
                + " bookmark INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 0)");
        this.db.execSQL("CREATE TABLE genres(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        this.db.execSQL("CREATE TABLE playlists(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        this.db.execSQL("CREATE TABLE members(_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        this.db.execSQL("CREATE VIEW members_audio AS SELECT m._id, playlist_id, audio_id, play_order, _data,"
                + " title, artist, album, duration FROM members m JOIN audio a ON a._id = m.audio_id");
        File catalogue = new File(System.getProperty("bard.catalogue", "stubs/mediastore/catalogue.txt")).getAbsoluteFile();
        try (BufferedReader reader = new BufferedReader(new FileReader(catalogue))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                File file = new File(f[0]).isAbsolute() ? new File(f[0]) : new File(catalogue.getParentFile(), f[0]);
                ContentValues v = new ContentValues();
                v.put("_data", file.getAbsolutePath());
                v.put("title", f[1]);
                v.put("artist", f[2]);
                v.put("album", f[3]);
                v.put("genre", f[4]);
                v.put("composer", f[5]);
                v.put("year", Integer.parseInt(f[6]));
                v.put("track", Integer.parseInt(f[7]));
                v.put("duration", Long.parseLong(f[8]));
                v.put("mime_type", f[9]);
                v.put("_size", file.length());
                v.put("date_added", file.lastModified() / 1000);
                v.put("date_modified", file.lastModified() / 1000);
                v.put("is_music", 1);
                this.db.insert("audio", null, v);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read media catalogue " + catalogue, e);
        }
        // An artist's or album's id is the id of its first song; genres get rows of their own.
        this.db.execSQL("UPDATE audio SET artist_id = (SELECT MIN(_id) FROM audio b WHERE b.artist = audio.artist),"
                + " album_id = (SELECT MIN(_id) FROM audio b WHERE b.album = audio.album)");
        this.db.execSQL("INSERT INTO genres(name) SELECT DISTINCT genre FROM audio");
        this.db.execSQL("UPDATE audio SET genre_id = (SELECT _id FROM genres WHERE name = audio.genre)");
        return true;
    }

    private static int match(Uri uri) {
        int m = MATCHER.match(uri);
        if (m < 0 || m == ALBUM_ART) throw new IllegalArgumentException("Unknown URI " + uri);
        return m;
    }

    private static String where(int m, Uri uri, String selection) {
        return KEY[m] == null ? selection
                : DatabaseUtils.concatenateWhere(KEY[m] + "=" + uri.getPathSegments().get(3), selection);
    }

    private static String table(int m, Uri uri) {
        if (WRITE[m] == null) throw new UnsupportedOperationException("Read-only URI " + uri);
        return WRITE[m];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int m = match(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(READ[m]);
        Cursor cursor = builder.query(this.db, projection, where(m, uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int m = match(uri);
        ContentValues v = new ContentValues(values);
        if (m == PLAYLIST_MEMBERS) v.put(KEY[m], Long.parseLong(uri.getPathSegments().get(3)));
        long id = this.db.insert(table(m, uri), null, v);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int m = match(uri);
        int count = this.db.update(table(m, uri), values, where(m, uri, selection), selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int m = match(uri);
        int count = this.db.delete(table(m, uri), where(m, uri, selection), selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) != AUDIO_ITEM) return null;
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Album art: the first song of the album whose file has a .png twin (same name, extension
     * replaced); FileNotFoundException when no song of the album has one.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Unlike Android's provider, which can take album art from the artwork embedded in the
        // audio files, only a .png file lying beside a song of the album is looked at here.
        if (MATCHER.match(uri) != ALBUM_ART) throw new FileNotFoundException("No file for " + uri);
        try (Cursor cursor = this.db.rawQuery("SELECT _data FROM audio WHERE album_id=?",
                new String[]{uri.getLastPathSegment()})) {
            while (cursor.moveToNext()) {
                File art = new File(cursor.getString(0).replaceFirst("\\.[^./]*$", "") + ".png");
                if (art.exists()) return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException("No album art for " + uri);
    }
}
