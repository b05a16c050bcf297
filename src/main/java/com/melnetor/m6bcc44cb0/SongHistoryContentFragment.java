/*
 * Shows the station's recent tracks in a list. The view builds a ListView whose adapter holds this
 * fragment's songs list itself. Each onResume starts a background thread that fetches the
 * "History" data, parses it into Song objects and swaps them into that shared list on the UI
 * thread. The activity captured in onAttach is what posts the swap back to the UI thread.
 */
package com.melnetor.m6bcc44cb0;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View v;
    SongHistoryListAdapter songHistoryListAdapter;
    ArrayList<Song> songs = new ArrayList<Song>();
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set only when the context is an Activity; otherwise activity stays null.
        if (context instanceof Activity){
            activity=(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return v;
    }

    @Override
    public void onResume() {
        // The history is fetched again on every resume, so coming back to this view reloads it.
        Log.d("RESUMING","RESUMING");
        getHistory();
        super.onResume();
    }

    private void initListView(){
        // The adapter keeps a reference to songs rather than a copy, so later changes to songs
        // appear after notifyDataSetChanged.
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);

        ListView lvMain = v.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        new Thread() {
            public void run() {
                // A null result leaves the list as it was.
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();
                if (json != null) {
                    try {
                        JSONArray tracks = json.getJSONArray("tracks");
                        String title, artist;
                        JSONObject song;
                        final ArrayList<Song> loaded = new ArrayList<Song>();
                        for (int i = 0; i < tracks.length(); i++){
                            song = tracks.getJSONObject(i);
                            // Split limit 2 gives "Band - Song" artist "Band" and title "Song".
                            if (song.getString("title").contains(" - ")) {
                                String[] separated = song.getString("title").split(" - ", 2);
                                artist = separated[0]; // display author of the title on top
                                title = separated[1]; // swap title and author
                            } else {
                                artist = "";
                                title = song.getString("title");
                            }
                            // create a new Song object and add it to the ArrayList
                            if (config.getLive()) {
                                loaded.add(new Song(title,artist,song.getString("artwork_url"),"", ""));
                            } else {
                                loaded.add(new Song(title,artist,"","", ""));
                            }
                        }
                        // songs is the same list the adapter holds, so it is cleared and refilled
                        // in place rather than replaced, on the UI thread, and the adapter notified
                        // there.
                        activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(loaded);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
