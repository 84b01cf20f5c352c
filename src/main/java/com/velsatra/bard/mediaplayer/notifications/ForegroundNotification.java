/*
 * Builds and keeps up to date the ongoing notification that holds MediaService in the foreground.
 * It has a compact and an expanded RemoteViews layout, and each has previous, play/pause, next and
 * close buttons wired to PendingIntents that start MediaService with their own actions. The
 * constructor prepares everything. start() then promotes the service with this notification and
 * registers for EventBus events, and stop() unregisters and cancels it. In between, the onEvent
 * handlers map bus events to MediaHandler callbacks, which change the shared RemoteViews in place
 * and call notifyChanges() to repost the same Notification object.
 */
package com.velsatra.bard.mediaplayer.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.velsatra.bard.R;
import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.ApplicationServiceCommunication;
import com.velsatra.bard.core.events.NotificationPlayingStateEvent;
import com.velsatra.bard.core.events.NotificationQueueSizeEvent;
import com.velsatra.bard.core.events.ServiceStateEvent;
import com.velsatra.bard.core.fragments.queue.QueueData;
import com.velsatra.bard.database.rawdata.Album;
import com.velsatra.bard.database.rawdata.Artist;
import com.velsatra.bard.database.rawdata.Song;
import com.velsatra.bard.mediaplayer.MediaActions;
import com.velsatra.bard.mediaplayer.MediaHandler;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.util.Config;
import com.velsatra.bard.util.Debug;
import com.velsatra.bard.util.MusicLifecycleObject;

import de.greenrobot.event.EventBus;

public class ForegroundNotification implements MediaHandler
{
    //############################# VARIABLES
    private MediaService mediaService;
    private int currentId = -1;
    /**
     * The single Notification reused by start() and by every notifyChanges(); its views are
     * changed in place rather than rebuilt.
     */
    private Notification notification;
    private NotificationManager notificationManager;

    private PendingIntent callActivityIntent;
    private PendingIntent previousIntent;
    private PendingIntent playIntent;
    private PendingIntent nextIntent;
    private PendingIntent closeIntent;

    private RemoteViews remoteViewSmall;
    private RemoteViews remoteViewBig;

    /**
     * Caches of what is currently shown; -1 and null mean nothing yet, so the first song fills
     * every field.
     */
    private int lastSongId = -1;
    private String lastImagePath = null;
    private String lastArtistAlbum = null;




    //############################# CONSTRUCTOR
    public ForegroundNotification(final MediaService mediaService)
    {
        this.mediaService = mediaService;
        currentId = -1;

        // CALL ACTIVITY INTENT
        Intent notificationIntent = new Intent(mediaService, Bard.class);
        // The action is part of Intent matching, so a distinct action keeps each PendingIntent
        // separate even though all five share one request code and FLAG_UPDATE_CURRENT. The random
        // suffix also keeps the actions of different instances apart.
        notificationIntent.setAction("com.cythara.bard.mediaservice.main" + Math.random());
        // Tapping reuses an existing Bard activity by clearing what sits above it, instead of
        // stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callActivityIntent = PendingIntent.getActivity(mediaService, MediaService.PENDING_INTENT_INCREMENTAL, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // PREVIOUS INTENT
        Intent prevServiceIntent = new Intent(mediaService, MediaService.class);
        prevServiceIntent.setAction("com.cythara.bard.mediaservice.prev" + Math.random());
        previousIntent = PendingIntent.getService(mediaService, MediaService.PENDING_INTENT_INCREMENTAL, prevServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // PLAY INTENT
        Intent playServiceIntent = new Intent(mediaService, MediaService.class);
        playServiceIntent.setAction("com.cythara.bard.mediaservice.play" + Math.random());
        playIntent = PendingIntent.getService(mediaService, MediaService.PENDING_INTENT_INCREMENTAL, playServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // NEXT INTENT
        Intent nextServiceIntent = new Intent(mediaService, MediaService.class);
        nextServiceIntent.setAction("com.cythara.bard.mediaservice.next" + Math.random());
        nextIntent = PendingIntent.getService(mediaService, MediaService.PENDING_INTENT_INCREMENTAL, nextServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // CLOSE INTENT
        Intent closeServiceIntent = new Intent(mediaService, MediaService.class);
        closeServiceIntent.setAction("com.cythara.bard.mediaservice.close" + Math.random());
        closeIntent = PendingIntent.getService(mediaService, MediaService.PENDING_INTENT_INCREMENTAL, closeServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager)mediaService.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the body opens the app. Ongoing, together with FLAG_NO_CLEAR set below, stops
        // the user from dismissing it.
        notification = new NotificationCompat.Builder(mediaService)
                .setContentIntent(callActivityIntent)
                .setSmallIcon(R.drawable.white)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .build();

        remoteViewSmall = new RemoteViews(mediaService.getPackageName(), R.layout.notification_ui_service_small);
        remoteViewBig = new RemoteViews(mediaService.getPackageName(), R.layout.notification_ui_service_big);

        remoteViewSmall.setOnClickPendingIntent(R.id.previous, previousIntent);
        remoteViewSmall.setOnClickPendingIntent(R.id.play_pause, playIntent);
        remoteViewSmall.setOnClickPendingIntent(R.id.next, nextIntent);
        remoteViewSmall.setOnClickPendingIntent(R.id.close, closeIntent);

        remoteViewBig.setOnClickPendingIntent(R.id.previous, previousIntent);
        remoteViewBig.setOnClickPendingIntent(R.id.play_pause, playIntent);
        remoteViewBig.setOnClickPendingIntent(R.id.next, nextIntent);
        remoteViewBig.setOnClickPendingIntent(R.id.close, closeIntent);

        // Both layouts get the same click intents above, so every update below writes to both of
        // them.
        notification.contentView = remoteViewSmall;
        notification.bigContentView = remoteViewBig;
        notification.flags |= Notification.FLAG_NO_CLEAR;
    }



    //############################# START - STOP
    public void start()
    {
        // The same FOREGROUND_SERVICE id is used by notifyChanges() and stop(), so they update and
        // cancel exactly this notification.
        this.mediaService.startForeground(MediaActions.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);

        // The guard avoids a second registration when start() runs more than once.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    public void stop()
    {
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        notificationManager.cancel(MediaActions.NOTIFICATION_ID.FOREGROUND_SERVICE);
    }



    //############################# CURRENT STATE
    public void notifyChanges()
    {
        Debug.log("@@ NOTIFICATION UPDATE CALLED !!!");
        // Reposting pushes all RemoteViews changes made since the last call, because the views are
        // the ones attached to this Notification.
        notificationManager.notify(MediaActions.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
    }



    //############################# EVENTS
    public void onEvent(final ApplicationServiceCommunication applicationServiceCommunication)
    {
        // EventBus delivers to these handlers by the onEvent method name and parameter type.
        switch(applicationServiceCommunication.getEvent())
        {
            case RESPONSE_PLAY:
                onSongPlayed(applicationServiceCommunication.getId());
                // a newly played song is also playing, so fall through
            case RESPONSE_RESUME:
                onPlayingStateChanged(true);
                break;
            case RESPONSE_PAUSE:
                onPlayingStateChanged(false);
                break;
            case RESPONSE_REMOVE:
                onSongRemoved(applicationServiceCommunication.getId());
                break;
            case RESPONSE_CHANGE_REPEAT_STATE:
                // The id encodes the state: 0 gives OFF, 1 gives CURRENT, and any other value, for
                // example 2, gives ALL. The handler is empty, so the notification does not change.
                onRepeatStateChanged(applicationServiceCommunication.getId() == 0 ? MusicLifecycleObject.RepeatState.OFF : (applicationServiceCommunication.getId() == 1 ? MusicLifecycleObject.RepeatState.CURRENT : MusicLifecycleObject.RepeatState.ALL));
                break;
            case RESPONSE_CHANGE_SHUFFLE_STATE:
                // 0 gives OFF and any other id gives ON. This handler is empty as well.
                onShuffleStateChanged(applicationServiceCommunication.getId() == 0 ? MusicLifecycleObject.ShuffleState.OFF : MusicLifecycleObject.ShuffleState.ON);
        }

    }

    public void onEvent(NotificationQueueSizeEvent notificationQueueSizeEvent)
    {
        if(notificationQueueSizeEvent != null)
            onQueueSizeChanged(notificationQueueSizeEvent.getNewPosition(), notificationQueueSizeEvent.getNewSize());
    }

    public void onEvent(NotificationPlayingStateEvent notificationPlayingStateEvent)
    {
        if(notificationPlayingStateEvent != null)
            onPlayingStateChanged(notificationPlayingStateEvent.isPlaying());
    }

    public void onEvent(ServiceStateEvent serviceStateEvent)
    {
        if(serviceStateEvent != null)
        {
            // A false state calls stop(), which unregisters this object, so no later events arrive
            // until start() is called again.
            if(!serviceStateEvent.getState())
                stop();
        }
    }



    @Override
    public void onPlayingStateChanged(boolean playing)
    {
        // If setting the icon throws, the play icon is written as a fallback.
        try
        {
            if(playing)
            {
                remoteViewSmall.setImageViewResource(R.id.play_pause, R.drawable.pause);
                remoteViewBig.setImageViewResource(R.id.play_pause, R.drawable.pause);
            }
            else
            {
                remoteViewSmall.setImageViewResource(R.id.play_pause, R.drawable.play);
                remoteViewBig.setImageViewResource(R.id.play_pause, R.drawable.play);
            }
        }
        catch (Exception e)
        {
            remoteViewSmall.setImageViewResource(R.id.play_pause, R.drawable.play);
            remoteViewBig.setImageViewResource(R.id.play_pause, R.drawable.play);
        }

        notifyChanges();
    }

    @Override
    public boolean onSongRemoved(int position)
    {
        // A removal leaves the notification untouched.
        return false;
    }

    @Override
    public boolean onSongAdded(QueueData queueData)
    {
        return false;
    }

    @Override
    public void onSongPlayed(int songId)
    {
        // An id that is already shown skips the database lookup and the repost. A lookup that
        // returns null is ignored by the overload below.
        if (lastSongId!=songId)
            onSongPlayed(Config.database.getSongById(songId));
    }

    public void onSongPlayed(Song song)
    {
        if (song != null)
        {
            // The id is stored before the views are set, so the same song is skipped later even if
            // a view update fails.
            lastSongId = song.getId();


            try
            {
                remoteViewSmall.setTextViewText(R.id.song_title, song.getName());
                remoteViewBig.setTextViewText(R.id.song_title, song.getName());
            }
            catch (Exception e)
            {
                remoteViewSmall.setTextViewText(R.id.song_title, "Unknown");
                remoteViewBig.setTextViewText(R.id.song_title, "Unknown");
            }


            Album album = Config.database.getAlbumById(song.getAlbum());
            Artist artist = Config.database.getArtistById(song.getArtist());

            // Art is reloaded only when the path changes. A missing album or a null path leaves
            // the previous image in place.
            if(album != null && album.getAlbumArtPath() != null && (lastImagePath == null || !lastImagePath.equals(album.getAlbumArtPath())))
            {
                lastImagePath = album.getAlbumArtPath();

                try
                {
                    remoteViewSmall.setImageViewUri(R.id.song_image, Uri.parse(album.getAlbumArtPath()));
                    remoteViewBig.setImageViewUri(R.id.song_image, Uri.parse(album.getAlbumArtPath()));
                }
                catch (Exception e)
                {
                    remoteViewSmall.setImageViewBitmap(R.id.song_image, null);
                    remoteViewBig.setImageViewBitmap(R.id.song_image, null);
                    // Storing "" instead of the failing path means the same path is tried again
                    // next time, because "" never equals it.
                    lastImagePath = "";
                }
            }

            // SET NEW ARTIST + ALBUM
            String artistAlbum;
            // For example, artist "A" and album "B" give "A | B"; only the artist gives "A"; only
            // the album gives "B"; and neither gives "Unknown".
            if(album != null && artist != null && album.getName() != null && artist.getName() != null)
                artistAlbum = artist.getName() + (" | " + album.getName());
            else if(artist != null && artist.getName() != null)
                artistAlbum = artist.getName();
            else if(album != null && album.getName() != null)
                artistAlbum = album.getName();
            else
                artistAlbum = "Unknown";

            // The text is set only when it differs from what is shown.
            if(lastArtistAlbum == null || !lastArtistAlbum.equals(artistAlbum))
            {
                lastArtistAlbum = artistAlbum;

                try
                {
                    remoteViewSmall.setTextViewText(R.id.song_artist_album, lastArtistAlbum);
                    remoteViewBig.setTextViewText(R.id.song_artist_album, lastArtistAlbum);
                }
                catch (Exception e)
                {
                    remoteViewSmall.setTextViewText(R.id.song_artist_album, "Unknown");
                    remoteViewBig.setTextViewText(R.id.song_artist_album, "Unknown");
                    // Resetting to null forces the text to be set again on the next song.
                    lastArtistAlbum = null;
                }
            }

            // The repost happens only for a non-null song.
            notifyChanges();
        }
    }

    @Override
    public void onRepeatStateChanged(MusicLifecycleObject.RepeatState state)
    {

    }

    @Override
    public void onShuffleStateChanged(MusicLifecycleObject.ShuffleState state)
    {

    }

    @Override
    public void onQueueSizeChanged(int currentPosition, int size)
    {
        try
        {
            // For example, position 3 and size 10 show "3/10". Whether the position counts from 0
            // or 1 is decided by the sender.
            remoteViewSmall.setTextViewText(R.id.queue_size_text, currentPosition + "/" + size);
            remoteViewBig.setTextViewText(R.id.queue_size_text, currentPosition + "/" + size);
        }
        catch (Exception e)
        {
            remoteViewSmall.setTextViewText(R.id.queue_size_text, "");
            remoteViewBig.setTextViewText(R.id.queue_size_text, "");
            // On failure the counter is emptied and the artist/album cache is reset, so that text
            // is rewritten on the next song.
            lastArtistAlbum = null;
        }

        notifyChanges();
    }
}
