package com.velsatra.bard.core;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.velsatra.bard.core.events.ApplicationBackgroundEvent;

import de.greenrobot.event.EventBus;

/**
 * The default activity class for the application This class takes care of all the activity changes so we can start sending events.
 */
public class BardActivity extends FragmentActivity
{
    /**
     * Called when the activity is created. Removes the title bar, goes fullscreen below API 16 and lets the volume keys control the music stream.
     *
     * @param savedInstanceState
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This must run before any content view is set, which Android enforces by throwing.
        // Subclasses therefore have to call setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            // This sets fullscreen on older releases only; from API 16 the window keeps its normal
            // status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The volume keys adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        EventBus.getDefault().post(new ApplicationBackgroundEvent(ApplicationBackgroundEvent.State.CREATE));
    }

    /**
     * Called when activity is being destroyed
     */
    protected void onDestroy()
    {
        // Teardown events are posted before super, and setup events after it, so listeners see the
        // activity still in its previous state.
        EventBus.getDefault().post(new ApplicationBackgroundEvent(ApplicationBackgroundEvent.State.DESTROY));
        super.onDestroy();
    }

    /**
     * Called when activity is set visible
     */
    protected void onStart()
    {
        super.onStart();
        EventBus.getDefault().post(new ApplicationBackgroundEvent(ApplicationBackgroundEvent.State.START));
    }

    /**
     * Called when activity is set invisible
     */
    protected void onStop()
    {
        EventBus.getDefault().post(new ApplicationBackgroundEvent(ApplicationBackgroundEvent.State.STOP));
        super.onStop();
    }

    /**
     * Called when activity is paused
     */
    protected void onPause()
    {
        EventBus.getDefault().post(new ApplicationBackgroundEvent(ApplicationBackgroundEvent.State.PAUSE));
        super.onPause();
    }

    /**
     * Called when activity is resumed
     */
    protected void onResume()
    {
        super.onResume();
        EventBus.getDefault().post(new ApplicationBackgroundEvent(ApplicationBackgroundEvent.State.RESUME));
    }

    /**
     * Event handler method for Application background event
     *
     * @param applicationBackgroundEvent The event.
     */
    public void onEvent(ApplicationBackgroundEvent applicationBackgroundEvent)
    {

    }
}
