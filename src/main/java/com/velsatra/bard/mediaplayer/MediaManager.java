/*
 * Keeps a song queue and one Android MediaPlayer in step for MediaService: it adds, removes,
 * reorders, plays, pauses, seeks and skips songs. The queue lives in a MusicLifecycleObject as two
 * lists holding the same songs. songs keeps added order and randomSongs a shuffled order;
 * currentPosition indexes whichever list the shuffle state selects, and currentId names the song
 * in play. playById builds a new player and prepares it asynchronously, and one of two prepared
 * listeners starts it, attaches the equalizer, bass boost and virtualizer, starts the progress
 * runnable and posts EventBus events. onCompletion then removes, replays or advances according to
 * the repeat state.
 */
package com.velsatra.bard.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.velsatra.bard.R;
import com.velsatra.bard.core.events.ApplicationAddEvent;
import com.velsatra.bard.core.events.ApplicationAddGroupEvent;
import com.velsatra.bard.core.events.ApplicationServiceCommunication;
import com.velsatra.bard.core.events.EqualizerPresetEvent;
import com.velsatra.bard.core.events.MusicPercentValue;
import com.velsatra.bard.core.events.MusicSeekEvent;
import com.velsatra.bard.core.events.MusicSortEvent;
import com.velsatra.bard.core.events.NotificationPlayingStateEvent;
import com.velsatra.bard.core.events.NotificationQueueSizeEvent;
import com.velsatra.bard.core.fragments.queue.QueuePreview;
import com.velsatra.bard.core.threading.BardTask;
import com.velsatra.bard.database.rawdata.Genre;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.MediaUtils;
import com.velsatra.bard.util.MusicLifecycleObject;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Each player that playById creates reports completion and errors back to this object, through the
 * instance field.
 */
public class MediaManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Builds the reusable event objects with neutral values (ids and sizes of -1, NO_EVENT), an
     * empty queue object and the three effect wrappers. No MediaPlayer is made here, so the static
     * player keeps whatever value it already had until playById runs.
     */
    public MediaManager(MediaService mediaService)
    {
        this.mediaService = mediaService;
        musicPercentValue = new MusicPercentValue(0, 0);
        musicSeekEvent = new MusicSeekEvent(MusicSeekEvent.Event.NO_EVENT, 0);
        notificationQueueSizeEvent = new NotificationQueueSizeEvent(-1, -1);
        notificationPlayingStateEvent = new NotificationPlayingStateEvent(false);
        applicationServiceCommunication = new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.NO_EVENT, -1);
        setMusicLifecycleObject(new MusicLifecycleObject());
        // The progress runnable reports position and duration through this callback. Both values
        // are copied into the lifecycle object, so other code can read them later, and into the
        // one reused MusicPercentValue, which is posted on every report.
        mediaThreadRunnable = new MediaThreadRunnable(new MediaThreadPercentCallback()
        {
            @Override
            public void onPercentValue(int mediaPlayerPosition, int maximumMediaPlayerPosition)
            {
                musicLifecycleObject.setMediaPlayerPosition(mediaPlayerPosition);
                musicLifecycleObject.setMaximumMediaPlayerPosition(maximumMediaPlayerPosition);
                musicPercentValue.setMediaPlayerPosition(mediaPlayerPosition);
                musicPercentValue.setMaximumMediaPlayerPosition(maximumMediaPlayerPosition);
                EventBus.getDefault().post(musicPercentValue);
            }
        });

        // The three effect wrappers are created once and reused for every player; playById and
        // onCompletion detach them, and the prepared listeners and rePlay attach them again.
        setMediaEqualizer(new MediaEqualizer());
        setMediaBassBoost(new MediaBassBoost());
        setMediaVirtualizer(new MediaVirtualizer());
    }

    /**
     * Runs on a BardTask, so the database lookup happens away from the caller. A song whose id is
     * already in the queue is ignored and nothing is posted. A new song is appended to songs and
     * inserted at a random index of randomSongs, so both lists keep the same size.
     */
    public void addSong(final int id)
    {
        new BardTask(new BardTask.Builder()
        {
            @Override
            public void onExecute()
            {
                // itexists ends true only when the song was found in the database and added, and
                // that alone decides whether ApplicationAddEvent is posted.
                boolean itexists = false;
                for (int i = 0; i < musicLifecycleObject.getSongs().size(); i++)
                {
                    if (musicLifecycleObject.getSongs().get(i).getId() == id)
                    {
                        return;
                    }
                }

                if (!itexists)
                {
                    Song song = Config.database.getSongById(id);
                    if (song != null)
                    {
                        musicLifecycleObject.getSongs().add(song);
                        // The size here already counts the new song, so the index runs from 0 to
                        // the size of randomSongs before the insert. For example, if songs now
                        // holds 3 entries, randomSongs holds 2 and the index is 0, 1 or 2, where 2
                        // appends at the end.
                        int index = (int)(Math.random()*musicLifecycleObject.getSongs().size());
                        musicLifecycleObject.getRandomSongs().add(index, song);


                        // True only when this song took the queue from empty to one entry and
                        // nothing is running. initializePositionAndId then yields this song's id
                        // at position 0, and playById gets false, so the notUserRequested listener
                        // posts RESPONSE_PLAY.
                        if (musicLifecycleObject.getSongs().size() == 1 && musicLifecycleObject.getRandomSongs().size() == 1 && !musicLifecycleObject.isRunning())
                        {
                            playById(initializePositionAndId(), false);
                        }

                        itexists = true;
                    }
                    else
                    {
                        itexists = false;
                    }
                }

                if (itexists)
                {
                    EventBus.getDefault().post(new ApplicationAddEvent(id, false));
                }
            }

            @Override
            public void onExecuted()
            {

            }
        }).execute();
    }

    /**
     * Does for every id in order what addSong does for one, all on a single BardTask. Ids already
     * queued or missing from the database are skipped. One ApplicationAddGroupEvent carrying the
     * whole input list is posted if at least one song was added.
     */
    public void addSongGroup(final ArrayList<Integer> ids)
    {
        new BardTask(new BardTask.Builder()
        {
            @Override
            public void onExecute()
            {
                boolean startedplaying = false;
                int howmanysucceeded = 0;
                for (int i = 0; i < ids.size(); i++)
                {
                    boolean itexists = false;
                    for (int j = 0; j < musicLifecycleObject.getSongs().size(); j++)
                    {
                        if (ids.get(i) == musicLifecycleObject.getSongs().get(j).getId())
                        {
                            itexists = true;
                            break;
                        }
                    }

                    if (!itexists)
                    {
                        Song song = Config.database.getSongById(ids.get(i));
                        if (song != null)
                        {
                            musicLifecycleObject.getSongs().add(song);
                            int index = (int)(Math.random()*musicLifecycleObject.getSongs().size());
                            musicLifecycleObject.getRandomSongs().add(index, song);

                            // startedplaying limits the group to one playback start: only the
                            // first id that turns an empty queue into a single song triggers
                            // playById.
                            if (musicLifecycleObject.getSongs().size() == 1 && musicLifecycleObject.getRandomSongs().size() == 1 && !musicLifecycleObject.isRunning() && !startedplaying)
                            {
                                startedplaying = true;
                                playById(initializePositionAndId(), false);
                            }

                            // Counts only songs actually added. For example, for ids [5, 7, 9]
                            // where 7 is already queued and 9 is not in the database, the count is
                            // 1, and the event is still posted with all three ids.
                            howmanysucceeded++;
                        }
                    }
                }

                if (howmanysucceeded > 0)
                {
                    EventBus.getDefault().post(new ApplicationAddGroupEvent(ids, false));
                }
            }

            @Override
            public void onExecuted()
            {

            }
        }).execute();
    }

    /**
     * Removes every entry with this id from both lists, taking one path when it is the song in
     * play and another when it is not. If the queue ends up empty, both paths send the
     * stop-foreground intent to MediaService, once through releaseAndStop and once directly. With
     * fromui false, RESPONSE_REMOVE is posted with the id; with true it is not.
     */
    public void removeSong(int id, boolean fromui)
    {
        if (musicLifecycleObject.getCurrentId() == id)
        {
            // Playback is paused and marked not running before the lists change, so nothing keeps
            // playing a song that is leaving the queue.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
            musicLifecycleObject.setRunning(false);

            // Iterates backwards so that remove(i) only shifts entries that have already been
            // checked, and every entry with the id is removed.
            for (int i = musicLifecycleObject.getRandomSongs().size() - 1; i >= 0; i--)
            {
                if (musicLifecycleObject.getRandomSongs().get(i).getId() == id)
                {
                    musicLifecycleObject.getRandomSongs().remove(i);
                }
            }
            for (int i = musicLifecycleObject.getSongs().size() - 1; i >= 0; i--)
            {
                if (musicLifecycleObject.getSongs().get(i).getId() == id)
                {
                    musicLifecycleObject.getSongs().remove(i);
                }
            }

            if (musicLifecycleObject.getSongs().size() == 0)
            {
                releaseAndStop();
                Intent intent = new Intent(mediaService.getBaseContext(), MediaService.class);
                intent.setAction("com.cythara.bard.mediaservice.stopforeground");
                mediaService.getBaseContext().startService(intent);
            }
            else
            {
                // Clamps the position after a removal at the end. For example, removing current C
                // at position 2 of [A, B, C] leaves [A, B] and position 1, so B plays. Removing
                // current B at position 1 leaves [A, C] with the position unchanged, so C plays.
                if (musicLifecycleObject.getCurrentPosition() > musicLifecycleObject.getSongs().size() - 1) musicLifecycleObject.setCurrentPosition(musicLifecycleObject.getSongs().size() - 1);
                // Clearing currentId guarantees that playById's "already current" test passes for
                // whatever id initializePositionAndId returns.
                musicLifecycleObject.setCurrentId(-1);
                if (!fromui)
                {
                    applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.RESPONSE_REMOVE);
                    applicationServiceCommunication.setId(id);
                    EventBus.getDefault().post(applicationServiceCommunication);
                }
                // false selects the listener that posts RESPONSE_PLAY, so observers learn which
                // song took over.
                playById(initializePositionAndId(), false);
            }
        }
        else
        {
            // Here the song in play stays untouched; only the lists shrink and currentPosition is
            // recomputed from currentId.
            for (int i = musicLifecycleObject.getRandomSongs().size() - 1; i >= 0; i--)
            {
                if (musicLifecycleObject.getRandomSongs().get(i).getId() == id)
                {
                    musicLifecycleObject.getRandomSongs().remove(i);
                }
            }
            for (int i = musicLifecycleObject.getSongs().size() - 1; i >= 0; i--)
            {
                if (musicLifecycleObject.getSongs().get(i).getId() == id)
                {
                    musicLifecycleObject.getSongs().remove(i);
                }
            }

            if (musicLifecycleObject.getSongs().size() == 0)
            {
                releaseAndStop();
                Intent intent = new Intent(mediaService.getBaseContext(), MediaService.class);
                intent.setAction("com.cythara.bard.mediaservice.stopforeground");
                mediaService.getBaseContext().startService(intent);
            }
            else
            {
                // Finds the current song again in the active list so that currentPosition follows
                // the removed entry.
                for (int i = 0; i < musicLifecycleObject.getSongs().size(); i++)
                {
                    // Both lists hold the same songs, so the size of songs bounds the index into
                    // either one. If currentId is not found, for example -1, currentPosition keeps
                    // its old value.
                    if (musicLifecycleObject.getCurrentId() == (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.ON ? musicLifecycleObject.getRandomSongs() : musicLifecycleObject.getSongs()).get(i).getId())
                    {
                        musicLifecycleObject.setCurrentPosition(i);
                    }
                }
                if (!fromui)
                {
                    applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.RESPONSE_REMOVE);
                    applicationServiceCommunication.setId(id);
                    EventBus.getDefault().post(applicationServiceCommunication);
                }
            }
        }

    }

    /**
     * Clamps currentPosition into the active list and returns the id stored there; it does not set
     * currentId. A negative position becomes 0; with shuffle OFF, position 5 over 3 songs becomes
     * 2 and returns the id of songs[2]. The active list must not be empty, or get throws
     * IndexOutOfBoundsException; each caller shown runs it only after a song was added or while
     * songs remain.
     */
    public int initializePositionAndId()
    {
        if (musicLifecycleObject.getCurrentPosition() < 0) musicLifecycleObject.setCurrentPosition(0);
        else
        {
            if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.OFF)
            {
                if (musicLifecycleObject.getCurrentPosition() > musicLifecycleObject.getSongs().size() - 1) musicLifecycleObject.setCurrentPosition(musicLifecycleObject.getSongs().size() - 1);
            }
            else if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.ON)
            {
                if (musicLifecycleObject.getCurrentPosition() > musicLifecycleObject.getRandomSongs().size() - 1) musicLifecycleObject.setCurrentPosition(musicLifecycleObject.getRandomSongs().size() - 1);
            }
        }

        int id;
        if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.OFF)
        {
            id = musicLifecycleObject.getSongs().get(musicLifecycleObject.getCurrentPosition()).getId();
        }
        else
        {
            id = musicLifecycleObject.getRandomSongs().get(musicLifecycleObject.getCurrentPosition()).getId();
        }

        return id;
    }

    /**
     * Starts the player for a UI-initiated playById. It works only when the prepared player is
     * still the current static player, so a prepare callback from a player that has since been
     * replaced starts nothing. It posts the playing state and queue size but no RESPONSE_PLAY.
     */
    private MediaPlayer.OnPreparedListener userRequestedOnPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            if (mp != null)
            {
                if (mp.equals(mediaPlayer))
                {
                    mediaPlayer = mp;
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    // Effects are attached to the new player right after it starts, because
                    // playById released them from the old one.
                    mediaEqualizer.attachMediaPlayer(mediaPlayer);
                    mediaBassBoost.attachMediaPlayer(mediaPlayer);
                    mediaVirtualizer.attachMediaPlayer(mediaPlayer);
                    musicLifecycleObject.setRunning(true);
                    mediaThreadRunnable.start(mediaPlayer);
                    notificationPlayingStateEvent.setPlaying(true);
                    // The notification shows a 1-based position, so currentPosition 0 is sent as
                    // 1, with the total count of songs.
                    notificationQueueSizeEvent.setNewPosition(musicLifecycleObject.getCurrentPosition() + 1);
                    notificationQueueSizeEvent.setNewSize(musicLifecycleObject.getSongs().size());
                    // songPlayed runs only in the two prepared listeners, so resume and rePlay do
                    // not call it.
                    MediaUtils.songPlayed(musicLifecycleObject.getCurrentId());
                    EventBus.getDefault().post(notificationPlayingStateEvent);
                    EventBus.getDefault().post(notificationQueueSizeEvent);
                    updateNotificationWithNewSong();
                    // The genre-based equalizer preset applies only when the isCleverGenre setting
                    // is on.
                    if (Variables.isCleverGenre())
                    {
                        tryToSetPresetBasedOnSongGenre();
                    }
                }
            }
        }
    };

    /**
     * Starts the player for playById calls made by the queue logic itself (add, remove, next,
     * previous). It performs the same steps as the UI listener and also posts RESPONSE_PLAY with
     * the current id, so observers learn of the automatic change.
     */
    private MediaPlayer.OnPreparedListener notUserRequestedOnPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            if (mp != null)
            {
                if (mp.equals(mediaPlayer))
                {
                    mediaPlayer = mp;
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    mediaEqualizer.attachMediaPlayer(mediaPlayer);
                    mediaBassBoost.attachMediaPlayer(mediaPlayer);
                    mediaVirtualizer.attachMediaPlayer(mediaPlayer);
                    musicLifecycleObject.setRunning(true);
                    mediaThreadRunnable.start(mediaPlayer);
                    notificationPlayingStateEvent.setPlaying(true);
                    notificationQueueSizeEvent.setNewPosition(musicLifecycleObject.getCurrentPosition() + 1);
                    notificationQueueSizeEvent.setNewSize(musicLifecycleObject.getSongs().size());

                    // The shared communication object is filled in before any post, so subscribers
                    // read RESPONSE_PLAY with this id.
                    applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.RESPONSE_PLAY);
                    applicationServiceCommunication.setId(musicLifecycleObject.getCurrentId());
                    MediaUtils.songPlayed(musicLifecycleObject.getCurrentId());
                    EventBus.getDefault().post(notificationPlayingStateEvent);
                    EventBus.getDefault().post(notificationQueueSizeEvent);
                    EventBus.getDefault().post(applicationServiceCommunication);
                    updateNotificationWithNewSong();
                    if (Variables.isCleverGenre())
                    {
                        tryToSetPresetBasedOnSongGenre();
                    }
                }
            }
        }
    };

    /**
     * Acts only when a song is selected (id and position not -1) and not running. It continues the
     * existing player from where pause left it, without preparing again; pause does not detach the
     * effects, so they stay attached here.
     */
    public void resume()
    {
        if (musicLifecycleObject.getCurrentId() != -1 && musicLifecycleObject.getCurrentPosition() != -1 && !musicLifecycleObject.isRunning())
        {
            mediaPlayer.start();
            mediaThreadRunnable.start(mediaPlayer);
            musicLifecycleObject.setRunning(true);
            applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.RESPONSE_RESUME);
            applicationServiceCommunication.setId(musicLifecycleObject.getCurrentId());
            notificationPlayingStateEvent.setPlaying(true);
            EventBus.getDefault().post(applicationServiceCommunication);
            EventBus.getDefault().post(notificationPlayingStateEvent);
        }
    }

    /**
     * Called from onCompletion when the repeat state is CURRENT. It reuses the player that just
     * finished: seekTo(0) and start replay it without a new prepare. No notification events are
     * posted and songPlayed is not called.
     */
    public void rePlay()
    {
        // Replays the song at currentPosition in the active list from the start on the same player.
        if (musicLifecycleObject.getSongs().size() > musicLifecycleObject.getCurrentPosition())
        {
            // Stopped first so that the start below begins polling the restarted player afresh.
            mediaThreadRunnable.stop();
            try
            {
                // currentId is set from the active list at currentPosition, according to the
                // shuffle state.
                musicLifecycleObject.setCurrentId((musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.ON ? musicLifecycleObject.getRandomSongs() : musicLifecycleObject.getSongs()).get(musicLifecycleObject.getCurrentPosition()).getId());
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
                // onCompletion released the effects, so they are attached again for the replay.
                mediaEqualizer.attachMediaPlayer(mediaPlayer);
                mediaBassBoost.attachMediaPlayer(mediaPlayer);
                mediaVirtualizer.attachMediaPlayer(mediaPlayer);
                musicLifecycleObject.setRunning(true);
                mediaThreadRunnable.start(mediaPlayer);
            }
            catch (Exception ioe)
            {
                // On any exception the state is cleared to nothing running, with position and id
                // of -1.
                musicLifecycleObject.setRunning(false);
                musicLifecycleObject.setCurrentPosition(-1);
                musicLifecycleObject.setCurrentId(-1);
                removeSong(musicLifecycleObject.getCurrentId(), false);
            }
        }
    }

    /**
     * Does nothing when id already equals currentId, so a repeated request for the song in play
     * does not restart it. next, previous and removeSong clear currentId to -1 first for that
     * reason. It clears state, then looks for the first entry with the id in the active list; if
     * none exists, state stays cleared and no player is made. Playback really begins later, in the
     * prepared listener chosen by inuirequest.
     */
    public void playById(int id, boolean inuirequest)
    {
        if (id != musicLifecycleObject.getCurrentId())
        {
            // The old player is paused and the state cleared before the search, so a failed search
            // leaves nothing marked as running.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
            musicLifecycleObject.setRunning(false);
            musicLifecycleObject.setCurrentId(-1);
            musicLifecycleObject.setCurrentPosition(-1);

            if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.ON)
            {
                for (int i = 0; i < musicLifecycleObject.getRandomSongs().size(); i++)
                {
                    if (musicLifecycleObject.getRandomSongs().get(i).getId() == id)
                    {
                        if (musicLifecycleObject.getRandomSongs().size() > i)
                        {
                            musicLifecycleObject.setCurrentId(musicLifecycleObject.getRandomSongs().get(i).getId());
                            musicLifecycleObject.setCurrentPosition(i);
                            mediaThreadRunnable.stop();
                            // The last song's effects and player are released before its player is
                            // replaced; the chosen OnPreparedListener attaches the effects again.
                            mediaEqualizer.releaseFromMediaPlayer();
                            mediaBassBoost.releaseFromMediaPlayer();
                            mediaVirtualizer.releaseFromMediaPlayer();
                            try
                            {
                                // Each song gets a brand-new player; the old one is released first
                                // so that its native resources are freed.
                                if (mediaPlayer != null) mediaPlayer.release();
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // instance is this object, so completion and errors of every
                                // player come back to onCompletion and onError.
                                mediaPlayer.setOnCompletionListener(instance);
                                mediaPlayer.setOnErrorListener(instance);
                                mediaPlayer.setDataSource(musicLifecycleObject.getRandomSongs().get(musicLifecycleObject.getCurrentPosition()).getFullPath());
                                mediaPlayer.setOnPreparedListener(inuirequest ? userRequestedOnPreparedListener : notUserRequestedOnPreparedListener);
                                // prepareAsync returns at once. Until the listener runs, currentId
                                // and currentPosition already name the new song while running
                                // stays false.
                                mediaPlayer.prepareAsync();
                            }
                            catch (Exception ioe)
                            {
                                // If setting up the player throws, for example on a bad path, the
                                // song is dropped from the queue. Because currentId is already -1,
                                // removeSong takes its branch for a song not in play: it removes
                                // the song and posts RESPONSE_REMOVE without starting another.
                                musicLifecycleObject.setRunning(false);
                                musicLifecycleObject.setCurrentPosition(-1);
                                musicLifecycleObject.setCurrentId(-1);
                                removeSong(id, false);
                            }
                        }
                        break;
                    }
                }
            }
            else
            {
                for (int i = 0; i < musicLifecycleObject.getSongs().size(); i++)
                {
                    if (musicLifecycleObject.getSongs().get(i).getId() == id)
                    {
                        if (musicLifecycleObject.getSongs().size() > i)
                        {
                            musicLifecycleObject.setCurrentId(musicLifecycleObject.getSongs().get(i).getId());
                            musicLifecycleObject.setCurrentPosition(i);
                            mediaThreadRunnable.stop();
                            // The last song's effects and player are released before its player is
                            // replaced; the chosen OnPreparedListener attaches the effects again.
                            mediaEqualizer.releaseFromMediaPlayer();
                            mediaBassBoost.releaseFromMediaPlayer();
                            mediaVirtualizer.releaseFromMediaPlayer();
                            try
                            {
                                if (mediaPlayer != null) mediaPlayer.release();
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mediaPlayer.setOnCompletionListener(instance);
                                mediaPlayer.setOnErrorListener(instance);
                                // The path comes from songs at the position just set, which is the
                                // entry found by the search.
                                mediaPlayer.setDataSource(musicLifecycleObject.getSongs().get(musicLifecycleObject.getCurrentPosition()).getFullPath());
                                mediaPlayer.setOnPreparedListener(inuirequest ? userRequestedOnPreparedListener : notUserRequestedOnPreparedListener);
                                mediaPlayer.prepareAsync();
                            }
                            catch (Exception ioe)
                            {
                                // Same fallback as the shuffle branch: state is cleared and the
                                // song is dropped through removeSong.
                                musicLifecycleObject.setRunning(false);
                                musicLifecycleObject.setCurrentPosition(-1);
                                musicLifecycleObject.setCurrentId(-1);
                                removeSong(id, false);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Acts only while running and posts RESPONSE_PAUSE plus a not-playing state. The player and
     * its attached effects are kept, so resume can continue from the same point.
     */
    public void pause()
    {
        if (musicLifecycleObject.isRunning())
        {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
            musicLifecycleObject.setRunning(false);
            applicationServiceCommunication.setEvent(ApplicationServiceCommunication.Event.RESPONSE_PAUSE);
            applicationServiceCommunication.setId(musicLifecycleObject.getCurrentId());
            notificationPlayingStateEvent.setPlaying(false);
            EventBus.getDefault().post(applicationServiceCommunication);
            EventBus.getDefault().post(notificationPlayingStateEvent);
        }
    }

    /**
     * Finds currentId in the active list and aims at the next index. If currentId is not found,
     * for example -1, the target stays 0, the first song. With 3 songs and the current one at 2,
     * the target is 3: repeat OFF returns without change, while any other repeat state wraps to 0.
     */
    public void next()
    {
        int nextposition = 0;

        if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.ON)
        {
            for (int i = 0; i < musicLifecycleObject.getRandomSongs().size(); i++)
            {
                if (musicLifecycleObject.getRandomSongs().get(i).getId() == musicLifecycleObject.getCurrentId())
                {
                    nextposition = i + 1;
                }
            }
        }
        else
        {
            for (int i = 0; i < musicLifecycleObject.getSongs().size(); i++)
            {
                if (musicLifecycleObject.getSongs().get(i).getId() == musicLifecycleObject.getCurrentId())
                {
                    nextposition = i + 1;
                }
            }
        }

        if (musicLifecycleObject.getRepeatState() == MusicLifecycleObject.RepeatState.OFF)
        {
            // Both lists have the same size, so the size of songs bounds the shuffled list as
            // well.
            if (nextposition > musicLifecycleObject.getSongs().size() - 1) return;
        }

        if (nextposition > musicLifecycleObject.getSongs().size() - 1) nextposition = 0;

        int id;

        if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.ON)
        {
            id = musicLifecycleObject.getRandomSongs().get(nextposition).getId();
        }
        else
        {
            id = musicLifecycleObject.getSongs().get(nextposition).getId();
        }

        // Clearing currentId makes playById proceed even when the target is the same song. For
        // example, with a single song and repeat ALL, the target 1 wraps to 0, which has the same
        // id.
        musicLifecycleObject.setCurrentPosition(-1);
        musicLifecycleObject.setCurrentId(-1);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        musicLifecycleObject.setRunning(false);
        playById(id, false);
    }

    /**
     * Mirror of next: aims at the index before currentId in the active list. From position 0 the
     * target is -1: repeat OFF returns, and any other state wraps to the last index, size minus 1.
     * If currentId is not found, the target stays 0.
     */
    public void previous()
    {
        int previousposition = 0;

        if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.ON)
        {
            for (int i = 0; i < musicLifecycleObject.getRandomSongs().size(); i++)
            {
                if (musicLifecycleObject.getRandomSongs().get(i).getId() == musicLifecycleObject.getCurrentId())
                {
                    previousposition = i - 1;
                }
            }
        }
        else
        {
            for (int i = 0; i < musicLifecycleObject.getSongs().size(); i++)
            {
                if (musicLifecycleObject.getSongs().get(i).getId() == musicLifecycleObject.getCurrentId())
                {
                    previousposition = i - 1;
                }
            }
        }

        if (musicLifecycleObject.getRepeatState() == MusicLifecycleObject.RepeatState.OFF)
        {
            if (previousposition < 0) return;
        }

        if (previousposition < 0) previousposition = musicLifecycleObject.getSongs().size() - 1;

        int id;

        if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.ON)
        {
            id = musicLifecycleObject.getRandomSongs().get(previousposition).getId();
        }
        else
        {
            id = musicLifecycleObject.getSongs().get(previousposition).getId();
        }

        // As in next, clearing currentId lets playById start the target even when it has the same
        // id.
        musicLifecycleObject.setCurrentPosition(-1);
        musicLifecycleObject.setCurrentId(-1);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        musicLifecycleObject.setRunning(false);
        playById(id, false);
    }

    /**
     * Moves the entry at index from to index to, and applies the same index move to randomSongs.
     * For example, songs [A, B, C] with from 0 and to 2 becomes [B, C] after the remove and [B, C,
     * A] after the add. Both indices must lie in 0 to size minus 1, or an
     * IndexOutOfBoundsException is thrown. currentPosition is then found again by currentId in the
     * active list.
     */
    public void exchange(int from, int to)
    {
        Song tmpSong = musicLifecycleObject.getSongs().get(from);
        musicLifecycleObject.getSongs().remove(from);
        musicLifecycleObject.getSongs().add(to, tmpSong);

        tmpSong = musicLifecycleObject.getRandomSongs().get(from);
        musicLifecycleObject.getRandomSongs().remove(from);
        musicLifecycleObject.getRandomSongs().add(to, tmpSong);

        if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.OFF)
        {
            for (int i = 0; i < musicLifecycleObject.getSongs().size(); i++)
            {
                if (musicLifecycleObject.getSongs().get(i).getId() == musicLifecycleObject.getCurrentId())
                {
                    musicLifecycleObject.setCurrentPosition(i);
                }
            }
        }
        else
        {
            for (int i = 0; i < musicLifecycleObject.getRandomSongs().size(); i++)
            {
                if (musicLifecycleObject.getRandomSongs().get(i).getId() == musicLifecycleObject.getCurrentId())
                {
                    musicLifecycleObject.setCurrentPosition(i);
                }
            }
        }

        // Announce that the queue order has changed.
        EventBus.getDefault().post(new MusicSortEvent(-1, -1, true));
    }

    /**
     * Pauses a playing player around the seek and starts it again afterwards, leaving a paused one
     * paused. The new position, in MediaPlayer milliseconds, is posted on the reused
     * MusicSeekEvent as RESPONSE_SEEK. Nothing happens while no player exists.
     */
    public void seekAudioToValue(int newposition)
    {
        if (mediaPlayer != null)
        {
            boolean wasplaying = mediaPlayer.isPlaying();
            if (wasplaying) mediaPlayer.pause();
            mediaPlayer.seekTo(newposition);
            if (wasplaying) mediaPlayer.start();
            musicSeekEvent.setEvent(MusicSeekEvent.Event.RESPONSE_SEEK);
            musicSeekEvent.setValue(newposition);
            EventBus.getDefault().post(musicSeekEvent);
        }
    }

    /**
     * Only sends the stop-foreground action to MediaService; in this method the player, effects
     * and queue are left as they are.
     */
    private void releaseAndStop()
    {
        Context context = mediaService.getBaseContext();
        Intent intent = new Intent(context, MediaService.class);
        intent.setAction("com.cythara.bard.mediaservice.stopforeground");
        context.startService(intent);
    }

    /**
     * Tears everything down: stops the progress runnable, replaces the queue with an empty one,
     * then detaches and destroys each effect. Finally it stops and releases the player and nulls
     * the static field. Since the field is static, the player is gone for every MediaManager.
     */
    public void releaseInstance()
    {
        if (mediaThreadRunnable != null) mediaThreadRunnable.stop();
        musicLifecycleObject = new MusicLifecycleObject();
        mediaEqualizer.releaseFromMediaPlayer();
        mediaEqualizer.destroy();
        mediaBassBoost.releaseFromMediaPlayer();
        mediaBassBoost.destroy();
        mediaVirtualizer.releaseFromMediaPlayer();
        mediaVirtualizer.destroy();

        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The progress runnable is stopped and the effects are detached before the repeat-state
     * dispatch. With repeat OFF, the finished song is removed; being the current song, the one
     * that moves into its position starts. For example, finishing A at position 0 of [A, B, C]
     * leaves [B, C] and plays B. CURRENT replays and ALL advances, wrapping.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        mediaThreadRunnable.stop();
        mediaEqualizer.releaseFromMediaPlayer();
        mediaBassBoost.releaseFromMediaPlayer();
        mediaVirtualizer.releaseFromMediaPlayer();

        if (musicLifecycleObject.getRepeatState() == MusicLifecycleObject.RepeatState.OFF)
        {
            removeSong(musicLifecycleObject.getCurrentId(), false);
        }
        else if (musicLifecycleObject.getRepeatState() == MusicLifecycleObject.RepeatState.CURRENT)
        {
            rePlay();
        }
        else if (musicLifecycleObject.getRepeatState() == MusicLifecycleObject.RepeatState.ALL)
        {
            next();
        }
    }

    /**
     * Sends the stop-foreground intent. Returning false tells Android the error was not handled,
     * and MediaPlayer then calls onCompletion on this same object.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        releaseAndStop();
        return false;
    }

    /**
     * Every method reads this field on each call, so a replacement takes effect for the next
     * operation.
     */
    public void setMusicLifecycleObject(MusicLifecycleObject musicLifecycleObject)
    {
        this.musicLifecycleObject = musicLifecycleObject;
    }

    public MusicLifecycleObject getMusicLifecycleObject()
    {
        return musicLifecycleObject;
    }

    public void setMediaEqualizer(MediaEqualizer mediaEqualizer)
    {
        this.mediaEqualizer = mediaEqualizer;
    }

    public MediaEqualizer getMediaEqualizer()
    {
        return mediaEqualizer;
    }

    public void setMediaBassBoost(MediaBassBoost mediaBassBoost)
    {
        this.mediaBassBoost = mediaBassBoost;
    }

    public MediaBassBoost getMediaBassBoost()
    {
        return mediaBassBoost;
    }

    public void setMediaVirtualizer(MediaVirtualizer mediaVirtualizer)
    {
        this.mediaVirtualizer = mediaVirtualizer;
    }

    public MediaVirtualizer getMediaVirtualizer()
    {
        return mediaVirtualizer;
    }

    /**
     * Builds up to four previews of songs other than the current one from a shallow copy of the
     * active list, so the queue itself is not changed. Each round takes the entry at
     * currentPosition (clamped into range), puts it at the front of the result and removes it. For
     * [A, B, C, D, E, F] with current 1 the result is [F, E, D, C]; for [A, B, C] with current 2
     * it is [A, B]. Any exception, such as position -1, returns null.
     */
    public ArrayList<QueuePreview> getPreviews()
    {
        ArrayList<QueuePreview> retval = new ArrayList<>();

        try
        {
            ArrayList<Song> temparray;
            if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.OFF)
                temparray = (ArrayList<Song>) musicLifecycleObject.getSongs().clone();
            else
                temparray = (ArrayList<Song>) musicLifecycleObject.getRandomSongs().clone();

            int currentposition = musicLifecycleObject.getCurrentPosition();
            temparray.remove(currentposition);
            int temparraysize = temparray.size();
            int temparrayindex = currentposition;

            while (retval.size() < 4 && temparraysize > 0)
            {
                if (temparrayindex < 0) temparrayindex = 0;
                if (temparrayindex > temparraysize - 1) temparrayindex = temparraysize - 1;
                QueuePreview preview = new QueuePreview(temparray.get(temparrayindex).getId(), temparray.get(temparrayindex).getAlbum());
                retval.add(0, preview);
                temparray.remove(temparrayindex);
                temparraysize = temparray.size();
            }
        }
        catch (Exception ex)
        {
            retval = null;
        }

        return retval;
    }

    /**
     * Hands the song at currentPosition in the active list to the foreground notification; only
     * the prepared listeners call it.
     */
    private void updateNotificationWithNewSong()
    {
        if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.OFF)
            mediaService.getForegroundNotification().onSongPlayed(musicLifecycleObject.getSongs().get(musicLifecycleObject.getCurrentPosition()));
        else
            mediaService.getForegroundNotification().onSongPlayed(musicLifecycleObject.getRandomSongs().get(musicLifecycleObject.getCurrentPosition()));
    }

    /**
     * Looks up the song's genre and tests whether its normalized name contains each localized
     * preset string, in a fixed order. The first match posts an EqualizerPresetEvent with that
     * branch's preset number, and no match posts nothing. Order decides ties: a name containing
     * two of the strings gets the earlier one.
     */
    private void tryToSetPresetBasedOnSongGenre()
    {
        Song tempsong;
        if (musicLifecycleObject.getShuffleState() == MusicLifecycleObject.ShuffleState.OFF)
            tempsong = musicLifecycleObject.getSongs().get(musicLifecycleObject.getCurrentPosition());
        else
            tempsong = musicLifecycleObject.getRandomSongs().get(musicLifecycleObject.getCurrentPosition());

        if (tempsong != null)
        {
            Genre tempgenre = Config.database.getGenreById(tempsong.getGenre());
            if (tempgenre != null)
            {
                if (tempgenre.getNormalizedName().contains(mediaService.getBaseContext().getResources().getString(R.string.preset_classical)))
                {
                    EventBus.getDefault().post(new EqualizerPresetEvent(1, true));
                }
                else if (tempgenre.getNormalizedName().contains(mediaService.getBaseContext().getResources().getString(R.string.preset_dance)))
                {
                    EventBus.getDefault().post(new EqualizerPresetEvent(2, true));
                }
                else if (tempgenre.getNormalizedName().contains(mediaService.getBaseContext().getResources().getString(R.string.preset_folk)))
                {
                    EventBus.getDefault().post(new EqualizerPresetEvent(4, true));
                }
                else if (tempgenre.getNormalizedName().contains(mediaService.getBaseContext().getResources().getString(R.string.preset_heavy_metal)))
                {
                    EventBus.getDefault().post(new EqualizerPresetEvent(5, true));
                }
                else if (tempgenre.getNormalizedName().contains(mediaService.getBaseContext().getResources().getString(R.string.preset_hip_hop)))
                {
                    EventBus.getDefault().post(new EqualizerPresetEvent(6, true));
                }
                else if (tempgenre.getNormalizedName().contains(mediaService.getBaseContext().getResources().getString(R.string.preset_jazz)))
                {
                    EventBus.getDefault().post(new EqualizerPresetEvent(7, true));
                }
                else if (tempgenre.getNormalizedName().contains(mediaService.getBaseContext().getResources().getString(R.string.preset_pop)))
                {
                    EventBus.getDefault().post(new EqualizerPresetEvent(8, true));
                }
                else if (tempgenre.getNormalizedName().contains(mediaService.getBaseContext().getResources().getString(R.string.preset_rock)))
                {
                    EventBus.getDefault().post(new EqualizerPresetEvent(9, true));
                }
            }
        }
    }

    /**
     * Supplies the Context for intents and resources and the foreground notification.
     */
    private MediaService mediaService;
    /**
     * Holds the queue lists, current id and position, running flag, and shuffle and repeat states.
     */
    private MusicLifecycleObject musicLifecycleObject;
    /**
     * The event objects below are created once, mutated and posted again, so a subscriber that
     * keeps a reference sees later values.
     */
    private MusicPercentValue musicPercentValue;
    private MusicSeekEvent musicSeekEvent;
    private NotificationQueueSizeEvent notificationQueueSizeEvent;
    private NotificationPlayingStateEvent notificationPlayingStateEvent;
    private ApplicationServiceCommunication applicationServiceCommunication;
    /**
     * Polls the player for position and duration; it is started in the prepared listeners, resume
     * and rePlay, and stopped before a player is replaced or when a song completes.
     */
    private MediaThreadRunnable mediaThreadRunnable;
    private MediaEqualizer mediaEqualizer;
    private MediaBassBoost mediaBassBoost;
    private MediaVirtualizer mediaVirtualizer;
    /**
     * Handed to every new player as its completion and error listener.
     */
    private MediaManager instance = this;
    /**
     * Static, so one player is shared across all MediaManager instances; playById replaces it for
     * each song and releaseInstance sets it to null.
     */
    private static MediaPlayer mediaPlayer;
}
