/*
 * Tests the Settings screen that Explore's gear opens: its header with app name, version and
 * library counts, the rows that store choices in Variables, its language and version-notes
 * subpages, and what closing it applies to the Library pages and the queue. Each test installs a
 * catalogue through Host, starts the app and drives it with the static helpers. openSettings waits
 * for the bounce to build the rows. row finds a row by its visible text. tap clicks and idles.
 * list and libraryPage reach a Library page's RecyclerView, and count counts its rows of one type.
 * DiskEvents and Thrown register on the default EventBus to record what is posted while a test
 * runs.
 */
package com.velsatra.bard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.Launcher;
import com.velsatra.bard.core.events.DatabaseUpdateEventDone;
import com.velsatra.bard.core.events.QueueDiskToggledEvent;
import com.velsatra.bard.core.fragments.DataFragment;
import com.velsatra.bard.core.fragments.contents.AbstractDataProvider.Type;
import com.velsatra.bard.core.fragments.contents.ObjectBundle.ContentType;
import com.velsatra.bard.util.Variables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

/**
 * No screen qualifiers are set here, unlike ReceiversTest's h800dp.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Only the test that needs long songs uses it, through Host.longSongs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Taps Explore's gear; returns the rows' container once the bounce has built it. */
    static ViewGroup openSettings(Bard bard) {
        bard.findViewById(R.id.settings).performClick();
        // The body exists only once the opening bounce has built it, so the lookup must wait
        // rather than follow the click at once.
        Host.idleUntil(() -> bard.findViewById(R.id.settings_body) != null, 20000);
        return (ViewGroup) bard.findViewById(R.id.settings_body);
    }

    /** The settings row showing the given string. */
    static View row(ViewGroup body, int title) {
        // The title is resolved through the view's resources, so it matches the texts in the
        // current locale.
        String text = body.getResources().getString(title);
        for (int i = 0; i < body.getChildCount(); i++) {
            // texts() gives whole TextView texts, so the title must equal one of them exactly, not
            // just appear inside one. The first direct child that matches is returned.
            if (texts(body.getChildAt(i)).contains(text)) {
                return body.getChildAt(i);
            }
        }
        // A missing row fails the test with its text in the message.
        throw new AssertionError("no row " + text);
    }

    /**
     * Walks the view tree depth first, a view's own text before its children's. Views that are not
     * ViewGroups never enter the loop.
     */
    private static List<String> texts(View view) {
        List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static void tap(View view) {
        view.performClick();
        // 500 ms of looper time lets the click's handlers and animations finish before the caller
        // asserts.
        Host.idleFor(500);
    }

    /** The list of the Library page showing the given collection. */
    static RecyclerView list(Bard bard, ContentType type) {
        for (android.support.v4.app.Fragment f : bard.getMenu().getLibrary().getChildFragmentManager().getFragments()) {
            // instanceof is false for null, so null entries in the fragment list are skipped.
            // Pages are matched by the content type of their bundle, not by their index.
            if (f instanceof DataFragment && ((DataFragment) f).getObjectBundle().getContentType() == type) {
                return (RecyclerView) f.getView().findViewById(R.id.super_recycler_view);
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** Shows the Library page at the given index and returns its list once its first row can take a tap. */
    static RecyclerView libraryPage(Bard bard, int page, ContentType type) {
        // Tab 1 hosts the Library pager that the next line reaches.
        bard.getMenu().selectTab(1);
        Host.idleFor(500);
        ((ViewPager) bard.getMenu().getLibrary().getView().findViewById(R.id.viewpager)).setCurrentItem(page, false);
        // A row's tap is dropped while a reload has left the rows without a position.
        Host.idleUntil(() -> {
            // Position 1 is the row the tests tap. The list is fetched again on each poll in case
            // a reload has replaced its views.
            RecyclerView.ViewHolder row = list(bard, type).findViewHolderForAdapterPosition(1);
            // After a reload a holder can still be found while its view maps to NO_POSITION (-1);
            // only a match on 1 shows the row will take a tap.
            return row != null && list(bard, type).getChildAdapterPosition(row.itemView) == 1;
        }, 20000);
        return list(bard, type);
    }

    static int count(RecyclerView list, Type type) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Compares each view type with the enum's ordinal, which assumes the adapter uses Type
            // ordinals as view types. An empty adapter gives 0.
            n += list.getAdapter().getItemViewType(i) == type.ordinal() ? 1 : 0;
        }
        return n;
    }

    private static boolean keepsScreenOn(Bard bard) {
        // Tests only the keep-screen-on bit of the window's flags, which the wake-lock row sets
        // and clears.
        return (bard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Hears the disk setting that closing Settings posts to the queue's disk. */
    public static class DiskEvents {
        /**
         * Stays null until an event arrives, so "never posted" can be told apart from a posted
         * false.
         */
        Boolean toggled;

        /**
         * EventBus of this kind finds subscriber methods by the name onEvent and the event's type.
         */
        public void onEvent(QueueDiskToggledEvent event) {
            this.toggled = event.isToggled();
        }
    }

    @Test
    public void gearOpensSettingsWithVersionLibrarySizesAndRows() {
        Host.install("stubs/mediastore/catalogue.txt");
        // Starts the app on the catalogue just installed. The counts checked below come from that
        // catalogue.
        Bard bard = Host.start();
        ViewGroup body = openSettings(bard);
        Host.print("Settings", bard);

        assertEquals("Bard Music Player", ((TextView) bard.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Version 1.0.2 · Build 3", ((TextView) bard.findViewById(R.id.app_version)).getText().toString());
        int[] ids = {R.id.artists_count, R.id.albums_count, R.id.songs_count, R.id.genres_count, R.id.composers_count,
                R.id.folders_count, R.id.years_count, R.id.playlists_count};
        String[] counts = {"3", "4", "6", "3", "4", "1", "4", "0"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(counts[i], ((TextView) bard.findViewById(ids[i])).getText().toString());
        }
        // Each bar's length is its share of the largest collection (6 songs).
        int margin = bard.getResources().getDimensionPixelSize(R.dimen.default_margin);
        int full = bard.getResources().getDimensionPixelSize(R.dimen.settings_library_dimension_bar_max_size);
        assertEquals(margin + full, ((View) bard.findViewById(R.id.songs_count).getParent()).getPaddingLeft());
        assertEquals(margin + full / 2, ((View) bard.findViewById(R.id.artists_count).getParent()).getPaddingLeft());
        assertEquals(margin, ((View) bard.findViewById(R.id.playlists_count).getParent()).getPaddingLeft());
        // Twelve rows, each followed by a separator.
        assertEquals(24, body.getChildCount());
    }

    /** Hears what a subscriber threw: the bus catches it and logs it. */
    public static class Thrown {
        Throwable thrown;

        /**
         * The bus posts this event when a subscriber throws, with the caught throwable in it.
         */
        public void onEvent(SubscriberExceptionEvent event) {
            this.thrown = event.throwable;
        }
    }

    @Test
    public void aLibraryUpdateDuringTheBounceLeavesTheCountsToIt() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        bard.findViewById(R.id.settings).performClick();
        // Commits the Settings fragment at once, so the update below arrives while the bounce is
        // still running and the rows are not built yet.
        bard.getSupportFragmentManager().executePendingTransactions();
        Thrown thrown = new Thrown();
        // Registered before the post, so a subscriber throwing during the update is recorded.
        EventBus.getDefault().register(thrown);
        EventBus.getDefault().post(new DatabaseUpdateEventDone());
        openSettings(bard);

        // No subscriber threw while handling the update during the bounce, and the counts still
        // come out right.
        assertNull(thrown.thrown);
        assertEquals("6", ((TextView) bard.findViewById(R.id.songs_count)).getText().toString());
    }

    @Test
    public void eachRowStoresItsChoiceAndWakeLockActsAtOnce() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        ViewGroup body = openSettings(bard);

        // Composers, then "2" albums per row, then every toggle.
        tap(((ViewGroup) row(body, R.string.settings_row_collections).findViewById(R.id.contents_layout)).getChildAt(4));
        // Child 0 of the albums-per-row choices stands for 2 albums per row.
        tap(((ViewGroup) row(body, R.string.settings_row_albums_per_row).findViewById(R.id.contents_layout)).getChildAt(0));
        int[] toggles = {R.string.settings_row_alphabetical, R.string.settings_row_disk, R.string.settings_row_genre,
                R.string.settings_row_headphones, R.string.settings_row_call, R.string.settings_row_close,
                R.string.settings_row_queue_lock, R.string.settings_row_wake_lock};
        // Each toggle is tapped once, so the asserts below show where one tap leaves it:
        // alphabetical, genre, close, queue lock and wake lock end true, and disk, headphones and
        // call end false.
        for (int title : toggles) {
            tap(row(body, title));
        }

        assertTrue(Variables.isCollectionSelected(ContentType.COMPOSERS));
        assertEquals(2, Variables.getAlbumsPerRow());
        assertTrue(Variables.isAlphabeticalSections());
        assertFalse(Variables.isDiskToggled());
        assertTrue(Variables.isCleverGenre());
        assertFalse(Variables.isCleverHeadphones());
        assertFalse(Variables.isCleverIncomingCall());
        assertTrue(Variables.isForceCloseService());
        assertTrue(Variables.isQueueLock());
        assertTrue(Variables.isWakeLock());
        // The wake lock reaches the window while Settings is still open; the other choices wait
        // for it to close.
        assertTrue(keepsScreenOn(bard));

        // A second tap clears the wake lock and the window flag with it.
        tap(row(body, R.string.settings_row_wake_lock));
        assertFalse(keepsScreenOn(bard));
    }

    @Test
    public void closingSettingsAppliesTheChoices() throws IOException {
        Host.install(Host.longSongs(folder));
        Bard bard = Host.start();
        // Page 2 of the Library is Songs. Tapping its first row starts playback, and the queue
        // then holds that one song.
        libraryPage(bard, 2, ContentType.SONGS).findViewHolderForAdapterPosition(1).itemView.performClick();
        ViewPager library = (ViewPager) bard.getMenu().getLibrary().getView().findViewById(R.id.viewpager);
        Host.idleFor(300);
        // Starts the playback service the tap asked for, so the queue fills.
        Host.runServices();
        Host.idleUntil(() -> bard.getMenu().getQueue().getAllIdsInQueue().size() == 1, 20000);
        DiskEvents disk = new DiskEvents();
        // Registered before Settings closes, so the disk event that the close posts is caught.
        EventBus.getDefault().register(disk);
        // Before the changes: four Library pages, three albums per row, and no section rows among
        // the artists.
        assertEquals(4, library.getAdapter().getCount());
        assertEquals(3, ((GridLayoutManager) list(bard, ContentType.ALBUMS).getLayoutManager()).getSpanCount());
        assertEquals(0, count(list(bard, ContentType.ARTISTS), Type.LIST_SECTION));

        // Tab 0 is Explore, where the gear is.
        bard.getMenu().selectTab(0);
        Host.idleFor(500);
        ViewGroup body = openSettings(bard);
        tap(((ViewGroup) row(body, R.string.settings_row_collections).findViewById(R.id.contents_layout)).getChildAt(4));
        tap(((ViewGroup) row(body, R.string.settings_row_albums_per_row).findViewById(R.id.contents_layout)).getChildAt(0));
        tap(row(body, R.string.settings_row_alphabetical));
        tap(row(body, R.string.settings_row_disk));
        tap(row(body, R.string.settings_row_queue_lock));
        // Nothing is applied while Settings is open.
        assertEquals(4, library.getAdapter().getCount());
        // Closing Settings is what applies the choices. The wait ends when the artists list has 3
        // section rows.
        bard.onBackPressed();
        Host.idleUntil(() -> count(list(bard, ContentType.ARTISTS), Type.LIST_SECTION) == 3, 20000);

        // Composers added a fifth page, and its filter at index 4 now carries the check drawable
        // as its tag.
        assertEquals(5, library.getAdapter().getCount());
        assertEquals(Integer.valueOf(R.drawable.check), ((ViewGroup) bard.findViewById(R.id.filters_layout)).getChildAt(4).getTag());
        assertEquals(2, ((GridLayoutManager) list(bard, ContentType.ALBUMS).getLayoutManager()).getSpanCount());
        // The disk toggle turned off is posted as false.
        assertEquals(Boolean.FALSE, disk.toggled);
        // With the queue lock on, both queue fragments show their invisible_layer.
        for (String tag : new String[]{"QueueHeader", "QueueDisk"}) {
            assertEquals(View.VISIBLE, bard.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.invisible_layer).getVisibility());
        }
    }

    @Test
    public void theLastCollectionCannotBeDeselected() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        ViewGroup collections = (ViewGroup) row(openSettings(bard), R.string.settings_row_collections).findViewById(R.id.contents_layout);
        // Artists, albums, songs and genres start selected.
        for (int i = 0; i < 4; i++) {
            // Tapping each of the four tries to deselect them all; the last one, Genres, stays
            // selected and checked.
            tap(collections.getChildAt(i));
        }
        assertTrue(Variables.isCollectionSelected(ContentType.GENRES));
        assertEquals(Integer.valueOf(R.drawable.check), collections.getChildAt(3).getTag());
        bard.onBackPressed();
        Host.idleFor(1000);
        ViewPager library = (ViewPager) bard.getMenu().getLibrary().getView().findViewById(R.id.viewpager);
        // After closing, only the one remaining collection has a page.
        assertEquals(1, library.getAdapter().getCount());
    }

    @Test
    public void choosingItalianRestartsTheAppInItalian() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        tap(row(openSettings(bard), R.string.settings_view_languages_title));
        // The languages page is built after the tap, so its body is waited for like the Settings
        // body.
        Host.idleUntil(() -> bard.findViewById(R.id.languages_body) != null, 20000);
        ViewGroup languages = (ViewGroup) bard.findViewById(R.id.languages_body);
        assertTrue(Host.visibleTexts(bard).containsAll(List.of("Languages", "English", "Italian")));

        tap(languages.getChildAt(2)); // Italian, after English and a separator
        // Choosing a language finishes Bard and starts Launcher.
        assertTrue(bard.isFinishing());
        Intent restart = shadowOf(bard).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), restart.getComponent().getClassName());
        // Launcher is built from the same intent Bard sent. The idle after it lets Launcher start
        // Bard.
        Launcher launcher = Robolectric.buildActivity(Launcher.class, restart).setup().get();
        Host.idleFor(1500);
        // The new Bard comes from the intent Launcher started, so it runs with the language just
        // chosen.
        Bard italian = Robolectric.buildActivity(Bard.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        Host.idleFor(2000);
        Host.print("Bard in Italian", italian);
        assertTrue(Host.visibleTexts(italian).containsAll(List.of("Cerca la tua musica", "Più ascoltati", "Preferiti")));
        openSettings(italian);
        // The Settings header and its counts are in Italian too.
        assertTrue(Host.visibleTexts(italian).containsAll(List.of("Impostazioni", "Versione 1.0.2 · Build 3", "Artisti", "Brani")));
        // The preset names are matched against genre tags, so they stay as they are.
        assertEquals("Rock", italian.getString(R.string.preset_rock));
    }

    /** The markup a version notes row's WebView reads. */
    private static String html(View row) {
        // Reads what the row's WebView was last given through loadData.
        ShadowWebView.LoadData data = shadowOf((WebView) row.findViewById(R.id.web_view)).getLastLoadData();
        assertEquals("base64", data.encoding);
        // Decodes the base64 data with the platform's default charset.
        return new String(Base64.decode(data.data, Base64.DEFAULT));
    }

    @Test
    public void versionNotesListTheReleasesNewestFirst() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        tap(row(openSettings(bard), R.string.settings_view_version_notes_title));
        Host.idleUntil(() -> bard.findViewById(R.id.version_notes_body) != null, 20000);
        ViewGroup notes = (ViewGroup) bard.findViewById(R.id.version_notes_body);
        // Six note rows, with the newest release first.
        assertEquals(6, notes.getChildCount());
        // Encoded, so the '#' of the colours does not end the data URL.
        assertTrue(html(notes.getChildAt(0)).startsWith("<font color=\"#373737\" size=\"4\"><b>V 1.0.2</b>"));
        assertTrue(html(notes.getChildAt(1)).contains("<li>Added a Bass Booster (Equalizer Feature)</li>"));

        // Back closes only the notes page, so Settings shows again under it.
        bard.onBackPressed();
        Host.idleFor(500);
        assertNull(bard.findViewById(R.id.version_notes_body));
        assertTrue(bard.findViewById(R.id.settings_body).isShown());
    }

    @Test
    public void backDuringTheBounceClosesSettingsWithoutACrash() {
        Host.install("stubs/mediastore/catalogue.txt");
        Bard bard = Host.start();
        bard.findViewById(R.id.settings).performClick();
        // Commits the fragment but does not wait, so back arrives while the bounce is running.
        bard.getSupportFragmentManager().executePendingTransactions();
        bard.onBackPressed();
        Host.idleFor(1000);
        assertNull(bard.findViewById(R.id.settings_body));
        // Back leaves Settings unbuilt and returns to Explore, whose search hint is on screen.
        assertTrue(Host.visibleTexts(bard).contains("Search your music"));
    }
}
