package com.velsatra.bard;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.database.Database;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start: runs the app from its Launcher under Robolectric, its host here, on the media-store
 * stand-in's catalogue (stubs/mediastore/catalogue.txt, or the file named by -Dbard.catalogue), and
 * prints what each screen shows. A first run goes through the tour and the library build; the second
 * start goes straight to Bard. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        Host.install(null);
        Bard bard = Host.start();
        Database db = Config.database;
        PagerAdapter tabs = ((ViewPager) bard.findViewById(R.id.viewpager)).getAdapter();
        for (int i = 0; i < tabs.getCount(); i++) {
            bard.getMenu().selectTab(i);
            Host.idleFor(500);
            Host.print("Menu tab " + i + ", " + ((FragmentPagerAdapter) tabs).getItem(i).getClass().getSimpleName(), bard);
        }
        System.out.println("[Library] songs " + db.getSongCount() + ", artists " + db.getArtistCount()
                + ", albums " + db.getAlbumCount() + ", genres " + db.getGenreCount());
        // What a tap on a song does: the service starts and the song plays. From here frames run when the
        // looper's clock reaches them, instead of each drawn frame moving the clock on past the song's end.
        ShadowChoreographer.setPaused(true);
        Song song = db.getAllSongs().get(0);
        MediaUtils.playSong(bard, song.getId());
        Host.idleFor(200);
        Host.runServices();
        bard.getMenu().selectTab(2);
        Host.idleUntil(() -> Host.visibleTexts(bard).contains(song.getName()), 20000);
        Host.print("Playing, Queue tab", bard);
        // The song plays to its end and, repeat being off, leaves the queue: the app asks for its service
        // to stop, and the OS delivers that before the second start.
        Host.idleFor(song.getDuration() + 500);
        Host.runServices();
        Host.print("Song ended", bard);
        System.out.println("[Second start]");
        Host.start();
    }
}
