/*
 * Runs stream playback as a foreground service: it reacts to start, play, pause and quit intents,
 * keeps one media-style notification and a MediaSessionCompat in step with playback, and tells the
 * UI through local broadcasts. onCreate prepares the shared notification builder, the pending
 * intents and the session. INTENT_START shows the foreground notification, starts the metadata
 * poller and binds the ConfigSingleton listeners; those listeners are what later move the
 * notification into its playing and stopped forms. The poller thread fetches now-playing data
 * every five seconds and rewrites the same notification id with title, artist and artwork through
 * the shared builder.
 */
package com.melnetor.m6bcc44cb0;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * onStartCommand handles the start, play, pause and quit actions. The alarm and history
     * actions, like ACTION_MAIN, are set on intents that open MainActivity, not this service.
     */
    public static final String INTENT_START = "com.melnetor.m6bcc44cb0.player.intent.start";
    public static final String INTENT_PLAY = "com.melnetor.m6bcc44cb0.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.m6bcc44cb0.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.m6bcc44cb0.player.intent.quit";
    public static final String INTENT_HISTORY = "com.melnetor.m6bcc44cb0.player.intent.history";
    public static final String INTENT_ALARM = "com.melnetor.m6bcc44cb0.player.intent.alarm";
    public static final String ACTION_MAIN = "com.melnetor.m6bcc44cb0.player.action.main";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app's process get
     * them.
     */
    public static final String BROADCAST_UPDATE = "com.melnetor.m6bcc44cb0.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.m6bcc44cb0.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.m6bcc44cb0.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.m6bcc44cb0.player.broadcast.audio.buffering";

    /**
     * Every notify and startForeground call here uses this one id, so each new notification
     * replaces the previous one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    /**
     * The poller's own Runnable reads this field to check whether the thread has been interrupted.
     */
    private Thread thread;
    private NotificationManager notificationManager;
    private ConfigSingleton configSingleton;
    /**
     * Keyed by image URL; getBitmapFromURL only downloads when this returns nothing for the URL.
     */
    private MemoryCache cache = new MemoryCache();
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    private MediaSessionCompat mSession;
    /**
     * One builder is shared by every notification state. The get*Notification methods replace its
     * actions and content info, while the title, text and large icon set by updateNowPlaying carry
     * over from state to state.
     */
    private NotificationCompat.Builder builder;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // stop playback, remove the notification and shut the service and process down
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        // thread is assigned only when INTENT_START has been handled. Once interrupted, the updater
        // posts nothing more and ends its Looper at its next tick.
        if (thread != null) {
            thread.interrupt();
        }

        try{
            // Wrapped in try because unregisterReceiver throws for a receiver that is not
            // registered; the exception is logged and shutdown goes on.
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch(Exception e){
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        configSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // This runs last, after the notification, foreground state and singleton have been
        // cleared. It also ends the updater thread at once, without waiting for its next tick.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //register receivers to listen for events
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        // These receivers are unregistered in onTaskRemoved and onDestroy.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        //get configuration singleton
        configSingleton = ConfigSingleton.getInstance();
        //setup intent to open MainActivity
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All pending intents use request code 0. They stay distinct because intent matching
        // includes the action, and each action here differs.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        //setup intent to stop music playback
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent pquitIntent = PendingIntent.getService(this, 0, quitIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        //setup intent to open MainActivity with alarm setup view
        Intent aIntent = new Intent(this, MainActivity.class);
        aIntent.setAction(INTENT_ALARM);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this,0,aIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        //setup intent to open MainActivity with history view
        Intent hIntent = new Intent(this, MainActivity.class);
        hIntent.setAction(INTENT_HISTORY);
        hIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this,0,hIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        // check if music is playing and assign the correct image
        int smallIcon; //icon to show on notification, also used in Media Sessions
        if (configSingleton.getIsMusicPlaying()) {
            smallIcon = R.drawable.ic_play_arrow_white_24dp;
        } else {
            smallIcon = R.drawable.ic_play_arrow_white_24dp;
        }
        // build notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("media_playback_channel",
                    "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }
        // create new media session
        mSession = new MediaSessionCompat(PlayerService.this, "MusicService");
        // set flags
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // create notification builder
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")                            //default title
                .setContentText("")                             //default text
                .setSmallIcon(smallIcon)                        //default small icon
                .setContentIntent(pendingIntent)                //setup pending intent
                .setOngoing(true)                               // set the notification as "not dismissable"
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(pquitIntent)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(pquitIntent)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Synchronized on the service, like the other builder mutators, because the poller thread
     * changes the same builder. The middle action sends INTENT_PLAY back to this service.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        // create play pending intent
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
        // clear previous actions
        builder.mActions.clear();
        // add actions
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Same actions as the play form, but the content info reads "Buffering..." in bold.
     * INTENT_PLAY shows this form until the play listener swaps in the pause form.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        // create play pending intent
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
        // clear previous actions
        builder.mActions.clear();
        // add actions
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * The Pause button sends INTENT_PAUSE, which only stops media; the stop listener then puts
     * back the play form.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);
        // create stop pending intent
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
        // clear previous actions
        builder.mActions.clear();
        // add actions
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Not synchronized itself; its only caller, updateNowPlaying, holds the service lock while the
     * builder is changed and built.
     */
    private NotificationCompat.Builder getUpdatedNotification(String track, String artist, Bitmap albumArt) {
        return builder.setContentTitle(track).setContentText(artist).setLargeIcon(albumArt);
    }

    /**
     * Runs on the poller thread and keeps whatever actions and content info the last state left on
     * the builder.
     */
    private synchronized void updateNowPlaying(String track, String artist, Bitmap albumArt){
        notificationManager.notify(NOTIFICATION_ID,getUpdatedNotification(track,artist,albumArt).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system may restart the service with a null intent; in that case
        // nothing is done.
        if (intent != null && intent.getAction() != null) {
            // Set before any action is handled, so ConfigSingleton has a context when startMedia
            // or stopMedia runs.
            configSingleton.setParentContext(getBaseContext());

            // These checks are separate ifs, but an action string equals at most one of the
            // constants, so only one branch runs.
            if (intent.getAction().equals(INTENT_START)) {
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                // start updater thread
                startUpdaterThread();
                //bind audio events to notification
                bindAudioEvents();
            }

            // The UI broadcast and the session's buffering state go out before startMedia, and the
            // buffering notification comes after it.
            if (intent.getAction().equals(INTENT_PLAY)) {
                //create playback state builder
                final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
                //notify UI of buffering event
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                //set playback state to buffering
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                        .setState(PlaybackState.STATE_BUFFERING,0,0).build()));
                //start server stream
                configSingleton.startMedia();
                //show buffering notification
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            // Only stops media; the notification and session change come from the stop listener
            // bound in bindAudioEvents.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }

            // stopForeground(true) removes the notification, and stopSelf leads to onDestroy,
            // which interrupts the poller and releases the session.
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                stopForeground(true);
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * One PlaybackState.Builder is shared by the listeners. Each sets the state again before
     * build, so nothing carries over from an earlier call; position and speed are always 0.
     */
    private void bindAudioEvents(){
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

        //notification will notify user when stopped
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) leaves foreground state but keeps the play-form
                // notification on screen.
                stopForeground(false);
                //notify player that playback has stopped
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                //update MediaSession attached to notification
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                        .setState(PlaybackState.STATE_STOPPED,0,0).build()));
            }
        });
        //notification will notify user when playback starts
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                //notify player that stream has started
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                //update MediaSession attached to notification
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
                        .setState(PlaybackState.STATE_PLAYING,0,0).build()));
            }
        });
        // On a connection error the notification returns to the play form and the service leaves
        // foreground state; no broadcast is sent and the session state is left as it was.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
    }

    //get metadata in the background every 5 seconds, update UI and notification
    private void startUpdaterThread(){
        // The thread gets its own Looper, so the Handler's Runnables, which include network calls,
        // run off the main thread.
        thread = new Thread(){
            @Override
            public void run(){
                Looper.prepare();

                // Created after Looper.prepare, so this Handler posts to this thread's queue.
                final Handler h=new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // the service is gone: post nothing more and end this thread
                        if(thread.isInterrupted()){
                            Looper.myLooper().quit();
                            return;
                        }
                        if(configSingleton.isPlaying){
                            // A null result skips this tick's update; the Runnable is still
                            // scheduled again below.
                            JSONObject json = APIManager.getDataFromServer("NowPlaying");
                            if(json != null) {
                                try {
                                    JSONObject currentTrack = json.getJSONObject("current_track");
                                    String title, artist;

                                    // The title is split as "Artist - Title", so "Band - Song"
                                    // gives artist "Band" and title "Song". For "A - B - C", the
                                    // title is "B - C".
                                    if (currentTrack.getString("title").contains(" - ")) {
                                        String[] separated = currentTrack.getString("title").split(" - ", 2);
                                        artist = separated[0]; // display author of the title on top
                                        title = separated[1]; // swap title and author
                                    } else {
                                        artist = "";
                                        title = currentTrack.getString("title");
                                    }
                                    //get bitmap if live and artwork is available
                                    if(configSingleton.getLive() && configSingleton.getArtwork() != null && !(configSingleton.getArtwork().equals("none"))){
                                        updateNowPlaying(title,artist,getBitmapFromURL(currentTrack.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title,artist,getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    //update UI
                                    LocalBroadcastManager.getInstance(getApplicationContext())
                                            .sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // While nothing plays, each tick blanks title and text and shows the
                            // logo.
                            updateNowPlaying("","",getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // don't repeat if thread has been interrupted; end its Looper instead
                        if(!thread.isInterrupted()){
                            // The 5000 ms delay counts from the end of this run, so fetch time
                            // adds to the period: a 2 s fetch gives about 7 s between starts.
                            h.postDelayed(this,5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                },5000);

                // Blocks here, running posted Runnables, until one of them calls quit.
                Looper.loop();
            }
        };
        //start the actual thread
        thread.start();
    }

    // get remote image bitmap
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap = null;
        try {
            bitmap = cache.get(strURL);
            if (cache.get(strURL) == null) {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the data is not an image, and that null is what
                // goes into the cache.
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                cache.put(strURL, bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Interrupting lets the poller quit its Looper at its next tick. The session is released here
     * because it was created in onCreate.
     */
    @Override
    public void onDestroy() {
        // release what onCreate and INTENT_START set up, once the service has been stopped
        if (thread != null) {
            thread.interrupt();
        }
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        mSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so no binder is handed out.
        return null;
    }
}
