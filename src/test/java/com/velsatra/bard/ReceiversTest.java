/*
 * Checks that the broadcasts the OS sends for media buttons, headset plugging and phone state
 * reach the app and steer the playback service. Each test calls playing() for a fresh process that
 * is already playing, sends broadcasts through the Robolectric application, and idles the looper
 * so receivers and service act before the player state is read through PlaybackTest's helpers.
 * Button presses go as ordered MEDIA_BUTTON broadcasts. Plug and call changes go as plain
 * broadcasts. The tests check that a pause caused by an unplug or a call is undone only if that
 * event caused it, and that buttons are ignored while it holds.
 */
package com.velsatra.bard;

import static com.velsatra.bard.PlaybackTest.ADA;
import static com.velsatra.bard.PlaybackTest.current;
import static com.velsatra.bard.PlaybackTest.header;
import static com.velsatra.bard.PlaybackTest.pause;
import static com.velsatra.bard.PlaybackTest.playAll;
import static com.velsatra.bard.PlaybackTest.player;
import static com.velsatra.bard.PlaybackTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.mediaplayer.MediaService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;

/** Headset buttons, unplugging and calls, delivered as the OS delivers its broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // as PlaybackTest
public class ReceiversTest {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards; playing() passes it to
     * PlaybackTest.start.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts the app and plays Ada Reed's three songs. */
    private Bard playing() throws IOException {
        PlaybackTest.newProcessForPlayback();
        Bard bard = PlaybackTest.start(folder, 60000, ADA);
        // Later assertions rely on the queue this leaves: next from the current song reaches "Red
        // Wire", and previous returns to "Black Coal".
        playAll(bard, "Ada Reed", 3);
        return bard;
    }

    /** A headset key press: the OS sends MEDIA_BUTTON as an ordered broadcast to the manifest's receiver. */
    private static void press(int key) {
        // Only a key-down is sent, so one call is one press; the null permission lets any receiver
        // of the action take it.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)), null);
        // Lets the receiver and the service handle the press before the caller asserts.
        Host.idleFor(100);
    }

    /** A press after the receiver's 500 ms guard. */
    private static void pressLater(int key) {
        // 520 ms is 20 ms past the guard, so the press is not dropped as too soon after the last
        // one.
        pause(520);
        press(key);
    }

    /** A key held for ms: the OS sends its down, then its up. */
    private static void hold(int key, long ms) {
        press(key);
        // The key stays down for this long before the up event is sent.
        pause(ms);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)), null);
        Host.idleFor(100);
    }

    /**
     * A state of 0 means unplugged and 1 means plugged in, as the tests use it.
     */
    private static void headphones(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        Host.idleFor(100);
    }

    /**
     * The state is one of TelephonyManager's RINGING, OFFHOOK or IDLE values.
     */
    private static void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        Host.idleFor(100);
    }

    @Test
    public void headsetButtonsDriveTheService() throws IOException {
        playing();
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor("Red Wire");
        // From here each press waits out the guard, so none is dropped for following the one
        // before too closely.
        pressLater(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        // HEADSETHOOK toggles like PLAY_PAUSE, so it resumes what that press paused.
        pressLater(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player().isPlaying());
        pressLater(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player().isPlaying());
        pressLater(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player().isPlaying());
        pressLater(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitFor("Black Coal");
        // Lets the position move past 0, so the check after STOP shows that stop rewinds, which a
        // pause would not.
        Host.idleFor(1000);
        pressLater(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(player().isPlaying());
        assertEquals(0, player().getCurrentPosition());

        pressLater(KeyEvent.KEYCODE_MEDIA_CLOSE);
        // The close asks for the service to stop; running the services delivers that, so the
        // running flag can drop.
        Host.runServices();
        assertFalse(MediaService.running);
    }

    @Test
    public void unplugPausesAndReplugResumesOnlyItsOwnPause() throws IOException {
        Bard bard = playing();
        headphones(0);
        assertFalse(player().isPlaying());
        // Buttons are ignored while the unplug pause holds.
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertFalse(player().isPlaying());
        // The replug resumes because the unplug made the pause, and it resumes the same song.
        headphones(1);
        assertTrue(player().isPlaying());
        assertEquals("Black Coal", current());

        // An unplug while the user has paused, then a replug, leaves the music paused.
        header(bard, R.id.play_pause_drawable).performClick();
        Host.idleFor(100);
        assertFalse(player().isPlaying());
        // The user paused first, so neither the unplug nor the replug owns the pause and the music
        // stays paused.
        headphones(0);
        headphones(1);
        assertFalse(player().isPlaying());
    }

    @Test
    public void callsPauseAndResumeOnlyTheirOwnPause() throws IOException {
        Bard bard = playing();
        // Missed call.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(player().isPlaying());
        // Buttons are ignored while the call's pause holds.
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertFalse(player().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(player().isPlaying());

        // Answered call: still paused while it lasts.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // Answering keeps the pause; only the return to IDLE resumes.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(player().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(player().isPlaying());

        // Outgoing call.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        // An outgoing call comes with no RINGING state: the outgoing broadcast and OFFHOOK must
        // pause it alone. The idle in phone() also covers that first broadcast.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(player().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(player().isPlaying());

        // A call while the user has paused leaves the music paused afterwards.
        header(bard, R.id.play_pause_drawable).performClick();
        Host.idleFor(100);
        // A ring and hang-up while the user has paused must not resume.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(player().isPlaying());
    }

    @Test
    public void aHeldButtonActsOnce() throws IOException {
        playing();
        // Held 600 ms, longer than the 500 ms guard, so the key-up comes after the guard has
        // lapsed and the test still expects a single skip.
        hold(KeyEvent.KEYCODE_MEDIA_NEXT, 600);
        // Gives any second skip time to happen before the current song is read.
        Host.idleFor(500);
        assertEquals("Red Wire", current());
    }
}
