/*
 * Watches the MediaStore external audio table by registering on a cursor over all of its rows, and
 * only logs the changes it sees. The constructor runs the query, and start() registers whenever
 * the cursor is not null, even after an empty result has been logged. stop() unregisters, closes
 * the cursor and silences onChange.
 */
package com.velsatra.bard.database;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Debug;

public class DatabaseObserver extends ContentObserver {

    private boolean mRunning = true;
    private Cursor mCursor;

    public DatabaseObserver(Handler handler) {
        super(handler);

        Cursor c = Config.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"*"}, null, null, null);
        if (c == null || c.getCount() == 0) {
            Debug.log("Cannot start observer for uri: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }

        start(c);
    }

    @Override
    public void onChange(boolean selfChange) {
        if (mRunning) {
            Debug.log("Change triggered");
        }
    }

    public void start(Cursor c) {
        mCursor = c;
        if (mCursor != null) {
            mCursor.registerContentObserver(this);
        }
    }

    public void stop() {
        if (mCursor != null) {
            mCursor.unregisterContentObserver(this);
            mCursor.close();
        }
        mRunning = false;
    }
}
