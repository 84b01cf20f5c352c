/*
 * Starts the app: fills static Config fields from resources and display metrics, registers with
 * EventBus, then decides whether to open the existing database, show the tour and library-update
 * fragments, or hand off straight to Bard. Database progress comes back through the
 * DatabaseActionCallback methods. Started sets the process flag and first-run collection defaults,
 * done marks the database created and, after a one-second delay, launches Bard. Progress is
 * relayed as DatabaseLoaderPercent events. The static flag set in onDestroy stops that delayed
 * launch once this activity is gone.
 */
package com.velsatra.bard.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.events.DatabaseLoaderPercent;
import com.velsatra.bard.core.events.DatabaseUpdateEventDone;
import com.velsatra.bard.core.events.DatabaseUpdateEventStarted;
import com.velsatra.bard.core.fragments.Tour;
import com.velsatra.bard.core.fragments.UpdateLibrary;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.database.Database;
import com.velsatra.bard.database.DatabaseActionCallback;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Variables;
import com.tsengvn.typekit.TypekitContextWrapper;

import de.greenrobot.event.EventBus;

public class Launcher extends BardActivity implements DatabaseActionCallback {
    /**
     * Set true by onDestroy and false by onCreate and by the delayed launch task; it is static so
     * the task posted in onActionDone can see whether this launcher was destroyed during the wait.
     */
    public static boolean closedBeforeLaunchingBard = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared so a flag left true by an earlier destroyed launcher does not block this
        // instance's delayed launch.
        Launcher.closedBeforeLaunchingBard = false;

        Config.startedFromLauncher = true;
        Config.startedFromService = false;

        this.setContentView(R.layout.launcher);

        ((ImageView) this.findViewById(R.id.logo)).setColorFilter(new PorterDuffColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN));

        // These Config statics are filled before the Database is constructed further down in this
        // method.
        Config.APP_NAME = this.getResources().getString(R.string.app_name);
        Config.APP_VERSION_NAME = this.getResources().getString(R.string.app_version_name);
        Config.APP_VERSION_CODE = this.getResources().getString(R.string.app_version_code);

        Config.APP_VARIABLES_LIBRARY_NAME = this.getResources().getString(R.string.variables_name);
        Config.DATABASE_NAME = this.getResources().getString(R.string.database_name);
        Config.DATABASE_VERSION = this.getResources().getInteger(R.integer.database_version);

        // Joins name, version name and code, e.g. "X", "1.2" and "7" give "X 1.2.7".
        Config.APP_COMPLETE_ID = Config.APP_NAME + " " + Config.APP_VERSION_NAME + "." + Config.APP_VERSION_CODE;

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Config.PX_WIDTH = metrics.widthPixels;
        Config.PX_HEIGHT = metrics.heightPixels;

        // Pixels divided by density, truncated by the cast: 1080 px at density 3.0 gives 360 dp.
        Config.DP_WIDTH = (int) (Config.PX_WIDTH / metrics.density);
        Config.DP_HEIGHT = (int) (Config.PX_HEIGHT / metrics.density);

        Config.DENSITY = metrics.density;
        Config.SCALEDDENSITY = metrics.scaledDensity;

        // The tablet decision uses the dp width, so the result is independent of screen density.
        Config.TABLET = Config.DP_WIDTH >= Config.MIN_DP_TABLET_TRESHOLD;

        Config.EXCLAMATIONS = this.getResources().getStringArray(R.array.comics_terminology);
        Config.MIDDLE_DOT = " " + this.getResources().getString(R.string.middle_dot) + " ";

        Config.contentResolver = this.getContentResolver();

        // Guarded so the same subscriber is not registered twice if onCreate runs again before
        // onDestroy.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The database is opened directly only on a returning run where a previous build has
        // started and finished and no update is in progress; any other combination falls to the
        // branch below.
        if(!Variables.isFirstTime() && Variables.isDatabaseProcessStarted() && Variables.isDatabaseCreated() && !Variables.isDatabaseUpdating()) {
            Config.database = new Database(this.getBaseContext(), this);
            Config.database.open();
        } else {
            if(Variables.isFirstTime()) {
                // The tour is added on first run and can sit alongside the UpdateLibrary fragment
                // added just below.
                this.getSupportFragmentManager().beginTransaction().add(R.id.tour_fragment_container, Tour.getInstance(true), Tour.class.getSimpleName()).commit();
            }

            if(!Variables.isDatabaseCreated()) {
                this.getSupportFragmentManager().beginTransaction().add(R.id.update_library_fragment_container, UpdateLibrary.getInstance(false), UpdateLibrary.class.getSimpleName()).commit();
            }
            // While an update is running the launcher does not wait for the database and goes
            // straight to Bard.
            if(Variables.isDatabaseUpdating()) {
                Intent intent = new Intent(this.getBaseContext(), Bard.class);
                // CLEAR_TASK only takes effect together with NEW_TASK; the pair replaces the whole
                // task with Bard.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                this.startActivity(intent);
                this.finish();
            }
        }
    }

    /**
     * Unregisters from EventBus and raises the static flag, so a launch already posted by
     * onActionDone is skipped.
     */
    protected void onDestroy() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        Launcher.closedBeforeLaunchingBard = true;

        super.onDestroy();
    }

    /**
     * Opens the database only if it is not created and no build has started, so a repeated event
     * after onActionStarted has set the flag does not open a second one.
     */
    public void onEvent(DatabaseUpdateEventStarted databaseUpdateEventStarted) {
        if(!Variables.isDatabaseCreated() && !Variables.isDatabaseProcessStarted()) {
            Config.database = new Database(this.getBaseContext(), this);
            Config.database.open();
        }
    }

    /**
     * Handler is empty; the started event handler above is what opens the database.
     */
    public void onEvent(DatabaseUpdateEventDone databaseUpdateEventDone) {}

    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Typekit library can apply its typefaces to views.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = this.getWindow();

        window.setFormat(PixelFormat.RGBA_8888);

        if(Variables.isWakeLock()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Called when the database build begins; the flag it sets also blocks a second open in
     * onEvent.
     */
    public void onActionStarted() {
        Variables.setDatabaseProcessStarted(true);

        if(Variables.isFirstTime()) {
            // On first run only, artists, albums, songs and genres are selected, while composers,
            // folders, years and playlists are not.
            Variables.setCollectionSelected(ObjectBundle.ContentType.ARTISTS, true);
            Variables.setCollectionSelected(ObjectBundle.ContentType.ALBUMS, true);
            Variables.setCollectionSelected(ObjectBundle.ContentType.SONGS, true);
            Variables.setCollectionSelected(ObjectBundle.ContentType.GENRES, true);
            Variables.setCollectionSelected(ObjectBundle.ContentType.COMPOSERS, false);
            Variables.setCollectionSelected(ObjectBundle.ContentType.FOLDERS, false);
            Variables.setCollectionSelected(ObjectBundle.ContentType.YEARS, false);
            Variables.setCollectionSelected(ObjectBundle.ContentType.PLAYLISTS, false);
        }
    }

    /**
     * On first run no launch is posted here, so the launcher stays open.
     */
    public void onActionDone() {
        Variables.setDatabaseCreated(true);

        if(!Variables.isFirstTime()) {
            // Posted on the main looper because starting an activity and finish must run on the UI
            // thread; the delay is 1000 ms.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    // Skip launching if the launcher was destroyed in the meantime
                    if(!closedBeforeLaunchingBard) {
                        Intent intent = new Intent(getBaseContext(), Bard.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);

                        finish();
                    }

                    // Reset after each run, so a later launcher starts with the flag cleared.
                    closedBeforeLaunchingBard = false;
                }
            }, 1000);
        }
    }

    /**
     * A failed database action closes the launcher without starting Bard.
     */
    public void onActionFailed() {
        this.finish();
    }

    public void onActionProgressPercentageChanged(int percentage) {
        // Progress is posted as an event rather than applied here; subscribers receive the integer
        // unchanged.
        EventBus.getDefault().post(new DatabaseLoaderPercent(percentage));
    }
}
