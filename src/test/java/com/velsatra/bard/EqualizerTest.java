/*
 * Drives the app through its own views under Robolectric and checks the audio effects, preset
 * chips, sliders and waveform that result. start writes a catalogue file into the temporary
 * folder, installs it through Host and keeps the started Bard in bard. The helpers then move
 * between pages by clicking children of a tab strip's container, and read effect state by
 * reflection from MediaService's media manager. UI actions are followed by Host.drawFor or
 * Host.idleUntil before their effect is checked. DeviceEffects supplies the preset levels the
 * assertions expect.
 */
package com.velsatra.bard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.mediaplayer.MediaManager;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.ui.FlatSlider;
import com.velsatra.bard.ui.LibraryTabStrip;
import com.velsatra.bard.ui.MenuTabStrip;
import com.velsatra.bard.ui.PlayPauseDrawable;
import com.velsatra.bard.ui.PresetSlider;
import com.velsatra.bard.ui.PresetView;
import com.velsatra.bard.ui.waveform.CheapSoundFile;
import com.velsatra.bard.ui.waveform.WaveformView;
import com.velsatra.bard.util.Variables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The Equalizer tab's jobs, run from the start with a song playing: presets and bands, bass boost and
 * virtualizer, the preset by genre and the waveform. The device's effect engine is DeviceEffects.
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    /**
     * A fresh folder per test holds the catalogue and any made-up audio files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Bard bard;
    /**
     * Path of the catalogue written by start, kept so that a test can install it again for a new
     * process.
     */
    private String catalogue;

    /** A catalogue of ten-minute songs "title,genre,file" (a shipped audio file's name, or a path). */
    private String catalogue(String... songs) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < songs.length; i++) {
            // Splitting on commas means a title, genre or path may not contain one.
            String[] song = songs[i].split(",");
            // A value with a slash, such as a temporary file's path, is used as given; a bare name
            // is looked up among the shipped stub audio files.
            String path = new File(song[2].contains("/") ? song[2] : "stubs/mediastore/audio/" + song[2]).getAbsolutePath();
            // Writes one tab-separated line per song, with fixed artist and album columns, the
            // song's place in the list as track number, 600000 as the duration and a MIME type
            // taken from the extension (audio/mp3 for stone_road.mp3, for example).
            lines.append(path).append('\t').append(song[0]).append("\tAnn\tFirst\t").append(song[1]).append("\tAnn\t2001\t")
                    .append(i + 1).append("\t600000\taudio/").append(path.substring(path.lastIndexOf('.') + 1)).append('\n');
        }
        File file = folder.newFile();
        Files.writeString(file.toPath(), lines.toString());
        return file.getPath();
    }

    /**
     * Must run before any other helper, because they all read bard.
     */
    private void start(String... songs) throws IOException {
        catalogue = catalogue(songs);
        Host.install(catalogue);
        bard = Host.start();
    }

    /** Taps a song in Library > Songs. */
    private void tapSong(String title) {
        // Menu tab 1 opens the Library, and its tab 2 opens the song list. Index i is the i-th tab
        // MenuTabStrip built, so the indices follow the pagers' adapters.
        tab(bard.getMenu().getView(), MenuTabStrip.class, 1);
        tab(bard.getMenu().getLibrary().getView(), LibraryTabStrip.class, 2);
        row(bard.getMenu().getLibrary().getView(), title).performClick();
        Host.drawFor(bard, 500);
    }

    /** Taps a song in Library > Songs and waits until it plays. */
    private void play(String title) {
        tapSong(title);
        // Waits up to 10000 ms for the service to exist and the player to report that it is
        // playing.
        Host.idleUntil(() -> Host.runServices() != null && manager().getMusicLifecycleObject().isRunning(), 10000);
        Host.drawFor(bard, 500);
    }

    private View openEqualizer() {
        // Menu tab 3 is the Equalizer page.
        tab(bard.getMenu().getView(), MenuTabStrip.class, 3);
        return bard.getMenu().getEqualizer().getView();
    }

    /**
     * Child 0 of a tab strip is the LinearLayout that MenuTabStrip adds in its constructor, and
     * clicking one of its children calls setCurrentItem for that page.
     */
    private void tab(View root, Class<? extends View> strip, int index) {
        ((ViewGroup) ((ViewGroup) find(root, strip)).getChildAt(0)).getChildAt(index).performClick();
        Host.drawFor(bard, 1000);
    }

    private void tapNext() {
        tab(bard.getMenu().getView(), MenuTabStrip.class, 2);
        // The queue page (menu tab 2) holds the next button. The current id is noted first so that
        // the wait can tell when it has changed.
        int id = manager().getMusicLifecycleObject().getCurrentId();
        bard.getMenu().getQueue().getView().findViewById(R.id.next).performClick();
        // Done once a different song is current and playing.
        Host.idleUntil(() -> manager().getMusicLifecycleObject().getCurrentId() != id && manager().getMusicLifecycleObject().isRunning(), 10000);
        Host.drawFor(bard, 500);
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // Matches the exact class, so a search for MenuTabStrip skips a LibraryTabStrip; that is
        // why the library strip is looked up by its own class.
        if (view.getClass() == cls) {
            return cls.cast(view);
        }
        // Searches depth-first and returns the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row, or settings row, holding the text. */
    private static View row(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            // Climbs from the matching text to the nearest ancestor that is a list item (a direct
            // child of a RecyclerView) or has a click listener.
            while (!(view.getParent() instanceof RecyclerView) && !view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static MediaManager manager() {
        try {
            // The manager is kept in a static field, hence get(null). A renamed or missing field
            // fails the test with an AssertionError.
            Field field = MediaService.class.getDeclaredField("mediaManager");
            field.setAccessible(true);
            return (MediaManager) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The effect of the given type that the playing song's MediaEqualizer/MediaBassBoost/MediaVirtualizer holds. */
    private static <T> T effect(Class<T> cls) {
        // Picks the holder by effect type; any type other than Equalizer and BassBoost is treated
        // as the virtualizer.
        Object holder = cls == Equalizer.class ? manager().getMediaEqualizer() : cls == BassBoost.class ? manager().getMediaBassBoost() : manager().getMediaVirtualizer();
        try {
            for (Field field : holder.getClass().getDeclaredFields()) {
                // Takes the first declared field of exactly that type. Its value may be null, as
                // it is when equalization was off when the song started.
                if (field.getType() == cls) {
                    field.setAccessible(true);
                    return cls.cast(field.get(holder));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(cls);
    }

    private static short[] levels() {
        short[] levels = new short[5];
        // Reads five bands, the number DeviceEqualizer reports.
        for (short band = 0; band < 5; band++) {
            levels[band] = effect(Equalizer.class).getBandLevel(band);
        }
        return levels;
    }

    private ViewGroup chips(View equalizer) {
        return (ViewGroup) equalizer.findViewById(R.id.preset_names_container);
    }

    /** The labels of the highlighted preset chips. */
    private List<String> highlighted(View equalizer) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < chips(equalizer).getChildCount(); i++) {
            TextView chip = (TextView) chips(equalizer).getChildAt(i);
            // A chip counts as highlighted when its text colour is the white colour resource.
            if (chip.getCurrentTextColor() == bard.getResources().getColor(R.color.white)) {
                labels.add(chip.getText().toString());
            }
        }
        return labels;
    }

    private PresetSlider slider(View equalizer, int band) {
        // Band index 0..4 picks the matching slider id.
        return (PresetSlider) equalizer.findViewById(new int[]{R.id.band_0, R.id.band_1, R.id.band_2, R.id.band_3, R.id.band_4}[band]);
    }

    /** The level a slider stands for, read back the way a touch converts its position. */
    private short[] sliderLevels(View equalizer) {
        int margin = bard.getResources().getDimensionPixelSize(R.dimen.default_margin);
        short[] levels = new short[5];
        for (int band = 0; band < 5; band++) {
            PresetSlider slider = slider(equalizer, band);
            // Maps the slider value across the track (the height less a margin at each end) onto
            // -1500..1500 mB, the range DeviceEqualizer reports.
            levels[band] = (short) Math.round(slider.getValue() / (slider.getHeight() - 2 * margin) * 3000 - 1500);
        }
        return levels;
    }

    /** Drags a slider's thumb (a band's up, a flat slider's right) by the given pixels. */
    private void drag(View slider, float thumbX, float thumbY, float dx, float dy) {
        // Brings the slider on screen so that the touches land on a laid-out view.
        slider.requestRectangleOnScreen(new Rect(0, 0, slider.getWidth(), slider.getHeight()), true);
        Host.drawFor(bard, 300);
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp. dy is subtracted from y, so a positive dy moves
        // up.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, thumbX, thumbY, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, thumbX + dx, thumbY - dy, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, thumbX + dx, thumbY - dy, 0));
        Host.drawFor(bard, 500);
    }

    private void dragBand(View equalizer, int band, float dy) {
        PresetSlider slider = slider(equalizer, band);
        int margin = bard.getResources().getDimensionPixelSize(R.dimen.default_margin);
        // The thumb's y is the value measured upward from the bottom margin.
        drag(slider, slider.getWidth() / 2f, slider.getHeight() - margin - slider.getValue(), 0, dy);
    }

    private void tapRow(View equalizer, int toggle) {
        ((View) equalizer.findViewById(toggle).getParent()).performClick();
        Host.drawFor(bard, 800);
    }

    @Test
    public void presetChipsApplyTheirPresetToTheEffectAndTheSliders() throws IOException {
        start("Stone Road,Rock,stone_road.mp3");
        View equalizer = openEqualizer();
        // Equalization is switched off before the first song, so the song starts without an
        // equalizer effect.
        tapRow(equalizer, R.id.equalizer_toggle);
        play("Stone Road");
        assertNull(effect(Equalizer.class));

        // Switching it on creates the effect, and the chips list the device's ten presets plus
        // Custom.
        tapRow(equalizer, R.id.equalizer_toggle);
        assertTrue(effect(Equalizer.class).getEnabled());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < chips(equalizer).getChildCount(); i++) {
            labels.add(((TextView) chips(equalizer).getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip-Hop", "Jazz", "Pop", "Rock", "Custom"), labels);
        assertEquals("14K Hz", ((TextView) equalizer.findViewById(R.id.band_name_4)).getText().toString());
        // Preset 0 is the one in effect at the start.
        assertEquals(Arrays.asList("Normal"), highlighted(equalizer));
        assertArrayEquals(DeviceEffects.NORMAL, levels());

        // Chip 9 is Rock. DeviceEqualizer copies its levels onto the bands, and the sliders read
        // back the same levels.
        chips(equalizer).getChildAt(9).performClick();
        Host.drawFor(bard, 500);
        assertEquals(Arrays.asList("Rock"), highlighted(equalizer));
        assertArrayEquals(DeviceEffects.ROCK, levels());
        assertArrayEquals(DeviceEffects.ROCK, sliderLevels(equalizer));

        // Switching off both disables the effect and stores the setting.
        tapRow(equalizer, R.id.equalizer_toggle);
        assertFalse(effect(Equalizer.class).getEnabled());
        assertFalse(Variables.isEqualization());
    }

    @Test
    public void aPresetPickedWhileEqualizationIsOffIsTakenAndAppliedWhenItIsOn() throws IOException {
        start("Stone Road,Rock,stone_road.mp3");
        View equalizer = openEqualizer();
        tapRow(equalizer, R.id.equalizer_toggle);
        play("Stone Road");
        // Rock is picked while the effect is off.
        chips(equalizer).getChildAt(9).performClick();
        Host.drawFor(bard, 500);
        // No subscriber failed on the pick.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EventBus.TAG)) {
            assertNull(item.msg, item.throwable);
        }

        // Switching on applies the stored pick.
        tapRow(equalizer, R.id.equalizer_toggle);
        assertArrayEquals(DeviceEffects.ROCK, levels());
    }

    @Test
    public void touchingASliderSwitchesToCustomWhoseLevelsComeBackOnTheEffectAndTheSliders() throws IOException {
        start("Stone Road,Rock,stone_road.mp3");
        play("Stone Road");
        View equalizer = openEqualizer();
        chips(equalizer).getChildAt(9).performClick();
        Host.drawFor(bard, 500);

        // Dragging band 1 up by 30 px changes that band only and moves the highlight to Custom.
        dragBand(equalizer, 1, 30);
        assertEquals(Arrays.asList("Custom"), highlighted(equalizer));
        short[] custom = levels();
        assertNotEquals(DeviceEffects.ROCK[1], custom[1]);
        assertEquals(DeviceEffects.ROCK[2], custom[2]);

        // Picking Normal and then Custom shows that Custom brings back the dragged levels.
        chips(equalizer).getChildAt(0).performClick();
        Host.drawFor(bard, 500);
        assertArrayEquals(DeviceEffects.NORMAL, levels());
        chips(equalizer).getChildAt(10).performClick();
        Host.drawFor(bard, 500);
        assertEquals(Arrays.asList("Custom"), highlighted(equalizer));
        assertArrayEquals(custom, levels());
        assertArrayEquals(custom, sliderLevels(equalizer));
    }

    @Test
    public void customLevelsOutliveTheSongAndTheProcess() throws IOException {
        start("Stone Road,Rock,stone_road.mp3", "Red Wire,Jazz,red_wire.wav");
        play("Stone Road");
        // Red Wire is tapped without waiting for it to play, and band 3 is then dragged up by 40
        // px.
        tapSong("Red Wire");
        View equalizer = openEqualizer();
        dragBand(equalizer, 3, 40);
        short[] custom = levels();

        // The next song keeps the custom levels.
        tapNext();
        assertArrayEquals(custom, levels());

        // A new process whose service has not started: the tab shows the saved Custom preset.
        Host.install(catalogue);
        // bard now refers to the new activity, and views from the old one are no longer used.
        bard = Host.start();
        equalizer = openEqualizer();
        assertEquals(Arrays.asList("Custom"), highlighted(equalizer));
    }

    @Test
    public void bassBoostAndVirtualizerRowsAndSlidersSetTheirEffects() throws IOException {
        start("Stone Road,Rock,stone_road.mp3");
        play("Stone Road");
        View equalizer = openEqualizer();
        int margin = bard.getResources().getDimensionPixelSize(R.dimen.default_margin);
        int[][] ids = {{R.id.bassbooster_toggle, R.id.bass_boost_slider, R.id.bass_booster_value}, {R.id.virtualizer_toggle, R.id.virtualizer_slider, R.id.virtualizer_value}};
        for (int[] id : ids) {
            // For bass boost and then the virtualizer: switch the row on and drag the thumb from
            // the left margin to just past half of the track.
            tapRow(equalizer, id[0]);
            FlatSlider slider = (FlatSlider) equalizer.findViewById(id[1]);
            drag(slider, margin, slider.getHeight() / 2f, (slider.getWidth() - 2 * margin) * 0.505f, 0);
            assertEquals("50%", ((TextView) equalizer.findViewById(id[2])).getText().toString());
        }
        assertTrue(effect(BassBoost.class).getEnabled());
        // A strength of 500 matches 50%, and Variables keeps the percentage.
        assertEquals(500, effect(BassBoost.class).getRoundedStrength());
        assertTrue(effect(Virtualizer.class).getEnabled());
        assertEquals(500, effect(Virtualizer.class).getRoundedStrength());
        assertEquals(50, Variables.getBassBoosterValue());
        assertEquals(50, Variables.getVirtualizationValue());

        // Switching bass boost off again disables the effect and clears its setting.
        tapRow(equalizer, R.id.bassbooster_toggle);
        assertFalse(effect(BassBoost.class).getEnabled());
        assertFalse(Variables.isBassBoost());
    }

    @Test
    public void cleverGenreAppliesThePresetNamedInTheSongsGenre() throws IOException {
        start("Night Platform,Acid Jazz,night_platform.mp3", "Paper Sun,Ambient,paper_sun.mp3");
        // Settings opens from the Explore page. Tapping the genre row turns the setting on, and
        // back leaves settings.
        bard.getMenu().getExplore().getView().findViewById(R.id.settings).performClick();
        Host.drawFor(bard, 1000);
        row(bard.getWindow().getDecorView(), bard.getString(R.string.settings_row_genre)).performClick();
        Host.drawFor(bard, 1000);
        bard.onBackPressed();
        Host.drawFor(bard, 1000);

        // Night Platform's genre, Acid Jazz, contains the preset name Jazz.
        play("Night Platform");
        View equalizer = openEqualizer();
        assertEquals(Arrays.asList("Jazz"), highlighted(equalizer));
        assertArrayEquals(DeviceEffects.JAZZ, levels());

        // No preset name in "Ambient": the preset stays.
        tapSong("Paper Sun");
        tapNext();
        assertEquals(Arrays.asList("Jazz"), highlighted(openEqualizer()));
        assertArrayEquals(DeviceEffects.JAZZ, levels());
    }

    @Test
    public void waveformShowsThePlayingSongAndFollowsPlayAndPause() throws IOException {
        start("Red Wire,Jazz,red_wire.wav");
        play("Red Wire");
        WaveformView waveform = bard.getMenu().getEqualizer().getWaveformView();
        // The header gives the waveform its first offset from the player's progress, then it runs.
        Host.idleUntil(() -> waveform.isInitialized() && waveform.isFirstOffsetGave(), 5000);
        // The waveform shows the song the player has as current.
        assertEquals(manager().getMusicLifecycleObject().getCurrentId(), waveform.getCurrentSongId());
        Host.drawFor(bard, 500);
        float offset = waveform.getOffset();
        Host.drawFor(bard, 1000);
        // The offset grows while the song plays.
        assertTrue(waveform.getOffset() > offset);

        tab(bard.getMenu().getView(), MenuTabStrip.class, 2);
        // The play/pause control on the queue page pauses the song, after which the offset holds
        // still.
        find(bard.getMenu().getQueue().getView(), PlayPauseDrawable.class).performClick();
        Host.drawFor(bard, 500);
        offset = waveform.getOffset();
        Host.drawFor(bard, 1000);
        assertEquals(offset, waveform.getOffset(), 0);
    }

    /** Songs asked for while the waveform loads: the last one asked for is loaded next and shown. */
    @Test
    public void theWaveformLoadsTheLastSongAskedForDuringALoad() throws IOException {
        start("Red Wire,Jazz,red_wire.wav", "Slow Lamp,Jazz,slow_lamp.wav");
        openEqualizer();
        WaveformView waveform = bard.getMenu().getEqualizer().getWaveformView();
        List<Song> songs = com.velsatra.bard.util.Config.database.getAllSongs();
        for (Song song : songs) {
            // Each create reads a whole file without a progress listener, and the sound files are
            // handed to the waveform back to back.
            waveform.setSoundFile(CheapSoundFile.create(song.getFullPath(), null), song.getId(), song.getDuration());
        }
        // Allows up to 5000 ms for loading to end.
        Host.idleUntil(() -> !waveform.isLoading() && waveform.isInitialized(), 5000);
        assertEquals(songs.get(songs.size() - 1).getId(), waveform.getCurrentSongId());
    }

    /** The preset curve keeps every band of a ten-band equalizer inside the view, ending at its right edge. */
    @Test
    public void thePresetCurveFitsTenBandsInTheView() throws IOException {
        start("Stone Road,Rock,stone_road.mp3");
        PresetView preset = (PresetView) openEqualizer().findViewById(R.id.preset_view);
        // Ten levels inside the -1500..1500 range passed in.
        preset.setValues(-1500, 1500, new short[]{0, 300, 600, 900, 1200, 1500, 1200, 900, 600, 300});
        Canvas canvas = new Canvas(Bitmap.createBitmap(preset.getWidth(), preset.getHeight(), Bitmap.Config.ARGB_8888));
        preset.draw(canvas);
        RectF bounds = new RectF();
        ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnPath(0).computeBounds(bounds, true);
        assertEquals(preset.getWidth(), bounds.right, 1);
    }

    @Test
    public void aSeekOnASongTheWaveformCannotShowLetsItRunForTheNextSong() throws IOException {
        // odd.ogg is an empty file whose extension CheapSoundFile does not accept, so no waveform
        // can be made for it.
        start("Odd,Pop," + folder.newFile("odd.ogg"), "Red Wire,Jazz,red_wire.wav");
        play("Odd");
        tapSong("Red Wire");
        tab(bard.getMenu().getView(), MenuTabStrip.class, 2);
        View bar = bard.getMenu().getQueue().getView().findViewById(R.id.flat_seek_bar);
        long t = SystemClock.uptimeMillis();
        // A down, a move and an up at the middle of the queue page's seek bar.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        }
        Host.drawFor(bard, 500);

        // After moving on, the waveform must start and advance.
        tapNext();
        WaveformView waveform = bard.getMenu().getEqualizer().getWaveformView();
        Host.idleUntil(() -> waveform.isInitialized() && waveform.isFirstOffsetGave(), 5000);
        Host.drawFor(bard, 500);
        float offset = waveform.getOffset();
        Host.drawFor(bard, 1000);
        assertTrue(waveform.getOffset() > offset);
    }

    @Test
    public void unsupportedFilesLeaveTheWaveformEmpty() throws IOException {
        Path broken = folder.newFile("broken.wav").toPath();
        // The text fails readWav's RIFF check, so create throws for this file; odd.ogg is refused
        // by its extension.
        Files.writeString(broken, "not a wave");
        start("Broken,Pop," + broken, "Odd,Pop," + folder.newFile("odd.ogg"));
        play("Broken");
        tapSong("Odd");
        WaveformView waveform = bard.getMenu().getEqualizer().getWaveformView();
        // Neither file gives a waveform, and a current song id of -1 means no song.
        assertFalse(waveform.isInitialized());
        assertEquals(-1, waveform.getCurrentSongId());

        tapNext();
        assertFalse(waveform.isInitialized());
        assertEquals(-1, waveform.getCurrentSongId());
    }

    @Test
    public void cheapSoundFileReadsEachFramesPeakAndTheCataloguesFiles() throws IOException {
        // 16-bit mono: a frame of 1024 samples peaking at 0x4000, one at -0x8000, then 10 samples at 0x100.
        ByteBuffer data = ByteBuffer.allocate(2 * 2058).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets are in bytes: 1000 is sample 500 of frame one, and 2058 is sample 5 of frame
        // two. The 2058 samples (4116 bytes) make two full frames of 1024 samples and a last frame
        // of 10.
        data.putShort(1000, (short) 0x4000).putShort(2048 + 10, (short) -0x8000);
        for (int i = 0; i < 10; i++) {
            data.putShort(4096 + 2 * i, (short) 0x100);
        }
        ByteBuffer wav = ByteBuffer.allocate(44 + data.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: fmt size 16, PCM format 1, one channel, 8000 Hz, 16000 bytes per
        // second, block align 2 and 16 bits, followed by the data chunk.
        wav.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data.capacity()).put(data.array());
        File file = folder.newFile("known.wav");
        Files.write(file.toPath(), wav.array());

        CheapSoundFile sound = CheapSoundFile.create(file.getPath(), null);
        assertEquals(3, sound.getNumFrames());
        // Peaks after the low byte is dropped: 0x4000 gives 64, -0x8000 gives 128 and 0x100 gives
        // 1.
        assertArrayEquals(new int[]{64, 128, 1}, Arrays.copyOf(sound.getFrameGains(), 3));

        for (String name : new File("stubs/mediastore/audio").list()) {
            // Every shipped stub file with a supported extension must yield at least one frame.
            if (CheapSoundFile.isFilenameSupported(name)) {
                assertTrue(name, CheapSoundFile.create("stubs/mediastore/audio/" + name, null).getNumFrames() > 0);
            }
        }
    }
}
