package com.velsatra.bard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.Launcher;
import com.velsatra.bard.core.fragments.Tour;
import com.velsatra.bard.database.Database;
import com.velsatra.bard.util.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstRunBuildsTheLibraryAndOpensBardWithItsTabs() throws IOException {
        Host.install(Host.catalogue(folder, "One,Ann,First,Rock", "Two,Ann,First,Rock", "Three,Bob,Second,Jazz"));
        Bard bard = Host.start();

        assertEquals(4, ((ViewPager) bard.findViewById(R.id.viewpager)).getAdapter().getCount());
        Database db = Config.database;
        assertEquals(3, db.getSongCount());
        assertEquals(2, db.getArtistCount());
        assertEquals(2, db.getAlbumCount());
        assertEquals(2, db.getGenreCount());
    }

    @Test
    public void progressReaches100ForA97SongLibrary() throws IOException {
        String[] songs = new String[97];
        for (int i = 0; i < songs.length; i++) {
            songs[i] = "Song " + i + ",Artist " + i + ",Album " + i + ",Pop";
        }
        Host.install(Host.catalogue(folder, songs));
        // Host.start waits for the panel to show "100 %" before it finishes the tour.
        Host.start();
        assertEquals(97, Config.database.getSongCount());
    }

    @Test
    public void secondStartSkipsTheTour() throws IOException {
        Host.install(Host.catalogue(folder, "One,Ann,First,Rock"));
        Host.start();

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertNull(launcher.getSupportFragmentManager().findFragmentByTag(Tour.class.getSimpleName()));
        Host.idleFor(1500);
        assertTrue(shadowOf(launcher).getNextStartedActivity().getComponent().getClassName().equals(Bard.class.getName()));
    }
}
