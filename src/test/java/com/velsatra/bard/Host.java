package com.velsatra.bard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.Launcher;
import com.velsatra.bard.mediaplayer.MediaManager;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.mediaplayer.notifications.BaseCallReceiver;
import com.velsatra.bard.mediaplayer.notifications.CallReceiver;
import com.velsatra.bard.mediaplayer.notifications.HeadsetReceiver;
import com.velsatra.bard.mediaplayer.notifications.PhoneCommandsReceiver;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.nineoldandroids.animation.ValueAnimator;

import de.greenrobot.event.EventBus;
import mediastore.MediaStoreProvider;

/**
 * Plays the host's part around the app under Robolectric: installs the media-store stand-in, tells
 * the MediaPlayer shadow each song's duration, runs the main looper and starts what the app asks for.
 */
public final class Host {
    private static ServiceController<MediaService> service;
    private static int startId;

    private Host() {}

    /**
     * A new process: a fresh default EventBus and animation handler, the media-store stand-in on the given catalogue (null
     * for the shipped one), and every catalogued song's duration given to MediaPlayer.
     */
    public static void install(String catalogue) {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            // NineOldAndroids keeps its frame handler, bound to the last test's looper, in a static.
            ValueAnimator.clearAllAnimations();
            Field handler = ValueAnimator.class.getDeclaredField("sAnimationHandler");
            handler.setAccessible(true);
            ((ThreadLocal<?>) handler.get(null)).remove();
            // The last process's progress timer is a real thread: it would go on posting its song's position here.
            Field manager = MediaService.class.getDeclaredField("mediaManager");
            manager.setAccessible(true);
            if (manager.get(null) != null) {
                Field timer = MediaManager.class.getDeclaredField("mediaThreadRunnable");
                timer.setAccessible(true);
                ((com.velsatra.bard.mediaplayer.MediaThreadRunnable) timer.get(manager.get(null))).stop();
            }
            // The playback service's state lives in statics, which a new process starts without.
            for (Class<?> cls : new Class<?>[]{MediaService.class, MediaManager.class, CallReceiver.class, HeadsetReceiver.class,
                    BaseCallReceiver.class, PhoneCommandsReceiver.class}) {
                for (Field field : cls.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, field.getType() == boolean.class ? (Object) false
                                : field.getType() == int.class ? (Object) 0 : field.getType() == long.class ? (Object) 0L : null);
                    }
                }
            }
            service = null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (catalogue != null) {
            System.setProperty("bard.catalogue", catalogue);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION}, null, null, null);
        while (c.moveToNext()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(0)), new ShadowMediaPlayer.MediaInfo(c.getInt(1), 10));
        }
        c.close();
    }

    /** Writes a catalogue of the given songs (title, artist, album, genre), all on one shipped audio file. */
    public static String catalogue(TemporaryFolder folder, String... songs) throws IOException {
        String audio = new File("stubs/mediastore/audio/red_wire.wav").getAbsolutePath();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < songs.length; i++) {
            lines.append(audio).append('\t').append(songs[i].replace(',', '\t'))
                    .append("\tSomeone\t2001\t").append(i + 1).append("\t1000\taudio/x-wav\n");
        }
        File file = folder.newFile();
        Files.writeString(file.toPath(), lines.toString());
        return file.getPath();
    }

    /** The shipped catalogue with every song ten minutes long: a song that ends leaves the queue and stops the service. */
    public static String longSongs(TemporaryFolder folder) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (String line : Files.readAllLines(Path.of("stubs/mediastore/catalogue.txt"))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] f = line.split("\t");
                f[0] = new File("stubs/mediastore", f[0]).getAbsolutePath();
                f[8] = "600000";
                lines.append(String.join("\t", f)).append('\n');
            }
        }
        File file = folder.newFile();
        Files.writeString(file.toPath(), lines.toString());
        return file.getPath();
    }


    /** Advances the main looper's clock in small steps, letting background threads run, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            idleFor(50);
        }
    }

    /** Advances the clock in 50 ms steps, drawing the window at each as the device would (a pager scrolls while drawn). */
    public static void drawFor(Activity activity, int ms) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < ms; i += 50) {
            idleFor(50);
            decor.draw(canvas);
        }
    }

    /**
     * Plays the OS's part for the services the app asked for: each recorded start intent is delivered
     * to one MediaService, created on the first. Returns the service, or null if none was started.
     */
    public static MediaService runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MediaService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return service == null ? null : service.get();
    }

    /** Advances the main looper's clock by ms in 50 ms steps, giving background threads time to run at each. */
    public static void idleFor(long ms) {
        for (long step = 0; step < ms; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - step)));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts Launcher and follows it until Bard runs: on a first run through the tour and the library build. */
    public static Bard start() {
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
        print("Launcher", launcher.get());
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = nextActivity(launcher.get(), Bard.class)) != null || tourShown(launcher.get()), 20000);
        if (next[0] == null) {
            idleUntil(() -> launcher.get().findViewById(R.id.counter) != null
                    && "100 %".contentEquals(((TextView) launcher.get().findViewById(R.id.counter)).getText()), 20000);
            print("Launcher, library built", launcher.get());
            for (int i = 0; (next[0] = nextActivity(launcher.get(), Bard.class)) == null; i++) {
                if (i == 20) {
                    throw new AssertionError("the tour did not open Bard");
                }
                launcher.get().findViewById(R.id.button).performClick();
                idleFor(1500);
                print("Tour", launcher.get());
            }
        }
        Bard bard = Robolectric.buildActivity(Bard.class, next[0]).setup().get();
        idleFor(2000);
        print("Bard", bard);
        return bard;
    }

    private static boolean tourShown(Activity activity) {
        View button = activity.findViewById(R.id.button);
        return button != null && button.isShown();
    }

    private static Intent nextActivity(Activity activity, Class<?> cls) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
            return shadowOf(activity).getNextStartedActivity();
        }
        return null;
    }

    /** The texts a user sees in the activity's window, in view order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void print(String step, Activity activity) {
        System.out.println("[" + step + "] " + visibleTexts(activity));
    }
}
