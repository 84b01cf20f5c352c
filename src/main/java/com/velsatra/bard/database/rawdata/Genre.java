/*
 * Maps rows of the Genres table to Genre objects and back. query dispatches on a
 * Database.QueryType to a private insert, update or delete. Each of those copies fields into
 * ContentValues and turns any exception into a false result. extractFromCursor reads rows by
 * column position into a list and closes the cursor. setName keeps normalizedName derived from the
 * name.
 */
package com.velsatra.bard.database.rawdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatra.bard.database.Database;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class Genre
{
    public final static String Table = "Genres";
    /**
     * extractFromCursor reads these columns by index in this order: 0 Id, 1 Name, 2
     * NormalizedName.
     */
    public final static String Create = "CREATE TABLE IF NOT EXISTS Genres (Id INTEGER PRIMARY KEY NOT NULL," +
                                                                          "Name TEXT," +
                                                                          "NormalizedName TEXT);";
    public final static String Drop = "DROP TABLE IF EXISTS Genres;";

    private int id;
    private String name;
    private String normalizedName;

    public Genre(int id) { this.id = id; }

    /**
     * Stores normalizedName as given, without deriving it from name as setName does.
     */
    public Genre(int id, String name, String normalizedName)
    {
        this.id = id;
        this.name = name;
        this.normalizedName = normalizedName;
    }

    /**
     * A QueryType with no case here leaves the result false, as does any failed or no-op write.
     */
    public static boolean query(Database.QueryType QueryType, SQLiteDatabase sqLiteDatabase, Genre genre)
    {
        boolean ret = false;

        switch (QueryType)
        {
            case INSERT : ret = insert(sqLiteDatabase, genre); break;
            case UPDATE : ret = update(sqLiteDatabase, genre); break;
            case DELETE : ret = delete(sqLiteDatabase, genre); break;
        }

        return ret;
    }

    private static boolean insert(SQLiteDatabase sqLiteDatabase, Genre genre)
    {
        boolean ret = false;

        try
        {
            ContentValues values = new ContentValues();
            values.put("Id", genre.getId());
            values.put("Name", genre.getName());
            values.put("NormalizedName", genre.getNormalizedName());

            // A duplicate Id makes insertOrThrow throw instead of returning -1, and the catch
            // reports that as false.
            if (sqLiteDatabase.insertOrThrow(Table, null, values) > 0) ret = true;
        }
        catch (Exception ignored) { }

        return ret;
    }

    private static boolean update(SQLiteDatabase sqLiteDatabase, Genre genre)
    {
        boolean ret = false;

        try
        {
            ContentValues values = new ContentValues();
            values.put("Id", genre.getId());
            values.put("Name", genre.getName());
            values.put("NormalizedName", genre.getNormalizedName());

            if (sqLiteDatabase.update(Table, values, "Id = " + genre.getId(), null) > 0) ret = true;
        }
        catch (Exception ignored) { }

        return ret;
    }

    private static boolean delete(SQLiteDatabase sqLiteDatabase, Genre genre)
    {
        boolean ret = false;

        try
        {
            // Returns false when no row has this Id.
            if (sqLiteDatabase.delete(Table, "Id = " + genre.getId(), null) > 0) ret = true;
        }
        catch (Exception ignored) { }

        return ret;
    }

    /**
     * Any exception drops every row already read and returns an empty list, so a failure looks the
     * same as no rows. This includes setName throwing on a null Name. The cursor is closed either
     * way, so callers must not reuse it.
     */
    public static ArrayList<Genre> extractFromCursor(Cursor cursor)
    {
        ArrayList<Genre> ret = new ArrayList<>();

        try
        {
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    Genre genre = new Genre(cursor.getInt(0));
                    // Must run before setNormalizedName, since setName overwrites normalizedName
                    // with a derived value that the stored one then replaces.
                    genre.setName(cursor.getString(1));
                    genre.setNormalizedName(cursor.getString(2));
                    ret.add(genre);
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
        // Every character other than a letter, digit, space or ASCII '!' through '/' becomes '#';
        // e.g. "Café" becomes "Caf#". A null name throws here.
        setNormalizedName(name.replaceAll("[^A-Za-z0-9 !\"#$%&'()*+,-./]", "#"));
    }

    public String getNormalizedName() { return normalizedName; }

    public void setNormalizedName(String normalizedName) { this.normalizedName = normalizedName; }
}
