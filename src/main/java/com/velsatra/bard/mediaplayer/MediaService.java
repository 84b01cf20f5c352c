/*
 * Runs the player as an Android service whose shared state lives in static fields, so that state
 * stays in the process beyond any one service object. A startforeground intent calls startService,
 * which builds the MediaManager, the notification, the call and headset receivers and the
 * media-button registration once each. It also registers the service on the EventBus and replays
 * events queued by addEventOnMusicServiceQueue, after which intents and bus events drive the
 * MediaManager. The onEvent handlers use mediaManager without a null check, so they rely on
 * startService having run. stopService undoes the registrations, posts the stopped state and stops
 * the service.
 */
package com.velsatra.bard.mediaplayer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import com.velsatra.bard.core.Bard;
import com.velsatra.bard.core.events.ApplicationAddEvent;
import com.velsatra.bard.core.events.ApplicationAddGroupEvent;
import com.velsatra.bard.core.events.ApplicationEqualizerCommunication;
import com.velsatra.bard.core.events.ApplicationPresetCommunication;
import com.velsatra.bard.core.events.ApplicationServiceCommunication;
import com.velsatra.bard.core.events.BassBoostValueEvent;
import com.velsatra.bard.core.events.HeadsetCommandEvent;
import com.velsatra.bard.core.events.MusicLifecycleEvent;
import com.velsatra.bard.core.events.MusicSeekEvent;
import com.velsatra.bard.core.events.MusicSortEvent;
import com.velsatra.bard.core.events.QueuePreviewsEvent;
import com.velsatra.bard.core.events.ServiceStateEvent;
import com.velsatra.bard.core.events.VirtualizationValueEvent;
import com.velsatra.bard.mediaplayer.notifications.CallReceiver;
import com.velsatra.bard.mediaplayer.notifications.ForegroundNotification;
import com.velsatra.bard.mediaplayer.notifications.HeadsetReceiver;
import com.velsatra.bard.mediaplayer.notifications.PhoneCommandsReceiver;
import com.velsatra.bard.util.Debug;
import com.velsatra.bard.util.MusicLifecycleObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MediaService extends Service {
    /**
     * Request code for the close PendingIntent built in the headset close handler; it grows by one
     * on each startforeground intent.
     */
    public static int PENDING_INTENT_INCREMENTAL = 0;
    /**
     * True from startService until stopService sets it false.
     */
    public static boolean running = false;
    private static MediaManager mediaManager;
    private static CallReceiver callReceiver = null;
    private static HeadsetReceiver headsetReceiver = null;
    private static ForegroundNotification foregroundNotification;
    /**
     * Events posted before the service started, or null when nothing is pending; the replay in
     * onStartCommand empties it and sets it back to null, so the next addEventOnMusicServiceQueue
     * call makes a fresh list.
     */
    private static ArrayList<Object> musicServiceQueue;
    /**
     * Non-null while the media button receiver is registered; it guards registering in
     * startService and unregistering in stopService so each happens once.
     */
    private static ComponentName phoneComponentName = null;
    private static AudioManager audioManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean result = false;

        // Actions are matched with contains(), so suffixed actions such as the randomized close
        // action still match. A new action whose text contains an earlier one would be caught by
        // the earlier branch. A null intent or action, as on a restart after the process died,
        // returns START_NOT_STICKY instead of START_STICKY.
        if (intent != null && intent.getAction() != null) {
            // Repeated startforeground intents are harmless: startService only creates what is
            // still null, and the replay loop then finds an empty or null queue.
            if (intent.getAction().contains("com.cythara.bard.mediaservice.startforeground")) {
                startService();

                // Replay the events that were queued before the service was running
                while (musicServiceQueue != null && musicServiceQueue.size() > 0) {
                    // Each pass handles the head and then removes it, so handlers see events in
                    // the order they were queued; only these four types are replayed, and any
                    // other queued object is removed without being handled.
                    if (musicServiceQueue.get(0) instanceof ApplicationServiceCommunication) {
                        onEvent((ApplicationServiceCommunication) musicServiceQueue.get(0));
                    } else if (musicServiceQueue.get(0) instanceof ApplicationAddEvent) {
                        onEvent((ApplicationAddEvent) musicServiceQueue.get(0));
                    } else if (musicServiceQueue.get(0) instanceof ApplicationAddGroupEvent) {
                        onEvent((ApplicationAddGroupEvent) musicServiceQueue.get(0));
                    } else if (musicServiceQueue.get(0) instanceof MusicLifecycleEvent) {
                        onEvent((MusicLifecycleEvent) musicServiceQueue.get(0));
                    }

                    musicServiceQueue.remove(0);
                }

                musicServiceQueue = null;
                // Bumping the counter gives PendingIntents built after this start a request code
                // different from those built before it.
                ++PENDING_INTENT_INCREMENTAL;
            } else if (intent.getAction().contains("com.cythara.bard.mediaservice.prev")) {
                mediaManager.previous();
            } else if (intent.getAction().contains("com.cythara.bard.mediaservice.play")) {
                // Acts as a toggle: pauses when the lifecycle object reports playback running,
                // otherwise resumes.
                if (mediaManager.getMusicLifecycleObject().isRunning()) {
                    mediaManager.pause();
                } else {
                    mediaManager.resume();
                }
            } else if (intent.getAction().contains("com.cythara.bard.mediaservice.next")) {
                mediaManager.next();
            } else if (intent.getAction().contains("com.cythara.bard.mediaservice.close") || intent.getAction().contains("com.cythara.bard.mediaservice.stopforeground")) {
                // Both close and stopforeground end in the full teardown; the close action may
                // carry a random suffix, built in the headset close handler.
                stopService();
            }

            // Any non-null action, even one matching no branch, yields START_STICKY.
            result = true;
        }

        if (result) {
            return Service.START_STICKY;
        } else {
            return Service.START_NOT_STICKY;
        }
    }

    /**
     * Each resource is created and registered only when its static field is null, so calling this
     * again while running does not register receivers twice; a MediaManager from an earlier run is
     * reused, since stopService releases it without clearing the field.
     */
    public void startService() {
        if (mediaManager == null) {
            mediaManager = new MediaManager(this);
        }

        running = true;

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (foregroundNotification == null) {
            foregroundNotification = new ForegroundNotification(this);
            foregroundNotification.start();
        }

        if (callReceiver == null) {
            callReceiver = new CallReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PHONE_STATE");
            filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
            this.registerReceiver(callReceiver, filter);
        }

        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            this.registerReceiver(headsetReceiver, filter);
        }

        // The audio manager has to exist before the media button registration below, which calls
        // it.
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        if (phoneComponentName == null) {
            phoneComponentName = new ComponentName(this.getPackageName(), PhoneCommandsReceiver.class.getName());
            audioManager.registerMediaButtonEventReceiver(phoneComponentName);
        }

        // Posted last, once all receivers and the bus registration are in place.
        EventBus.getDefault().post(new ServiceStateEvent(true));
    }

    /**
     * Reverses startService: receivers are unregistered and their fields and activated flags
     * cleared so a later startService registers them again; running goes false before the
     * MediaManager is released and the stopped state is posted.
     */
    public void stopService() {
        // audioManager is cleared only here, together with the component name, so startService
        // fetches it again next time.
        if (this.phoneComponentName != null && audioManager != null) {
            audioManager.unregisterMediaButtonEventReceiver(phoneComponentName);
            this.phoneComponentName = null;
            this.audioManager = null;
        }

        if (headsetReceiver != null) {
            this.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
            HeadsetReceiver.activated = false;
        }

        if (callReceiver != null) {
            this.unregisterReceiver(callReceiver);
            callReceiver = null;
            CallReceiver.activated = false;
        }

        if (foregroundNotification != null) {
            foregroundNotification.stop();
            foregroundNotification = null;
        }

        running = false;

        if (mediaManager != null) {
            mediaManager.releaseInstance();
        }

        EventBus.getDefault().post(new ServiceStateEvent(false));

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // stopSelf ends the service regardless of how many start requests came before.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns null.
        return null;
    }

    /**
     * Handles request events; the responses this method posts are delivered back to it by the bus
     * too, but no case matches a RESPONSE_ event, so they fall through unhandled.
     */
    public void onEvent(ApplicationServiceCommunication applicationServiceCommunication) {
        switch (applicationServiceCommunication.getEvent()) {
            case REQUEST_REMOVE:
                Debug.log("@@@ REMOVE REQUESTED FROM USER : " + applicationServiceCommunication.getId());
                mediaManager.removeSong(applicationServiceCommunication.getId(), true);
                break;
            case REQUEST_PLAY:
                mediaManager.playById(applicationServiceCommunication.getId(), true);
                break;
            case REQUEST_RESUME:
                mediaManager.resume();
                break;
            case REQUEST_PAUSE:
                mediaManager.pause();
                break;
            case REQUEST_CHANGE_SHUFFLE_STATE:
                // Id 0 turns shuffle off and 1 turns it on, and the response echoes the id; any
                // other id changes nothing and sends no response.
                if (applicationServiceCommunication.getId() == 0) {
                    mediaManager.getMusicLifecycleObject().setShuffleState(MusicLifecycleObject.ShuffleState.OFF);
                    EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.RESPONSE_CHANGE_SHUFFLE_STATE, 0));
                } else if (applicationServiceCommunication.getId() == 1) {
                    mediaManager.getMusicLifecycleObject().setShuffleState(MusicLifecycleObject.ShuffleState.ON);
                    EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.RESPONSE_CHANGE_SHUFFLE_STATE, 1));
                }
                break;
            case REQUEST_CHANGE_REPEAT_STATE:
                // The id selects the repeat mode, 0 OFF, 1 CURRENT, 2 ALL, each echoed in the
                // response; other ids are ignored.
                if (applicationServiceCommunication.getId() == 0) {
                    mediaManager.getMusicLifecycleObject().setRepeatState(MusicLifecycleObject.RepeatState.OFF);
                    EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.RESPONSE_CHANGE_REPEAT_STATE, 0));
                } else if (applicationServiceCommunication.getId() == 1) {
                    mediaManager.getMusicLifecycleObject().setRepeatState(MusicLifecycleObject.RepeatState.CURRENT);
                    EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.RESPONSE_CHANGE_REPEAT_STATE, 1));
                } else if (applicationServiceCommunication.getId() == 2) {
                    mediaManager.getMusicLifecycleObject().setRepeatState(MusicLifecycleObject.RepeatState.ALL);
                    EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.RESPONSE_CHANGE_REPEAT_STATE, 2));
                }
                break;
            case REQUEST_NEXT:
                mediaManager.next();
                break;
            case REQUEST_PREVIOUS:
                mediaManager.previous();
                break;
        }
    }

    /**
     * Band requests 0 to 4 set that band only while the equalizer is enabled and are otherwise
     * dropped; REQUEST_ALL is passed on whether or not it is enabled.
     */
    public void onEvent(ApplicationEqualizerCommunication applicationEqualizerCommunication) {
        switch (applicationEqualizerCommunication.getEvent()) {
            case REQUEST_0:
                if (mediaManager.getMediaEqualizer().isEnabled()) {
                    mediaManager.getMediaEqualizer().setValue(0, applicationEqualizerCommunication.getValue());
                }
                break;
            case REQUEST_1:
                if (mediaManager.getMediaEqualizer().isEnabled()) {
                    mediaManager.getMediaEqualizer().setValue(1, applicationEqualizerCommunication.getValue());
                }
                break;
            case REQUEST_2:
                if (mediaManager.getMediaEqualizer().isEnabled()) {
                    mediaManager.getMediaEqualizer().setValue(2, applicationEqualizerCommunication.getValue());
                }
                break;
            case REQUEST_3:
                if (mediaManager.getMediaEqualizer().isEnabled()) {
                    mediaManager.getMediaEqualizer().setValue(3, applicationEqualizerCommunication.getValue());
                }
                break;
            case REQUEST_4:
                if (mediaManager.getMediaEqualizer().isEnabled()) {
                    mediaManager.getMediaEqualizer().setValue(4, applicationEqualizerCommunication.getValue());
                }
                break;
            case REQUEST_ALL:
                mediaManager.getMediaEqualizer().onAllRequested();
                break;
        }
    }

    /**
     * The preset goes straight to the equalizer, with no check of whether it is enabled.
     */
    public void onEvent(ApplicationPresetCommunication applicationPresetCommunication) {
        if (applicationPresetCommunication != null) {
            mediaManager.getMediaEqualizer().setPreset(applicationPresetCommunication.getPreset());
        }
    }

    public void onEvent(ApplicationAddEvent applicationAddEvent) {
        // An id of -1, or an event not flagged for the service only, is ignored.
        if (applicationAddEvent != null && applicationAddEvent.getId() != -1 && applicationAddEvent.isForServiceOnly()) {
            mediaManager.addSong(applicationAddEvent.getId());
        }
    }

    public void onEvent(ApplicationAddGroupEvent applicationAddGroupEvent) {
        // A null id list is ignored; the other checks match the single-song handler.
        if (applicationAddGroupEvent != null && applicationAddGroupEvent.getIds() != null && applicationAddGroupEvent.isForServiceOnly()) {
            mediaManager.addSongGroup(applicationAddGroupEvent.getIds());
        }
    }

    public void onEvent(MusicSeekEvent musicSeekEvent) {
        if (musicSeekEvent != null) {
            switch (musicSeekEvent.getEvent()) {
                // Only seek requests act; the value is passed to MediaManager unchanged.
                case REQUEST_SEEK:
                    mediaManager.seekAudioToValue(musicSeekEvent.getValue());
                    break;
            }
        }
    }

    public void onEvent(MusicLifecycleEvent musicLifecycleEvent) {
        if (musicLifecycleEvent != null) {
            switch (musicLifecycleEvent.getState()) {
                // Replies with the current lifecycle object; the reply also reaches this handler,
                // but only REQUEST_INFO_FIRST is acted on.
                case REQUEST_INFO_FIRST:
                    EventBus.getDefault().post(new MusicLifecycleEvent(MusicLifecycleEvent.State.RESPONSE_INFO_FIRST, mediaManager.getMusicLifecycleObject()));
                    break;
            }
        }
    }

    public void onEvent(MusicSortEvent musicSortEvent) {
        if (musicSortEvent != null) {
            // Only requests swap the from and to positions; responses are skipped.
            if (!musicSortEvent.isResponse()) {
                mediaManager.exchange(musicSortEvent.getFrom(), musicSortEvent.getTo());
            }
        }
    }

    public void onEvent(QueuePreviewsEvent queuePreviewsEvent) {
        // Only REQUEST is answered, so the RESPONSE posted here, which the bus also delivers to
        // this method, does not trigger another reply.
        if (queuePreviewsEvent != null && queuePreviewsEvent.getEvent() == QueuePreviewsEvent.Event.REQUEST) {
            EventBus.getDefault().post(new QueuePreviewsEvent(QueuePreviewsEvent.Event.RESPONSE, mediaManager.getPreviews()));
        }
    }

    public void onEvent(HeadsetCommandEvent headsetCommandEvent) {
        if (headsetCommandEvent != null) {
            switch (headsetCommandEvent.getEvent()) {
                case REQUEST_NEXT:
                    mediaManager.next();
                    break;
                case REQUEST_PREVIOUS:
                    mediaManager.previous();
                    break;
                case REQUEST_PLAY:
                    mediaManager.resume();
                    break;
                case REQUEST_PAUSE:
                    mediaManager.pause();
                    break;
                // Stop is a pause followed by a seek to position 0.
                case REQUEST_STOP:
                    mediaManager.pause();
                    mediaManager.seekAudioToValue(0);
                    break;
                // Close is routed through a PendingIntent to this service, so it reaches the close
                // branch of onStartCommand and runs stopService there; the random suffix still
                // matches contains, and a cancelled PendingIntent is ignored, leaving the service
                // running.
                case REQUEST_CLOSE:
                    try {
                        Intent notificationIntent = new Intent(this, MediaService.class);
                        notificationIntent.setAction("com.cythara.bard.mediaservice.close" + Math.random());
                        PendingIntent closeIntent = PendingIntent.getService(this, PENDING_INTENT_INCREMENTAL, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        closeIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                    break;
                case REQUEST_PLAY_PAUSE:
                    // Toggles in the same way as the play action in onStartCommand.
                    if (mediaManager.getMusicLifecycleObject().isRunning()) {
                        mediaManager.pause();
                    } else {
                        mediaManager.resume();
                    }
                    break;
            }
        }
    }

    /**
     * The event value goes to the bass boost unchanged.
     */
    public void onEvent(BassBoostValueEvent bassBoostValueEvent) {
        if (bassBoostValueEvent != null) {
            mediaManager.getMediaBassBoost().setValue(bassBoostValueEvent.getValue());
        }
    }

    /**
     * The event value becomes the strength directly; MediaVirtualizer ignores it while no effect
     * is attached.
     */
    public void onEvent(VirtualizationValueEvent virtualizationValueEvent) {
        if (virtualizationValueEvent != null) {
            mediaManager.getMediaVirtualizer().setValue(virtualizationValueEvent.getValue());
        }
    }

    /**
     * Sends the startforeground action, which onStartCommand turns into startService and the queue
     * replay.
     */
    public static void startMediaQueueService(Bard bard) {
        Intent intent = new Intent(bard, MediaService.class);
        intent.setAction("com.cythara.bard.mediaservice.startforeground");
        bard.startService(intent);
    }

    /**
     * Stopping also goes through startService so the intent reaches onStartCommand; if the service
     * was not running, it is created and then torn down at once.
     */
    public static void stopMediaQueueService(Bard bard) {
        Intent intent = new Intent(bard, MediaService.class);
        intent.setAction("com.cythara.bard.mediaservice.stopforeground");
        bard.startService(intent);
    }

    /**
     * Collects events for replay at the next startforeground intent; events added after a start
     * stay queued until another start intent arrives.
     */
    public static void addEventOnMusicServiceQueue(Object baseEvent) {
        if (musicServiceQueue == null) {
            musicServiceQueue = new ArrayList<>();
        }

        musicServiceQueue.add(baseEvent);
    }

    /**
     * True while a song plays, false while paused. Only valid while the service is running.
     */
    public static boolean isPlaying() {
        return mediaManager.getMusicLifecycleObject().isRunning();
    }

    /**
     * Returns the shared notification, or null before startService and after stopService.
     */
    public ForegroundNotification getForegroundNotification() {
        return foregroundNotification;
    }
}
