/*
 * Main screen that drives the player service through start intents and mirrors the broadcasts it
 * sends. onCreate points the shared config at the application context before anything reads
 * settings, sends the start action, and sets the Play button from the shared playing flag. Later
 * clicks choose Pause or Play from that flag at the moment of the click. While the screen is
 * resumed, a local receiver turns buffering, play and stop broadcasts into button and status text,
 * and turns an update broadcast into a background NowPlaying fetch whose track title replaces the
 * status. The sleep and history screens are swapped into the container with a back stack entry.
 */
package com.melnetor.m6bcc44cb0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Main screen: starts the player service, sends it Play and Pause, shows its state and the current
 * track, and opens the sleep timer and song history screens.
 */
public class MainActivity extends AppCompatActivity {
    Button playBtn;
    TextView statusText;

    /**
     * Registered only from onResume to onPause. Broadcasts sent while the screen is hidden are not
     * seen, so the texts can lag until the next one arrives.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(action)) {
                statusText.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(action)) {
                playBtn.setText("Pause");
                statusText.setText("Now Playing");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(action)) {
                playBtn.setText("Play");
                statusText.setText("Stopped");
            } else if (PlayerService.BROADCAST_UPDATE.equals(action)) {
                showNowPlaying();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must run before sendToPlayer and before any settings are read, because the config's
        // getters and player read resources through this context. The application context outlives
        // this activity.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());
        sendToPlayer(PlayerService.INTENT_START);

        playBtn = findViewById(R.id.playBtn);
        statusText = findViewById(R.id.statusText);
        // Only the button is set from the flag; the status text stays as laid out until a
        // broadcast arrives.
        if (ConfigSingleton.getInstance().getIsMusicPlaying()) {
            playBtn.setText("Pause");
        }
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToPlayer(ConfigSingleton.getInstance().getIsMusicPlaying()
                        ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new SongHistoryContentFragment());
            }
        });

        // the notification's Alarm and Song History actions open their screens
        String action = savedInstanceState == null ? getIntent().getAction() : null;
        // Checked only on a fresh start: after a recreate, the fragment manager restores the
        // screen that was shown, so adding it again would stack a duplicate.
        if (PlayerService.INTENT_ALARM.equals(action)) {
            showScreen(new SleepFragment());
        } else if (PlayerService.INTENT_HISTORY.equals(action)) {
            showScreen(new SongHistoryContentFragment());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_UPDATE);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onPause();
    }

    /**
     * Every action goes through startService, which starts the service if needed and hands it the
     * action in onStartCommand.
     */
    private void sendToPlayer(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    /**
     * replace leaves one screen in the container, and addToBackStack lets Back undo the replace.
     */
    private void showScreen(Fragment screen) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, screen)
                .addToBackStack(null)
                .commit();
    }

    private void showNowPlaying() {
        // the station is read off the main thread
        new Thread() {
            public void run() {
                // Null when the station can't be reached or answers with something else; in that
                // case the status keeps its last text.
                final JSONObject json = APIManager.getDataFromServer("NowPlaying");
                if (json != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The whole title string, including any artist part, becomes the
                            // status.
                            statusText.setText(json.optJSONObject("current_track").optString("title"));
                        }
                    });
                }
            }
        }.start();
    }
}
