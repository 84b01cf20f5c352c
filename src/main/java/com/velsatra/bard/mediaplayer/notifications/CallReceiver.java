/*
 * Pauses playback when a phone call starts and resumes it when the call ends or is missed, by
 * posting pause and resume requests on the default EventBus. Each callback acts only while
 * MediaService.running and Variables.isCleverIncomingCall() are both true, and clears the flag
 * otherwise. The static activated flag links a start callback to its later end callback, and
 * PhoneCommandsReceiver also reads it.
 */
package com.velsatra.bard.mediaplayer.notifications;

import com.velsatra.bard.core.events.ApplicationServiceCommunication;
import com.velsatra.bard.mediaplayer.MediaService;
import com.velsatra.bard.util.Variables;

import de.greenrobot.event.EventBus;

public class CallReceiver extends BaseCallReceiver
{
    /**
     * Public and static so that other receivers can read it. It is true from a pause made during
     * playback until an end or missed-call callback uses it up, and PhoneCommandsReceiver ignores
     * media buttons while it is true.
     */
    public static boolean activated = false;



    //############################# Calls
    @Override
    protected void onIncomingCallStarted()
    {
        super.onIncomingCallStarted();

        // Outgoing calls below are gated by the same isCleverIncomingCall() setting.
        if(MediaService.running && Variables.isCleverIncomingCall())
        {
            // Set before posting, so the end of the call knows this pause came from the call. It
            // stays false when nothing was playing, so hanging up starts nothing.
            activated = MediaService.isPlaying();
            // The pause is requested even when nothing is playing, so the flag alone decides
            // whether a resume follows.
            EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.REQUEST_PAUSE, -1));
        }
        else
            activated = false;
    }

    @Override
    protected void onOutgoingCallStarted()
    {
        super.onOutgoingCallStarted();

        if(MediaService.running && Variables.isCleverIncomingCall())
        {
            activated = MediaService.isPlaying();
            EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.REQUEST_PAUSE, -1));
        }
        else
            activated = false;
    }

    @Override
    protected void onIncomingCallEnded()
    {
        super.onIncomingCallEnded();

        if(MediaService.running && Variables.isCleverIncomingCall())
        {
            // Clearing the flag before posting means a second end callback for the same call posts
            // no second resume.
            if(activated)
            {
                activated = false;
                EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.REQUEST_RESUME, -1));
            }
        }
        else
            activated = false;
    }

    @Override
    protected void onOutgoingCallEnded()
    {
        super.onOutgoingCallEnded();

        if(MediaService.running && Variables.isCleverIncomingCall())
        {
            if(activated)
            {
                activated = false;
                EventBus.getDefault().post(new ApplicationServiceCommunication(ApplicationServiceCommunication.Event.REQUEST_RESUME, -1));
            }
        }
        else
            activated = false;
    }

    @Override
    protected void onMissedCall()
    {
        super.onMissedCall();

        // A missed call ends a ringing incoming call, so it resumes under the same rule as a
        // hung-up one.
        if(MediaService.running && Variables.isCleverIncomingCall())
        {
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
