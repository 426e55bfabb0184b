/*
 * Holds an artist name and album count, plus a static list used to look up a name by position.
 * ArtistLoader sets that list after each query. getNameAt throws if it was never set or the
 * position is out of range.
 */
package com.zalmedor.musicplayer;

import java.util.ArrayList;

public class Artist {
    private String name;
    private int albumCount;

    public Artist(String name, int albums) {
        this.name = name;
        this.albumCount = albums;
    }

    public String getName() {
        return name;
    }

    public String getAlbumCountText() {
        return String.valueOf(albumCount);
    }

    private static ArrayList<Artist> artists;

    public static void setArtists(ArrayList<Artist> al) {
        artists = al;
    }

    public static String getNameAt(int position) {
        return artists.get(position).getName();
    }
}
