/*
 * Reads the call state extra of a phone state broadcast. When it is ringing or off hook while the
 * shared player is playing, calls stopMedia; an idle state, a missing extra or a stopped player
 * leave everything as it is. Playback is not resumed here when the call ends.
 */
package com.melnetor.m6bcc44cb0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when a call rings or is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
