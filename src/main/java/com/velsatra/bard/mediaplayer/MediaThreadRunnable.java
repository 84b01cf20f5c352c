/*
 * Polls a MediaPlayer on a java.util.Timer and reports its position and total duration to a
 * callback while it plays. The poll period is derived from the song length and the seek bar width
 * in pixels, so each tick moves the bar about one pixel. start replaces any running timer and stop
 * cancels it.
 */
package com.velsatra.bard.mediaplayer;

import android.media.MediaPlayer;

import com.velsatra.bard.util.Config;

import java.util.Timer;
import java.util.TimerTask;

public class MediaThreadRunnable {
    private MediaThreadPercentCallback mediaThreadPercentCallback;

    private int totalDuration = 0;
    private float seekBarPixels = 0.f;
    private float scheduleTime = 0.f;

    private MediaPlayer mediaPlayer;
    private Timer timer;
    private TimerTask timerTask;

    public MediaThreadRunnable(MediaThreadPercentCallback mediaThreadPercentCallback) {
        this.mediaThreadPercentCallback = mediaThreadPercentCallback;
        // Seek bar width is the screen width minus 56, 24 and 24 dp; at 1080 px and density 3 that
        // is 1080 - 168 - 72 - 72 = 768 px.
        this.seekBarPixels = Config.PX_WIDTH - (56.f * Config.DENSITY) - (24.f * Config.DENSITY) - (24.f * Config.DENSITY);
    }

    public void start(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        if (this.mediaPlayer != null) {
            // Read once per start; with a null player the previous duration stays and the task
            // reports nothing.
            totalDuration = this.mediaPlayer.getDuration();
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        if (MediaThreadRunnable.this.mediaThreadPercentCallback != null) {
                            // Runs on the Timer thread, not the UI thread.
                            MediaThreadRunnable.this.mediaThreadPercentCallback.onPercentValue(mediaPlayer.getCurrentPosition(), totalDuration);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as an IllegalStateException from a released player,
                    // cancels the timer for good.
                    MediaThreadRunnable.this.stop();
                }
            }
        };

        // One tick per seek bar pixel, clamped between 1 ms and 400 ms
        scheduleTime = Math.min(Math.max(1.f, totalDuration / seekBarPixels), 400.f);
        timer = new Timer();
        // With 768 px, a 240000 ms song gives 312.5, cast to a 312 ms period; a 600000 ms song
        // clamps to 400 ms.
        timer.scheduleAtFixedRate(timerTask, 0, (int) scheduleTime);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }
}
