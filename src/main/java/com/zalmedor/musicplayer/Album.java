/*
 * Holds one album's title, artist, decoded artwork bitmap and artwork file path, plus a static
 * list used to look up a title by list position. The static list is whatever setAlbums last
 * received, which AlbumLoader sets after each query; getTitleAt throws if it was never set or the
 * position is out of range.
 */
package com.zalmedor.musicplayer;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Album {
    private String title;
    private String artist;
    private String path;
    private Bitmap artwork;

    public Album(String title, String artist, Bitmap artwork, String path) {
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.artwork = artwork;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public Bitmap getArtwork() {
        return artwork;
    }

    private static ArrayList<Album> albums;

    public static void setAlbums(ArrayList<Album> al) {
        albums = al;
    }

    public static String getTitleAt(int position) {
        return albums.get(position).getTitle();
    }

    public String getPath() {
        return path;
    }
}
