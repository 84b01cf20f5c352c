/*
 * Robolectric tests that start the app on a media-store catalogue, sometimes with personal
 * playlists, then drive Explore, Search and the library rescan by clicking views and checking the
 * texts shown and the counts in Config.database. startExplore must run first because it sets the
 * bard field that every view helper reads. Waits go through Host: idleFor runs the main looper for
 * a fixed time, and idleUntil polls a condition up to a timeout. The Progress listener is shared
 * by the rescan tests: rescan registers it on EventBus, and the tests then read the percents it
 * recorded.
 */
package com.velsatra.bard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.DatabaseLoaderPercent;
import com.velsatra.bard.core.fragments.Playlist;
import com.velsatra.bard.core.fragments.UpdateLibrary;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Variables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import de.greenrobot.event.EventBus;

/** Explore's sections (J10), Search (J7) and the library rescan from Explore (J25), run from the start. */
@RunWith(RobolectricTestRunner.class)
public class ExploreSearchTest {
    /**
     * A fresh directory for each test, deleted afterwards; the rescan tests hand it to
     * Host.catalogue to build their own small catalogue.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The running activity, set by startExplore; helpers that call bard.findViewById need it set
     * first.
     */
    private Bard bard;

    // ---- Explore (J10) ----

    @Test
    public void exploreShowsTheSectionsAndAPlayedSongUnderMostAndRecentlyPlayed() {
        View explore = startExplore("stubs/mediastore/catalogue.txt");
        assertEquals("6 Songs", subtitle(explore, R.id.container_recently_added_header));
        assertEquals("0 Songs", subtitle(explore, R.id.container_most_played_header));
        assertEquals("0 Playlists", subtitle(explore, R.id.container_personal_playlists_header));

        // Tile 0 is the first tile of the Recently added row; the first non-empty text in it is
        // taken as the song's title.
        View tile = tile(explore, R.id.container_recently_added_body, 0);
        String song = texts(tile).get(0);
        tile.performClick();
        // The tap starts playback. Running pending services and then polling up to 10 s gives the
        // play time to reach the Most played header before the sections are read.
        Host.runServices();
        Host.idleUntil(() -> "1 Song".equals(subtitle(explore, R.id.container_most_played_header)), 10000);
        assertEquals(List.of(song), texts(explore.findViewById(R.id.container_most_played_body)));
        assertEquals("1 Song", subtitle(explore, R.id.container_recently_played_header));
        assertEquals(List.of(song), texts(explore.findViewById(R.id.container_recently_played_body)));

        // The header opens the section's playlist.
        ((ViewGroup) explore.findViewById(R.id.container_most_played_header)).getChildAt(0).performClick();
        // Lets the fragment transaction that opens the Playlist fragment finish before its
        // visibility is checked.
        Host.idleFor(500);
        assertTrue(bard.getSupportFragmentManager().findFragmentByTag(Playlist.class.getSimpleName()).isVisible());
        shows("Most played", song);
    }

    @Test
    public void aTilesPopupOpensItsSectionAndPersonalPlaylistTilesOpenTheirPlaylist() {
        // startExplore creates "Road trip" holding media-store audio id 4, which the test expects
        // to show as Slow Lamp.
        View explore = startExplore("stubs/mediastore/catalogue.txt", "Road trip");

        // A long click opens the popup, and its "Open" entry is looked up by text inside the
        // options container.
        tile(explore, R.id.container_recently_added_body, 0).performLongClick();
        assertTrue(bard.getPopup().isPopupVisible());
        click(bard.findViewById(R.id.options_container), "Open");
        shows("Recently added", "Stone Road", "Weekend Static");
        // Back closes the playlist; the idle lets Explore come back before its headers are read.
        bard.onBackPressed();
        Host.idleFor(500);

        assertEquals("1 Playlist", subtitle(explore, R.id.container_personal_playlists_header));
        View tile = tile(explore, R.id.container_personal_playlists_body, 0);
        assertEquals(List.of("Road trip"), texts(tile));
        tile.performClick();
        shows("Road trip", "Slow Lamp");
    }

    @Test
    public void sectionsFollowTheAlbumsPerRowSetting() {
        View explore = startExplore("stubs/mediastore/catalogue.txt");
        // Counts the non-empty texts in the row: three under the default setting, two after "2" is
        // chosen in the settings.
        assertEquals(3, texts(explore.findViewById(R.id.container_recently_added_body)).size());

        bard.findViewById(R.id.settings).performClick();
        Host.idleFor(1000);
        // Clicks the view that shows the text "2" inside the settings screen, which sets two items
        // per row.
        click(bard.findViewById(R.id.navigation_fragment_container), "2");
        // Back leaves the settings so Explore can redraw its rows with the new count.
        bard.onBackPressed();
        Host.idleFor(500);
        assertEquals(2, texts(explore.findViewById(R.id.container_recently_added_body)).size());
    }

    // ---- Search (J7) ----

    @Test
    public void searchShowsResultsByCategoryAndATapPlaysOrOpensThem() {
        View explore = startExplore("stubs/mediastore/catalogue.txt");
        openSearch(explore);
        // An empty search does nothing.
        bard.findViewById(R.id.search_button).performClick();
        // With the field empty no results list appears and nothing enters the history.
        Host.idleFor(500);
        assertNull(results());
        assertEquals(List.of(), Variables.getSearchHistory());

        search("Ada");
        // The first two texts are the artist block's header and the one artist found.
        assertEquals(List.of("1 ARTIST", "Ada Reed"), results().subList(0, 2));
        click(bard.findViewById(R.id.search_content_fragment_container), "Ada Reed");
        shows("Stone Road", "Red Wire");
        bard.onBackPressed();
        Host.idleFor(500);

        // Emptying the field resets the search; the search button searches too.
        EditText edit = (EditText) bard.findViewById(R.id.edit);
        edit.setText("");
        edit.setText("Wire");
        // The button path is tested here, while search() uses the keyboard action.
        bard.findViewById(R.id.search_button).performClick();
        awaitResults();
        assertEquals("1 SONG", results().get(0));
        click(bard.findViewById(R.id.search_content_fragment_container), "Red Wire");
        Host.runServices();
        // Polls the database until the tapped song's play count reaches 1, which shows the tap
        // played it rather than only opening it.
        Host.idleUntil(() -> Config.database.getSongById(2).getTimesPlayed() == 1, 10000);

        // Back first resets the search, then hides it.
        bard.onBackPressed();
        Host.idleFor(500);
        assertNull(results());
        assertEquals("", ((EditText) bard.findViewById(R.id.edit)).getText().toString());
        bard.onBackPressed();
        Host.idleFor(500);
        assertTrue(Host.visibleTexts(bard).contains("Recently added"));
    }

    @Test
    public void searchLooksOnlyInTheCheckedCollections() {
        View explore = startExplore("stubs/mediastore/catalogue.txt", "Ada mix");
        openSearch(explore);
        View filters = bard.findViewById(R.id.filters_layout);
        // Each click toggles one filter. Artists goes off while Composers and Playlists come on,
        // so the expected results hold no artist block.
        click(filters, "Artists");
        click(filters, "Composers");
        click(filters, "Playlists");
        search("Ada");
        // Each block reads as header, name, then a "Song" label with the count 1.
        assertEquals(List.of("1 COMPOSER", "Ada Reed", "Song", "1", "1 PLAYLIST", "Ada mix", "Song", "1"), results());

        // A playlist found opens as a playlist.
        click(bard.findViewById(R.id.search_content_fragment_container), "Ada mix");
        shows("Slow Lamp");
    }

    @Test
    public void searchHistoryKeepsTheNewest25AndATapOnOneSearchesItAgain() {
        View explore = startExplore("stubs/mediastore/catalogue.txt");
        openSearch(explore);
        // i runs from 0 to 25, so 26 searches are made. Back after each one resets the search so
        // the next can be typed.
        for (int i = 0; i <= 25; i++) {
            search("s" + i);
            bard.onBackPressed();
        }
        List<String> history = Variables.getSearchHistory();
        // Only the newest 25 are kept and newest comes first: s0 is dropped, s25 is at index 0 and
        // s1 at index 24.
        assertEquals(25, history.size());
        assertEquals("s25", history.get(0));
        assertEquals("s1", history.get(24));
        ViewGroup shown = (ViewGroup) bard.findViewById(R.id.search_history_container);
        // The 25 entries plus the "Clear history" row clicked further down.
        assertEquals(26, shown.getChildCount());

        // A tap on an entry searches it again and moves it to the top.
        click(shown, "s7");
        awaitResults();
        assertEquals("s7", ((EditText) bard.findViewById(R.id.edit)).getText().toString());
        assertEquals("s7", Variables.getSearchHistory().get(0));
        assertEquals(25, Variables.getSearchHistory().size());
        assertEquals("s7", texts(shown.getChildAt(0)).get(0));
        // Resets the search so the history list is shown again for the clear click.
        bard.onBackPressed();

        click(shown, "Clear history");
        assertEquals(List.of(), Variables.getSearchHistory());
        // Once cleared, the container holds only the placeholder text.
        assertEquals(List.of("No search history"), texts(shown));
    }

    /** A search for the clear-history button's label goes into the history like any sentence. */
    @Test
    public void aSearchForTheClearHistoryLabelIsOneMoreSentence() {
        View explore = startExplore("stubs/mediastore/catalogue.txt");
        openSearch(explore);
        search("s1");
        bard.onBackPressed();
        search("Clear history");
        // Newest first: the label is stored as an ordinary sentence, above s1.
        assertEquals(List.of("Clear history", "s1"), Variables.getSearchHistory());
    }

    /** A year and a playlist found: the two section headers are two rows, each with an id of its own. */
    @Test
    public void theYearsAndPlaylistsHeadersAreTwoRows() {
        View explore = startExplore("stubs/mediastore/catalogue.txt", "2012 mix");
        openSearch(explore);
        View filters = bard.findViewById(R.id.filters_layout);
        click(filters, "Years");
        click(filters, "Playlists");
        // "2012" matches the year 2012 and the playlist named "2012 mix", with only the Years and
        // Playlists filters checked.
        search("2012");
        assertEquals(List.of("1 YEAR", "2012", "Song", "1", "1 PLAYLIST", "2012 mix", "Song", "1"), results());
        RecyclerView.Adapter<?> rows = ((RecyclerView) bard.findViewById(R.id.search_content_fragment_container)
                .findViewById(R.id.super_recycler_view)).getAdapter();
        // Rows 0 and 2 are the YEAR and PLAYLIST headers, with the found year in row 1;
        // RecyclerView tells rows apart by item id when stable ids are on.
        assertNotEquals(rows.getItemId(0), rows.getItemId(2));
    }

    // ---- Rescan (J25) ----

    @Test
    public void rescanRemovesGoneSongsWithTheirEmptiedRecordsAndAddsNewOnes() throws IOException {
        // Each string gives a song as title, artist, album and genre: three songs, artists Ann and
        // Bob, albums First and Second, genres Rock and Jazz.
        View explore = startExplore(Host.catalogue(folder, "One,Ann,First,Rock", "Two,Ann,First,Rock", "Three,Bob,Second,Jazz"));
        // The library tab shows Bob before the rescan, so the later check that he is gone means
        // something.
        bard.getMenu().selectTab(1);
        shows("Bob");
        bard.getMenu().selectTab(0);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Changing the media store alone leaves the app's database unchanged until the rescan
        // runs.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title=?", new String[]{"Three"});
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song("Four", "Cy", 40));

        // A second tap while the panel slides in is harmless.
        explore.findViewById(R.id.button_central).performClick();
        rescan(explore);
        // The last percent posted is 100, and the flag was already set when the first event
        // arrived.
        assertEquals(Integer.valueOf(100), progress.percents.get(progress.percents.size() - 1));
        assertTrue(progress.updating.get(0));

        // Worked counts: songs 3 − Three + Four = 3; artists Ann and Cy = 2; albums First and
        // "Four album" = 2; one genre remains once Three's Jazz is gone.
        assertEquals(3, Config.database.getSongCount());
        assertEquals(2, Config.database.getArtistCount());
        assertEquals(2, Config.database.getAlbumCount());
        assertEquals(1, Config.database.getGenreCount());
        assertEquals("Four", texts(tile(explore, R.id.container_recently_added_body, 0)).get(0));
        bard.getMenu().selectTab(1);
        // Switches to page 0 of the library without animation, where the artist names are
        // expected.
        bard.getMenu().getLibrary().setCurrentPage(0, false);
        shows("Ann", "Cy");
        assertFalse(Host.visibleTexts(bard).contains("Bob"));
    }

    @Test
    public void aFailedRescanStillClosesThePanel() throws IOException {
        // A catalogue of one song, so the failed rescan can be checked against a known count.
        View explore = startExplore(Host.catalogue(folder, "One,Ann,First,Rock"));
        // A song without an artist name makes the loader fail.
        ContentValues noArtist = song("Two", null, 50);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, noArtist);

        rescan(explore);
        // Exactly two events: 50 before the failure, then 100 as the panel closes.
        assertEquals(List.of(50, 100), progress.percents);
        // The database keeps its one song; the failed rescan adds nothing.
        assertEquals(1, Config.database.getSongCount());
    }

    // ---- helpers ----

    /** Records the progress the rescan posts, and whether the update was marked as running then. */
    public static class Progress {
        /**
         * Percents in the order the events arrived.
         */
        final List<Integer> percents = new ArrayList<>();
        /**
         * Runs parallel to percents: entry i holds Variables.isDatabaseUpdating() at the moment
         * percent i arrived.
         */
        final List<Boolean> updating = new ArrayList<>();

        /**
         * EventBus (de.greenrobot) calls the public onEvent method whose parameter type matches
         * the posted event.
         */
        public void onEvent(DatabaseLoaderPercent event) {
            percents.add(event.getPercent());
            updating.add(Variables.isDatabaseUpdating());
        }
    }

    /**
     * JUnit makes a new test instance for each test, so the lists start empty in every test.
     */
    private final Progress progress = new Progress();

    /** Taps Explore's update button and waits until the panel has closed. */
    private void rescan(View explore) {
        // Registered before the click so the first percent posted is not missed.
        EventBus.getDefault().register(progress);
        explore.findViewById(R.id.button_central).performClick();
        // Waits, up to 20 s, both for 100 and for the UpdateLibrary fragment to be removed.
        Host.idleUntil(() -> progress.percents.contains(100)
                && bard.getSupportFragmentManager().findFragmentByTag(UpdateLibrary.class.getSimpleName()) == null, 20000);
        assertFalse(Variables.isDatabaseUpdating());
    }

    /** Starts the app on the catalogue, with the given personal playlists each holding the song of id 4. */
    private View startExplore(String catalogue, String... playlists) {
        // The catalogue is installed first so the playlist rows added below and the app started
        // afterwards both see it.
        Host.install(catalogue);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String playlist : playlists) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, playlist);
            // The id in the returned URI is the new playlist's id, needed for its members URI.
            long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
            values = new ContentValues();
            // Each playlist gets a single member, audio id 4, at play order 1.
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, 4);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 1);
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), values);
        }
        // Started only after the media store is filled, so the first load sees the playlists.
        bard = Host.start();
        // Explore's root view, which the tests search for headers and rows.
        return bard.getMenu().getExplore().getView();
    }

    /** A media-store row for a new song, the only one of its artist and album, added last. */
    private static ContentValues song(String title, String artist, int artistAndAlbumId) {
        ContentValues v = new ContentValues();
        // Every added song points at the same audio file; only the tags differ.
        v.put(MediaStore.Audio.Media.DATA, new File("stubs/mediastore/audio/slow_lamp.wav").getAbsolutePath());
        v.put(MediaStore.Audio.Media.TITLE, title);
        // Artist may be null; the failed-rescan test relies on it.
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        // The same number serves as artist id and album id, so each caller passes a value no other
        // song uses, such as 40 or 50.
        v.put(MediaStore.Audio.Media.ARTIST_ID, artistAndAlbumId);
        v.put(MediaStore.Audio.Media.ALBUM, title + " album");
        v.put(MediaStore.Audio.Media.ALBUM_ID, artistAndAlbumId);
        // A raw column name, since the row carries a genre id directly.
        v.put("genre_id", 1);
        v.put(MediaStore.Audio.Media.YEAR, 2001);
        v.put(MediaStore.Audio.Media.DURATION, 1000);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        v.put(MediaStore.Audio.Media.DATE_ADDED, 2000000000);
        return v;
    }

    /** Taps Explore's search frame. */
    private static void openSearch(View explore) {
        ((ViewGroup) explore.findViewById(R.id.container_search_frame)).getChildAt(0).performClick();
        // Lets the Search screen open before its views are looked up.
        Host.idleFor(500);
    }

    /** Types the sentence in Search, presses the keyboard's search key and waits for the results. */
    private void search(String sentence) {
        EditText edit = (EditText) bard.findViewById(R.id.edit);
        edit.setText(sentence);
        // Sends the search action the keyboard's search key would send, through the field's
        // editor-action handling.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitResults();
    }

    /** Waits for the filters to slide away and the results list to come, then for the search to end. */
    private void awaitResults() {
        // Gives the filters time to slide away before the results list is looked for.
        Host.idleFor(300);
        Host.idleUntil(() -> results() != null, 10000);
        // Waiting for AsyncTask's shared pool to have no active thread and an empty queue covers
        // any background search work.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Host.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
        // A last pause for results posted back to the main thread to be laid out.
        Host.idleFor(100);
    }

    /** The texts of the search results shown, or null when no results list is shown. */
    private List<String> results() {
        View container = bard.findViewById(R.id.search_content_fragment_container);
        // isShown is false if the container or any ancestor is hidden, so a hidden list counts as
        // none and null comes back.
        RecyclerView list = container.isShown() ? (RecyclerView) container.findViewById(R.id.super_recycler_view) : null;
        return list == null ? null : texts(list);
    }

    /** Waits until the screen shows all the texts. */
    private void shows(String... texts) {
        // Order is ignored and other texts may be on screen; the wait gives up after 10 s.
        Host.idleUntil(() -> Host.visibleTexts(bard).containsAll(List.of(texts)), 10000);
    }

    private static String subtitle(View explore, int header) {
        // The header's subtitle TextView holds counts such as "6 Songs" or "1 Playlist".
        return ((TextView) explore.findViewById(header).findViewById(R.id.subtitle)).getText().toString();
    }

    private static View tile(View explore, int body, int index) {
        // The body's first child holds the row, and index picks the tile within it.
        return ((ViewGroup) ((ViewGroup) explore.findViewById(body)).getChildAt(0)).getChildAt(index);
    }

    /** Clicks the innermost clickable view around the TextView under root that shows text. */
    private static void click(View root, String text) {
        View view = find(root, text);
        // Climbs from the matched TextView to the nearest ancestor with a click listener, such as
        // the tile or row that holds the text.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Lets what the click starts run before the caller checks the result.
        Host.idleFor(300);
    }

    private static View find(View view, String text) {
        // contentEquals compares the whole text exactly, without trimming or ignoring case.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order; the first match wins, so repeated texts resolve to
                // the earliest one.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The non-empty texts of the TextViews under view, in view order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Empty texts are skipped, so blank labels never show up in the lists the tests compare.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Pre-order: a view's own text comes before its children's texts.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
