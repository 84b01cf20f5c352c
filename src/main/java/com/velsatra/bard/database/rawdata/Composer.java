/*
 * Maps a composer record, an id, a name and its normalized form, to and from the Composers table.
 * query routes INSERT, UPDATE and DELETE to private helpers that return false on any exception.
 * extractFromCursor reads columns 0 to 2, closes the cursor, and returns an empty list if any row
 * fails.
 */
package com.velsatra.bard.database.rawdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatra.bard.database.Database;

import java.util.ArrayList;

public class Composer {
	private int     id;
	private String  name;
	private String  normalizedName;

	public static final String Table  = "Composers";
	/**
	 * Columns appear in the order extractFromCursor reads them by index: Id 0, Name 1,
	 * NormalizedName 2.
	 */
	public static final String Create = 
      "CREATE TABLE IF NOT EXISTS "  + Table + " " +
      "("                            +
         "Id INTEGER PRIMARY KEY "   +
                "NOT NULL,"          +
         "Name TEXT,"                +
         "NormalizedName TEXT"       +
      ");";
	
	public static final String Drop = 
		"DROP TABLE IF EXISTS " + Table + ";";
	
	public Composer(int id) {
		this.id = id;
	}

	public Composer(int id, String name, String normalizedName) {
		this.id = id;
		this.name = name;
		this.normalizedName = normalizedName;
	}

	/**
	 * Any other QueryType returns false and runs nothing.
	 */
	public static boolean query(Database.QueryType queryType, SQLiteDatabase sql, Composer c) {	
		switch (queryType) {
			case INSERT:
				return insert(sql, c);
			
			case UPDATE:
				return update(sql, c);
				
			case DELETE:
				return delete(sql, c);
		}
		
		return false;
	}
	
	private static boolean insert(SQLiteDatabase sql, Composer c) {
		try {
			ContentValues insertValues = new ContentValues();
			
			insertValues.put("Id", c.getId());
			insertValues.put("Name", c.getName());
			insertValues.put("NormalizedName", c.getNormalizedName());
			
			// The row id equals the Id primary key. A duplicate Id throws, and the catch returns
			// false.
			return sql.insertOrThrow(Table, null, insertValues) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	private static boolean update(SQLiteDatabase sql, Composer c) {
		try {
			ContentValues updateValues = new ContentValues();
			
			updateValues.put("Id", c.getId());
			updateValues.put("Name", c.getName());
			updateValues.put("NormalizedName", c.getNormalizedName());
			
			// Returns false when no composer has this Id.
			return sql.update(Table, updateValues, "Id = " + c.getId(),null ) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	private static boolean delete(SQLiteDatabase sql, Composer c) {
		try {
			return sql.delete(Table,"Id = " + c.getId(),null) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	public static ArrayList<Composer> extractFromCursor(Cursor cursor) {
		ArrayList<Composer> ret = new ArrayList<>();
		
		if(cursor != null) {	
			try {
				if(cursor.getCount() > 0) {	
					// Every row from the cursor's current position onward is read.
					while (cursor.moveToNext()) {
						Composer e = new Composer(cursor.getInt(0));
						
						e.setName(cursor.getString(1));
						// This replaces the value setName just derived with the stored column.
						e.setNormalizedName(cursor.getString(2));
						
						ret.add(e);
					}	
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// Clearing on error means a bad row, such as a null Name, yields no composers at
				// all.
				ret.clear();
			}
		}
		
		// The cursor is closed here, so the caller must not reuse it.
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
	 * Throws on a null name. Example: "Dvořák" gives "Dvo##k".
	 */
	public void setName(String name) {
		this.name = name;
		// Every character outside the allowed ASCII set becomes '#'
		this.normalizedName = name.replaceAll("[^A-Za-z0-9 !\"#$%&'()*+,-./]", "#");
	}

	public String getNormalizedName() {
		return normalizedName;
	}

	public void setNormalizedName(String normalizedName) {
		this.normalizedName = normalizedName;
	}
}
