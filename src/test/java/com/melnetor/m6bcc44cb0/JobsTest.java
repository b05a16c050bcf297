/*
 * Robolectric tests that drive the whole app the way a user and the system would. Each test
 * launches MainActivity, then runStartedServices replays every startService request into one
 * PlayerService built on first use, idling the main looper after each. setUp resets the shared
 * config, starts the stub station from a playlist on the port of the configured API URL, registers
 * an hour-long media entry for the stream URL, and records every player broadcast in order.
 * Helpers read the posted notification, the service's media session and the screen in the
 * container, and waitFor polls with looper idling for results that arrive from background threads.
 */
package com.melnetor.m6bcc44cb0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/**
 * The jobs of the app, each from its start: MainActivity launched, the services it starts run as the
 * system would, the stub station serving on the settings' address.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Application app;
    private HttpServer station;
    private MainActivity activity;
    private ServiceController<PlayerService> service;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Without the reset, a config left over from an earlier test would keep its context,
        // player and timer.
        ConfigSingleton.resetInstance();
        // The station listens on the port taken from the api_url resource, so the app's APIManager
        // calls reach it unchanged.
        station = StationServer.start("stubs/playlist.txt", Uri.parse(app.getString(R.string.api_url)).getPort());
        // Robolectric's player prepares only data sources it has been told about. This one lasts
        // 3_600_000 ms, one hour, and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_UPDATE);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Registered on the application before launch, so it records every broadcast in send
        // order, including ones the activity misses while paused.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) closes the station without waiting for exchanges still in progress.
        station.stop(0);
    }

    private void launch() {
        // setup takes the activity through create, start and resume, so its receiver is registered
        // and its start request queued before the services are run.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        runStartedServices();
    }

    /** Runs what the app asked startService for, as the system would. */
    private void runStartedServices() {
        Intent intent;
        // Drains every queued start request in the order they were made.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first request creates the service, as the system would; later requests reuse it,
            // so its state carries over.
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            // The start id 1 is passed for every request handled here.
            service.get().onStartCommand(intent, 0, 1);
            idle();
        }
    }

    /**
     * Runs everything now due on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times, 25 ms apart (about five seconds in all), idling between tries so
     * posted results reach the UI. The final assert fails the test if the condition is still
     * false.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Looks up the notification by id 1337, which the tests expect the service to post; the result
     * is null once it has been removed.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    private void assertNotification(String info, String middleAction) {
        Notification notification = notification();
        assertEquals(info, notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // Expects exactly three actions, the middle one switching between Play and Pause with the
        // playing state.
        assertEquals(3, notification.actions.length);
        assertEquals("Alarm", notification.actions[0].title);
        assertEquals(middleAction, notification.actions[1].title);
        assertEquals("Song History", notification.actions[2].title);
    }

    /** Sends the notification's action as the system would when it is tapped. */
    private Intent tap(int action) {
        // Returns the intent wrapped by the action's PendingIntent; callers then pass it to the
        // service or to a new activity themselves.
        return shadowOf(notification().actions[action].actionIntent).getSavedIntent();
    }

    private int sessionState() {
        // Reads the service's private media session by field name, so renaming that field breaks
        // this helper.
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mSession");
        return session.getController().getPlaybackState().getState();
    }

    private Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    /**
     * Clicks the button and runs the resulting request. Because the button sends Pause when
     * already playing, a second call stops playback.
     */
    private void play() {
        button(R.id.playBtn).performClick();
        runStartedServices();
    }

    private Fragment screen(MainActivity shown) {
        return shown.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startShowsStoppedNotificationInForeground() {
        launch();
        assertNotification("Stopped", "Play");
        assertEquals(1337, shadowOf(service.get()).getLastForegroundNotificationId());
        Thread updater = ReflectionHelpers.getField(service.get(), "thread");
        assertTrue(updater.isAlive());
        assertEquals("Play", button(R.id.playBtn).getText().toString());
    }

    @Test
    public void playFromScreenThenPauseFromNotification() {
        launch();
        button(R.id.playBtn).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.INTENT_PLAY, play.getAction());
        // Runs only the play request, without idling, so the buffering state can be checked before
        // the prepared callback fires.
        service.get().onStartCommand(play, 0, 2);
        assertNotification("Buffering...", "Play");

        // Idling delivers the prepared callback, which starts playback and calls the play
        // listener.
        idle();
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNotification("Now Playing", "Pause");
        // Exactly buffering and then play; any stop or update broadcast at this point would break
        // the equality.
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertEquals("Pause", button(R.id.playBtn).getText().toString());

        // The middle action of the playing notification is expected to be Pause.
        Intent pause = tap(1);
        assertEquals(PlayerService.INTENT_PAUSE, pause.getAction());
        service.get().onStartCommand(pause, 0, 3);
        idle();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNotification("Stopped", "Play");
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        // Pausing is expected to take the service out of the foreground while keeping its
        // notification.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals("Play", button(R.id.playBtn).getText().toString());
    }

    @Test
    public void playFromNotificationAndPauseFromScreen() {
        launch();
        // Starts playback from the notification's Play without touching the screen, so the later
        // play() click sees the playing flag and sends Pause.
        service.get().onStartCommand(tap(1), 0, 2);
        idle();
        assertNotification("Now Playing", "Pause");
        play();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNotification("Stopped", "Play");
    }

    @Test
    public void streamThatFailsToOpenPutsNotificationBackToPlay() {
        // Makes setDataSource throw for the stream, so startMedia takes its catch path and reports
        // the error through a main looper post that play() idles through.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getString(R.string.stream_url)), new IOException("refused"));
        launch();
        play();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNotification("Stopped", "Play");
    }

    @Test
    public void nowPlayingReachesNotificationAndScreen() throws Exception {
        launch();
        play();
        // Moves the main looper clock five seconds ahead so delayed posts run, then polls until an
        // update broadcast has been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> broadcasts.contains(PlayerService.BROADCAST_UPDATE));

        JSONObject track = APIManager.getDataFromServer("NowPlaying").getJSONObject("current_track");
        // Titles read artist, space, hyphen, space, title. With a limit of 2, later separators
        // stay in the title: "A - B - C" gives artist "A" and title "B - C", while a title with no
        // separator gives one part and an empty artist.
        String[] artistTitle = track.getString("title").split(" - ", 2);
        Notification notification = notification();
        assertEquals(artistTitle.length > 1 ? artistTitle[1] : artistTitle[0], notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(artistTitle.length > 1 ? artistTitle[0] : "", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // The artwork is expected to be cached under its large artwork URL in the service's cache
        // field.
        MemoryCache cache = ReflectionHelpers.getField(service.get(), "cache");
        assertNotNull(cache.get(track.getString("artwork_url_large")));
        TextView status = (TextView) activity.findViewById(R.id.statusText);
        // The screen shows the whole, unsplit title from its own NowPlaying fetch.
        waitFor(() -> status.getText().toString().equals(track.getString("title")));
    }

    @Test
    public void quitRemovesNotificationAndTaskRemovalShutsDown() throws Exception {
        launch();
        play();
        // Quit is handed straight to the service rather than going through startService.
        service.get().onStartCommand(new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_QUIT), 0, 3);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // destroyed as the system does once it stopped: receivers and updater go, nothing is reposted
        Thread updater = ReflectionHelpers.getField(service.get(), "thread");
        service.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Waits at most two seconds for the updater to end before checking that it is no longer
        // alive.
        updater.join(2000);
        assertFalse(updater.isAlive());
        assertNull(notification());

        // restarted sticky in a new process, with no start action, then the task is removed
        ConfigSingleton.resetInstance();
        service = Robolectric.buildService(PlayerService.class).create();
        // A null intent is what the system passes when it restarts a sticky service.
        service.get().onStartCommand(null, 0, 1);
        ConfigSingleton before = ConfigSingleton.getInstance();
        service.get().onTaskRemoved(null);
        // Task removal is expected to reset the shared config and kill the process, so getInstance
        // afterwards builds a new object.
        assertNotSame(before, ConfigSingleton.getInstance());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Plays, opens the sleep screen from the main screen and starts the timer; returns the screen. */
    private View startSleepTimer(int hours, int minutes) {
        launch();
        play();
        button(R.id.sleepBtn).performClick();
        idle();
        // The sleep screen is the fragment now in the container; the idle above let the replace
        // commit.
        View sleep = screen(activity).getView();
        ((NumberPicker) sleep.findViewById(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) sleep.findViewById(R.id.minutePicker)).setValue(minutes);
        sleep.findViewById(R.id.sleepTimerBtn).performClick();
        idle();
        return sleep;
    }

    @Test
    public void sleepTimerCountsDownAndStopsPlayback() {
        // 1 h 30 min is 5_400_000 ms.
        View sleep = startSleepTimer(1, 30);
        Button timerBtn = (Button) sleep.findViewById(R.id.sleepTimerBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        TextView countdown = (TextView) sleep.findViewById(R.id.sleepTimerView);
        // showing the dialog takes a few milliseconds of the first second
        assertTrue(countdown.getText().toString().startsWith("01:29:5"));
        assertEquals("Stop", timerBtn.getText().toString());

        // reopened while it runs, the screen shows what remains
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        // Opens a second sleep screen; the first one stays reachable through countdown.
        button(R.id.sleepBtn).performClick();
        idle();
        View reopened = screen(activity).getView();
        // 90 minutes minus 29 leaves 61, shown as 01:00:5x because a few milliseconds have also
        // passed.
        assertTrue(((TextView) reopened.findViewById(R.id.sleepTimerView)).getText().toString().startsWith("01:00:5"));
        // The pickers are hidden while a timer runs.
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.hourPicker).getVisibility());
        String left = countdown.getText().toString();

        // 29 plus 62 minutes passes the 90-minute end, so the countdown finishes during this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(62));
        // the screen left behind stopped counting
        assertEquals(left, countdown.getText().toString());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        // onFinish cleared the timer before stopping playback.
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Play", button(R.id.playBtn).getText().toString());
    }

    @Test
    public void sleepTimerStopCancelsIt() {
        // A one-minute timer, stopped at once by a second click on the same button.
        Button timerBtn = (Button) startSleepTimer(0, 1).findViewById(R.id.sleepTimerBtn);
        timerBtn.performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Start", timerBtn.getText().toString());
        // Two minutes later, past where the timer would have ended, playback is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void songHistoryListsStationTracksWithArtwork() throws Exception {
        launch();
        button(R.id.historyBtn).performClick();
        idle();
        ListView list = (ListView) screen(activity).getView().findViewById(R.id.lvMain);
        JSONObject history = APIManager.getDataFromServer("History");
        // The list fills from a background fetch, so its count is polled until it matches the
        // station's track list.
        waitFor(() -> list.getAdapter().getCount() == history.getJSONArray("tracks").length());

        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String[] artistTitle = history.getJSONArray("tracks").getJSONObject(i).getString("title").split(" - ", 2);
            // Builds a fresh row with no view to recycle, so each row is drawn from the adapter's
            // data.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(artistTitle.length > 1 ? artistTitle[1] : artistTitle[0], ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
            assertEquals(artistTitle.length > 1 ? artistTitle[0] : "", ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
            ImageView image = (ImageView) row.findViewById(R.id.songImage);
            // the station's artwork is 64 px, the avatar placeholder 48 px
            waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);
        }

        // a reload on resume changes the shown list only where the list is told, on the UI thread
        Object shown = list.getAdapter().getItem(0);
        // Calls onResume directly to start a reload without any other lifecycle change.
        screen(activity).onResume();
        // Waits up to about five seconds for the background reload to post something to the main
        // looper.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);
        }
        // Before the looper runs, the adapter still holds the old items, showing that the reload
        // did not touch the list from its own thread.
        assertSame(shown, list.getAdapter().getItem(0));
        idle();
        // After idling, the posted update has replaced the items.
        assertNotSame(shown, list.getAdapter().getItem(0));
    }

    @Test
    public void notificationActionsOpenTheirScreens() {
        launch();
        // Each tapped action starts a new MainActivity carrying that action, which opens its
        // screen straight away.
        assertTrue(screen(Robolectric.buildActivity(MainActivity.class, tap(0)).setup().get()) instanceof SleepFragment);
        assertTrue(screen(Robolectric.buildActivity(MainActivity.class, tap(2)).setup().get()) instanceof SongHistoryContentFragment);
        // The activity started from the launcher shows no screen.
        assertNull(screen(activity));
    }

    @Test
    public void callsAndNetworkLossStopPlaybackOnlyWhilePlaying() {
        launch();
        // No active network: the first broadcast arrives while stopped, so no stop broadcast is
        // expected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));

        play();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNotification("Stopped", "Play");

        play();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        // An idle call state leaves playback running.
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void stationDownOrUnknownAnswerGivesNull() {
        // No launch in this test, so the config needs a context to read the API URL.
        ConfigSingleton.getInstance().setParentContext(app);
        // An unknown name is expected to give null, as any error status or answer that is not a
        // JSON object does.
        assertNull(APIManager.getDataFromServer("Unknown"));
        station.stop(0);
        // With the station stopped, the connection fails, and that failure is also caught and
        // turned into null.
        assertNull(APIManager.getDataFromServer("NowPlaying"));
    }
}
