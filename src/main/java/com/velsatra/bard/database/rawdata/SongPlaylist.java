/*
 * Maps one row of the SongsPlaylists join table to an object and writes it back. Callers pick an
 * insert, update or delete through query, which returns true only when SQLite reports a row
 * written or affected, and false when any exception is thrown. extractFromCursor turns a query
 * result into objects and closes the cursor it is given, so each cursor can be read only once.
 */
package com.velsatra.bard.database.rawdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatra.bard.database.Database;

import java.util.ArrayList;

/*
    This class stores many to many relationship between Songs and Playlists
    @See Song & Playlist
 */
public class SongPlaylist {

    public static final String Table = "SongsPlaylists";

    /**
     * Id is a TEXT key chosen by the caller, not generated. SongId and PlaylistId are plain
     * integers with no foreign key or uniqueness rule, so one song may appear in a playlist under
     * several Ids.
     */
    public static final String Create = "CREATE TABLE IF NOT EXISTS "+Table+" (" +
            "Id TEXT PRIMARY KEY NOT NULL," +
            "SongId INTEGER NOT NULL," +
            "PlaylistId INTEGER NOT NULL" +
            ");";

    public static final String Drop = "DROP TABLE IF EXISTS "+Table+";";

    private String id;
    private int songId;
    private int playlistId;

    /**
     * Leaves songId and playlistId at 0 until they are set; extractFromCursor fills them right
     * after calling this.
     */
    public SongPlaylist(String id){
        this.id = id;
    }

    public SongPlaylist(String id,int songId,int playlistId){
        this.id = id;
        this.songId = songId;
        this.playlistId = playlistId;
    }

    /**
     * Any other QueryType value falls to the default and returns false without touching the
     * database.
     */
    public static boolean query(Database.QueryType queryType, SQLiteDatabase sql, SongPlaylist songPlaylist){
        switch (queryType){
            case INSERT: return insert(sql,songPlaylist);
            case UPDATE: return update(sql,songPlaylist);
            case DELETE: return delete(sql,songPlaylist);
            default: return false;
        }
    }

    private static boolean insert(SQLiteDatabase sql,SongPlaylist songPlaylist){
        try{
            ContentValues insertValues = new ContentValues();
            insertValues.put("Id", songPlaylist.getId());
            insertValues.put("SongId", songPlaylist.getSongId());
            insertValues.put("PlaylistId", songPlaylist.getPlaylistId());

            // insertOrThrow returns the new rowid. A duplicate Id raises a constraint exception,
            // which the catch turns into false.
            if(sql.insertOrThrow(SongPlaylist.Table, null, insertValues) > 0)
                return true;
            else
                return false;
        }catch (Exception e){
            return false;
        }
    }

    private static boolean update(SQLiteDatabase sql,SongPlaylist songPlaylist){
        try{
            ContentValues updateValues = new ContentValues();
            updateValues.put("Id", songPlaylist.getId());
            updateValues.put("SongId", songPlaylist.getSongId());
            updateValues.put("PlaylistId", songPlaylist.getPlaylistId());

            // The row is matched by its Id, passed as a bound argument. Id is also written but
            // keeps the same value. Zero matching rows gives false.
            if (sql.update(SongPlaylist.Table, updateValues, "Id = ?", new String[]{songPlaylist.getId()}) > 0)
                return true;
            else
                return false;
        }catch(Exception e){
            return false;
        }
    }

    private static boolean delete(SQLiteDatabase sql,SongPlaylist songPlaylist){
        try{
            // Deleting an Id that is absent removes zero rows and returns false, just as a failure
            // does.
            if(sql.delete(SongPlaylist.Table,"Id = ?",new String[]{songPlaylist.getId()}) > 0)
                return true;
            else
                return false;
        }catch(Exception e){
            return false;
        }
    }

    public static ArrayList<SongPlaylist> extractFromCursor(Cursor cursor){
        ArrayList<SongPlaylist> ret = new ArrayList<SongPlaylist>();

        if(cursor != null){
            try{
                // Columns are read by position, so the query must select Id, SongId and PlaylistId
                // in that order. moveToNext starts from the cursor's current position, which is
                // before the first row for a fresh cursor.
                if(cursor.getCount() > 0){
                    while (cursor.moveToNext()){
                        SongPlaylist songPlaylist = new SongPlaylist(cursor.getString(0));
                        songPlaylist.setSongId(cursor.getInt(1));
                        songPlaylist.setPlaylistId(cursor.getInt(2));
                        ret.add(songPlaylist);
                    }
                }
            }catch (Exception ex){
                // Any read error empties the list, so the caller gets either every row or none.
                ex.printStackTrace();
                ret.clear();
            }
        }

        // The cursor is closed whether or not reading failed, so callers must not use it
        // afterwards.
        if(cursor != null)
            cursor.close();

        return ret;
    }

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return this.id;
    }

    public void setSongId(int songId){
        this.songId = songId;
    }

    public int getSongId(){
        return this.songId;
    }

    public void setPlaylistId(int playlistId){
        this.playlistId = playlistId;
    }

    public int getPlaylistId(){
        return this.playlistId;
    }
}
