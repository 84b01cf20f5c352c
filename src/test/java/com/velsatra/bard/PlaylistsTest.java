/*
 * Robolectric tests that drive the Bard activity by taps and then check the media store's playlist
 * tables or the system ringtone setting. Each test begins with start, which has Host install a
 * catalogue, starts the activity, creates any named playlists and posts an Explore refresh. The
 * lookup helpers find the matching view drawn last, polling up to 5000 ms because lists fill in
 * the background. The tap helpers click the nearest ancestor that handles the event and then wait
 * a fixed time. Results are read back through the content resolver, in play order, and compared
 * until they match or time out.
 */
package com.velsatra.bard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.ExploreUpdate;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.util.DatabaseUtils;
import com.velsatra.bard.util.MediaUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Personal playlists (add to, create, save as, edit, delete) and "set as ringtone", run by taps from
 * Bard on the media-store stand-in seeded with the shipped catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * JUnit makes a fresh directory before each test and deletes it after; only the two tests that
     * call Host.longSongs use it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * With no playlist names, nothing is created and only the refresh event is posted.
     */
    private static Bard start(String catalogue, String... playlists) {
        Host.install(catalogue);
        Bard bard = Host.start();
        for (String playlist : playlists) {
            // Playlists are made after Host.start because createPlaylist takes the running
            // activity.
            DatabaseUtils.createPlaylist(bard, playlist);
        }
        // As the program's own changes do, so Explore shows them.
        EventBus.getDefault().post(new ExploreUpdate(ObjectBundle.PlaylistType.PERSONAL_PLAYLISTS));
        // Gives the event's subscribers time to reload before the first lookup.
        Host.idleFor(500);
        return bard;
    }

    /** The last shown view, in drawing order, with the text (or, for a null text, the id): the one on top. */
    private static View last(View view, String text, int id, View found) {
        // A hidden or off-screen view ends the walk of its whole subtree, and found passes back
        // unchanged.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return found;
        // With a text, only a TextView with exactly that text matches and id is ignored; with null
        // text, the id must match. A later match overwrites found, so a dialog drawn over a list
        // wins over the list's own row.
        if (text != null ? view instanceof TextView && text.contentEquals(((TextView) view).getText()) : view.getId() == id) found = view;
        if (view instanceof ViewGroup) {
            // Children are visited by index, depth first, so the result is the last match in that
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found = last(((ViewGroup) view).getChildAt(i), text, id, found);
        }
        return found;
    }

    /** Waits for the view on top with the text (or the id) to show, as loaders fill lists in the background. */
    private static View shown(Activity activity, String text, int id) {
        // A one-element array lets the polling lambda hand the found view back out.
        View[] view = new View[1];
        try {
            Host.idleUntil(() -> (view[0] = last(activity.getWindow().getDecorView(), text, id, null)) != null, 5000);
        } catch (AssertionError e) {
            // The rethrown message names what was sought and lists Host.visibleTexts, for example
            // "no Mix in [...]".
            throw new AssertionError("no " + (text != null ? text : "view " + id) + " in " + Host.visibleTexts(activity));
        }
        return view[0];
    }

    /**
     * Id 0 is never compared here, because the text is non-null.
     */
    private static View shown(Activity activity, String text) {
        return shown(activity, text, 0);
    }

    private static View shown(Activity activity, int id) {
        return shown(activity, null, id);
    }

    /** Taps the shown text (or its nearest ancestor that takes taps) and lets the screens settle. */
    private static void tap(Activity activity, String text) {
        click(shown(activity, text));
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // This wait is longer than the other helpers' so that opened screens and dialogs have time
        // to appear.
        Host.idleFor(1500);
    }

    /** The list row showing the text. */
    private static View row(Activity activity, String text) {
        View row = shown(activity, text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    private static void tab(Bard bard, int i) {
        ((ViewGroup) ((ViewGroup) bard.findViewById(R.id.content_layer).findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
        Host.idleFor(500);
        // A pager's smooth scroll advances in draw passes, which Robolectric never makes.
        bard.findViewById(R.id.viewpager).computeScroll();
        Host.idleFor(500);
    }

    /** Explore's personal playlists section, scrolled into view: its visible texts. */
    private static List<String> explorePlaylists(Bard bard) {
        View header = bard.findViewById(R.id.container_personal_playlists_header);
        // Scrolling to the header's top brings the section on screen, which last and visibleTexts
        // need, since off-screen views have no visible rect.
        bard.findViewById(R.id.super_sticky_scroll_view).scrollTo(0, header.getTop());
        Host.idleFor(500);
        return Host.visibleTexts(bard);
    }

    private static void longPress(View view) {
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        Host.idleFor(500);
    }

    private static void type(Bard bard, String name) {
        ((EditText) shown(bard, R.id.edit_text)).setText(name);
    }

    /** The artist's screen (Library, Artists tab). */
    private static void openArtist(Bard bard, String artist) {
        tab(bard, 1);
        click(row(bard, artist));
    }

    /** The store's playlists, in id order, each as "name: title@play_order ..." in play order. */
    private static List<String> stored(Activity activity) {
        List<String> out = new ArrayList<>();
        // Sorting by _id lists playlists in the order they were created.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "name"}, null, null, "_id")) {
            while (c.moveToNext()) {
                // A playlist with no members stays as "name:", which is how an empty playlist is
                // asserted, for example "Other:".
                StringBuilder s = new StringBuilder(c.getString(1) + ":");
                // Members are read per playlist and sorted by play_order, so gaps left after a
                // removal appear in the output.
                try (Cursor m = activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0)),
                        new String[]{"title", "play_order"}, null, null, "play_order")) {
                    while (m.moveToNext()) s.append(' ').append(m.getString(0)).append('@').append(m.getInt(1));
                }
                out.add(s.toString());
            }
        }
        return out;
    }

    /** Waits (a tapped playlist is filled in the background) until the store holds these playlists. */
    private static void assertStored(Activity activity, String... playlists) {
        List<String> expected = Arrays.asList(playlists);
        try {
            // Polls until the whole list is equal; with no names, this waits for the store to hold
            // no playlists.
            Host.idleUntil(() -> stored(activity).equals(expected), 5000);
        } catch (AssertionError e) {
            // On timeout this re-reads and fails with a diff of expected against actual.
            assertEquals(expected, stored(activity));
        }
    }

    private static void queue(Bard bard, String... songs) {
        for (String song : songs) {
            // The size is read before the tap so the wait below needs only growth, whatever was
            // queued before.
            int size = bard.getMenu().getQueue().getAllIdsInQueue().size();
            click(row(bard, song));
            Host.runServices();
            Host.idleUntil(() -> bard.getMenu().getQueue().getAllIdsInQueue().size() > size, 5000);
        }
    }

    private static String ringtone(Activity activity) {
        // Reads the system RINGTONE setting, which the tests compare with, or parse as, a content
        // URI.
        return Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE);
    }

    @Test
    public void addToPlaylistFromASongMenu() {
        Bard bard = start("stubs/mediastore/catalogue.txt", "Mix");
        openArtist(bard, "Ada Reed");
        // The row's own overflow button opens the per-song menu.
        click(row(bard, "Stone Road").findViewById(R.id.popup));
        tap(bard, "Add to playlist");
        tap(bard, "Mix");

        // One added song gets play_order 0.
        assertStored(bard, "Mix: Stone Road@0");
        bard.onBackPressed();
        Host.idleFor(500);
        tab(bard, 0);
        explorePlaylists(bard);
        // A long press on the Explore entry opens its menu, which offers Open.
        longPress(shown(bard, "Mix"));
        tap(bard, "Open");
        assertTrue(Host.visibleTexts(bard).contains("Stone Road"));
    }

    @Test
    public void selectionBarAddsOnlyMissingSongsInTheOrderSelected() {
        Bard bard = start("stubs/mediastore/catalogue.txt", "Mix");
        // Seeds Mix with media id 2, the row id the ringtone test shows belongs to Red Wire;
        // getPlayListId returns a string, so it is parsed.
        MediaUtils.addIdsToPlaylist(bard, Integer.parseInt(DatabaseUtils.getPlayListId(bard, "Mix")), new ArrayList<>(Arrays.asList(2)));
        tab(bard, 1);
        View library = bard.getMenu().getLibrary().getView();
        ((ViewGroup) ((ViewGroup) library.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        Host.idleFor(500);
        library.findViewById(R.id.viewpager).computeScroll();
        Host.idleFor(500);
        // The long press starts selection mode with Weekend Static, and later taps add to the
        // selection.
        row(bard, "Weekend Static").performLongClick();
        row(bard, "Red Wire").performClick();
        row(bard, "Night Platform").performClick();
        Host.idleFor(1000);
        click(shown(bard, R.id.add_to_playlist));
        tap(bard, "Mix");

        // Red Wire stays at 0 and is not added again; the other two follow in the order they were
        // selected.
        assertStored(bard, "Mix: Red Wire@0 Weekend Static@1 Night Platform@2");
    }

    @Test
    public void addToPlaylistFooterCreatesAPlaylistWithTheSongs() {
        Bard bard = start("stubs/mediastore/catalogue.txt");
        openArtist(bard, "Ada Reed");
        click(shown(bard, R.id.more));
        tap(bard, "Add to playlist");
        tap(bard, "Create playlist");
        type(bard, "Ada");
        tap(bard, "Create and add songs");

        // The artist's songs go in as listed, Red Wire then Stone Road.
        assertStored(bard, "Ada: Red Wire@0 Stone Road@1");
        bard.onBackPressed();
        Host.idleFor(500);
        tab(bard, 0);
        // "1 Playlist" is the section's count label.
        assertTrue(explorePlaylists(bard).containsAll(Arrays.asList("1 Playlist", "Ada")));
    }

    /** Back during the bounce closes the screen; with no playlists yet the screen says so. */
    @Test
    public void addToPlaylistClosedDuringTheBounceAndWithNoPlaylists() {
        Bard bard = start("stubs/mediastore/catalogue.txt");
        openArtist(bard, "Ada Reed");
        click(shown(bard, R.id.more));
        // A bare performClick with no idle leaves the screen mid-animation.
        shown(bard, "Add to playlist").performClick();
        // Adds the pending fragment now, so back acts on the screen that has just opened.
        bard.getSupportFragmentManager().executePendingTransactions();
        bard.onBackPressed();
        Host.idleFor(1000);
        click(shown(bard, R.id.more));
        tap(bard, "Add to playlist");

        // The second opening, with no playlists stored, shows the empty message.
        shown(bard, "Nothing here yet");
    }

    /** Also: apply with no name typed does nothing; tapping a song's counter leaves it out. */
    @Test
    public void saveARecordAsPlaylistLeavesOutTappedSongs() {
        Bard bard = start("stubs/mediastore/catalogue.txt");
        openArtist(bard, "Ada Reed");
        click(shown(bard, R.id.more));
        tap(bard, "Save as playlist");
        tap(bard, "Create and add songs");
        // Applying with no name leaves the store empty.
        assertStored(bard);
        // Tapping a song's counter leaves that song out of what is saved.
        click(row(bard, "Stone Road").findViewById(R.id.counter));
        type(bard, "Wires");
        tap(bard, "Create and add songs");

        assertStored(bard, "Wires: Red Wire@0");
    }

    @Test
    public void saveTheQueueAsPlaylist() throws IOException {
        Bard bard = start(Host.longSongs(folder));
        openArtist(bard, "Ada Reed");
        queue(bard, "Stone Road", "Red Wire");
        bard.onBackPressed();
        Host.idleFor(500);
        // The queue screen, whose overflow menu also offers saving as a playlist.
        tab(bard, 2);
        click(shown(bard, R.id.more));
        tap(bard, "Save as playlist");
        type(bard, "Now");
        tap(bard, "Create and add songs");

        assertStored(bard, "Now: Stone Road@0 Red Wire@1");
    }

    @Test
    public void editRenamesAndRemovesMarkedSongs() {
        Bard bard = start("stubs/mediastore/catalogue.txt", "Mix");
        // Seeds ids 1, 2 and 3, whose play orders are 0, 1 and 2.
        MediaUtils.addIdsToPlaylist(bard, Integer.parseInt(DatabaseUtils.getPlayListId(bard, "Mix")), new ArrayList<>(Arrays.asList(1, 2, 3)));
        explorePlaylists(bard);
        longPress(shown(bard, "Mix"));
        tap(bard, "Edit playlist");
        click(row(bard, "Stone Road").findViewById(R.id.counter));
        type(bard, "Trip");
        tap(bard, "Save changes");

        // Removing Stone Road does not renumber the rest: the survivors keep play orders 1 and 2.
        assertStored(bard, "Trip: Red Wire@1 Night Platform@2");
        assertTrue(explorePlaylists(bard).contains("Trip"));
    }

    /** Delete works by name: after a rename inside the playlist's screen, its menu must use the new one. */
    @Test
    public void deleteInsideThePlaylistScreenAfterARename() {
        Bard bard = start("stubs/mediastore/catalogue.txt", "Mix", "Other");
        explorePlaylists(bard);
        tap(bard, "Mix");
        click(shown(bard, R.id.more));
        tap(bard, "Edit playlist");
        type(bard, "Trip");
        tap(bard, "Save changes");
        click(shown(bard, R.id.more));
        tap(bard, "Delete");

        // Both the renamed playlist and its members are gone, and Other remains, empty.
        assertStored(bard, "Other:");
        assertTrue(explorePlaylists(bard).containsAll(Arrays.asList("1 Playlist", "Other")));
    }

    /** The store keeps a new playlist's dates in seconds, as it keeps every date. */
    @Test
    public void aNewPlaylistIsDatedInSeconds() {
        Bard bard = start("stubs/mediastore/catalogue.txt", "Mix");
        try (Cursor c = bard.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"date_added", "date_modified"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The tolerance is one day in seconds; a millisecond date would be about a thousand
            // times too large and fail.
            assertEquals(System.currentTimeMillis() / 1000, c.getLong(0), 24 * 3600);
            // A new playlist's modified date equals its added date.
            assertEquals(c.getLong(0), c.getLong(1));
        }
    }

    @Test
    public void setAsRingtoneFromASongMenu() {
        Bard bard = start("stubs/mediastore/catalogue.txt");
        openArtist(bard, "Ada Reed");
        click(row(bard, "Red Wire").findViewById(R.id.popup));
        tap(bard, "Set as ringtone");

        // The setting holds the song's media-store row URI, with Red Wire at id 2.
        assertEquals("content://media/external/audio/media/2", ringtone(bard));
    }

    @Test
    public void ringtoneFromTheQueueInsertsTheFileWhenTheMediaStoreLacksItsPath() throws IOException {
        Bard bard = start(Host.longSongs(folder));
        openArtist(bard, "Ada Reed");
        queue(bard, "Stone Road");
        // The media store now files the song under another path, so the song's own path is not in it.
        ContentValues moved = new ContentValues();
        moved.put(MediaStore.MediaColumns.DATA, "/sdcard/Music/stone_road.mp3");
        bard.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, moved, "title=?", new String[]{"Stone Road"});
        bard.onBackPressed();
        Host.idleFor(500);
        tab(bard, 2);
        // The queue shows titles in capitals.
        click(row(bard, "STONE ROAD").findViewById(R.id.popup));
        tap(bard, "Set as ringtone");

        // The setting here points at a newly inserted row rather than the moved one.
        Uri uri = Uri.parse(ringtone(bard));
        try (Cursor c = bard.getContentResolver().query(uri, new String[]{"title", "_data"}, null, null, null)) {
            assertTrue(uri + " not stored", c.moveToFirst());
            assertEquals("Stone Road_Ringtone", c.getString(0));
            // A relative File resolves against the test's working directory, so this matches the
            // stub file's absolute path.
            assertEquals(new File("stubs/mediastore/audio/stone_road.mp3").getAbsolutePath(), c.getString(1));
        }
    }
}
