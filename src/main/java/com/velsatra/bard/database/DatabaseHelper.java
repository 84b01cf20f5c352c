/*
 * Opens and manages the app's SQLite file for a Database object, which does the schema work.
 * SQLiteOpenHelper calls onConfigure first, which turns foreign keys off. It then calls onCreate,
 * onUpgrade or onDowngrade when the schema is missing or its version differs. Last it calls
 * onOpen, which turns foreign keys back on and starts a DatabaseLoader to fill the tables. open()
 * and close() act on the handle kept in _sql.
 */
package com.velsatra.bard.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Debug;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Handle from the latest onOpen or open() call; null until one of them runs.
     */
    private SQLiteDatabase _sql;
    private Context context;
    private Database database;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Database database) {
        super(context, name, factory, version);
        this.context = context;
        this.database = database;
    }

    @Override
    public void onCreate(SQLiteDatabase sql) {
        Debug.log("onCreate, Name: " + Config.DATABASE_NAME + ", Path: " + sql.getPath() + ", MaximumSize: " + sql.getMaximumSize());
        database.createAllTables(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sql, int oldVersion, int newVersion) {
        Debug.log("onUpgrade, Name: " + Config.DATABASE_NAME + ", Path: " + sql.getPath() + ", MaximumSize: " + sql.getMaximumSize() + ", OldVersion: " + oldVersion + ", NewVersion: " + newVersion);
        // Any version change discards all data: tables are dropped and rebuilt through onCreate
        // while foreign keys are still off from onConfigure.
        database.dropAllTables(sql);
        onCreate(sql);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sql, int oldVersion, int newVersion) {
        Debug.log("onDowngrade, Name: " + Config.DATABASE_NAME + ", Path: " + sql.getPath() + ", MaximumSize: " + sql.getMaximumSize() + ", OldVersion: " + oldVersion + ", NewVersion: " + newVersion);
        database.dropAllTables(sql);
        onCreate(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase sql) {
        Debug.log("onOpen, Name: " + Config.DATABASE_NAME);
        setSQLiteDatabase(sql);
        database.setForeignKeysEnabled(sql, true);
        // The loader gets isUpdate false, so it returns at once when Variables reports the
        // database as already created.
        DatabaseLoader databaseLoader = new DatabaseLoader(context, database, _sql, database.getDatabaseActionCallback(), false);
        databaseLoader.execute();
    }

    @Override
    public void onConfigure(SQLiteDatabase sql) {
        Debug.log("onConfigure, Name: " + Config.DATABASE_NAME);
        database.setForeignKeysEnabled(sql, false);
    }

    public void open() {
        // close() leaves the closed handle in _sql, so the isOpen check is what lets open() reopen
        // it.
        if (getSQLiteDatabase() == null || !getSQLiteDatabase().isOpen()) {
            setSQLiteDatabase(getWritableDatabase());
        }
    }

    public void close() {
        if (getSQLiteDatabase() != null) {
            getSQLiteDatabase().close();
        }
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return _sql;
    }

    public void setSQLiteDatabase(SQLiteDatabase sql) {
        this._sql = sql;
    }
}
