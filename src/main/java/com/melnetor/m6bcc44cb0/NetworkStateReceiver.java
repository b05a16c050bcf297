/*
 * On each connectivity broadcast, asks ConnectivityManager for the active network. If there is
 * none, or it is not connected, while the shared player is playing, calls stopMedia, which
 * releases the player and tells its stop listener. While nothing is playing it does nothing, so no
 * stop is reported.
 */
package com.melnetor.m6bcc44cb0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops playback when the device loses its network connection.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        if ((network == null || !network.isConnected()) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
