/*
 * Turns media-button broadcasts into HeadsetCommandEvent requests on the default EventBus. A press
 * is accepted only if it is a key-down, comes at least 500 ms after the last accepted press, and
 * neither CallReceiver.activated nor HeadsetReceiver.activated is set. An accepted press updates
 * the shared timestamp, posts the request mapped from its key code, and aborts the broadcast.
 */
package com.velsatra.bard.mediaplayer.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.velsatra.bard.core.events.HeadsetCommandEvent;
import com.velsatra.bard.util.Debug;

import de.greenrobot.event.EventBus;

public class PhoneCommandsReceiver extends BroadcastReceiver
{
    /**
     * The throttle window in milliseconds. For example, with the last accepted press at t=1000, a
     * press at 1400 is ignored (400 < 500) and one at 1500 is accepted.
     */
    private static final long commandTimeInterval = 500;
    /**
     * Static so it persists across receiver instances within the process. It starts at 0, so the
     * first press always clears the window.
     */
    private static long lastReceivedCommandTime = 0;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if(Intent.ACTION_MEDIA_BUTTON.equals(action))
        {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Only key-down passes, so the key-up of the same press does not send a second
            // command.
            if(event == null)
                Debug.log("EVENT RECEIVED IS NULL : IGNORED");
            else if(event.getAction() != KeyEvent.ACTION_DOWN)
                Debug.log("EVENT RECEIVED IS NOT A KEY DOWN : IGNORED");
            else if(System.currentTimeMillis() - lastReceivedCommandTime < commandTimeInterval)
                Debug.log("EVENT RECEIVED TOO EARLY : IGNORED");
            else if(CallReceiver.activated || HeadsetReceiver.activated)
                Debug.log("EVENT RECEIVED DURING CALL OR WITHOUT HEADPHONES : IGNORED");
            else
            {
                // Only accepted presses move the timestamp, so ignored presses do not extend the
                // window. It is set before the switch, so key codes the switch does not map also
                // start the window.
                lastReceivedCommandTime = System.currentTimeMillis();

                Debug.log("EVENT KEY CODE : " + KeyEvent.keyCodeToString(event.getKeyCode()));

                switch(event.getKeyCode())
                {
                    // The single button on wired headsets arrives as HEADSETHOOK and is treated as
                    // play/pause.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        EventBus.getDefault().post(new HeadsetCommandEvent(HeadsetCommandEvent.Event.REQUEST_PLAY_PAUSE));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        EventBus.getDefault().post(new HeadsetCommandEvent(HeadsetCommandEvent.Event.REQUEST_STOP));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        EventBus.getDefault().post(new HeadsetCommandEvent(HeadsetCommandEvent.Event.REQUEST_NEXT));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        EventBus.getDefault().post(new HeadsetCommandEvent(HeadsetCommandEvent.Event.REQUEST_PREVIOUS));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        EventBus.getDefault().post(new HeadsetCommandEvent(HeadsetCommandEvent.Event.REQUEST_PAUSE));
                        break;
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        EventBus.getDefault().post(new HeadsetCommandEvent(HeadsetCommandEvent.Event.REQUEST_MUTE));
                        break;
                    case KeyEvent.KEYCODE_MUSIC:
                        EventBus.getDefault().post(new HeadsetCommandEvent(HeadsetCommandEvent.Event.REQUEST_MUSIC));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_CLOSE:
                        EventBus.getDefault().post(new HeadsetCommandEvent(HeadsetCommandEvent.Event.REQUEST_CLOSE));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_EJECT:
                        EventBus.getDefault().post(new HeadsetCommandEvent(HeadsetCommandEvent.Event.REQUEST_EJECT));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        EventBus.getDefault().post(new HeadsetCommandEvent(HeadsetCommandEvent.Event.REQUEST_PLAY));
                        break;
                }

                // For an ordered broadcast, this keeps lower-priority receivers from getting the
                // press. It runs for every accepted press, including unmapped key codes.
                abortBroadcast();
            }
        }
    }
}
