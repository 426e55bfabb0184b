/*
 * Holds a track's display strings and the source to play it from; MusicService asks getUri for
 * that source.
 */
package com.zalmedor.musicplayer;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * A playable track: a file of the folders tab (setPath) or a MediaStore row (id).
 */
public class Track {
    /**
     * Stays -1 unless the five-argument constructor sets it; getUri uses it only when no path is
     * set.
     */
    private long id = -1;
    private String title;
    private String artist;
    private String album;
    private String duration;
    private String path = null;

    public Track(String title, String artist, String album, String duration) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
    }

    public Track(long id, String title, String artist, String album, String duration) {
        this(title, artist, album, duration);
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        // A null artist or album shows up as the text "null".
        return artist + " - " + album;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The file when a path was set, else the MediaStore row of the id.
     */
    public Uri getUri() {
        // A set path always wins over the id, even when both were given.
        if (path != null) {
            return Uri.fromFile(new File(path));
        }
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }
}
