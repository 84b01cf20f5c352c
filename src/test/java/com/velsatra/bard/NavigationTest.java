/*
 * Drives the Bard activity under Robolectric through its guided tour, the rate and like buttons,
 * ad requests in the library lists, the chain of Back presses, and what exit does to the media
 * service. Each test installs a catalogue with Host.install before Host.start, then moves the
 * looper clock itself with Host.idleFor or Host.idleUntil. Every wait and window in the assertions
 * is therefore measured in looper time. The tests share only the paused choreographer set before
 * each test and the temporary folder.
 */
package com.velsatra.bard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider.Type;
import com.velsatra.bard.core.fragments.contents.ObjectBundle.ContentType;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.util.AvocarrotFactory;
import com.velsatra.bard.util.AvocarrotRequest;
import com.velsatra.bard.util.AvocarrotSingleton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Gives each test a new directory for catalogues it writes; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void clockMovesOnlyWhenIdled() {
        // Otherwise each drawn frame moves the clock on, and the 1 s double-Back window with it.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Idling 400 ms lets each Back settle its toast or animation. Two calls in a row press Back
     * 400 ms apart, well inside the 1 s double-Back window.
     */
    private static void back(Bard bard) {
        bard.onBackPressed();
        Host.idleFor(400);
    }

    @Test
    public void tourButtonReplaysTheSlidesAndFinishGoesBack() {
        // The catalogue has to be installed before the activity starts, since start reads it.
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        // button_right opens the tour; 1000 ms lets the first slide appear.
        bard.findViewById(R.id.button_right).performClick();
        Host.idleFor(1000);
        List<String> firsts = new ArrayList<>();
        TextView button = (TextView) bard.findViewById(R.id.button);
        // Reads the headline of all six slides but clicks only five times, so the last slide's
        // button is still there to be checked and tapped below.
        for (int i = 0; i < 6; i++) {
            firsts.add(Host.visibleTexts(bard).get(0));
            if (i < 5) {
                button.performClick();
                Host.idleFor(1500);
            }
        }
        assertEquals(List.of("Hello!", "Your queue, always at hand", "Drag a song to reorder", "Swipe a song to remove it",
                "Double tap to play", "Long press to select"), firsts);
        assertEquals("Finish", button.getText().toString());

        // Finish closes the tour: the button hides and the first tab's search placeholder text
        // shows again.
        button.performClick();
        Host.idleFor(1000);
        assertFalse(button.isShown());
        assertTrue(Host.visibleTexts(bard).contains("Search your music"));
    }

    /** Each view's position and alpha under the view, in view order. */
    private static String motion(View view) {
        // Appends translationX, translationY and alpha for each child, then recurses into it. The
        // string covers the whole subtree in view order, so one string comparison catches a change
        // to any view.
        StringBuilder s = new StringBuilder();
        // The instanceof test in the loop condition makes a leaf view give an empty string instead
        // of a cast failure.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            s.append(child.getTranslationX()).append(',').append(child.getTranslationY()).append(',').append(child.getAlpha())
                    .append(' ').append(motion(child));
        }
        return s.toString();
    }

    /** Idles ms, checking every 100 ms that each slide left still shows its views as it left them. */
    private static void watch(ViewGroup slides, List<String> left, int ms) {
        // Checks in 100 ms steps, so an ms that is not a multiple of 100 rounds up: 1250 gives 13
        // checks and 1300 ms.
        for (int t = 0; t < ms; t += 100) {
            Host.idleFor(100);
            for (int i = 0; i < left.size(); i++) {
                assertEquals("slide " + i, left.get(i), motion(slides.getChildAt(i)));
            }
        }
    }

    /**
     * Each slide is left (ms after it started) first while steps still wait in their start delay,
     * then while the step whose end starts the next round runs.
     */
    @Test
    public void aSlideLeftStandsStill() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        // Two rounds of how long each of the five slides is watched, so both short and long waits
        // between steps are covered.
        for (int[] dwells : new int[][]{{1500, 2000, 1500, 1500, 1500}, {1500, 2300, 4250, 2600, 4250}}) {
            bard.findViewById(R.id.button_right).performClick();
            // Runs the pending fragment transaction now, so slide_container exists before it is
            // looked up.
            bard.getSupportFragmentManager().executePendingTransactions();
            ViewGroup slides = (ViewGroup) bard.findViewById(R.id.slide_container);
            List<String> left = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                // For slide 0, left is empty and the whole first dwell just passes. Later slides
                // subtract the 500 ms already idled after the click: in round two, slide 2 is
                // watched for 4250 - 500 = 3750 ms.
                watch(slides, left, i == 0 ? dwells[i] : dwells[i] - 500);
                bard.findViewById(R.id.button).performClick();
                Host.idleFor(500);
                // The snapshot is taken 500 ms after the click, once the slide has left. Every
                // later watch requires that slide to stay exactly so.
                left.add(motion(slides.getChildAt(i)));
            }
            // All five slides have left; 6000 ms more checks that none of them moves again.
            watch(slides, left, 6000);
            bard.findViewById(R.id.button).performClick();
            // The last click is Finish; 1000 ms closes the tour so the next round starts it again
            // from the same state.
            Host.idleFor(1000);
        }
    }

    @Test
    public void rateOpensTheMarketPageAndLikeShowsTheStandIn() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        bard.findViewById(R.id.button_left).performClick();
        // getNextStartedActivity hands back the intent the rate button started without launching
        // anything.
        Intent market = shadowOf(bard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.velsatra.bard", market.getDataString());
        assertTrue(bard.findViewById(R.id.like_view).isShown());
        assertEquals("Like", ((TextView) bard.findViewById(R.id.like_view)).getText().toString());
    }

    @Test
    public void listsGoOnWithoutAdRowsWhenEveryAdFails() throws IOException {
        // All 45 songs share one audio file; only their titles and track numbers differ.
        String audio = new File("stubs/mediastore/audio/red_wire.wav").getAbsolutePath();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 45; i++) {
            // Tab-separated catalogue line: path, title "Song i", artist, album, genre, a second
            // name, year, track number i+1, duration 1000 ms and MIME type.
            lines.append(audio).append("\tSong ").append(i).append("\tAnn\tFirst\tRock\tAnn\t2001\t").append(i + 1).append("\t1000\taudio/x-wav\n");
        }
        File catalogue = folder.newFile();
        Files.writeString(catalogue.toPath(), lines.toString());
        Host.install(catalogue.getPath());
        Bard bard = Host.start();
        // Page 2 of the library, showing songs.
        RecyclerView songs = SettingsTest.libraryPage(bard, 2, ContentType.SONGS);
        // Up to 20000 ms for all 45 song rows to load.
        Host.idleUntil(() -> SettingsTest.count(songs, Type.LIST_SONG) == 45, 20000);
        int rows = songs.getAdapter().getItemCount();
        // Scrolling past rows 1, 21 and 41 releases the three requests queued while loading.
        for (int position = 10; position < rows; position += 10) {
            songs.scrollToPosition(position);
            Host.idleFor(300);
        }
        songs.scrollToPosition(rows - 1);
        Host.idleFor(500);

        // The row count is unchanged, so failed ads neither add rows nor remove any, and no ad row
        // of either size is left.
        assertEquals(rows, songs.getAdapter().getItemCount());
        assertEquals(0, SettingsTest.count(songs, Type.LIST_AD_SMALL) + SettingsTest.count(songs, Type.LIST_AD_BIG));
    }

    /** Records what the ad factory reports for one request. */
    static class AdEvents implements AvocarrotFactory.Response {
        /**
         * A set, so repeated callbacks of one kind count once and the test can compare against an
         * exact set.
         */
        final Set<String> events = new HashSet<>();

        public void onAdLoaded(AvocarrotSingleton singleton) { events.add("loaded"); }
        public void onAdError(AvocarrotSingleton singleton) { events.add("error"); }
        public void onAdClicked(AvocarrotSingleton singleton) { events.add("clicked"); }
        public void onAdImpression(AvocarrotSingleton singleton) { events.add("impression"); }
        public void onAdDestroyed(AvocarrotSingleton singleton) { events.add("destroyed"); }
        public void onAdRequested(AvocarrotSingleton singleton) { events.add("requested"); }
    }

    @Test
    public void anAdRequestWaitsForItsTabThenFails() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        AdEvents library = new AdEvents();
        AdEvents anyTab = new AdEvents();
        // This request is tied to tab 1 and must wait; the one with -1 goes ahead whatever tab
        // shows.
        bard.getAvocarrotFactory().addRequest(new AvocarrotRequest(1, library, 1));
        bard.getAvocarrotFactory().addRequest(new AvocarrotRequest(1, anyTab, -1));
        // Tab 1 is not selected yet, so the factory has not even reported the request.
        assertEquals(Set.of(), library.events);
        // The ad is requested and fails at once; no load, click or impression follows.
        assertEquals(Set.of("requested", "error"), anyTab.events);

        // Selecting tab 1 releases the waiting request, which then fails the same way.
        bard.getMenu().selectTab(1);
        Host.idleFor(500);
        assertEquals(Set.of("requested", "error"), library.events);
    }

    @Test
    public void backClosesPopupSelectionScreenAndSearchThenExits() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        RecyclerView songs = SettingsTest.libraryPage(bard, 2, ContentType.SONGS);
        // The row at adapter position 1 has its popup button tapped; 600 ms lets the popup open.
        songs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.popup).performClick();
        Host.idleFor(600);
        assertTrue(bard.getPopup().isPopupVisible());
        // Back undoes the topmost layer first: popup, then selection, then the artist page, then
        // search text, then the search field, then the exit warning.
        back(bard);
        assertFalse(bard.getPopup().isPopupVisible());

        // A long press on the same row starts selection mode.
        songs.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Host.idleFor(600);
        assertTrue(bard.getSelection().isSelectionActive());
        back(bard);
        assertFalse(bard.getSelection().isSelectionActive());

        // Page 0 of the library lists artists; opening one shows its "Play all" page.
        SettingsTest.libraryPage(bard, 0, ContentType.ARTISTS).findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.idleUntil(() -> Host.visibleTexts(bard).contains("Play all"), 20000);
        back(bard);
        assertFalse(Host.visibleTexts(bard).contains("Play all"));

        // Tab 0 holds the search frame; its first child opens the search field.
        bard.getMenu().selectTab(0);
        Host.idleFor(500);
        ((ViewGroup) bard.findViewById(R.id.container_search_frame)).getChildAt(0).performClick();
        ((EditText) bard.findViewById(R.id.edit)).setText("Red");
        Host.idleFor(1000);
        // The first Back only clears the typed text, leaving the search placeholder up; the second
        // Back closes it.
        back(bard);
        assertEquals("", ((EditText) bard.findViewById(R.id.edit)).getText().toString());
        assertTrue(bard.getSearch().isPlaceholderVisible());
        back(bard);
        assertFalse(bard.getSearch().isPlaceholderVisible());

        // On the bare screen, one Back only warns; a second within the window finishes the
        // activity.
        back(bard);
        assertTrue(Host.visibleTexts(bard).contains("Tap again to exit"));
        assertFalse(bard.isFinishing());
        back(bard);
        assertTrue(bard.isFinishing());
    }

    @Test
    public void aBackAfterTheOneSecondWindowOnlyWarnsAgain() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        // The first Back warns. Its own 400 ms plus 700 ms and the next call's press puts the
        // second Back past the 1 s window, so it only warns again.
        back(bard);
        Host.idleFor(700);
        back(bard);
        assertFalse(bard.isFinishing());
        // This Back comes 400 ms after the second warning, within the new window, so the activity
        // finishes.
        back(bard);
        assertTrue(bard.isFinishing());
    }

    @Test
    public void exitStopsTheServiceOnlyWithForceCloseOn() throws IOException {
        // Long songs, so playback is still going when the app is closed.
        Host.install(Host.longSongs(folder));
        Bard bard = Host.start();
        SettingsTest.libraryPage(bard, 2, ContentType.SONGS).findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.idleFor(300);
        // Runs the service start the row tap queued.
        Host.runServices();
        assertTrue(MediaService.running);
        // Waits until the queue holds the tapped song.
        Host.idleUntil(() -> bard.getMenu().getQueue().getAllIdsInQueue().size() == 1, 20000);
        bard.getMenu().selectTab(0);
        Host.idleFor(500);
        // Back twice with no idle between: the second falls inside the window and exits.
        bard.onBackPressed();
        bard.onBackPressed();
        assertTrue(bard.isFinishing());
        Host.idleFor(500);
        // With the close setting left at its default, the service keeps running after the activity
        // finishes.
        Host.runServices();
        assertTrue(MediaService.running);

        // Opened again while the music plays, "Stop on exit" turned on, then left.
        Bard again = Robolectric.buildActivity(Bard.class).setup().get();
        // 2000 ms lets the new activity load its tabs before settings are opened.
        Host.idleFor(2000);
        // Turns on the settings row labelled settings_row_close.
        SettingsTest.tap(SettingsTest.row(SettingsTest.openSettings(again), R.string.settings_row_close));
        // This Back only closes the settings screen; the two after it exit.
        back(again);
        again.onBackPressed();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        // Delivering pending service work now lets the stop take effect, so the service is no
        // longer running.
        Host.runServices();
        assertFalse(MediaService.running);
    }
}
