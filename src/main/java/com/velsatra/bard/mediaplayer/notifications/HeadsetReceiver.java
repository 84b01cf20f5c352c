/*
 * Pauses playback when headphones are unplugged and resumes it when they are plugged back in, but
 * only while MediaService.running and Variables.isCleverHeadphones() are true. The static
 * activated flag records whether music was playing at the moment of unplugging. Plugging in posts
 * a resume only when the flag is set, and clears it first so there is no repeat.
 * PhoneCommandsReceiver reads the flag.
 */
package com.velsatra.bard.mediaplayer.notifications;

import com.velsatra.bard.core.events.ApplicationServiceCommunication;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

public class HeadsetReceiver extends BaseHeadsetReceiver
{
    public static boolean activated = false;



    //############################# Headphones
    @Override
    protected void onHeadphonesUnplugged()
    {
        super.onHeadphonesUnplugged();

        if(MediaService.running && Variables.isCleverHeadphones())
        {
            activated = MediaService.isPlaying();
            EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.REQUEST_PAUSE, -1));
        }
        else
            activated = false;
    }

    @Override
    protected void onHeadphonesPlugged()
    {
        super.onHeadphonesPlugged();

        if(MediaService.running && Variables.isCleverHeadphones())
        {
            // If nothing was playing at unplug time, plugging back in starts nothing.
            if(activated)
            {
                activated = false;
                EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.REQUEST_RESUME, -1));
            }
        }
        else
            activated = false;
    }
}
