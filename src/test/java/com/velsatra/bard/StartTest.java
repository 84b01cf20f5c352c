/*
 * Tests the app's first and second start through Launcher. Host.catalogue writes comma-separated
 * song lines of title, artist, album and genre into the test's folder, and Host.install and
 * Host.start run the first start through to Bard. The checks then read the library Config.database
 * holds. The first-run tests check how the library is built from those lines: its counts, albums
 * split by artist, and a build of 97 songs. The last test builds a second Launcher after one start
 * and checks that it skips the tour and goes straight to Bard.
 */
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
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Song;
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
        // Three songs over two artists, two albums and two genres; the two songs of album First
        // share one artist.
        Host.install(Host.catalogue(folder, "One,Ann,First,Rock", "Two,Ann,First,Rock", "Three,Bob,Second,Jazz"));
        Bard bard = Host.start();

        // Bard opens with its four menu tabs.
        assertEquals(4, ((ViewPager) bard.findViewById(R.id.viewpager)).getAdapter().getCount());
        Database db = Config.database;
        assertEquals(3, db.getSongCount());
        assertEquals(2, db.getArtistCount());
        assertEquals(2, db.getAlbumCount());
        assertEquals(2, db.getGenreCount());
    }

    /** Ann (artist id 1) and Bob (11) share albums First (album id 1) and Second (11): four albums, each with its own songs. */
    @Test
    public void twoArtistsSharingTwoAlbumsGetFourAlbums() throws IOException {
        // Ten songs by one artist on First, then one song for each other artist-album pair.
        String[] songs = new String[13];
        for (int i = 0; i < 10; i++) {
            songs[i] = "Song " + i + ",Ann,First,Pop";
        }
        songs[10] = "Bob's second,Bob,Second,Pop";
        songs[11] = "Ann's second,Ann,Second,Pop";
        songs[12] = "Bob's first,Bob,First,Pop";
        Host.install(Host.catalogue(folder, songs));
        Host.start();

        Database db = Config.database;
        // Each artist keeps its own copy of a shared album name: 2 artists × 2 names = 4 albums.
        assertEquals(4, db.getAlbumCount());
        for (Album album : db.getAllAlbums()) {
            for (Song song : db.getSongsByAlbum(album.getId(), false, false)) {
                // Every song lists its album's artist, so no album mixes the two artists. The
                // song's name labels a failure.
                assertEquals(song.getName(), album.getArtist(), song.getArtist());
            }
        }
    }

    @Test
    public void progressReaches100ForA97SongLibrary() throws IOException {
        String[] songs = new String[97];
        for (int i = 0; i < songs.length; i++) {
            // Each song has its own artist and album, so the build handles 97 of each.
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

        // A fresh Launcher after the first start has finished.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertNull(launcher.getSupportFragmentManager().findFragmentByTag(Tour.class.getSimpleName()));
        // Gives Launcher time to start its next activity.
        Host.idleFor(1500);
        // The next activity is Bard, so the second start skips the tour.
        assertTrue(shadowOf(launcher).getNextStartedActivity().getComponent().getClassName().equals(Bard.class.getName()));
    }
}
