/*
 * Tests playback from the user's side: playing and enqueueing from an artist page, queue gestures,
 * the header controls and the disk, the media service and its notification, favorites, and the
 * player's lifecycle. Static helpers build a catalogue of empty Ogg files, find views by their
 * visible text, and synthesize touches. Reflection reads private static fields of MediaService and
 * MediaManager, so every test can check that the service's state and the queue on screen agree.
 * Looper time moves only through Host.idleFor and Host.idleUntil, while pause sleeps in real time
 * for work on real threads such as the progress timer. Before each test, newProcessForPlayback
 * stops the previous test's timer.
 */
package com.velsatra.bard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.velsatra.bard.core.fragments.menu.MenuCounter;
import com.velsatra.bard.core.fragments.queue.QueuePreview;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.mediaplayer.MediaManager;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.mediaplayer.MediaThreadRunnable;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.MediaUtils;
import com.velsatra.bard.util.MusicLifecycleObject;
import com.velsatra.bard.util.MusicLifecycleObject.RepeatState;
import com.velsatra.bard.util.MusicLifecycleObject.ShuffleState;
import com.velsatra.bard.util.Variables;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback jobs from the start: play and enqueue, the queue, the controls, the service, its notification, favorites. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h800dp") // a tall phone: the queue's rows show below its header
public class PlaybackTest {
    /**
     * Three songs in start's "title,artist,album,genre" form, all by one artist on one album, so
     * one artist page lists them in this order.
     */
    static final String[] ADA = {"Black Coal,Ada Reed,Iron Valley,Rock", "Red Wire,Ada Reed,Iron Valley,Rock",
            "Stone Road,Ada Reed,Iron Valley,Rock"};

    /**
     * Holds each test's audio files and catalogue; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void newProcess() {
        newProcessForPlayback();
    }

    /**
     * The last test's service is never stopped, and its progress timer, a real thread, would go on posting that
     * test's song positions on this test's bus: the process it belonged to is gone, so its timer goes too. Frames
     * run when the looper's clock reaches them, instead of each frame moving the clock on.
     */
    static void newProcessForPlayback() {
        // mediaManager is static in MediaService and survives between tests; it is null when no
        // service has yet been created in this JVM.
        MediaManager last = (MediaManager) field(MediaService.class, "mediaManager");
        if (last != null) {
            ((MediaThreadRunnable) field(last, "mediaThreadRunnable")).stop();
        }
        // Paused, so frames run only when idling moves the looper clock to them.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Starts the app on songs "title,artist,album,genre", each lasting ms. Each is an Ogg file, which the
     * equalizer's waveform leaves empty: these jobs play songs, the waveform is the equalizer's.
     */
    static Bard start(TemporaryFolder folder, int ms, String... songs) throws IOException {
        // Each song is an empty file named by its index. With newFile, calling start twice on one
        // folder throws, because the names already exist.
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < songs.length; i++) {
            File audio = folder.newFile(i + ".ogg");
            // Commas become tabs. For "Red Wire,Ada Reed,Iron Valley,Rock" at i = 1 the line is
            // path, Red Wire, Ada Reed, Iron Valley, Rock, Someone, 2001, track 2, ms, audio/ogg.
            lines.append(audio.getPath()).append('\t').append(songs[i].replace(',', '\t'))
                    .append("\tSomeone\t2001\t").append(i + 1).append('\t').append(ms).append("\taudio/ogg\n");
        }
        File file = folder.newFile("catalogue.txt");
        Files.writeString(file.toPath(), lines.toString());
        // The catalogue has to be installed before Host.start, which reads it.
        Host.install(file.getPath());
        return Host.start();
    }

    /** Library tab, then the artist's page. */
    static void openArtist(Bard bard, String artist) {
        // Tab 1 is the library; the artist row is only looked for inside a list.
        bard.getMenu().selectTab(1);
        Host.idleUntil(() -> find(bard, artist, true) != null, 20000);
        row(bard, artist).performClick();
        // The artist page is open once "Play all" shows.
        Host.idleUntil(() -> Host.visibleTexts(bard).contains("Play all"), 20000);
    }

    /** "Play all" on the artist's page, the OS runs the service, then a tap on the banner opens the queue. */
    static MediaService playAll(Bard bard, String artist, int count) {
        openArtist(bard, artist);
        tap(bard, "Play all");
        // Runs the service start queued by "Play all" and returns that service.
        MediaService service = Host.runServices();
        // The banner shows the count and its text as separate views, so both are waited for.
        banner(bard, count + "", "songs added to queue");
        tap(bard, "songs added to queue");
        // Tapping the banner must land on tab 2, the queue, with all rows shown and the service
        // playing.
        Host.idleUntil(() -> bard.getMenu().getCurrentTab() == 2 && rows(bard).size() == count && music().isRunning(), 20000);
        return service;
    }

    static void banner(Bard bard, String... texts) {
        // Waits until every text is visible at the same time, up to 20000 ms.
        Host.idleUntil(() -> Host.visibleTexts(bard).containsAll(Arrays.asList(texts)), 20000);
    }

    /** The on-screen list row showing the text (any case). */
    static View row(Bard bard, String text) {
        View row = find(bard, text, true);
        assertNotNull("no row shows " + text, row);
        return row;
    }

    /** Taps the on-screen view showing the text, or its nearest clickable parent. */
    static void tap(Bard bard, String text) {
        View view = find(bard, text, false);
        assertNotNull("nothing shows " + text, view);
        // Climbs from the matching text to the first clickable ancestor, which is what takes the
        // tap.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Host.idleFor(100);
    }

    private static View find(Bard bard, String text, boolean row) {
        return find(bard.getWindow().getDecorView(), text, row, false);
    }

    private static View find(View view, String text, boolean row, boolean inList) {
        // Hidden views and views clipped off screen are skipped with their whole subtree, so text
        // outside the visible window never matches.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        // Case is ignored. With row set, only a TextView somewhere below a RecyclerView counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text) && (!row || inList)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // Once a RecyclerView has been passed, every descendant counts as in a list.
                View hit = find(child, text, row, inList || view instanceof RecyclerView);
                if (hit != null) {
                    // In row mode the RecyclerView's direct child holding the hit is returned, so
                    // the click goes to the whole item. With nested lists the outermost list's
                    // child wins, since each level up replaces the hit again.
                    return row && view instanceof RecyclerView ? child : hit;
                }
            }
        }
        return null;
    }

    static RecyclerView list(Bard bard) {
        return (RecyclerView) bard.getMenu().getQueue().getView().findViewById(R.id.super_recycler_view);
    }

    /** The queue's row at adapter position p (row 0 is the header's place holder), scrolled into view. */
    static View queueRow(Bard bard, int p) {
        // The view holder exists only for laid-out positions, so the list is scrolled there and
        // laid out first.
        list(bard).scrollToPosition(p);
        Host.idleFor(100);
        return list(bard).findViewHolderForAdapterPosition(p).itemView;
    }

    static View header(Bard bard, int id) {
        return bard.getMenu().getQueue().getView().findViewById(id);
    }

    static String text(Bard bard, int id) {
        return ((TextView) header(bard, id)).getText().toString();
    }

    /** A finger from (x0, y0) to (x1, y1) in the view's coordinates, in 16 ms steps. */
    static void drag(View view, float x0, float y0, float x1, float y1, int steps) {
        // All events of one gesture share this down time, as a real touch stream does.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            Host.idleFor(16);
            // Point i of n lies at fraction i/n of the way. In swipe, 10 steps over 220 px move 22
            // px each, 16 ms apart.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        // The finger lifts at the end point; 100 ms lets the list react to the release.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        Host.idleFor(100);
    }

    /** The centre of a view inside the list, in the list's coordinates. */
    static float[] centre(View list, View view) {
        int[] a = new int[2];
        int[] b = new int[2];
        list.getLocationInWindow(a);
        view.getLocationInWindow(b);
        // Subtracting the two window positions gives the view's offset inside the list, the frame
        // the list's touch events use, plus half the view's size.
        return new float[]{b[0] - a[0] + view.getWidth() / 2f, b[1] - a[1] + view.getHeight() / 2f};
    }

    static void swipe(Bard bard, int p) {
        float[] c = centre(list(bard), queueRow(bard, p));
        // A rightward drag of 220 px starting 60 px left of the row's centre, which the queue
        // takes as a swipe to remove.
        drag(list(bard), c[0] - 60, c[1], c[0] + 160, c[1], 10);
    }

    /** Drags row from's grip onto row to. */
    static void move(Bard bard, int from, int to) {
        // Rows move only when dragged by their drag_handle.
        float[] grip = centre(list(bard), queueRow(bard, from).findViewById(R.id.drag_handle));
        float[] target = centre(list(bard), queueRow(bard, to));
        // Drags straight up or down, ending 20 px past the target's centre in the direction of
        // travel, so the row clearly crosses it.
        drag(list(bard), grip[0], grip[1], grip[0], target[1] + (to < from ? -20 : 20), 20);
    }

    /** A private field of the object, or a static one of the class. */
    static Object field(Object of, String name) {
        try {
            // Given a Class, the field is looked up there and read with a null receiver, that is,
            // as a static field. Only that exact class's own fields are searched, not
            // superclasses.
            Field f = (of instanceof Class ? (Class<?>) of : of.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of instanceof Class ? null : of);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test.
            throw new AssertionError(e);
        }
    }

    /** The service's playback state. */
    static MusicLifecycleObject music() {
        MediaManager manager = (MediaManager) field(MediaService.class, "mediaManager");
        // Before any service exists, a new MusicLifecycleObject is returned, so polls of music()
        // see its defaults rather than a null.
        return manager == null ? new MusicLifecycleObject() : manager.getMusicLifecycleObject();
    }

    static MediaPlayer player() {
        // mediaPlayer is a static field of MediaManager: the player in use now.
        return (MediaPlayer) field(MediaManager.class, "mediaPlayer");
    }

    static List<String> names(List<Song> songs) {
        List<String> names = new ArrayList<>();
        for (Song song : songs) {
            names.add(song.getName());
        }
        return names;
    }

    static String current() {
        // Looks up the playing song's id in the database; waitFor checks for -1 before calling
        // this.
        return Config.database.getSongById(music().getCurrentId()).getName();
    }

    /** The Queue's rows, by name, in row order. */
    static List<String> rows(Bard bard) {
        List<String> names = new ArrayList<>();
        // Ids in the queue's row order, read from the queue fragment rather than from the service.
        for (int id : bard.getMenu().getQueue().getAllIdsInQueue()) {
            names.add(Config.database.getSongById(id).getName());
        }
        return names;
    }

    static void waitFor(String song) {
        // The id check comes first, so current() never looks up -1.
        Host.idleUntil(() -> music().getCurrentId() != -1 && current().equals(song) && music().isRunning(), 20000);
    }

    /** Title, artist | album and position of the service's notification. */
    static List<String> notification(MediaService service) {
        // Reads the notification posted under id 101 and builds its RemoteViews into a real view
        // tree to read the texts.
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        View view = n.contentView.apply(service, null);
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.song_title, R.id.song_artist_album, R.id.queue_size_text}) {
            texts.add(((TextView) view.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Taps a button of the notification; the OS delivers its PendingIntent to the service. */
    static void notificationButton(MediaService service, int id) {
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        // Clicking the built button fires its PendingIntent; runServices then delivers the
        // resulting start to the service.
        n.contentView.apply(service, null).findViewById(id).performClick();
        Host.runServices();
        Host.idleFor(200);
    }

    static void pause(long ms) {
        try {
            // Sleeps in real time while the looper clock stands still, so real threads, such as
            // the service's, get to run.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void tapEnqueuesAndPlaysASongAndDoubleTapPlaysOneAtOnce() throws IOException {
        Bard bard = start(folder, 60000, ADA);
        openArtist(bard, "Ada Reed");

        // One tap on a row enqueues the song and asks to start the service in the foreground.
        row(bard, "Red Wire").performClick();
        // peek leaves the intent in place, so runServices still starts the service afterwards.
        Intent intent = shadowOf(bard.getApplication()).peekNextStartedService();
        assertEquals("com.cythara.bard.mediaservice.startforeground", intent.getAction());
        Host.runServices();
        banner(bard, "1", "song added to queue");
        waitFor("Red Wire");
        assertTrue(player().isPlaying());

        View stone = row(bard, "Stone Road");
        // Two clicks with no idle between count as a double tap, which plays the song at once and
        // puts it after Red Wire.
        stone.performClick();
        stone.performClick();
        waitFor("Stone Road");
        assertEquals(Arrays.asList("Red Wire", "Stone Road"), names(music().getSongs()));

        banner(bard, "song added to queue");
        tap(bard, "song added to queue");
        // The counter reads current position over queue size: Stone Road is the 2nd of 2.
        Host.idleUntil(() -> rows(bard).size() == 2 && "2/2".equals(text(bard, R.id.queue_size_text)), 20000);
        // Tapping the banner switched to tab 2, the queue.
        assertEquals(2, bard.getMenu().getCurrentTab());
        assertEquals(Arrays.asList("Red Wire", "Stone Road"), rows(bard));
        assertEquals("Stone Road", text(bard, R.id.song_title));
    }

    @Test
    public void queueRowsReorderRemoveAndPlayInStepWithTheService() throws IOException {
        Bard bard = start(folder, 60000, ADA);
        playAll(bard, "Ada Reed", 3);
        assertEquals(Arrays.asList("Black Coal", "Red Wire", "Stone Road"), rows(bard));

        // Adapter positions start at 1 because position 0 holds the header's place. Moving 3 to 1
        // puts Stone Road first.
        move(bard, 3, 1);
        Host.idleUntil(() -> names(music().getSongs()).get(0).equals("Stone Road"), 20000);
        assertEquals(Arrays.asList("Stone Road", "Black Coal", "Red Wire"), names(music().getSongs()));
        assertEquals(names(music().getSongs()), rows(bard));
        // Black Coal is still playing and now sits second of three.
        assertEquals("2/3", text(bard, R.id.queue_size_text));

        // Row 3 is now Red Wire; the swipe removes it from the service as well.
        swipe(bard, 3);
        Host.idleUntil(() -> music().getSongs().size() == 2, 20000);
        assertEquals(Arrays.asList("Stone Road", "Black Coal"), names(music().getSongs()));
        assertEquals(names(music().getSongs()), rows(bard));

        View first = queueRow(bard, 1);
        // A double tap on row 1 plays Stone Road.
        first.performClick();
        first.performClick();
        waitFor("Stone Road");

        // Row 2 is Black Coal; its popup offers removal, and the current song stays.
        queueRow(bard, 2).findViewById(R.id.popup).performClick();
        Host.idleFor(300);
        tap(bard, "Remove from queue");
        Host.idleUntil(() -> music().getSongs().size() == 1, 20000);
        assertEquals(Arrays.asList("Stone Road"), rows(bard));
        assertEquals("Stone Road", current());
    }

    @Test
    public void rowsRemovedInQuickSuccessionEachLeaveTheServiceQueue() throws IOException {
        Bard bard = start(folder, 60000, "A,Ann,One,Pop", "B,Ann,One,Pop", "C,Ann,One,Pop", "D,Ann,One,Pop", "E,Ann,One,Pop",
                "F,Ann,One,Pop");
        playAll(bard, "Ann", 6);

        // Two swipes within the 400 ms the queue waits before telling the service.
        float[] d = centre(list(bard), queueRow(bard, 4));
        // Row 4 is swiped before row 3, so removing D cannot shift C, whose centre was measured
        // before either swipe. A, B, E and F remain.
        float[] c = centre(list(bard), queueRow(bard, 3));
        drag(list(bard), d[0] - 60, d[1], d[0] + 160, d[1], 10);
        drag(list(bard), c[0] - 60, c[1], c[0] + 160, c[1], 10);
        // 1000 ms is well past the queue's 400 ms wait, so both removals have reached the service.
        Host.idleFor(1000);
        assertEquals(Arrays.asList("A", "B", "E", "F"), names(music().getSongs()));
        assertEquals(names(music().getSongs()), rows(bard));
    }

    @Test
    public void closingTheAppWithARemovalPendingStillReportsIt() throws IOException {
        Bard bard = start(folder, 60000, ADA);
        playAll(bard, "Ada Reed", 3);
        // Back twice closes the app before the swiped row is due at the service.
        swipe(bard, 3);
        bard.onBackPressed();
        bard.onBackPressed();
        // 600 ms passes the 400 ms wait after the activity has finished, and the service still
        // loses the row.
        Host.idleFor(600);
        assertEquals(Arrays.asList("Black Coal", "Red Wire"), names(music().getSongs()));
    }

    @Test
    public void closingTheAppBeforeTheQueueShowsAnAddedSongIsNoCrash() throws IOException {
        Bard bard = start(folder, 60000, ADA);
        openArtist(bard, "Ada Reed");
        row(bard, "Red Wire").performClick();
        Host.runServices();
        // The queue's look-up of the song ends after its view is gone.
        for (int i = 0; i < 2000 && music().getSongs().isEmpty(); i++) {
            pause(10);
        }
        pause(300);
        // Three Backs with no idle between close the app while the queue's look-up may still be
        // running; the test passes if nothing throws.
        for (int i = 0; i < 3; i++) {
            bard.onBackPressed();
        }
        // Runs the pending fragment transactions now, so the views are gone before the look-up
        // ends.
        bard.getSupportFragmentManager().executePendingTransactions();
        Host.idleFor(500);
    }

    @Test
    public void queueLockRefusesEachGestureWithItsBanner() throws IOException {
        Bard bard = start(folder, 60000, ADA);
        // Locked before playAll: adding songs still works under the lock, and only changes to the
        // queue are refused.
        Variables.setQueueLock(true);
        playAll(bard, "Ada Reed", 3);

        // Drag to reorder, swipe to remove, double tap to play and the popup: each is expected to
        // show the lock banner and change nothing.
        Runnable[] gestures = {
            () -> move(bard, 3, 1),
            () -> swipe(bard, 3),
            () -> { View row = queueRow(bard, 2); row.performClick(); row.performClick(); },
            () -> queueRow(bard, 2).findViewById(R.id.popup).performClick(),
        };
        for (Runnable gesture : gestures) {
            // Waits for the previous banner to go, so each gesture's banner is its own.
            Host.idleUntil(() -> !Host.visibleTexts(bard).contains("Queue is locked"), 20000);
            gesture.run();
            banner(bard, "Queue is locked");
        }
        Host.idleFor(600);
        assertEquals(Arrays.asList("Black Coal", "Red Wire", "Stone Road"), names(music().getSongs()));
        assertEquals(names(music().getSongs()), rows(bard));
        assertEquals("Black Coal", current());
        // The popup's menu never opened.
        assertFalse(Host.visibleTexts(bard).contains("Remove from queue"));
    }

    @Test
    public void headerAndDiskControlThePlayback() throws IOException {
        Bard bard = start(folder, 60000, ADA);
        playAll(bard, "Ada Reed", 3);
        // Title, "artist | album" and the position counter in the queue header.
        banner(bard, "Black Coal", "Ada Reed | Iron Valley", "1/3");
        ViewGroup previews = (ViewGroup) header(bard, R.id.queue_previews_container);
        // Two previews, one for each song after the current one.
        Host.idleUntil(() -> previews.getChildCount() == 2, 20000);

        header(bard, R.id.next).performClick();
        waitFor("Red Wire");
        banner(bard, "Red Wire", "2/3");
        pause(300);
        header(bard, R.id.previous).performClick();
        waitFor("Black Coal");

        // The previews stack leftward from the right edge: the last child, leftmost, is the song up next.
        previews.getChildAt(previews.getChildCount() - 1).performClick();
        waitFor("Red Wire");

        // Each tap on repeat steps OFF → CURRENT → ALL → OFF; the label reads "1", "A", then
        // nothing.
        String[] labels = {"1", "A", ""};
        RepeatState[] states = {RepeatState.CURRENT, RepeatState.ALL, RepeatState.OFF};
        for (int i = 0; i < 3; i++) {
            pause(300);
            header(bard, R.id.repeat).performClick();
            Host.idleFor(100);
            assertEquals(states[i], music().getRepeatState());
            assertEquals(labels[i], text(bard, R.id.repeat_text));
        }
        pause(300);
        header(bard, R.id.shuffle).performClick();
        banner(bard, "Shuffle on");
        assertEquals(ShuffleState.ON, music().getShuffleState());

        View bar = header(bard, R.id.flat_seek_bar);
        // A one-step drag that presses and lifts at the bar's middle seeks to half of 60000 ms;
        // the check allows 2000 ms either side of 30000.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f, 1);
        assertTrue(Math.abs(player().getCurrentPosition() - 30000) < 2000);

        View disk = header(bard, R.id.image);
        float angle = disk.getRotation();
        Host.idleFor(500);
        // The disk turns while music plays.
        assertNotEquals(angle, disk.getRotation(), 0.01f);
        header(bard, R.id.play_pause_drawable).performClick();
        Host.idleFor(100);
        assertFalse(player().isPlaying());
        int at = player().getCurrentPosition();
        // After pausing, 2500 ms lets any turning settle; then the angle must hold over 500 ms and
        // the position must not move.
        Host.idleFor(2500);
        angle = disk.getRotation();
        Host.idleFor(500);
        assertEquals(angle, disk.getRotation(), 0.01f);
        assertEquals(at, player().getCurrentPosition());
        header(bard, R.id.play_pause_drawable).performClick();
        Host.idleFor(100);
        assertTrue(player().isPlaying());

        header(bard, R.id.more).performClick();
        Host.idleFor(300);
        // Clearing the queue from the header's menu stops the service and shows the empty queue
        // text.
        tap(bard, "Clear queue");
        Host.runServices();
        Host.idleFor(300);
        assertFalse(MediaService.running);
        assertTrue(Host.visibleTexts(bard).contains("The queue is empty"));
    }

    @Test
    public void serviceReportsProgressAndCountsEachPlay() throws IOException {
        // Wall-clock time, so the last-played date saved during the test can be checked against
        // it.
        long before = System.currentTimeMillis();
        Bard bard = start(folder, 60000, ADA);
        playAll(bard, "Ada Reed", 3);
        Host.idleUntil(() -> music().getMediaPlayerPosition() > 1000, 20000);
        // The length reported is the ms given in the catalogue.
        assertEquals(60000, music().getMaximumMediaPlayerPosition());
        int first = music().getCurrentId();

        header(bard, R.id.next).performClick();
        waitFor("Red Wire");
        Song played = Config.database.getSongById(music().getCurrentId());
        // Both songs that have started count one play each.
        assertEquals(1, played.getTimesPlayed());
        assertTrue(played.getDateLastPlayed() >= before);
        assertEquals(1, Config.database.getSongById(first).getTimesPlayed());
        Cursor recent = MediaUtils.getCursorByType(ObjectBundle.PlaylistType.RECENTLY_PLAYED, -1);
        assertTrue(recent.moveToFirst());
        // The recently played cursor has its most recent song first, with the id in column 0, and
        // holds just the two songs played.
        assertEquals(music().getCurrentId(), recent.getInt(0));
        assertEquals(2, recent.getCount());
        recent.close();
    }

    @Test
    public void completionFollowsTheRepeatMode() throws IOException {
        // 5000 ms songs, so each one finishes quickly in looper time.
        Bard bard = start(folder, 5000, ADA);
        playAll(bard, "Ada Reed", 3);

        // Off: the finished song leaves the queue and the next one plays.
        waitFor("Red Wire");
        // Black Coal finished with repeat off, so it left the queue.
        assertEquals(Arrays.asList("Red Wire", "Stone Road"), names(music().getSongs()));
        Host.idleUntil(() -> rows(bard).size() == 2, 20000);

        // Current: the song plays again from the start, the queue unchanged.
        header(bard, R.id.repeat).performClick();
        Host.idleFor(100);
        assertEquals(RepeatState.CURRENT, music().getRepeatState());
        // Waiting first for near the end and then for near the start catches the song starting
        // over.
        Host.idleUntil(() -> player().getCurrentPosition() > 4500, 20000);
        Host.idleUntil(() -> player().getCurrentPosition() < 1000, 20000);
        assertEquals("Red Wire", current());
        assertTrue(player().isPlaying());
        assertEquals(2, music().getSongs().size());

        // All: the next song plays, and after the last one the first.
        pause(300);
        // The second tap sets ALL: Red Wire ends, Stone Road plays, and after it Red Wire again,
        // with neither leaving the queue.
        header(bard, R.id.repeat).performClick();
        waitFor("Stone Road");
        waitFor("Red Wire");
        assertEquals(Arrays.asList("Red Wire", "Stone Road"), names(music().getSongs()));
    }

    @Test
    public void shuffleFollowsTheShuffledOrderAndKeepsTheCurrentSong() throws IOException {
        Bard bard = start(folder, 10000, "A,Ann,One,Pop", "B,Ann,One,Pop", "C,Ann,One,Pop", "D,Ann,One,Pop", "E,Ann,One,Pop",
                "F,Ann,One,Pop", "G,Ann,One,Pop");
        playAll(bard, "Ann", 7);
        // One tap sets repeat to CURRENT, so the song chosen below plays again when it ends.
        header(bard, R.id.repeat).performClick();
        Host.idleFor(100);
        List<Song> songs = music().getSongs();
        // Both lists are read once but are the service's own lists, as the later poll of
        // songs.size() relies on; they follow every change.
        List<Song> shuffled = music().getRandomSongs();
        // Plays a song whose place in the shuffled order differs from its place in the queue.
        int p = 0;
        // Takes the first song whose shuffled index differs from its queue index, or the last song
        // if none differs.
        while (p < songs.size() - 1 && shuffled.indexOf(songs.get(p)) == p) {
            p++;
        }
        Song song = songs.get(p);
        View row = queueRow(bard, p + 1);
        row.performClick();
        row.performClick();
        waitFor(song.getName());

        pause(300);
        header(bard, R.id.shuffle).performClick();
        Host.idleFor(100);
        assertEquals(ShuffleState.ON, music().getShuffleState());
        // With shuffle on, the current position indexes the shuffled list.
        assertEquals(song.getName(), shuffled.get(music().getCurrentPosition()).getName());
        // The current song is not among the previews of what comes next.
        assertFalse(previews().contains(song.getId()));

        // Removing another song, one that leaves the current song's two places apart, keeps it in its shuffled place.
        int at = shuffled.indexOf(song);
        int y = 0;
        // Skips p and any y whose removal would make the current song's queue index and shuffled
        // index equal. With p = 2 and at = 4, y = 0 lies before both, giving 1 and 3, so it is
        // taken.
        while (y < songs.size() - 1 && (y == p || p - (y < p ? 1 : 0) == at - (shuffled.indexOf(songs.get(y)) < at ? 1 : 0))) {
            y++;
        }
        // Queue rows are offset by one from list indexes because of the header's place.
        swipe(bard, y == p ? 1 : y + 1);
        // songs is the service's live list, so its size drops to 6 once the removal arrives.
        Host.idleUntil(() -> songs.size() == 6, 20000);
        assertEquals(song.getName(), shuffled.get(music().getCurrentPosition()).getName());

        // Repeat one under shuffle plays the same song again.
        Host.idleUntil(() -> player().getCurrentPosition() > 9500, 20000);
        Host.idleUntil(() -> player().getCurrentPosition() < 1000, 20000);
        assertEquals(song.getName(), current());
        assertEquals(song.getName(), shuffled.get(music().getCurrentPosition()).getName());

        // Next follows the shuffled order.
        pause(300);
        header(bard, R.id.next).performClick();
        // The song after the current one in the shuffled order, wrapping to the first after the
        // last.
        Song next = shuffled.get((shuffled.indexOf(song) + 1) % shuffled.size());
        waitFor(next.getName());
    }

    /** The songs up next that the service answers the disk with, by id. */
    static List<Integer> previews() {
        List<Integer> ids = new ArrayList<>();
        // The service's MediaManager holds the previews it sends to the disk.
        for (QueuePreview preview : ((MediaManager) field(MediaService.class, "mediaManager")).getPreviews()) {
            ids.add(preview.getId());
        }
        return ids;
    }

    @Test
    public void notificationShowsTheSongAndDrivesTheService() throws IOException {
        Bard bard = start(folder, 60000, ADA);
        MediaService service = playAll(bard, "Ada Reed", 3);
        // The notification mirrors the header: title, "artist | album" and position.
        assertEquals(Arrays.asList("Black Coal", "Ada Reed | Iron Valley", "1/3"), notification(service));

        notificationButton(service, R.id.next);
        waitFor("Red Wire");
        assertEquals(Arrays.asList("Red Wire", "Ada Reed | Iron Valley", "2/3"), notification(service));
        notificationButton(service, R.id.previous);
        waitFor("Black Coal");
        notificationButton(service, R.id.play_pause);
        // The play/pause button toggles, so two taps pause and then resume.
        assertFalse(player().isPlaying());
        notificationButton(service, R.id.play_pause);
        assertTrue(player().isPlaying());

        // A tap on the notification: the OS brings the running Bard to the front with the intent.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Bard.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        Instrumentation os = InstrumentationRegistry.getInstrumentation();
        // The same pause, new intent and resume order the OS uses; Bard then records that it was
        // opened from the service.
        os.callActivityOnPause(bard);
        os.callActivityOnNewIntent(bard, open);
        os.callActivityOnResume(bard);
        assertTrue(Config.startedFromService);

        // Close stops the service and removes its notification.
        notificationButton(service, R.id.close);
        assertFalse(MediaService.running);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void heartFlipsTheFavoriteAndTheFavoritesListFollows() throws IOException {
        Bard bard = start(folder, 60000, ADA);
        playAll(bard, "Ada Reed", 3);
        header(bard, R.id.next).performClick();
        banner(bard, "Red Wire", "2/3");
        int id = music().getCurrentId();
        // The Favorites header on the explore tab shows the favorite count in its subtitle.
        View favorites = bard.getMenu().getExplore().getView().findViewById(R.id.container_favorites_header);

        header(bard, R.id.favorite).performClick();
        assertTrue(Config.database.isSongFavorite(id));
        // Flipping the heart saves the flag at once; the count on the subtitle follows later.
        Host.idleUntil(() -> "1 Song".contentEquals(((TextView) favorites.findViewById(R.id.subtitle)).getText()), 20000);
        bard.getMenu().selectTab(0);
        banner(bard, "Favorites", "1 Song", "Red Wire");
        // Saving the flag keeps the song's last-played date: it still leads the recently played.
        Cursor recent = MediaUtils.getCursorByType(ObjectBundle.PlaylistType.RECENTLY_PLAYED, -1);
        assertTrue(recent.moveToFirst());
        assertEquals(id, recent.getInt(0));
        recent.close();

        bard.getMenu().selectTab(2);
        Host.idleFor(300);
        // Back on the queue tab, the heart flips the flag back and the count returns to zero.
        header(bard, R.id.favorite).performClick();
        assertFalse(Config.database.isSongFavorite(id));
        Host.idleUntil(() -> "0 Songs".contentEquals(((TextView) favorites.findViewById(R.id.subtitle)).getText()), 20000);
    }

    @Test
    public void eachSongGetsANewPlayerWithItsEffectsAndTheLastPlayerIsReleased() throws IOException {
        Bard bard = start(folder, 10000, ADA);
        playAll(bard, "Ada Reed", 3);
        MediaPlayer first = player();
        header(bard, R.id.next).performClick();
        waitFor("Red Wire");
        // Moving on releases the old player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // Repeat one: the song plays again with its equalizer.
        pause(300);
        header(bard, R.id.repeat).performClick();
        Host.idleUntil(() -> player().getCurrentPosition() > 9500, 20000);
        Host.idleUntil(() -> player().getCurrentPosition() < 1000, 20000);
        assertEquals("Red Wire", current());
        // The equalizer wrapper keeps the platform Equalizer in its private field "equalizer"; it
        // must exist and be on for the replayed song.
        Equalizer equalizer = (Equalizer) field(((MediaManager) field(MediaService.class, "mediaManager")).getMediaEqualizer(), "equalizer");
        assertNotNull(equalizer);
        assertTrue(equalizer.getEnabled());
    }

    @Test
    public void aSongWhoseFileIsGoneLeavesTheQueue() throws IOException {
        Bard bard = start(folder, 60000, ADA);
        playAll(bard, "Ada Reed", 3);
        // The file is deleted, so the OS cannot open it.
        String path = music().getSongs().get(1).getFullPath();
        Files.delete(Path.of(path));
        // Makes the shadow player throw when asked to open that path, as the platform does for a
        // missing file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("No such file"));

        header(bard, R.id.next).performClick();
        // Skipping to the unreadable song removes it, leaving the other two in the service and in
        // the rows.
        Host.idleUntil(() -> music().getSongs().size() == 2, 20000);
        assertEquals(Arrays.asList("Black Coal", "Stone Road"), names(music().getSongs()));
        Host.idleUntil(() -> rows(bard).size() == 2, 20000);
    }

    @Test
    public void aSongAddedWhileTheQueueBadgeShrinksKeepsTheBadge() throws IOException {
        Bard bard = start(folder, 60000, ADA);
        // The queue empties while another tab shows (its badge shrinks away), and a song is added during the shrink.
        MenuCounter badge = bard.getMenu().getQueueCounter();
        // The badge grows for 300 ms, is cleared so it shrinks, and 50 ms into that shrink a new
        // song arrives.
        badge.popNotifications(1);
        Host.idleFor(300);
        badge.expireAll();
        Host.idleFor(50);
        badge.popNotifications(1);
        Host.idleFor(300);
        assertEquals(2, badge.getActiveNotifications());
    }

    @Test
    public void aStickyRestartWithoutAnIntentGetsAValidStartMode() {
        // After the process died, the OS creates the sticky service again and starts it with no intent; it rejects
        // any result but these.
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        // These are the four start modes the OS accepts; the null intent and start id 1 are what a
        // sticky restart delivers.
        assertTrue(Arrays.asList(Service.START_STICKY_COMPATIBILITY, Service.START_STICKY, Service.START_NOT_STICKY,
                Service.START_REDELIVER_INTENT).contains(service.onStartCommand(null, 0, 1)));
    }
}
