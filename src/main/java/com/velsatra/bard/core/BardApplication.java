package com.velsatra.bard.core;

import android.app.Application;
import android.content.ContextWrapper;

import com.velsatra.bard.R;
import com.pixplicity.easyprefs.library.Prefs;
import com.tsengvn.typekit.Typekit;

/**
 * Process start: sets up the preferences store behind Variables and the typefaces that the
 * activities' TypekitContextWrapper and Languages use, before any activity runs.
 */
public class BardApplication extends Application {
    public void onCreate() {
        super.onCreate();

        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(this.getResources().getString(R.string.variables_name))
                .setUseDefaultSharedPreference(false)
                .build();

        Typekit.getInstance()
                .addNormal(Typekit.createFromAsset(this, "fonts/DejaVuSans.ttf"))
                .addBold(Typekit.createFromAsset(this, "fonts/Bariol-Bold.otf"));
    }
}
