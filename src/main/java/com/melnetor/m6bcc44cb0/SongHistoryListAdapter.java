/*
 * Turns a list of Song objects into ListView rows, filling title, artist, time and an image in
 * each row. It holds the caller's list itself, so the caller changes that list and then calls
 * notifyDataSetChanged. Rows are reused through convertView when the list passes one in.
 */
package com.melnetor.m6bcc44cb0;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader();
        this.imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a row slot rather than a song across
        // reloads.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row keeps its old child views, and every field below is set again on it.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        // Guards against a position past the end of the list; such a row comes back without its
        // fields being filled.
        if(position < getCount()){
            Song song = getSong(position);

            if (song != null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
                imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }

        return view;
    }

    // песня по позиции
    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}
