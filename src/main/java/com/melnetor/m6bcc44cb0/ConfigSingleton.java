/*
 * Holds the app's one player and the state around it. startMedia replaces any current MediaPlayer
 * with a new one that prepares the stream URL asynchronously; once prepared, the player starts,
 * isPlaying is set and the play listener is called. stopMedia, a playback error and a failed setup
 * all pass through releasePlayer, which frees the player and clears isPlaying before the stop or
 * error listener hears of it. When the sleep countdown finishes, it calls stopMedia.
 * setParentContext must be called before any settings getter or startMedia, because they all read
 * resources through that context. resetInstance drops the shared instance, so the next getInstance
 * builds a fresh one.
 */
package com.melnetor.m6bcc44cb0;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * One shared instance that plays the station's stream, tells its listeners when playback starts,
 * stops or fails, runs the sleep countdown and reads the station settings from the resources.
 */
public class ConfigSingleton {
    private static ConfigSingleton instance;

    /**
     * Written only by the prepared and release paths, so it is true from onPrepared to the next
     * releasePlayer and stays false while the stream is buffering.
     */
    public boolean isPlaying = false;
    private Context parentContext;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * Elapsed-realtime instant at which the countdown ends. The remaining time is computed from it
     * without tick callbacks, and cancelling does not clear it.
     */
    private long countDownEnd;
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    /**
     * Synchronized so that two threads calling first cannot create two instances; the instance
     * then lives until resetInstance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        parentContext = context;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Like the other settings getters, this reads resources through parentContext, so it throws
     * NullPointerException if setParentContext was never called.
     */
    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image);
    }

    public String getApiUrl() {
        return parentContext.getString(R.string.api_url);
    }

    /**
     * Each call starts from scratch: the old player is released first, so calling twice never
     * leaves two streams open, and isPlaying stays false until the new one is prepared.
     */
    public void startMedia() {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                isPlaying = true;
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // reported after the caller has shown its buffering state, as a failed prepare is
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connectionError();
                }
            });
        }
    }

    /**
     * Shared by the player's error callback and the failed-setup path. It frees the player first,
     * so the listener already sees isPlaying as false.
     */
    private void connectionError() {
        releasePlayer();
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    public void stopMedia() {
        releasePlayer();
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Works when there is no player, which is why startMedia can call it first; it clears
     * isPlaying either way.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
    }

    /**
     * Replaces any running countdown. Example: millis 5_400_000 (1 h 30 min) sets countDownEnd to
     * now plus that amount, and 90 minutes later onFinish stops playback.
     */
    public void setCountDownTimer(long millis, Context context) {
        cancelCountDownTimer();
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before stopMedia, so both the stop listener and later callers of
                // getCountDownTimer see no timer.
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    /**
     * Computed from countDownEnd alone, so the value keeps falling after a cancel and turns
     * negative once the end has passed. Example: end 10_000 and now 4_000 give 6_000.
     */
    public long getCountDownRemains() {
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
