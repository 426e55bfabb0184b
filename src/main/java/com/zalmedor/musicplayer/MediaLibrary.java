package com.zalmedor.musicplayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Static helpers that read an artist's albums and tracks from the external MediaStore. cover is
 * shared by all calls and keeps the last decoded artwork.
 */
public class MediaLibrary {
    private static ArrayList<Album> albums = new ArrayList<Album>();
    private static ArrayList<Artist> artists = new ArrayList<Artist>();
    private static Bitmap cover;

    public static ArrayList<Album> getAlbumsByArtist(Context context, String artist) {
        ArrayList<Album> albums = new ArrayList<Album>();

        // First we are getting the distinct ALBUM titles that belongs to the artist we want
        final String[] proj = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST
        };
        // This relies on the provider wrapping the selection in parentheses, which turns the query
        // into WHERE (artist=?) GROUP BY (album), giving one row per album.
        String where = "artist=?)" + " GROUP BY (album";
        final String[] selectionArgs = new String[] {artist};
        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where,
                selectionArgs, null);

        // Now we check if there are distinct albums (right after we moved to the first row of the returned cursor)
        if (cursor != null && cursor.moveToFirst()) {
            // Indexes 1 and 2 follow the order of proj (ALBUM, then ARTIST), so reordering proj
            // changes what is read here.
            do {
                // Album and artist of this row
                String albumName = cursor.getString(1);
                String artistName = cursor.getString(2);
                // Look up the album art path of this album
                Cursor mCursor = context.getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Albums._ID,MediaStore.Audio.Albums.ALBUM_ART},
                        "album=?", new String[] { albumName },
                        null);
                // Now we have to check if we actually got something and move to the first
                // position of the returned cursor.
                if (mCursor != null && mCursor.moveToFirst()) {

                    // Move to the first position
                    mCursor.moveToFirst();

                    // Index 1 is ALBUM_ART in this query's projection. The lookup matches on the
                    // album title alone, so albums with the same title share the first row's art.
                    String artUri = mCursor.getString(1);

                    // When the art path is null, that album simply has no artwork
                    if(artUri != null){
                        // A 50x50 target gives a thumbnail of roughly that size, not full-size
                        // artwork.
                        cover = decodeScaledBitmap(artUri, 50, 50);
                    } else {
                        cover = null;
                    }

                    // An album is added only when the Albums table returns a row for it, so albums
                    // without such a row are left out.
                    albums.add(new Album(albumName, artistName, cover, artUri));
                }

                // Closing the album art query
                if (mCursor != null) {
                    // This cursor is closed on every pass, including when it returned no rows.
                    mCursor.close();
                }

            } while (cursor.moveToNext());
        }



        // Closing our first query
        if (cursor != null) {
            cursor.close();
        }

        // A new list is built on each call. It is empty when nothing matched or the query returned
        // null.
        return albums;
    }

    /**
     * Returns the artist's tracks sorted by title. Indexes 2 to 5 below follow the proj order
     * TITLE, ARTIST, ALBUM, DURATION.
     */
    public static ArrayList<Track> getTracksByArtist(Context context, String artist){
        ArrayList<Track> tracks = new ArrayList<Track>();

        // Getting the tracks of the artist, ordered by title
        final String[] proj = new String[] {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION
        };
        String where = "artist=?";
        final String[] selectionArgs = new String[] {artist};
        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where,
                selectionArgs, MediaStore.Audio.Media.TITLE);

        // Now we check if there are any tracks (right after we moved to the first row of the returned cursor)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Creating our Track object
                String trackName = cursor.getString(2);
                String artistName = cursor.getString(3);
                String albumName = cursor.getString(4);
                String duration = cursor.getString(5);

                tracks.add(new Track(trackName, artistName, albumName, duration));

            } while (cursor.moveToNext());
        }

        // Closing our first query
        if (cursor != null) {
            cursor.close();
        }

        return tracks;
    }

    /**
     * Decodes in two passes. The first reads only the size, and the second decodes with a sample
     * size. Example: a 500x300 file with a 50x50 target gives ceil(300/50)=6 and ceil(500/50)=10,
     * so the sample size is 10. An unreadable file reports -1 for its size and the decode returns
     * null.
     */
    static Bitmap decodeScaledBitmap(String path, int destWidth, int destHeight) {
        // Read in the dimensions of the image on disk
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Figure out how much to scale down by
        int heightSample = (int) Math.ceil((float) options.outHeight / (float) destHeight);
        int widthSample = (int) Math.ceil((float) options.outWidth / (float) destWidth);

        // The sample size is set only when the image has to shrink. Smaller images decode at full
        // size and are never enlarged.
        if (heightSample > 1 || widthSample > 1) {
            if (heightSample > widthSample) {
                options.inSampleSize = heightSample;
            } else {
                options.inSampleSize = widthSample;
            }
        }

        // Decode bitmap scaled
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
