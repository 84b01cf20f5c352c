/*
 * Maps rows of the 24-column Songs table to Song objects and back. The columns cover play counts,
 * file details and id columns for genre, folder, composer, album, artist and year. query
 * dispatches on a Database.QueryType to a private insert, update or delete that copies every field
 * into ContentValues. Each returns a boolean and catches any exception; insert also logs the
 * message under tag "Song". extractFromCursor reads rows by position into a list and closes the
 * cursor. Booleans are stored as 1 or 0.
 */
package com.velsatra.bard.database.rawdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velsatra.bard.database.Database;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class Song
{
    public final static String Table = "Songs";
    /**
     * extractFromCursor reads these by position, from 0 for Id through 23 for YearId, so adding or
     * reordering a column means changing the indices there too. Favorite and Visible hold 1 or 0.
     */
    public final static String Create = "CREATE TABLE IF NOT EXISTS Songs (Id INTEGER PRIMARY KEY NOT NULL," +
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
                                                                         "YearId INTEGER);";
    public final static String Drop = "DROP TABLE IF EXISTS Songs;";

    private int id;
    private String name;
    private int duration;
    private int track;
    private long dateAdded;
    private long dateModified;
    private long dateLastPlayed;
    private int timesPlayed;
    private int timesBroadcasted;
    private String mimeType;
    /**
     * Held as an int, so sizes are limited to Integer.MAX_VALUE, 2147483647 bytes, even though the
     * column is INTEGER.
     */
    private int sizeInBytes;
    private String lyrics;
    private int bookmark;
    private int rating;
    private boolean favorite;
    private boolean visible;
    private String fullPath;
    private String normalizedName;
    /**
     * Holds the GenreId column value as a plain int. folder, composer, album, artist and year
     * likewise hold their matching ...Id columns.
     */
    private int genre;
    private int folder;
    private int composer;
    private int album;
    private int artist;
    private int year;

    /**
     * Every other field starts at 0, false or null; name and normalizedName stay null until set.
     */
    public Song(int id) { this.id = id; }

    /**
     * Copies every argument as given, normalizedName included, so normalizedName need not match
     * what setName would derive from name.
     */
    public Song(int id, String name, int duration, int track, long dateAdded, long dateModified, long dateLastPlayed,
                int timesPlayed, int timesBroadcasted, String mimeType, int sizeInBytes, String lyrics, int bookmark,
                int rating, boolean favorite, boolean visible, String fullPath, String normalizedName, int genre,
                int folder, int composer, int album, int artist, int year)
    {
        this.id = id;
        this.name = name;
        this.duration = duration;
        this.track = track;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
        this.dateLastPlayed = dateLastPlayed;
        this.timesPlayed = timesPlayed;
        this.timesBroadcasted = timesBroadcasted;
        this.mimeType = mimeType;
        this.sizeInBytes = sizeInBytes;
        this.lyrics = lyrics;
        this.bookmark = bookmark;
        this.rating = rating;
        this.favorite = favorite;
        this.visible = visible;
        this.fullPath = fullPath;
        this.normalizedName = normalizedName;
        this.genre = genre;
        this.folder = folder;
        this.composer = composer;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /**
     * A QueryType without a case here returns false, and a null QueryType throws
     * NullPointerException at the switch.
     */
    public static boolean query(Database.QueryType QueryType, SQLiteDatabase sqLiteDatabase, Song song)
    {
        boolean ret = false;

        switch (QueryType)
        {
            case INSERT : ret = insert(sqLiteDatabase, song); break;
            case UPDATE : ret = update(sqLiteDatabase, song); break;
            case DELETE : ret = delete(sqLiteDatabase, song); break;
        }

        return ret;
    }

    private static boolean insert(SQLiteDatabase sqLiteDatabase, Song song)
    {
        boolean ret = false;

        try
        {
            // Every column is written, Id included, so the row takes the caller's Id rather than
            // one chosen by SQLite.
            ContentValues values = new ContentValues();
            values.put("Id", song.getId());
            values.put("Name", song.getName());
            values.put("Duration", song.getDuration());
            values.put("Track", song.getTrack());
            values.put("DateAdded", song.getDateAdded());
            values.put("DateModified", song.getDateModified());
            values.put("DateLastPlayed", song.getDateLastPlayed());
            values.put("TimesPlayed", song.getTimesPlayed());
            values.put("TimesBroadcasted", song.getTimesBroadcasted());
            values.put("MimeType", song.getMimeType());
            values.put("SizeInBytes", song.getSizeInBytes());
            values.put("Lyrics", song.getLyrics());
            values.put("Bookmark", song.getBookmark());
            values.put("Rating", song.getRating());
            // Stored as 1 or 0; extractFromCursor reads back 1 as true and any other value as
            // false.
            values.put("Favorite", song.isFavorite() ? 1 : 0);
            values.put("Visible", song.isVisible() ? 1 : 0);
            values.put("FullPath", song.getFullPath());
            values.put("NormalizedName", song.getNormalizedName());
            values.put("GenreId", song.getGenre());
            values.put("FolderId", song.getFolder());
            values.put("ComposerId", song.getComposer());
            values.put("AlbumId", song.getAlbum());
            values.put("ArtistId", song.getArtist());
            values.put("YearId", song.getYear());

            // insertOrThrow throws on failure, such as a duplicate Id. The message is then logged
            // at debug level and false is returned.
            if (sqLiteDatabase.insertOrThrow(Table, null, values) > 0) ret = true;
        }
        catch (Exception exception) { Log.d("Song", "exception : " + exception.getMessage()); }

        return ret;
    }

    private static boolean update(SQLiteDatabase sqLiteDatabase, Song song)
    {
        boolean ret = false;

        try
        {
            ContentValues values = new ContentValues();
            // Id is rewritten with the same value the where clause matches, so the key stays fixed
            // while every other column is overwritten from this object.
            values.put("Id", song.getId());
            values.put("Name", song.getName());
            values.put("Duration", song.getDuration());
            values.put("Track", song.getTrack());
            values.put("DateAdded", song.getDateAdded());
            values.put("DateModified", song.getDateModified());
            values.put("DateLastPlayed", song.getDateLastPlayed());
            values.put("TimesPlayed", song.getTimesPlayed());
            values.put("TimesBroadcasted", song.getTimesBroadcasted());
            values.put("MimeType", song.getMimeType());
            values.put("SizeInBytes", song.getSizeInBytes());
            values.put("Lyrics", song.getLyrics());
            values.put("Bookmark", song.getBookmark());
            values.put("Rating", song.getRating());
            values.put("Favorite", song.isFavorite() ? 1 : 0);
            values.put("Visible", song.isVisible() ? 1 : 0);
            values.put("FullPath", song.getFullPath());
            values.put("NormalizedName", song.getNormalizedName());
            values.put("GenreId", song.getGenre());
            values.put("FolderId", song.getFolder());
            values.put("ComposerId", song.getComposer());
            values.put("AlbumId", song.getAlbum());
            values.put("ArtistId", song.getArtist());
            values.put("YearId", song.getYear());

            // Returns false when no row has this Id or the update throws; unlike insert, that
            // exception is not logged.
            if (sqLiteDatabase.update(Table, values, "Id = " + song.getId(), null) > 0) ret = true;
        }
        catch (Exception ignored) { }

        return ret;
    }

    private static boolean delete(SQLiteDatabase sqLiteDatabase, Song song)
    {
        boolean ret = false;

        try
        {
            // Returns true only when a row with this Id was removed.
            if (sqLiteDatabase.delete(Table, "Id = " + song.getId(), null) > 0) ret = true;
        }
        catch (Exception ignored) { }

        return ret;
    }

    /**
     * The cursor must supply the 24 columns in table order, as SELECT * on Songs does. Any
     * exception discards all rows read so far and yields an empty list, so a failure looks like no
     * results.
     */
    public static ArrayList<Song> extractFromCursor(Cursor cursor)
    {
        ArrayList<Song> ret = new ArrayList<>();

        try
        {
            if (cursor != null && cursor.getCount() > 0)
            {
                // moveToNext advances from the cursor's current position, so a fresh cursor yields
                // every row.
                while (cursor.moveToNext())
                {
                    Song song = new Song(cursor.getInt(0));
                    // Must come before setNormalizedName at index 17, because setName overwrites
                    // normalizedName. A null Name is left null, as setName throws on it.
                    if (!cursor.isNull(1)) song.setName(cursor.getString(1));
                    song.setDuration(cursor.getInt(2));
                    song.setTrack(cursor.getInt(3));
                    song.setDateAdded(cursor.getLong(4));
                    song.setDateModified(cursor.getLong(5));
                    song.setDateLastPlayed(cursor.getLong(6));
                    song.setTimesPlayed(cursor.getInt(7));
                    song.setTimesBroadcasted(cursor.getInt(8));
                    song.setMimeType(cursor.getString(9));
                    song.setSizeInBytes(cursor.getInt(10));
                    song.setLyrics(cursor.getString(11));
                    song.setBookmark(cursor.getInt(12));
                    song.setRating(cursor.getInt(13));
                    // Only a stored 1 reads as true; any other value gives false.
                    song.setFavorite(cursor.getInt(14) == 1);
                    song.setVisible(cursor.getInt(15) == 1);
                    song.setFullPath(cursor.getString(16));
                    song.setNormalizedName(cursor.getString(17));
                    song.setGenre(cursor.getInt(18));
                    song.setFolder(cursor.getInt(19));
                    song.setComposer(cursor.getInt(20));
                    song.setAlbum(cursor.getInt(21));
                    song.setArtist(cursor.getInt(22));
                    song.setYear(cursor.getInt(23));
                    ret.add(song);
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            ret.clear();
        }

        // Sits after the catch, so the cursor closes whether reading succeeded or not, and the
        // caller must not use it again.
        if (cursor != null) cursor.close();

        return ret;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    /**
     * this.name is assigned before replaceAll runs, so a null name is stored and the call then
     * throws, leaving normalizedName unchanged. Otherwise each character that is not a letter,
     * digit, space or ASCII '!' through '/' becomes '#'; e.g. "Über Café" becomes "#ber Caf#".
     */
    public void setName(String name)
    {
        this.name = name;
        setNormalizedName(name.replaceAll("[^A-Za-z0-9 !\"#$%&'()*+,-./]", "#"));
    }

    public int getDuration() { return duration; }

    public void setDuration(int duration) { this.duration = duration; }

    public int getTrack() { return track; }

    public void setTrack(int track) { this.track = track; }

    public long getDateAdded() { return dateAdded; }

    public void setDateAdded(long dateAdded) { this.dateAdded = dateAdded; }

    public long getDateModified() { return dateModified; }

    public void setDateModified(long dateModified) { this.dateModified = dateModified; }

    public long getDateLastPlayed() { return dateLastPlayed; }

    public void setDateLastPlayed(long dateLastPlayed) { this.dateLastPlayed = dateLastPlayed; }

    public int getTimesPlayed() { return timesPlayed; }

    public void setTimesPlayed(int timesPlayed) { this.timesPlayed = timesPlayed; }

    public int getTimesBroadcasted() { return timesBroadcasted; }

    public void setTimesBroadcasted(int timesBroadcasted) { this.timesBroadcasted = timesBroadcasted; }

    public String getMimeType() { return mimeType; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public int getSizeInBytes() { return sizeInBytes; }

    public void setSizeInBytes(int sizeInBytes) { this.sizeInBytes = sizeInBytes; }

    public String getLyrics() { return lyrics; }

    public void setLyrics(String lyrics) { this.lyrics = lyrics; }

    public int getBookmark() { return bookmark; }

    public void setBookmark(int bookmark) { this.bookmark = bookmark; }

    public int getRating() { return rating; }

    public void setRating(int rating) { this.rating = rating; }

    public boolean isFavorite() { return favorite; }

    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public String getFullPath() { return fullPath; }

    public void setFullPath(String fullPath) { this.fullPath = fullPath; }

    public String getNormalizedName() { return normalizedName; }

    /**
     * A plain assignment with no derivation; a later setName call overwrites it.
     */
    public void setNormalizedName(String normalizedName) { this.normalizedName = normalizedName; }

    /**
     * Returns the GenreId column value, not a Genre object.
     */
    public int getGenre() { return genre; }

    public void setGenre(int genre) { this.genre = genre; }

    public int getFolder() { return folder; }

    public void setFolder(int folder) { this.folder = folder; }

    public int getComposer() { return composer; }

    public void setComposer(int composer) { this.composer = composer; }

    public int getAlbum() { return album; }

    public void setAlbum(int album) { this.album = album; }

    public int getArtist() { return artist; }

    public void setArtist(int artist) { this.artist = artist; }

    public int getYear() { return year; }

    public void setYear(int year) { this.year = year; }
}
