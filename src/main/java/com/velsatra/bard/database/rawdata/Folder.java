/*
 * Maps a folder record to and from the Folders table: name, path, two long date values and a
 * normalized name. query routes INSERT, UPDATE and DELETE to private helpers that write every
 * column and return false instead of throwing. extractFromCursor reads rows by index, reading the
 * two dates with getLong so they keep 64 bits. The cursor is always closed. As in the other
 * tables, setName recomputes normalizedName, so the stored value is applied after it.
 */
package com.velsatra.bard.database.rawdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatra.bard.database.Database;

import java.util.ArrayList;

public class Folder {
	private int     id;
	private String  name;
	private String  path;
	private long    dateAdded;
	private long    dateModified;
	private String  normalizedName;

	public static final String Table  = "Folders";
	/**
	 * Order matters: extractFromCursor reads Name at 1, Path at 2, the dates at 3 and 4, and
	 * NormalizedName at 5.
	 */
	public static final String Create = 
      "CREATE TABLE IF NOT EXISTS "  + Table + " "   +
      "("                            +
         "Id INTEGER PRIMARY KEY "   +
                "NOT NULL,"          +
         "Name TEXT,"                +
         "Path TEXT,"                +
         "DateAdded INTEGER,"        +
         "DateModified INTEGER,"     +
         "NormalizedName TEXT"       +
      ");";
	
	public static final String Drop = 
		"DROP TABLE IF EXISTS " + Table + ";";
	
	public Folder(int id) {
		this.id = id;
	}

	/**
	 * The dates are longs, and insert and update write them without narrowing.
	 */
	public Folder(int id, String name, String path, long dateAdded, long dateModified, String normalizedName) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.dateAdded = dateAdded;
		this.dateModified = dateModified;
		this.normalizedName = normalizedName;
	}

	/**
	 * Values outside the three handled cases return false.
	 */
	public static boolean query(Database.QueryType queryType, SQLiteDatabase sql, Folder f) {	
		switch (queryType) {
			case INSERT:
				return insert(sql, f);
				
			case UPDATE:
				return update(sql, f);
				
			case DELETE:
				return delete(sql, f);
		}
		
		return false;
	}
	
	private static boolean insert(SQLiteDatabase sql, Folder f) {
		try {
			ContentValues insertValues = new ContentValues();
			
			insertValues.put("Id", f.getId());
			insertValues.put("Name", f.getName());
			insertValues.put("Path", f.getPath());
			insertValues.put("DateAdded", f.getDateAdded());
			insertValues.put("DateModified", f.getDateModified());
			insertValues.put("NormalizedName", f.getNormalizedName());
			
			// A duplicate Id throws on the primary key and is reported as false.
			return sql.insertOrThrow(Table, null, insertValues) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	private static boolean update(SQLiteDatabase sql, Folder f) {
		try {
			ContentValues updateValues = new ContentValues();
			
			updateValues.put("Id", f.getId());
			updateValues.put("Name", f.getName());
			updateValues.put("Path", f.getPath());
			updateValues.put("DateAdded", f.getDateAdded());
			updateValues.put("DateModified", f.getDateModified());
			updateValues.put("NormalizedName", f.getNormalizedName());
			
			// The WHERE clause matches on Id, so false means no folder has it or the update
			// failed.
			return sql.update(Table, updateValues, "Id = " + f.getId(),null ) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	private static boolean delete(SQLiteDatabase sql, Folder f) {
		try {
			return sql.delete(Table,"Id = " + f.getId(),null) > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	public static ArrayList<Folder> extractFromCursor(Cursor cursor) {
		ArrayList<Folder> ret = new ArrayList<>();
		
		if(cursor != null) {
			try {
				if(cursor.getCount() > 0) {	
					while (cursor.moveToNext()) {
						Folder e = new Folder(cursor.getInt(0));
						
						// A null Name throws inside setName, and the catch then empties the
						// result.
						e.setName(cursor.getString(1));
						e.setPath(cursor.getString(2));
						// getLong matches the long fields. getInt would truncate values above the
						// int range.
						e.setDateAdded(cursor.getLong(3));
						e.setDateModified(cursor.getLong(4));
						// Must follow setName, which would otherwise overwrite the stored
						// normalized form.
						e.setNormalizedName(cursor.getString(5));
						
						ret.add(e);
					}	
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// The result is all rows or none, never a partial list.
				ret.clear();
			}
		}
		
		// The cursor is closed whether or not extraction succeeded.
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
	 * Example: "Música" gives "M#sica". name must be non-null.
	 */
	public void setName(String name) {
		this.name = name;
		// Every character outside the allowed ASCII set becomes '#'
		this.normalizedName = name.replaceAll("[^A-Za-z0-9 !\"#$%&'()*+,-./]", "#");
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}

	public long getDateModified() {
		return dateModified;
	}

	public void setDateModified(long dateModified) {
		this.dateModified = dateModified;
	}

	public String getNormalizedName() {
		return normalizedName;
	}

	/**
	 * Overrides what setName derived. Call it after setName to keep this value.
	 */
	public void setNormalizedName(String normalizedName) {
		this.normalizedName = normalizedName;
	}
}
