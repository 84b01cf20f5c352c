package com.velsatra.bard.mediaplayer.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.velsatra.bard.util.Debug;

/**
 * Turns PHONE_STATE broadcasts into call start, end and missed-call hooks. Ringing starts an
 * incoming call; going off hook from idle starts an outgoing one; going idle ends the call, or
 * reports a missed call if it was still ringing.
 */
public abstract class BaseCallReceiver extends BroadcastReceiver
{
    /**
     * Static because each broadcast may reach a new receiver object.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean incoming = false;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // NEW_OUTGOING_CALL carries no call state. The OFF_HOOK state that follows it starts the
        // outgoing call.
        if(!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
            return;

        String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        int state;
        if(TelephonyManager.EXTRA_STATE_RINGING.equals(extra))
            state = TelephonyManager.CALL_STATE_RINGING;
        else if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extra))
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        else if(TelephonyManager.EXTRA_STATE_IDLE.equals(extra))
            state = TelephonyManager.CALL_STATE_IDLE;
        else
            return;

        // The same state may be broadcast more than once.
        if(state == lastState)
            return;

        switch(state)
        {
            case TelephonyManager.CALL_STATE_RINGING:
                incoming = true;
                onIncomingCallStarted();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off hook after ringing is an answered incoming call, which has already started.
                if(lastState == TelephonyManager.CALL_STATE_IDLE)
                {
                    incoming = false;
                    onOutgoingCallStarted();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if(lastState == TelephonyManager.CALL_STATE_RINGING)
                    onMissedCall();
                else if(incoming)
                    onIncomingCallEnded();
                else
                    onOutgoingCallEnded();
                break;
        }
        lastState = state;
    }

    protected void onIncomingCallStarted()
    {
        Debug.log("INCOMING CALL STARTED");
    }

    protected void onOutgoingCallStarted()
    {
        Debug.log("OUTGOING CALL STARTED");
    }

    protected void onIncomingCallEnded()
    {
        Debug.log("INCOMING CALL ENDED");
    }

    protected void onOutgoingCallEnded()
    {
        Debug.log("OUTGOING CALL ENDED");
    }

    protected void onMissedCall()
    {
        Debug.log("MISSED CALL");
    }
}
