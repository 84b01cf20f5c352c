/*
 * Maps an artist record to and from the Artists table in SQLite. Create and Drop hold the DDL.
 * query routes an insert, update or delete to a private helper that writes all six columns and
 * reports failure as false instead of throwing. extractFromCursor rebuilds Artist objects by
 * column index. setName derives normalizedName, and the cursor path then replaces it with the
 * stored value.
 */
package com.velsatra.bard.database.rawdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatra.bard.database.Database;

import java.util.ArrayList;

public class Artist {
	private int     id;
	private String  name;
	private int     numberOfAlbums;
	private int     numberOfTracks;
	private String  imagePath;
	private String  normalizedName;

	public static final String Table  = "Artists";
	/**
	 * ImagePath sits at index 2, ahead of the two counts, and extractFromCursor depends on this
	 * order.
	 */
	public static final String Create = 
      "CREATE TABLE IF NOT EXISTS "  + Table + " "   +
      "("                            +
         "Id INTEGER PRIMARY KEY NOT NULL," +
         "Name TEXT,"                +
         "ImagePath TEXT,"                +
         "NumberOfAlbums INTEGER," +
         "NumberOfTracks INTEGER,"         +
         "NormalizedName TEXT"       +
      ");";
	
	public static final String Drop = 
		"DROP TABLE IF EXISTS " + Table + ";";
	
	public Artist(int id) {
		this.id = id;
	}

	/**
	 * imagePath comes before the two counts, matching the table's column order.
	 */
	public Artist(int id, String name, String imagePath, int numberOfAlbums, int numberOfTracks, String normalizedName) {
		this.id = id;
		this.name = name;
		this.imagePath = imagePath;
		this.numberOfAlbums = numberOfAlbums;
		this.numberOfTracks = numberOfTracks;
		this.normalizedName = normalizedName;
	}

	/**
	 * Any other QueryType returns false without running SQL.
	 */
	public static boolean query(Database.QueryType queryType, SQLiteDatabase sql, Artist a) {	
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
	
	private static boolean insert(SQLiteDatabase sql, Artist a) {
		try {
			ContentValues insertValues = new ContentValues();
			
			insertValues.put("Id", a.getId());
			insertValues.put("Name", a.getName());
			insertValues.put("ImagePath", a.getImagePath());
			insertValues.put("NumberOfAlbums",a.getNumberOfAlbums());
			insertValues.put("NumberOfTracks",a.getNumberOfTracks());
			insertValues.put("NormalizedName", a.getNormalizedName());
			
			// A second insert with an existing Id throws on the primary key and returns false.
			return sql.insertOrThrow(Table, null, insertValues) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	private static boolean update(SQLiteDatabase sql, Artist a) {
		try {
			ContentValues updateValues = new ContentValues();
			
			updateValues.put("Id", a.getId());
			updateValues.put("Name", a.getName());
			updateValues.put("ImagePath", a.getImagePath());
			updateValues.put("NumberOfAlbums", a.getNumberOfAlbums());
			updateValues.put("NumberOfTracks", a.getNumberOfTracks());
			updateValues.put("NormalizedName", a.getNormalizedName());
			
			// Id is also written into the row, but the WHERE clause picks the row by the same Id,
			// so the key does not change.
			return sql.update(Table, updateValues, "Id = " + a.getId(),null ) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	private static boolean delete(SQLiteDatabase sql, Artist a) {
		try {
			return sql.delete(Table,"Id = " + a.getId(),null) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	public static ArrayList<Artist> extractFromCursor(Cursor cursor) {
		ArrayList<Artist> ret = new ArrayList<>();
		
		if(cursor != null) {
			try {
				if(cursor.getCount() > 0) {	
					// A fresh cursor starts before the first row, so this loop visits every row.
					while (cursor.moveToNext()) {
						Artist e = new Artist(cursor.getInt(0));
						
						// Calling setNormalizedName at index 5 after setName keeps the stored
						// form. Reversing the two calls would leave the derived one.
						e.setName(cursor.getString(1));
						e.setImagePath(cursor.getString(2));
						e.setNumberOfAlbums(cursor.getInt(3));
						e.setNumberOfTracks(cursor.getInt(4));
						e.setNormalizedName(cursor.getString(5));
						
						ret.add(e);
					}	
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// Any exception, such as a null Name reaching setName, discards the rows read so
				// far.
				ret.clear();
			}
		}
		
		// The cursor is closed after extraction, whether or not it succeeded.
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
	 * Example: "Björk" gives "Bj#rk".
	 */
	public void setName(String name) {
		this.name = name;
		// Every character outside the allowed ASCII set becomes '#'
		this.normalizedName = name.replaceAll("[^A-Za-z0-9 !\"#$%&'()*+,-./]", "#");
	}

	public int getNumberOfAlbums() {
		return numberOfAlbums;
	}

	public void setNumberOfAlbums(int numberOfAlbums) {
		this.numberOfAlbums = numberOfAlbums;
	}

	public int getNumberOfTracks() {
		return numberOfTracks;
	}

	public void setNumberOfTracks(int numberOfTracks) {
		this.numberOfTracks = numberOfTracks;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getNormalizedName() {
		return normalizedName;
	}

	public void setNormalizedName(String normalizedName) {
		this.normalizedName = normalizedName;
	}
}
