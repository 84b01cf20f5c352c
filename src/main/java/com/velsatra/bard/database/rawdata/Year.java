/*
 * Stores year values in the Years table, keyed by an integer Id, together with a display Name and
 * a NormalizedName. query dispatches an insert, update or delete and reports success as a boolean,
 * with exceptions mapped to false. setName derives NormalizedName from the name, while
 * extractFromCursor restores both fields from their columns and closes the cursor.
 */
package com.velsatra.bard.database.rawdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatra.bard.database.Database;

import java.util.ArrayList;

public class Year {

    public static final String Table = "Years";

    public static final String Create = "CREATE TABLE IF NOT EXISTS "+Table+" (" +
            "Id INTEGER PRIMARY KEY NOT NULL," +
            "Name TEXT," +
            "NormalizedName TEXT" +
            ");";

    public static final String Drop = "DROP TABLE IF EXISTS "+Table+";";

    private int id;
    private String name;
    private String normalizedName;

    /**
     * name and normalizedName start as null.
     */
    public Year(int id){
        this.id = id;
    }

    public Year(int id,String name,String normalizedName){
        this.id = id;
        this.name = name;
        this.normalizedName = normalizedName;
    }

    public static boolean query(Database.QueryType queryType, SQLiteDatabase sql,Year y){
        switch (queryType){
            case INSERT: return insert(sql,y);
            case UPDATE: return update(sql,y);
            case DELETE: return delete(sql,y);
            default: return false;
        }
    }

    private static boolean insert(SQLiteDatabase sql,Year y){
        try{
            ContentValues insertValues = new ContentValues();
            insertValues.put("Id", y.getId());
            insertValues.put("Name", y.getName());
            insertValues.put("NormalizedName",y.getNormalizedName());

            if(sql.insertOrThrow(Year.Table, null, insertValues) > 0)
                return true;
            else
                return false;
        }catch (Exception e){
            return false;
        }
    }

    private static boolean update(SQLiteDatabase sql,Year y){
        try{
            ContentValues updateValues = new ContentValues();
            updateValues.put("Id", y.getId());
            updateValues.put("Name", y.getName());
            updateValues.put("NormalizedName",y.getNormalizedName());

            // Id is an int, so it is written straight into the WHERE clause rather than bound.
            // Zero updated rows returns false.
            if (sql.update(Year.Table, updateValues, "Id = " + y.getId(), null) > 0)
                return true;
            else
                return false;
        }catch(Exception e){
            return false;
        }
    }

    private static boolean delete(SQLiteDatabase sql,Year y){
        try{
            // Removing an Id that is not present deletes nothing and returns false.
            if(sql.delete(Year.Table,"Id = " + y.getId(),null) > 0)
                return true;
            else
                return false;
        }catch(Exception e){
            return false;
        }
    }

    public static ArrayList<Year> extractFromCursor(Cursor cursor){
        ArrayList<Year> ret = new ArrayList<Year>();

        if(cursor != null){
            try{
                if(cursor.getCount() > 0){
                    // Columns are read by position: Id, then Name, then NormalizedName.
                    while (cursor.moveToNext()){
                        Year year = new Year(cursor.getInt(0));
                        // A null Name makes setName throw, so it is left null.
                        if(!cursor.isNull(1))
                            year.setName(cursor.getString(1));
                        // Applied after setName, so the stored NormalizedName column replaces the
                        // value setName just derived.
                        year.setNormalizedName(cursor.getString(2));
                        ret.add(year);
                    }
                }
            }catch (Exception ex){
                // Any failure empties the list, so partial results are never returned.
                ex.printStackTrace();
                ret.clear();
            }
        }

        if(cursor != null)
            cursor.close();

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

    public void setName(String name) {
        this.name = name;
        // Each character outside letters, digits, space and the listed ASCII punctuation becomes
        // '#', so "Café" becomes "Caf#". A null name throws a NullPointerException here after name
        // has already been assigned.
        this.normalizedName = this.name.replaceAll("[^A-Za-z0-9 !\"#$%&'()*+,-./]","#");
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public void setNormalizedName(String normalizedName) {
        this.normalizedName = normalizedName;
    }
}
