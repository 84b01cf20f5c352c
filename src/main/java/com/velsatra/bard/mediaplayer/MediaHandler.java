/*
 * Declares the callbacks an implementer receives when the play queue grows or shrinks, when a song
 * is added, removed or played, and when playback, repeat or shuffle state changes.
 */
package com.velsatra.bard.mediaplayer;

import com.velsatra.bard.core.fragments.queue.QueueData;
import com.velsatra.bard.util.MusicLifecycleObject;

public interface MediaHandler {

    void onQueueSizeChanged(int oldSize,int newSize);

    boolean onSongAdded(QueueData queueData);

    boolean onSongRemoved(int position);

    void onSongPlayed(int position);

    void onPlayingStateChanged(boolean isPlaying);

    void onRepeatStateChanged(MusicLifecycleObject.RepeatState repeatState);

    void onShuffleStateChanged(MusicLifecycleObject.ShuffleState shuffleState);

}
