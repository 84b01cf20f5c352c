package com.velsatra.bard.core.fragments.explore;

import android.content.Context;

import com.velsatra.bard.core.events.DatabaseLoaderPercent;
import com.velsatra.bard.core.events.DatabaseUpdateEventStarted;
import com.velsatra.bard.database.DatabaseActionCallback;
import com.velsatra.bard.database.DatabaseLoader;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

/**
 * Runs the library rescan asked for on Explore. update() only waits for the UpdateLibrary panel:
 * the update loader starts on its DatabaseUpdateEventStarted, so no percent is posted before the
 * panel listens. Progress goes out as DatabaseLoaderPercent, and the end of the run posts 100,
 * which closes the panel.
 */
public class DatabaseUpdateManager implements DatabaseActionCallback {

    private Context context;

    public DatabaseUpdateManager(Context context) {
        this.context = context;
    }

    public void update() {
        // A second tap before the panel has landed must not register twice; EventBus would throw.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void onEvent(DatabaseUpdateEventStarted databaseUpdateEventStarted) {
        // One run per request.
        EventBus.getDefault().unregister(this);
        new DatabaseLoader(this.context, Config.database, Config.database.getDatabaseHelper().getSQLiteDatabase(), this, true).execute();
    }

    @Override
    public void onActionStarted() {
        Variables.setDatabaseUpdating(true);
    }

    @Override
    public void onActionProgressPercentageChanged(int progressPercentage) {
        EventBus.getDefault().post(new DatabaseLoaderPercent(progressPercentage));
    }

    @Override
    public void onActionDone() {
        finish();
    }

    @Override
    public void onActionFailed() {
        finish();
    }

    /**
     * The flag is cleared first, so this last 100 does not make Bard add a new panel. The loader
     * does not always publish 100 itself (for example when it fails), and the panel only closes on
     * 100; a repeated 100 is ignored by the panel.
     */
    private void finish() {
        Variables.setDatabaseUpdating(false);
        EventBus.getDefault().post(new DatabaseLoaderPercent(100));
    }
}
