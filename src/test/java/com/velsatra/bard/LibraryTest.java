/*
 * Robolectric tests that drive Bard's library screens only through clicks, long clicks, touches
 * and drawing, on a catalogue that Host installs in the media-store provider. Each test calls
 * Host.install before Host.start, because install resets the app's statics and sets up the
 * provider that the library build reads. Navigation goes through tap, which clicks and then draws
 * for a second so that slides, pager scrolls and loads can finish. The helpers page, list, top and
 * playlistList find the list on screen, and rows reads each row's name. assertQueue plays the
 * system's part for the playback service and polls the queue until it matches.
 */
package com.velsatra.bard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.DatabaseUpdateEventDone;
import com.velsatra.bard.core.fragments.FastScroll;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider;
import com.velsatra.bard.core.fragments.contents.ObjectBundle.ContentType;
import com.velsatra.bard.core.fragments.library.LibraryAdapter;
import com.velsatra.bard.ui.PlayTriangle;
import com.velsatra.bard.ui.SuperRecyclerView;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Variables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import de.greenrobot.event.EventBus;

/**
 * The library jobs (issue 4) run from the start: browse by collection, open a record, multi-select,
 * item menus and "go to", view playlists; then the rules they rest on. The screen is tall enough for
 * the shipped catalogue's lists to show whole.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1000dp")
public class LibraryTest {
    /**
     * Each test gets a fresh folder for the catalogue files that Host.catalogue and Host.longSongs
     * write with newFile, and JUnit deletes the folder after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void browseByCollection() throws IOException {
        // With ten-minute songs nothing queued ends during a test, so the queue that assertQueue
        // reads stays as the test built it.
        Host.install(Host.longSongs(folder));
        Bard bard = Host.start();
        // Index 1 of the menu's tab strip opens the Library, and index 0 opens Explore, which
        // inSettings uses for the gear.
        tapMenuTab(bard, 1);
        assertEquals(Arrays.asList("ARTISTS", "ALBUMS", "SONGS", "GENRES"), texts(libraryTabs(bard)));
        // Positions start at 1 because the list's adapter position 0 is a header row, as the last
        // test asserts for this page, and rows drops it because it has no name or counter view.
        assertEquals(Arrays.asList("Ada Reed", "Milo Quinn", "Northbound Lights"), rows(page(bard, 0)));
        // rows only reads bound holders, so this also checks that the names are really drawn in
        // the window; visibleTexts keeps only shown views with a visible rectangle, and the
        // h1000dp qualifier makes the whole list fit.
        assertTrue(Host.visibleTexts(bard).containsAll(Arrays.asList("Ada Reed", "Milo Quinn", "Northbound Lights")));
        assertEquals(Arrays.asList("Blue Hour", "Glass Summer", "Iron Valley", "Late Trains"), rows(page(bard, 1)));
        // Albums form a grid of albums-per-row columns: the first three share a row, the fourth starts the next.
        RecyclerView albums = page(bard, 1);
        // With three albums per row, positions 1 to 3 share a top and position 4 wraps, which the
        // next two asserts check.
        assertEquals(3, Variables.getAlbumsPerRow());
        assertEquals(row(albums, 1).getTop(), row(albums, 3).getTop());
        assertTrue(row(albums, 4).getTop() > row(albums, 3).getTop());
        assertEquals(Arrays.asList("Night Platform", "Paper Sun", "Red Wire", "Slow Lamp", "Stone Road", "Weekend Static"), rows(page(bard, 2)));
        assertEquals(Arrays.asList("Jazz", "Pop", "Rock"), rows(page(bard, 3)));

        // Turning on these four collections appends their tabs after the four default ones, in the
        // order shown in the next assert.
        inSettings(bard, "Composers", "Folders", "Years", "Playlists");
        assertEquals(Arrays.asList("ARTISTS", "ALBUMS", "SONGS", "GENRES", "COMPOSERS", "FOLDERS", "YEARS", "PLAYLISTS"), texts(libraryTabs(bard)));
        assertEquals(Arrays.asList("Ada Reed", "Ines Varga", "Milo Quinn", "Tom Hale"), rows(page(bard, 4)));
        assertEquals(Arrays.asList("audio"), rows(page(bard, 5)));
        assertEquals(Arrays.asList("2009", "2012", "2014", "2018"), rows(page(bard, 6)));
        // No playlist in the media store: the playlists page shows the empty view.
        libraryTabs(bard).getChildAt(7).performClick();
        // A tab click only starts the pager's move to page 7, so the window is drawn for 800 ms to
        // let the pager reach it.
        Host.drawFor(bard, 800);
        // The page's list is hidden rather than empty, so visibleTexts finds the empty-view string
        // instead of rows.
        assertFalse(page(bard, 7).isShown());
        assertTrue(Host.visibleTexts(bard).contains(bard.getString(R.string.no_content_library)));
    }

    @Test
    public void openARecord() throws IOException {
        Host.install(Host.longSongs(folder));
        Bard bard = Host.start();
        tapMenuTab(bard, 1);
        // Position 2 of the artists page is Milo Quinn: 0 is the header, 1 is Ada Reed, 2 is Milo
        // Quinn.
        tap(bard, row(page(bard, 0), 2));
        View record = top(bard).getView();
        assertEquals("Milo Quinn", text(record, R.id.title));
        assertEquals("Artist", text(record, R.id.type));
        assertEquals("2 Albums · 2 Songs", text(record, R.id.contents));
        assertEquals(Arrays.asList("Night Platform", "Slow Lamp"), rows(list(top(bard))));
        // The record's albums live in a child fragment tagged AlbumCarousel, so list() is given
        // that fragment rather than the record.
        assertEquals(Arrays.asList("Blue Hour", "Late Trains"), rows(list(top(bard).getChildFragmentManager().findFragmentByTag("AlbumCarousel"))));
        tap(bard, record.findViewById(R.id.back));
        // top returns null once no fragment sits in the navigation container, so back has closed
        // the record and nothing else is stacked.
        assertEquals(null, top(bard));

        // An album lists its songs in track order, and "play all" queues them in that order.
        tap(bard, libraryTabs(bard).getChildAt(1));
        // Position 3 on the albums page is Iron Valley: after the header come Blue Hour, Glass
        // Summer and Iron Valley.
        tap(bard, row(page(bard, 1), 3));
        record = top(bard).getView();
        assertEquals("Iron Valley", text(record, R.id.title));
        assertEquals("2 Songs", text(record, R.id.contents));
        // Stone Road comes before Red Wire although it sorts after it by name, so the record
        // follows track numbers, not titles.
        assertEquals(Arrays.asList("Stone Road", "Red Wire"), rows(list(top(bard))));
        tap(bard, record.findViewById(R.id.play_all));
        assertQueue(bard, "Stone Road", "Red Wire");
    }

    @Test
    public void multiSelect() throws IOException {
        Host.install(Host.longSongs(folder));
        Bard bard = Host.start();
        tapMenuTab(bard, 1);
        tap(bard, libraryTabs(bard).getChildAt(2));
        RecyclerView songs = page(bard, 2);
        // A long click on position 1 (Night Platform) starts selection with one item, and 400 ms
        // of drawing lets the selection bar slide in.
        row(songs, 1).performLongClick();
        Host.drawFor(bard, 400);
        assertEquals("1", text(bard.getWindow().getDecorView(), R.id.objects_selected));
        tap(bard, row(songs, 2));
        assertEquals("2", text(bard.getWindow().getDecorView(), R.id.objects_selected));
        // While selection is active, a tap toggles: the second tap on the same row takes it out,
        // so the count drops from 2 back to 1.
        tap(bard, row(songs, 2));
        assertEquals("1", text(bard.getWindow().getDecorView(), R.id.objects_selected));
        tap(bard, bard.findViewById(R.id.select_all));
        // Select all takes every song on the page: the six that rows lists for it.
        assertEquals("6", text(bard.getWindow().getDecorView(), R.id.objects_selected));
        bard.onBackPressed();
        Host.drawFor(bard, 400);
        assertFalse(bard.getSelection().isSelectionActive());
        // Taps play again: Red Wire is queued.
        tap(bard, row(songs, 3));
        assertFalse(bard.getSelection().isSelectionActive());

        // Positions 4 and 5 are Slow Lamp and Stone Road; adding them to a queue that already
        // holds Red Wire gives the three songs asserted below.
        row(songs, 4).performLongClick();
        Host.drawFor(bard, 400);
        tap(bard, row(songs, 5));
        tap(bard, bard.findViewById(R.id.add_to_queue));
        assertFalse(bard.getSelection().isSelectionActive());
        assertQueue(bard, "Red Wire", "Slow Lamp", "Stone Road");
    }

    @Test
    public void itemMenusAndGoTo() throws IOException {
        Host.install(Host.longSongs(folder));
        Bard bard = Host.start();
        tapMenuTab(bard, 1);
        tap(bard, libraryTabs(bard).getChildAt(2));
        RecyclerView songs = page(bard, 2);
        // The popup button inside the row opens the item menu for Red Wire at position 3.
        tap(bard, row(songs, 3).findViewById(R.id.popup));
        assertEquals(Arrays.asList("Add to queue", "Add to playlist", "Go to", "Set as ringtone"), options(bard));
        // The first back press goes to the open popup and closes it, before it could pop anything
        // else.
        bard.onBackPressed();
        assertFalse(bard.getPopup().isPopupVisible());

        tap(bard, row(songs, 3).findViewById(R.id.popup));
        tap(bard, option(bard, "Go to"));
        // Go to replaces the options with one entry per collection the song belongs to.
        assertEquals(Arrays.asList("Artist", "Album", "Genre", "Composer", "Folder", "Year"), options(bard));
        tap(bard, option(bard, "Composer"));
        assertFalse(bard.getPopup().isPopupVisible());
        // Red Wire's composer is Tom Hale, and his record lists only that song.
        assertEquals("Tom Hale", text(top(bard).getView(), R.id.title));
        assertEquals(Arrays.asList("Red Wire"), rows(list(top(bard))));
        bard.onBackPressed();
        // The back press starts the record's slide out, and drawing lets it finish before the next
        // tab tap.
        Host.drawFor(bard, 400);

        // The album record's header menu goes to its artist.
        tap(bard, libraryTabs(bard).getChildAt(1));
        // Position 2 on the albums page is Glass Summer, whose header menu offers Go to artist.
        tap(bard, row(page(bard, 1), 2));
        tap(bard, top(bard).getView().findViewById(R.id.more));
        assertEquals(Arrays.asList("Add to queue", "Add to playlist", "Save as playlist", "Go to artist"), options(bard));
        tap(bard, option(bard, "Go to artist"));
        assertEquals("Northbound Lights", text(top(bard).getView(), R.id.title));
        assertEquals(Arrays.asList("Paper Sun", "Weekend Static"), rows(list(top(bard))));
        // Two presses are needed: the first closes the artist record opened from the album, the
        // second closes the album record below it.
        bard.onBackPressed();
        Host.drawFor(bard, 400);
        bard.onBackPressed();
        Host.drawFor(bard, 400);
        tap(bard, libraryTabs(bard).getChildAt(0));
        // Position 2 on the artists page is Milo Quinn, whose item menu has only the two queue and
        // playlist entries, and whose songs are the two that openARecord listed.
        tap(bard, row(page(bard, 0), 2).findViewById(R.id.popup));
        assertEquals(Arrays.asList("Add to queue", "Add to playlist"), options(bard));
        tap(bard, option(bard, "Add to queue"));
        assertQueue(bard, "Night Platform", "Slow Lamp");
    }

    @Test
    public void viewPlaylists() throws IOException {
        Host.install(Host.longSongs(folder));
        // The playlist is written after install, so the provider exists, and before start, so the
        // library build finds it; the two ids get play orders 0 and 1.
        playlist("Road trip", 5, 1);
        Bard bard = Host.start();
        tap(bard, header(bard, R.id.container_recently_added_header));
        assertEquals("Recently added", text(top(bard).getView(), R.id.title));
        // Every song was added at the time of its file, so only the set is certain.
        assertEquals(new TreeSet<>(Arrays.asList("Night Platform", "Paper Sun", "Red Wire", "Slow Lamp", "Stone Road", "Weekend Static")), new TreeSet<>(rows(playlistList(bard))));
        bard.onBackPressed();
        Host.drawFor(bard, 400);

        // The personal-playlists header shows one row per media-store playlist, with its song
        // count in the counter view.
        tap(bard, header(bard, R.id.container_personal_playlists_header));
        RecyclerView playlists = playlistList(bard);
        assertEquals(Arrays.asList("Road trip"), rows(playlists));
        assertEquals("2", text(row(playlists, 0), R.id.counter));
        tap(bard, row(playlists, 0));
        assertEquals("Road trip", text(top(bard).getView(), R.id.title));
        RecyclerView songs = playlistList(bard);
        assertEquals(Arrays.asList("Paper Sun", "Stone Road"), rows(songs));
        tap(bard, row(songs, 0).findViewById(R.id.popup));
        // Removing updates the same list in place, so rows reads the shorter list from the same
        // RecyclerView.
        tap(bard, option(bard, "Remove from playlist"));
        assertEquals(Arrays.asList("Stone Road"), rows(songs));
    }

    /** With sections on, dragging the bar to a letter brings that letter's rows into view; scrolling moves the bar along. */
    @Test
    public void fastScrollBringsTheLetterIntoViewAndFollowsTheList() throws IOException {
        // Builds 78 songs, three for each letter A to Z, all sharing one audio file, artist, album
        // and genre, so every letter has a section row followed by three song rows.
        StringBuilder lines = new StringBuilder();
        String audio = new File("stubs/mediastore/audio/red_wire.wav").getAbsolutePath();
        for (char c = 'A'; c <= 'Z'; c++) {
            for (int i = 1; i <= 3; i++) {
                lines.append(audio).append('\t').append(c).append("song ").append(i).append("\tAnn\tFirst\tRock\tAnn\t2001\t").append(i).append("\t1000\taudio/x-wav\n");
            }
        }
        File file = folder.newFile();
        Files.writeString(file.toPath(), lines.toString());
        Host.install(file.getPath());
        // Sections are turned on before start, so the songs page is built with them from the first
        // load.
        Variables.setAlphabeticalSections(true);
        Bard bard = Host.start();
        tapMenuTab(bard, 1);
        tap(bard, libraryTabs(bard).getChildAt(2));
        RecyclerView songs = page(bard, 2);
        List<String> shown = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            shown.add(name(row(songs, i)));
        }
        // Positions 1 to 6 are section A, the three A songs, section B and the first B song; a
        // section row's name is its letter.
        assertEquals(Arrays.asList("A", "Asong 1", "Asong 2", "Asong 3", "B", "Bsong 1"), shown);

        // The fast-scroll bar sits in the list's parent under the SONGS ordinal as its id, the
        // same id the FastScroll fragment is counted by later.
        View bar = ((View) songs.getParent()).findViewById(ContentType.SONGS.ordinal()).findViewById(R.id.content_layout);
        TextView letter = (TextView) bar.findViewById(R.id.letter);
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        // The finger moves down 2 px at a time until the bar's letter reads M; if the bar's height
        // is reached first, the loop ends and the next assert fails.
        for (float y = 0; y < bar.getHeight() && !"M".contentEquals(letter.getText()); y += 2) {
            touch(bar, MotionEvent.ACTION_MOVE, y);
        }
        touch(bar, MotionEvent.ACTION_UP, 0);
        Host.drawFor(bard, 400);
        assertTrue(Host.visibleTexts(bard).contains("Msong 1"));

        // A scroll up by a third of the list's height changes the first visible row; the bar's
        // letter must match that row's first letter, which for a section row is the whole name.
        songs.scrollBy(0, -songs.getHeight() / 3);
        Host.drawFor(bard, 400);
        int first = ((LinearLayoutManager) songs.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals(name(row(songs, first)).substring(0, 1), letter.getText().toString());

        // Dragged down past the bar's end, it brings the last letter's rows into view.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        // A move to Config.PX_HEIGHT lies past the bar's end, so the drag clamps to the last
        // letter and brings Zsong 3 into view.
        touch(bar, MotionEvent.ACTION_MOVE, Config.PX_HEIGHT);
        touch(bar, MotionEvent.ACTION_UP, 0);
        Host.drawFor(bard, 400);
        assertTrue(Host.visibleTexts(bard).contains("Zsong 3"));
    }

    @Test
    public void sectionRowsComeBackWhenSectionsAreTurnedOnAgain() throws IOException {
        Host.install(Host.longSongs(folder));
        Variables.setAlphabeticalSections(true);
        Bard bard = Host.start();
        tapMenuTab(bard, 1);
        // S has two songs under one section row, so the sectioned list has five section rows for
        // six songs.
        List<String> sectioned = Arrays.asList("N", "Night Platform", "P", "Paper Sun", "R", "Red Wire", "S", "Slow Lamp", "Stone Road", "W", "Weekend Static");
        assertEquals(sectioned, rows(page(bard, 2)));
        inSettings(bard, "Alphabetical sections");
        assertEquals(Arrays.asList("Night Platform", "Paper Sun", "Red Wire", "Slow Lamp", "Stone Road", "Weekend Static"), rows(page(bard, 2)));
        inSettings(bard, "Alphabetical sections");
        assertEquals(sectioned, rows(page(bard, 2)));
        // The reload's fast scroll bar takes the place of the first one.
        int bars = 0;
        // instanceof is false for null, so null entries from getFragments drop out of the count.
        for (Fragment fragment : bard.getSupportFragmentManager().getFragments()) {
            bars += fragment instanceof FastScroll && fragment.getId() == ContentType.SONGS.ordinal() ? 1 : 0;
        }
        assertEquals(1, bars);
    }

    /** A selection started on a record's album extends, on "select all", to the record's songs. */
    @Test
    public void selectAllInARecordExtendsFromItsAlbumsToItsSongs() throws IOException {
        Host.install(Host.longSongs(folder));
        Bard bard = Host.start();
        tapMenuTab(bard, 1);
        // Position 2 opens Milo Quinn's record, and position 1 of its carousel is Blue Hour.
        tap(bard, row(page(bard, 0), 2));
        RecyclerView albums = list(top(bard).getChildFragmentManager().findFragmentByTag("AlbumCarousel"));
        row(albums, 1).performLongClick();
        Host.drawFor(bard, 400);
        assertEquals("1", text(bard.getWindow().getDecorView(), R.id.objects_selected));
        tap(bard, bard.findViewById(R.id.select_all));
        // Four is the record's two albums plus its two songs.
        assertEquals("4", text(bard.getWindow().getDecorView(), R.id.objects_selected));
        bard.onBackPressed();
        Host.drawFor(bard, 400);
        assertFalse(bard.getSelection().isSelectionActive());
        // Ending the selection with back leaves the record open underneath.
        assertEquals("Milo Quinn", text(top(bard).getView(), R.id.title));
    }

    /** An album cell's play triangle draws one triangle in its colour at every draw; white is a colour too. */
    @Test
    public void albumPlayTriangleDrawsOneTriangleInItsColourEachTime() throws IOException {
        Host.install(Host.longSongs(folder));
        Bard bard = Host.start();
        tapMenuTab(bard, 1);
        tap(bard, libraryTabs(bard).getChildAt(1));
        PlayTriangle triangle = (PlayTriangle) row(page(bard, 1), 1).findViewById(R.id.album_play);
        int white = bard.getResources().getColor(R.color.white);
        Canvas canvas = new Canvas(Bitmap.createBitmap(triangle.getWidth(), triangle.getHeight(), Bitmap.Config.ARGB_8888));
        // The first draw happens before any setColor call, and the last assert expects white from
        // it.
        triangle.draw(canvas);
        triangle.setColor(bard.getResources().getColor(R.color.turquoise));
        triangle.draw(canvas);
        triangle.setColor(white);
        triangle.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Three draws must give three path-and-paint entries, including the draw after the colour
        // is set back to white.
        assertEquals(3, drawn.getPathPaintHistoryCount());
        for (int i = 0; i < 3; i++) {
            // One move and three lines: the tip, the base's two ends, the tip again.
            assertEquals(4, ((ShadowPath) Shadow.extract(drawn.getDrawnPath(i))).getPoints().size());
        }
        assertEquals(white, drawn.getDrawnPathPaint(0).getColor());
        assertEquals(white, drawn.getDrawnPathPaint(2).getColor());
    }

    /** A list whose scrolling is turned off keeps its place under a drag started on a row. */
    @Test
    public void aListWithScrollingOffKeepsItsPlaceUnderADrag() throws IOException {
        // Forty three-digit titles, Song 100 to Song 139, sort in number order and overflow the
        // screen, so a drag has room to scroll; catalogue turns each comma into a tab.
        String[] songs = new String[40];
        for (int i = 0; i < songs.length; i++) {
            songs[i] = "Song " + (100 + i) + ",Ann,First,Rock";
        }
        Host.install(Host.catalogue(folder, songs));
        Bard bard = Host.start();
        tapMenuTab(bard, 1);
        tap(bard, libraryTabs(bard).getChildAt(2));
        SuperRecyclerView list = (SuperRecyclerView) page(bard, 2);
        list.setScrollingEnabled(false);
        drag(bard, list);
        // An offset of 0 means the drag on a row moved nothing while scrolling was off.
        assertEquals(0, list.computeVerticalScrollOffset());
        list.setScrollingEnabled(true);
        drag(bard, list);
        assertTrue(list.computeVerticalScrollOffset() > 0);
    }

    /**
     * Presses the middle of the view, moves up 30 px ten times, and lifts 300 px above the start,
     * so an enabled list scrolls its content down.
     */
    private static void drag(Bard bard, View list) {
        float y = list.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, y);
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, y - 30 * i);
        }
        touch(list, MotionEvent.ACTION_UP, y - 300);
        // Drawing for 400 ms lets any fling settle before the offset is read.
        Host.drawFor(bard, 400);
    }

    /** The selection bar follows the selection while it slides: out when the last item goes, in when a first one comes. */
    @Test
    public void theSelectionBarFollowsTheSelectionWhileItSlides() throws IOException {
        Host.install(Host.longSongs(folder));
        Bard bard = Host.start();
        tapMenuTab(bard, 1);
        tap(bard, libraryTabs(bard).getChildAt(2));
        RecyclerView songs = page(bard, 2);
        row(songs, 1).performLongClick();
        // performClick returns true only when a click listener ran; here the tap removes the only
        // selected item.
        assertTrue(row(songs, 1).performClick());
        Host.drawFor(bard, 400);
        assertFalse(bard.getSelection().isShown());

        row(songs, 1).performLongClick();
        Host.drawFor(bard, 400);
        assertTrue(row(songs, 1).performClick());
        // The list lays its rows out again, as the next frame would, while the bar still slides out.
        songs.measure(View.MeasureSpec.makeMeasureSpec(songs.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(songs.getHeight(), View.MeasureSpec.EXACTLY));
        songs.layout(songs.getLeft(), songs.getTop(), songs.getRight(), songs.getBottom());
        assertTrue(bard.getSelection().isAnimating());
        // A long click on another row during the slide must bring the bar back with a count of 1
        // rather than let it finish sliding out.
        row(songs, 2).performLongClick();
        Host.drawFor(bard, 400);
        assertTrue(bard.getSelection().isShown());
        assertEquals("1", text(bard.getWindow().getDecorView(), R.id.objects_selected));
    }

    /**
     * A record left within its opening slide loads nothing; one opened keeps no count cursor open. A database update
     * that comes while the lists reload leaves each with its header row before its rows.
     */
    @Test
    public void recordsLoadOnceShownAndListsKeepTheirHeaderRowThroughAnUpdateDuringALoad() throws Exception {
        Host.install(Host.longSongs(folder));
        Bard bard = Host.start();
        tapMenuTab(bard, 1);
        // A plain click without tap's drawing, plus executePendingTransactions, commits the record
        // at once, so the back press lands inside its opening slide.
        assertTrue(row(page(bard, 0), 2).performClick());
        bard.getSupportFragmentManager().executePendingTransactions();
        bard.onBackPressed();
        Host.drawFor(bard, 1000);
        assertEquals(null, top(bard));

        tap(bard, row(page(bard, 0), 2));
        for (String name : new String[]{"albumCursor", "songsCursor"}) {
            // getDeclaredField looks only at the record's own class, so both cursor fields must be
            // declared there and not inherited.
            Field cursor = top(bard).getClass().getDeclaredField(name);
            cursor.setAccessible(true);
            assertTrue(name, ((Cursor) cursor.get(top(bard))).isClosed());
        }

        // Two update events posted back to back make the second arrive while the first one's
        // reload is still running.
        EventBus.getDefault().post(new DatabaseUpdateEventDone());
        EventBus.getDefault().post(new DatabaseUpdateEventDone());
        Host.drawFor(bard, 1000);
        RecyclerView songs = list(top(bard));
        RecyclerView albums = list(top(bard).getChildFragmentManager().findFragmentByTag("AlbumCarousel"));
        for (RecyclerView list : Arrays.asList(page(bard, 0), songs, albums)) {
            // For each of the three lists, position 0 must still report the header view type after
            // both reloads.
            assertEquals(AbstractDataProvider.Type.HEADER.ordinal(), list.getAdapter().getItemViewType(0));
        }
        assertEquals(Arrays.asList("Night Platform", "Slow Lamp"), rows(songs));
        assertEquals(Arrays.asList("Blue Hour", "Late Trains"), rows(albums));
    }

    /**
     * Asserts that the view has a click listener, then draws for a second so slides, pager scrolls
     * and loads finish before the test reads the screen.
     */
    private static void tap(Bard bard, View view) {
        assertTrue(view.performClick());
        Host.drawFor(bard, 1000);
    }

    private static void tapMenuTab(Bard bard, int index) {
        ViewGroup tabs = (ViewGroup) bard.getMenu().getView().findViewById(R.id.content_layer).findViewById(R.id.tabs);
        // The tab views sit inside the first child of the tabs view, not directly under it.
        tap(bard, ((ViewGroup) tabs.getChildAt(0)).getChildAt(index));
    }

    private static ViewGroup libraryTabs(Bard bard) {
        return (ViewGroup) ((ViewGroup) bard.getMenu().getLibrary().getView().findViewById(R.id.tabs)).getChildAt(0);
    }

    /** The list of the Library's page at the given index. */
    private static RecyclerView page(Bard bard, int index) {
        ViewPager pager = (ViewPager) bard.getMenu().getLibrary().getView().findViewById(R.id.viewpager);
        // Goes through the pager adapter's data rather than the current page, so it needs the
        // page's fragment to have its view already created.
        return list(((LibraryAdapter) pager.getAdapter()).getData().get(index).getFragment());
    }

    private static RecyclerView list(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.super_recycler_view);
    }

    /** The screen on top of Bard's stack. */
    private static Fragment top(Bard bard) {
        // The last fragment in the navigation container, in getFragments order, is taken as the
        // top screen; null entries are skipped.
        Fragment top = null;
        for (Fragment fragment : bard.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getId() == R.id.navigation_fragment_container) {
                top = fragment;
            }
        }
        return top;
    }

    private static RecyclerView playlistList(Bard bard) {
        // A playlist record and Recently added both hold their list in a child fragment tagged
        // DataFragment.
        return list(top(bard).getChildFragmentManager().findFragmentByTag("DataFragment"));
    }

    private static View header(Bard bard, int container) {
        // The header container's first child is the view that takes the click.
        return ((ViewGroup) bard.findViewById(container)).getChildAt(0);
    }

    private static View row(RecyclerView list, int position) {
        // The holder is null for a position that is not laid out, and the assert names that
        // position instead of throwing a bare NullPointerException.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is not laid out", holder);
        return holder.itemView;
    }

    /** What each row shows as its name (a section row: its letter), in list order; rows without one are left out. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Every adapter position is read, so every row must be laid out; this is why the screen is
        // 1000dp tall.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            String name = name(row(list, i));
            if (name != null) {
                rows.add(name);
            }
        }
        return rows;
    }

    private static String name(View row) {
        TextView name = (TextView) row.findViewById(R.id.name);
        // A row with no name view falls back to its counter view, and a row with neither returns
        // null.
        TextView label = name != null ? name : (TextView) row.findViewById(R.id.counter);
        return label == null ? null : label.getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static List<String> options(Bard bard) {
        // Asserting visibility here also makes option fail early when the menu is closed.
        assertTrue(bard.getPopup().isPopupVisible());
        return texts((ViewGroup) bard.findViewById(R.id.options_container));
    }

    private static View option(Bard bard, String text) {
        ViewGroup options = (ViewGroup) bard.findViewById(R.id.options_container);
        // A text that is not offered gives index -1, getChildAt then returns null, and the tap
        // that follows fails.
        return options.getChildAt(options(bard).indexOf(text));
    }

    private static View withText(View view, String text) {
        // Searches depth first in child order and returns the first TextView whose text equals the
        // label.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens Settings from Explore's gear, taps the library-collection chips or rows with these labels, closes it and goes back to the Library. */
    private static void inSettings(Bard bard, String... labels) {
        tapMenuTab(bard, 0);
        tap(bard, bard.findViewById(R.id.settings));
        View settings = bard.getSupportFragmentManager().findFragmentByTag("Settings").getView();
        for (String label : labels) {
            // Chips are searched for only inside contents_layout, so a chip label also found
            // elsewhere in settings is never matched as a row.
            View chip = withText(settings.findViewById(R.id.contents_layout), label);
            // A chip's label sits in the chip; a row's title sits in a column of the row.
            tap(bard, (View) (chip != null ? chip : (View) withText(settings, label).getParent()).getParent());
        }
        // Back closes Settings, and the second of drawing lets it slide away before the Library
        // tab is tapped.
        bard.onBackPressed();
        Host.drawFor(bard, 1000);
        tapMenuTab(bard, 1);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at the view's horizontal centre, with down time and event time
        // both set to now; it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Plays the OS's part for the playback service and waits until the queue holds these songs. */
    private static void assertQueue(Bard bard, String... songs) {
        List<String> expected = Arrays.asList(songs);
        List<String> queued = new ArrayList<>();
        // Each poll delivers any recorded start intents to the service first, then rebuilds the
        // queue's names from its ids through the database.
        Host.idleUntil(() -> {
            Host.runServices();
            queued.clear();
            for (int id : bard.getMenu().getQueue().getAllIdsInQueue()) {
                queued.add(Config.database.getSongById(id).getName());
            }
            // Expected names are distinct, so containsAll with equal sizes means the same set;
            // order is not checked.
            return queued.containsAll(expected) && queued.size() == expected.size();
        }, 10000);
    }

    /** A personal playlist in the media store with these songs (media-store ids), in this order. */
    private static void playlist(String name, int... songs) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // insert returns the new playlist's URI, and parseId takes its id from it, so the members
        // go under that playlist's own members URI.
        long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        for (int i = 0; i < songs.length; i++) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs[i]);
            // The play order is each song's index in the arguments, so the playlist lists them in
            // the order given.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), values);
        }
    }
}
