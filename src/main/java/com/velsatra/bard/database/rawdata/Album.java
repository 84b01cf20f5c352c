/*
 * Maps an album record to and from the Albums table of an Android SQLite database. Create and Drop
 * hold the table's DDL. query sends an insert, update or delete to a private helper, which writes
 * every column from the getters and turns any exception into false. extractFromCursor reads rows
 * back by fixed column position. setName also recomputes normalizedName, so a stored normalized
 * value survives only if it is set afterwards.
 */
package com.velsatra.bard.database.rawdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatra.bard.database.Database;

import java.util.ArrayList;

public class Album {
	private int     id;
	private String  name;
	private int     numberOfTracks;
	private int     rawId;
	private String  albumArtPath;
	private int     year;
	private String  normalizedName;
	private int     artist;

	public static final String Table  = "Albums";
	/**
	 * Column order here is the index order that extractFromCursor reads, Id at 0 through ArtistId
	 * at 7, so adding or moving a column means changing both.
	 */
	public static final String Create = 
      "CREATE TABLE IF NOT EXISTS "  + Table + " "   +
      "("                            +
         "Id INTEGER PRIMARY KEY "   +
                "NOT NULL,"          +
         "Name TEXT,"                +
         "NumberOfTracks INTEGER,"   +
         "RawId INTEGER," +
         "AlbumArtPath TEXT,"  +
         "Year INTEGER,"             +
         "NormalizedName TEXT,"      +
         "ArtistId INTEGER"          +
      ");";
	
	public static final String Drop = 
		"DROP TABLE IF EXISTS " + Table + ";";
	
	public Album(int id) {
		this.id = id;
	}

	/**
	 * normalizedName comes before year in this parameter list, unlike the field order.
	 */
	public Album(int id, String name, int numberOfTracks, int rawId, String albumArtPath, String normalizedName, int year, int artist) {
		this.id = id;
		this.name = name;
		this.numberOfTracks = numberOfTracks;
		this.rawId = rawId;
		this.albumArtPath = albumArtPath;
		this.year = year;
		this.normalizedName = normalizedName;
		this.artist = artist;
	}

	/**
	 * Any QueryType other than INSERT, UPDATE or DELETE leaves the switch and returns false
	 * without touching the database.
	 */
	public static boolean query(Database.QueryType queryType, SQLiteDatabase sql, Album a) {	
		switch (queryType) {
			case INSERT:
				return insert(sql, a);
				
			case UPDATE:
				return update(sql, a);
				
			case DELETE:
				return delete(sql, a);
		}
		
		return false;
	}
	
	private static boolean insert(SQLiteDatabase sql, Album a) {
		try {
			ContentValues insertValues = new ContentValues();
			
			insertValues.put("Id", a.getId());
			insertValues.put("Name", a.getName());
			insertValues.put("NumberOfTracks", a.getNumberOfTracks());
			insertValues.put("RawId", a.getRawId());
			insertValues.put("AlbumArtPath", a.getAlbumArtPath());
			insertValues.put("Year", a.getYear());
			insertValues.put("NormalizedName", a.getNormalizedName());
			insertValues.put("ArtistId", a.getArtist());
			
			// Id is the INTEGER PRIMARY KEY, so the returned row id is the album's Id. A duplicate
			// Id throws a constraint exception, which the catch turns into false.
			return sql.insertOrThrow(Table, null, insertValues) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	private static boolean update(SQLiteDatabase sql, Album a) {
		try {
			ContentValues updateValues = new ContentValues();
			
			updateValues.put("Id", a.getId());
			updateValues.put("Name", a.getName());
			updateValues.put("NumberOfTracks", a.getNumberOfTracks());
			updateValues.put("RawId", a.getRawId());
			updateValues.put("AlbumArtPath", a.getAlbumArtPath());
			updateValues.put("Year", a.getYear());
			updateValues.put("NormalizedName", a.getNormalizedName());
			updateValues.put("ArtistId", a.getArtist());
			
			// True means at least one row had this Id. A missing album and a failed statement both
			// give false.
			return sql.update(Table, updateValues, "Id = " + a.getId(),null ) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	private static boolean delete(SQLiteDatabase sql, Album a) {
		try {
			return sql.delete(Table,"Id = " + a.getId(),null) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	public static ArrayList<Album> extractFromCursor(Cursor cursor) {
		ArrayList<Album> ret = new ArrayList<>();
		
		if(cursor != null) {
			try {
				if(cursor.getCount() > 0) {	
					while (cursor.moveToNext()) {
						Album e = new Album(cursor.getInt(0));
						
						// setName overwrites normalizedName, so the stored NormalizedName must be
						// read after it. A null Name throws here.
						e.setName(cursor.getString(1));
						e.setNumberOfTracks(cursor.getInt(2));
						e.setRawId(cursor.getInt(3));
						e.setAlbumArtPath(cursor.getString(4));
						e.setYear(cursor.getInt(5));
						e.setNormalizedName(cursor.getString(6));
						e.setArtist(cursor.getInt(7));
						
						ret.add(e);
					}	
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// A failure on any row empties the list, so callers get all rows or none.
				ret.clear();
			}
		}
		
		// The cursor is closed whenever it is non-null, so the caller must not use it afterwards.
		if(cursor != null) {	
			cursor.close();
		}
		
		return ret;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Example: "Café Noir" gives "Caf# Noir". A null name throws in replaceAll.
	 */
	public void setName(String name) {
		this.name = name;
		// Every character outside the allowed ASCII set becomes '#'
		this.normalizedName = name.replaceAll("[^A-Za-z0-9 !\"#$%&'()*+,-./]", "#");
	}
	
	public int getArtist() {
		return artist;
	}
	
	public void setArtist(int artist) {
		this.artist = artist;
	}

	public int getNumberOfTracks() {
		return numberOfTracks;
	}

	public int getRawId() {
		return rawId;
	}

	public void setRawId(int rawId) {
		this.rawId = rawId;
	}

	public void setAlbumArtPath(String albumArtPath) {
		this.albumArtPath = albumArtPath;
	}
	
	public String getAlbumArtPath() {
		return albumArtPath;
	}

	public void setNumberOfTracks(int numberOfTracks) {
		this.numberOfTracks = numberOfTracks;
	}

	public void setYear(int year) {
		this.year = year;
	}
	
	public int getYear() {
		return year;
	}

	public String getNormalizedName() {
		return normalizedName;
	}

	public void setNormalizedName(String normalizedName) {
		this.normalizedName = normalizedName;
	}
}
