/*
 * Maps rows of the Playlists table to Playlist objects and back. query dispatches on a
 * Database.QueryType to a private insert, update or delete. Each of those copies every field into
 * ContentValues and reports success as a boolean, with exceptions turned into false.
 * extractFromCursor reads rows by column index into a list and always closes the cursor. The two
 * dates are longs stored in INTEGER columns, and setName keeps normalizedName derived from the
 * name.
 */
package com.velsatra.bard.database.rawdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatra.bard.database.Database;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class Playlist
{
    public final static String Table = "Playlists";
    /**
     * extractFromCursor depends on this order: 0 Id, 1 Name, 2 DateAdded, 3 DateModified, 4
     * NormalizedName. NormalizedName comes last here, after the dates.
     */
    public final static String Create = "CREATE TABLE IF NOT EXISTS Playlists (Id INTEGER PRIMARY KEY NOT NULL," +
                                                                              "Name TEXT," +
                                                                              "DateAdded INTEGER," +
                                                                              "DateModified INTEGER," +
                                                                              "NormalizedName TEXT);";
    public final static String Drop = "DROP TABLE IF EXISTS Playlists;";

    private int id;
    private String name;
    private long dateAdded;
    private long dateModified;
    private String normalizedName;

    /**
     * Leaves name and normalizedName null and both dates 0 until they are set.
     */
    public Playlist(int id) { this.id = id; }

    /**
     * normalizedName is taken as given, not derived from name.
     */
    public Playlist(int id, String name, long dateAdded, long dateModified, String normalizedName)
    {
        this.id = id;
        this.name = name;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
        this.normalizedName = normalizedName;
    }

    public static boolean query(Database.QueryType QueryType, SQLiteDatabase sqLiteDatabase, Playlist playlist)
    {
        boolean ret = false;

        switch (QueryType)
        {
            case INSERT : ret = insert(sqLiteDatabase, playlist); break;
            case UPDATE : ret = update(sqLiteDatabase, playlist); break;
            case DELETE : ret = delete(sqLiteDatabase, playlist); break;
        }

        return ret;
    }

    private static boolean insert(SQLiteDatabase sqLiteDatabase, Playlist playlist)
    {
        boolean ret = false;

        try
        {
            ContentValues values = new ContentValues();
            values.put("Id", playlist.getId());
            values.put("Name", playlist.getName());
            values.put("DateAdded", playlist.getDateAdded());
            values.put("DateModified", playlist.getDateModified());
            values.put("NormalizedName", playlist.getNormalizedName());

            // A duplicate Id makes insertOrThrow throw; the catch reports that, like any other
            // failure, as false.
            if (sqLiteDatabase.insertOrThrow(Table, null, values) > 0) ret = true;
        }
        catch (Exception ignored) { }

        return ret;
    }

    private static boolean update(SQLiteDatabase sqLiteDatabase, Playlist playlist)
    {
        boolean ret = false;

        try
        {
            ContentValues values = new ContentValues();
            // Id is written with the same value the where clause matches, so the key does not
            // change.
            values.put("Id", playlist.getId());
            values.put("Name", playlist.getName());
            values.put("DateAdded", playlist.getDateAdded());
            values.put("DateModified", playlist.getDateModified());
            values.put("NormalizedName", playlist.getNormalizedName());

            // True when a row with this Id changed; false when none exists.
            if (sqLiteDatabase.update(Table, values, "Id = " + playlist.getId(), null) > 0) ret = true;
        }
        catch (Exception ignored) { }

        return ret;
    }

    private static boolean delete(SQLiteDatabase sqLiteDatabase, Playlist playlist)
    {
        boolean ret = false;

        try
        {
            if (sqLiteDatabase.delete(Table, "Id = " + playlist.getId(), null) > 0) ret = true;
        }
        catch (Exception ignored) { }

        return ret;
    }

    /**
     * Columns must come in the table's order, as SELECT * gives. Any exception discards rows
     * already read and returns an empty list. This includes setName throwing on a null Name. The
     * cursor is closed in all cases.
     */
    public static ArrayList<Playlist> extractFromCursor(Cursor cursor)
    {
        ArrayList<Playlist> ret = new ArrayList<>();

        try
        {
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    Playlist playlist = new Playlist(cursor.getInt(0));
                    // Runs before setNormalizedName at index 4, so the stored normalized name
                    // replaces the one setName derives.
                    playlist.setName(cursor.getString(1));
                    playlist.setDateAdded(cursor.getLong(2));
                    playlist.setDateModified(cursor.getLong(3));
                    playlist.setNormalizedName(cursor.getString(4));
                    ret.add(playlist);
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            ret.clear();
        }

        if (cursor != null) cursor.close();

        return ret;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name)
    {
        this.name = name;
        // Each character that is not a letter, digit, space or ASCII '!' through '/' becomes '#';
        // e.g. "Mix: 80s" becomes "Mix# 80s".
        setNormalizedName(name.replaceAll("[^A-Za-z0-9 !\"#$%&'()*+,-./]", "#"));
    }

    public long getDateAdded() { return dateAdded; }

    public void setDateAdded(long dateAdded) { this.dateAdded = dateAdded; }

    public long getDateModified() { return dateModified; }

    public void setDateModified(long dateModified) { this.dateModified = dateModified; }

    public String getNormalizedName() { return normalizedName; }

    public void setNormalizedName(String normalizedName) { this.normalizedName = normalizedName; }
}
