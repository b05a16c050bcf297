/*
 * Holds one history entry: title, artist, time, and small and large image URLs.
 */
package com.melnetor.m6bcc44cb0;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String _title, String _artist, String _image, String _bigImage, String _time){
        title =_title;
        artist =_artist;
        time =_time;
        imageUrl =_image;
        bigImageUrl =_bigImage;
    }
}
