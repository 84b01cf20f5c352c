/*
 * Rotates the song disk view at a speed that eases up and down instead of jumping. An endless
 * linear animator fires on every frame and adds fraction times velocity degrees to the view's
 * rotation. Short resume and pause animators only move velocity from its current value toward 1 or
 * 0. Nothing turns until initialize starts the frame animator, and EventBus toggle events switch
 * the mechanism on or off. After destroyDisk, initialize is needed again.
 */
package com.velsatra.bard.core.fragments.queue;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.velsatra.bard.core.events.QueueDiskToggledEvent;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

/**
 * Spins diskSong while the disk toggle is on. Speed is eased between 0 and 1 by the resume and pause
 * animators, and the infinite animator turns the current speed into rotation on every frame.
 */
public class DiskAnimator {
    private boolean active;
    private boolean initialized;
    private ValueAnimator infiniteAnimator;
    private ValueAnimator resumeAnimator;
    private ValueAnimator pauseAnimator;
    private float degrees = 0f;
    private float velocity = 0f;
    private float fraction = 0f;
    private int songId;
    private View diskSong;
    private View diskAlbum;

    public DiskAnimator(View diskSong, View diskAlbum) {
        this.diskSong = diskSong;
        this.diskAlbum = diskAlbum;
        initialized = false;
        // Starts from the stored toggle. While inactive, resumeDisk and pauseDisk do nothing and
        // the frame listener never rotates the view.
        active = Variables.isDiskToggled();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void initialize() {
        songId = -1;
        // Degrees added per frame at full speed: with velocity 1, fifty frames turn the disk 30
        // degrees.
        fraction = 0.6f;
        infiniteAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        infiniteAnimator.setInterpolator(new LinearInterpolator());
        // The animated value itself is never read; the repeating 60 s cycle only serves as a
        // per-frame tick.
        infiniteAnimator.setDuration(60000);
        infiniteAnimator.setRepeatMode(ValueAnimator.RESTART);
        infiniteAnimator.setRepeatCount(ValueAnimator.INFINITE);
        infiniteAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (velocity > 0 && active) {
                    // Rotation is read back from the view on each frame and wrapped into 0..360.
                    // For example, 359.8 + 0.6 gives 0.4.
                    degrees = (diskSong.getRotation() + fraction * velocity) % 360f;
                    diskSong.setRotation(degrees);
                }
            }
        });
        infiniteAnimator.start();
        initialized = true;
    }

    public void resumeDisk() {
        if (active) {
            // Both speed animators are cancelled first, so only one of them writes velocity at a
            // time.
            if (pauseAnimator != null) {
                if (pauseAnimator.isRunning())
                    pauseAnimator.cancel();
                pauseAnimator = null;
            }
            if (resumeAnimator != null) {
                if (resumeAnimator.isRunning())
                    resumeAnimator.cancel();
                resumeAnimator = null;
            }
            // Ramping from the current velocity rather than from 0 keeps the spin continuous when
            // a pause is interrupted, e.g. from 0.4 up to 1 over 2 s.
            resumeAnimator = ValueAnimator.ofFloat(velocity, 1.0f);
            resumeAnimator.setInterpolator(new AccelerateInterpolator());
            resumeAnimator.setDuration(2000);
            resumeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    velocity = (float) animation.getAnimatedValue();
                }
            });
            resumeAnimator.start();
        }
    }

    public void pauseDisk() {
        if (active) {
            if (resumeAnimator != null) {
                if (resumeAnimator.isRunning())
                    resumeAnimator.cancel();
                resumeAnimator = null;
            }
            if (pauseAnimator != null) {
                if (pauseAnimator.isRunning())
                    pauseAnimator.cancel();
                pauseAnimator = null;
            }
            // Slows from whatever speed has been reached down to 0 over 2 s. Once velocity hits 0
            // the frame listener stops rotating, leaving the disk at its last angle.
            pauseAnimator = ValueAnimator.ofFloat(velocity, 0.0f);
            pauseAnimator.setInterpolator(new DecelerateInterpolator());
            pauseAnimator.setDuration(2000);
            pauseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    velocity = (float) animation.getAnimatedValue();
                }
            });
            pauseAnimator.start();
        }
    }

    /**
     * Unlike pauseDisk, this also runs while inactive, and it snaps both disks back to 0 degrees
     * at once with no easing.
     */
    public void stopDisk() {
        if (resumeAnimator != null) {
            if (resumeAnimator.isRunning())
                resumeAnimator.cancel();
            resumeAnimator = null;
        }
        if (pauseAnimator != null) {
            if (pauseAnimator.isRunning())
                pauseAnimator.cancel();
            pauseAnimator = null;
        }
        velocity = 0.0f;
        degrees = 0f;
        diskSong.setRotation(0);
        diskAlbum.setRotation(0);
    }

    public void destroyDisk() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        stopDisk();
        songId = -1;
        fraction = 0f;
        if (infiniteAnimator != null) {
            if (infiniteAnimator.isRunning())
                infiniteAnimator.cancel();
            infiniteAnimator = null;
        }
        initialized = false;
    }

    /**
     * Delivered by EventBus on each toggle, and repeated events with the same state are ignored.
     * Turning on eases the spin up; turning off stops it and resets the rotation immediately.
     */
    public void onEvent(QueueDiskToggledEvent event) {
        if (active != event.isToggled()) {
            active = event.isToggled();
            if (active)
                resumeDisk();
            else
                stopDisk();
        }
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Stored for callers only; initialize and destroyDisk both reset it to -1.
     */
    public void setSongId(int songId) {
        this.songId = songId;
    }

    public int getSongId() {
        return songId;
    }
}
