/*
 * Hosts the app's main screen and routes back presses and bus events to its fragments. On creation
 * it builds the menu, search, selection, popup and tap-again fragments and attaches the overlays
 * to fixed containers. The menu goes through addFragment, which makes it the base of a stack of
 * navigation fragments. addFragment hides the current top before pushing a new one, and
 * removeFragment pops the top and shows the one below, so only the top is visible. The activity
 * listens on the default EventBus between onStart and onStop, for music, database-update and
 * wake-lock events.
 */
package com.velsatra.bard.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velsatra.bard.R;
import com.velsatra.bard.core.events.ApplicationBackgroundEvent;
import com.velsatra.bard.core.events.DatabaseLoaderPercent;
import com.velsatra.bard.core.events.DatabaseUpdateEventDone;
import com.velsatra.bard.core.events.MusicLifecycleEvent;
import com.velsatra.bard.core.events.WakeLockToggledEvent;
import com.velsatra.bard.core.fragments.BardFragment;
import com.velsatra.bard.core.fragments.DataFragment;
import com.velsatra.bard.core.fragments.DataFragmentSticky;
import com.velsatra.bard.core.fragments.Menu;
import com.velsatra.bard.core.fragments.Playlist;
import com.velsatra.bard.core.fragments.PlaylistAddContent;
import com.velsatra.bard.core.fragments.PlaylistCreateEdit;
import com.velsatra.bard.core.fragments.Popup;
import com.velsatra.bard.core.fragments.Search;
import com.velsatra.bard.core.fragments.Selection;
import com.velsatra.bard.core.fragments.Settings;
import com.velsatra.bard.core.fragments.TapAgain;
import com.velsatra.bard.core.fragments.Tour;
import com.velsatra.bard.core.fragments.UpdateLibrary;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.util.AvocarrotFactory;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Variables;
import com.tsengvn.typekit.TypekitContextWrapper;

import de.greenrobot.event.EventBus;

import java.util.Stack;

/**
 * Main bard class This class is the initial class of the bard app
 */
public class Bard extends BardActivity
{
    private Menu menu;
    private Search search;
    private Selection selection;

    /**
     * Non-null only while the library update overlay is attached; updateLibrary and the
     * update-done handler use it to add the overlay at most once and remove it.
     */
    private UpdateLibrary updateLibraryFragment;
    private Popup popup;
    private TapAgain tapAgain;
    /**
     * Reused by addFragment and removeFragment; each of them begins a new transaction before
     * committing.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Fragment id of the current stack top, set by addFragment and by removeFragment when the
     * stack is not emptied; addFragment compares it to reject repeats.
     */
    private String currentBardFragmentTag;
    /**
     * Every element is pushed by addFragment as a BardFragment, so the casts in onBackPressed and
     * removeFragment hold. Set to null on exit, which makes onBackPressed ignore further presses.
     */
    private Stack<Fragment> fragmentStack;
    /**
     * True for DOUBLE_TAP_EXIT_TRESHOLD milliseconds after the first exit tap; a second back press
     * inside that window exits.
     */
    private boolean tapped = false;

    private AvocarrotFactory avocarrotFactory;

    /**
     * Sets the content view and initializes other fragments on the main activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Variables.setFirstTime(false);

        // startedFromService is set here and in onNewIntent, and both flags are cleared in
        // onPause.
        if (!Config.startedFromLauncher)
        {
            Config.startedFromService = true;
        }

        this.setContentView(R.layout.bard);

        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN));

        // Menu and Search are given their container views; the other fragments take no arguments.
        menu = Menu.getInstance(findViewById(R.id.content_fragment_container));
        search = Search.getInstance(findViewById(R.id.search_fragment_container));
        selection = Selection.getInstance();
        popup = Popup.getInstance();
        tapAgain = TapAgain.getInstance();
        fragmentStack = new Stack<>();
        avocarrotFactory = new AvocarrotFactory(this);

        // Each overlay uses its class's simple name as its tag and stays out of fragmentStack, so
        // back navigation never pops it.
        getSupportFragmentManager().beginTransaction().add(R.id.search_fragment_container, search, Search.class.getSimpleName()).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.selection_fragment_container, selection, Selection.class.getSimpleName()).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.popup_fragment_container, popup, Popup.class.getSimpleName()).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.tap_again_fragment_container, tapAgain, TapAgain.class.getSimpleName()).commit();
        // Called after fragmentStack is created, because addFragment pushes onto it.
        addFragment(menu);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The check keeps a repeated onStart from registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }

        // Paired with destroy in onStop, so the factory is created on each start and destroyed on
        // each stop.
        avocarrotFactory.create();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }

        avocarrotFactory.destroy();
    }

    /**
     * Handles the back pressed events for the entire application when tapping system backbutton
     */
    @Override
    public void onBackPressed()
    {
        // After the double-tap exit, fragmentStack is null, so this guard makes any later back
        // press a no-op.
        if (popup != null && selection != null && search != null && fragmentStack != null)
        {
            // Priority order: popup, global selection, selection inside the top fragment, stack
            // pop, search text, search placeholder, and only then exit.
            if (popup.isPopupVisible())
            {
                popup.hide();
            }
            else if (selection.isSelectionActive() && selection.isShown() && !selection.isAnimating())
            {
                selection.clear();
            }
            else if (fragmentStack.size() > 1)
            {
                // With more than one fragment stacked, a back press first clears the top
                // fragment's own selection, and a later press pops it.
                if (((BardFragment) fragmentStack.lastElement()).isSelectionActive())
                {
                    ((BardFragment) fragmentStack.lastElement()).onUnselectAllItems();
                }
                else if (hasMoreThanOneFragment())
                {
                    removeFragment();
                }
            }
            else if (search.isSearchingSomething())
            {
                // Clears an active search before the search placeholder itself is hidden on a
                // later press.
                search.resetSearchContents(true);
            }
            else if (search.isPlaceholderVisible())
            {
                search.hideSearch();
            }
            else
            {
                systemBackPressed();
            }
        }
    }

    /**
     * Exits only on a second press within the tap window; the first press shows the tap-again
     * prompt.
     */
    private void systemBackPressed()
    {
        if (tapped)
        {
            // Detaches the last stacked fragment before the overlays are removed and the activity
            // finishes.
            removeFragment();

            getSupportFragmentManager().beginTransaction().remove(search).remove(selection).remove(popup).remove(tapAgain).commit();
            fragmentStack = null;

            // The media service is stopped only when force-close is enabled and the service is
            // running; otherwise playback outlives the activity.
            if (Variables.isForceCloseService() && MediaService.running)
            {
                MediaService.stopMediaQueueService(this);
            }
            super.onBackPressed();
        }
        else
        {
            tapAgain.pop();
            tappedOnce();
        }
    }

    /**
     * Opens the exit window. For example, with a threshold of 2000, a press 1.5 s later exits,
     * while a press 3 s later only shows the prompt again.
     */
    private void tappedOnce()
    {
        tapped = true;

        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                tapped = false;
            }
        }, Config.DOUBLE_TAP_EXIT_TRESHOLD);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Clears both launch-origin flags whenever the activity pauses, so they only describe the
        // most recent start.
        Config.startedFromService = false;
        Config.startedFromLauncher = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Reached when the running activity is brought back by a new intent, so it is marked as
        // started from the service.
        Config.startedFromService = true;
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context through TypekitContextWrapper before any view inflation.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        Window window = getWindow();
        // The keep-screen-on flag is applied here from the stored wake-lock setting.
        // WakeLockToggledEvent changes it later.
        window.setFormat(PixelFormat.RGBA_8888);

        if (Variables.isWakeLock())
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        avocarrotFactory = null;
    }

    /**
     * Pushes the fragment, places it in a container chosen by its id, and commits without a
     * transition animation. Returns false when the id is null, when it repeats the current tag, or
     * when any step throws.
     */
    public boolean addFragment(BardFragment bardFragment)
    {
        try
        {
            if (bardFragment.getFragmentId() == null)
            {
                return false;
            }

            // These seven ids skip the repeat check. For example, Settings may be pushed while
            // Settings is on top, but a fragment with another id equal to currentBardFragmentTag
            // is rejected.
            if ((bardFragment.getFragmentId().equals(DataFragmentSticky.class.getSimpleName())) || (bardFragment.getFragmentId().equals(DataFragment.class.getSimpleName()))
                    || (bardFragment.getFragmentId().equals(Playlist.class.getSimpleName())) || (bardFragment.getFragmentId().equals(PlaylistCreateEdit.class.getSimpleName()))
                    || (bardFragment.getFragmentId().equals(PlaylistAddContent.class.getSimpleName())) || (bardFragment.getFragmentId().equals(Settings.class.getSimpleName()))
                    || (bardFragment.getFragmentId().equals(Tour.class.getSimpleName())))
            {
                // Allowed fragment
            }
            else if (currentBardFragmentTag != null && currentBardFragmentTag.equals(bardFragment.getFragmentId()))
            {
                return false;
            }

            // The tag is updated before the commit; if the commit throws, the tag and stack still
            // reflect the new fragment.
            currentBardFragmentTag = bardFragment.getFragmentId();
            fragmentTransaction = getSupportFragmentManager().beginTransaction();

            if (fragmentStack.size() == 0)
            {
                fragmentStack.push(bardFragment);
            }
            else
            {
                // The previous top is hidden, not removed, so removeFragment can show it again.
                fragmentTransaction.hide(fragmentStack.lastElement());
                fragmentStack.push(bardFragment);
            }

            // The same seven ids go to the navigation container; every other fragment goes to the
            // content container.
            if ((currentBardFragmentTag.equals(DataFragmentSticky.class.getSimpleName())) || (currentBardFragmentTag.equals(DataFragment.class.getSimpleName()))
                    || (currentBardFragmentTag.equals(Playlist.class.getSimpleName())) || (currentBardFragmentTag.equals(PlaylistCreateEdit.class.getSimpleName()))
                    || (currentBardFragmentTag.equals(PlaylistAddContent.class.getSimpleName())) || (currentBardFragmentTag.equals(Settings.class.getSimpleName()))
                    || (currentBardFragmentTag.equals(Tour.class.getSimpleName())))
            {
                fragmentTransaction.add(R.id.navigation_fragment_container, bardFragment, bardFragment.getFragmentId());
            }
            else
            {
                fragmentTransaction.add(R.id.content_fragment_container, bardFragment, bardFragment.getFragmentId());
            }

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.commit();
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when a fragment remains visible after the pop. An empty stack makes
     * lastElement throw, which is caught and gives false.
     */
    public boolean removeFragment()
    {
        try
        {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The fragments' onPause and onResume are called directly, so a fragment learns it is
            // covered or uncovered even though hide and show do not pause or resume it.
            fragmentStack.lastElement().onPause();
            fragmentTransaction.remove(fragmentStack.pop());

            if (fragmentStack.size() > 0)
            {

                fragmentStack.lastElement().onResume();
                fragmentTransaction.show(fragmentStack.lastElement());
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.commit();
                // Restores the repeat-check tag to the newly exposed fragment; when the stack
                // empties, the tag keeps the removed fragment's id.
                currentBardFragmentTag = ((BardFragment) fragmentStack.lastElement()).getFragmentId();
                return true;
            }
            else
            {
                // The removal is still committed when the last fragment is popped, but false tells
                // callers nothing is left.
                fragmentTransaction.commit();
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean hasMoreThanOneFragment()
    {
        return fragmentStack.size() > 1 ? true : false;
    }

    /**
     * On the first info response from the music lifecycle, the menu switches to the queue tab;
     * other states are ignored.
     */
    public void onEvent(MusicLifecycleEvent musicLifecycleEvent)
    {
        if (musicLifecycleEvent != null)
        {
            switch (musicLifecycleEvent.getState())
            {
                case RESPONSE_INFO_FIRST:
                    menu.selectTab(Menu.QUEUE);
                    break;
            }
        }
    }

    @Override
    public void onEvent(ApplicationBackgroundEvent applicationBackgroundEvent)
    {
        super.onEvent(applicationBackgroundEvent);
    }

    /**
     * Every progress event while the database is updating calls updateLibrary, which adds the
     * overlay only the first time.
     */
    public void onEvent(DatabaseLoaderPercent databaseLoaderPercent)
    {
        if (Variables.isDatabaseUpdating())
        {
            updateLibrary();
        }
    }

    /**
     * Removes the overlay and clears the field, so the next update can add a fresh one.
     */
    public void onEvent(DatabaseUpdateEventDone databaseUpdateEventDone)
    {
        if (updateLibraryFragment != null)
        {
            getSupportFragmentManager().beginTransaction().remove(updateLibraryFragment).commit();
            updateLibraryFragment = null;
        }
    }

    public void onEvent(WakeLockToggledEvent wakeLockToggledEvent)
    {
        Window window = getWindow();
        // Clears the flag first, then re-adds it only when toggled on, so the event sets the final
        // state whatever the previous one was.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (wakeLockToggledEvent.isToggled())
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The null check makes repeated calls cheap no-ops while an overlay is already attached.
     */
    public void updateLibrary()
    {
        if (updateLibraryFragment == null)
        {
            updateLibraryFragment = UpdateLibrary.getInstance(true);
            getSupportFragmentManager().beginTransaction().add(R.id.update_library_fragment_container, updateLibraryFragment, UpdateLibrary.class.getSimpleName()).commit();
        }
    }

    /**
     * Getters
     */
    public Menu getMenu()
    {
        return menu;
    }

    public Search getSearch()
    {
        return search;
    }

    public Selection getSelection()
    {
        return selection;
    }

    public Popup getPopup()
    {
        return popup;
    }

    public AvocarrotFactory getAvocarrotFactory()
    {
        return avocarrotFactory;
    }
}
