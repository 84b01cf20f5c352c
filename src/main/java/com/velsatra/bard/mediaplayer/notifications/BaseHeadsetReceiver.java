package com.velsatra.bard.mediaplayer.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsatra.bard.util.Debug;

/**
 * Turns ACTION_HEADSET_PLUG broadcasts into plugged and unplugged hooks, from the "state" extra
 * (0 unplugged, 1 plugged). The sticky broadcast delivered on registration is ignored, so only
 * real changes are reported.
 */
public abstract class BaseHeadsetReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) || isInitialStickyBroadcast())
            return;

        int state = intent.getIntExtra("state", -1);
        if(state == 0)
            onHeadphonesUnplugged();
        else if(state == 1)
            onHeadphonesPlugged();
    }

    protected void onHeadphonesUnplugged()
    {
        Debug.log("HEADPHONES UNPLUGGED");
    }

    protected void onHeadphonesPlugged()
    {
        Debug.log("HEADPHONES PLUGGED");
    }
}
