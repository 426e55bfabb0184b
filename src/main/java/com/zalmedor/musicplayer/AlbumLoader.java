/*
 * Loads every album from the device's external MediaStore album table on a background thread,
 * sorted by album name, with a thumbnail sampled from each album-art file. queryAlbums also
 * publishes the list through Album.setAlbums, so position lookups there match the loaded order.
 * deliverAlbums caches the newest list and passes it on only while the loader is started.
 * onStartLoading replays the cache and reloads only when content changed or nothing is cached.
 * onReleaseAlbums is an empty hook that is called for every list being dropped.
 */
package com.zalmedor.musicplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

public class AlbumLoader extends AsyncTaskLoader<ArrayList<Album>> {

    private ArrayList<Album> albums;
    private Context context;

    /**
     * Scratch value written once per cursor row on the background thread and then stored in the
     * Album.
     */
    private Bitmap thumbnail;

    public AlbumLoader(Context c) {
        super(c);
        context = c;
    }

    @Override
    public ArrayList<Album> loadInBackground() {
        return queryAlbums();
    }

    public ArrayList<Album> queryAlbums() {
        // A local list: the field belongs to the main thread (deliver, start, reset).
        ArrayList<Album> albums = new ArrayList<>();
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

            String[] projections = {MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.ALBUM_ART};

            Cursor cursor = contentResolver.query(uri, projections,
                    null, null, MediaStore.Audio.Albums.ALBUM);

            // moveToFirst is false for an empty result, so an empty list is returned and still
            // published through Album.setAlbums.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(1);
                    String artist = cursor.getString(2);
                    String artworkUri = cursor.getString(3);
                    // Albums without art get both a null bitmap and a null path.
                    if (artworkUri != null) {
                        thumbnail = createThumbnail(artworkUri, 50, 50);
                    } else {
                        thumbnail = null;
                    }
                    Album album = new Album(title, artist, thumbnail, artworkUri);
                    albums.add(album);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            Album.setAlbums(albums);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return albums;
    }


    Bitmap createThumbnail(String path, int width, int height) {

        // Decode only the bounds first to find the source image size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Example: a 500x300 image with a 50x50 target gives heightRatio ceil(300/50)=6 and
        // widthRatio ceil(500/50)=10, so inSampleSize is 10, which BitmapFactory rounds down to
        // the power of two 8, giving about 62x37 pixels.
        final int heightRatio = (int) Math.ceil(options.outHeight / (float) height);
        final int widthRatio = (int) Math.ceil(options.outWidth / (float) width);

        // Sample down by the larger ratio so the image fits the requested size.
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }
        // Without resetting this flag the second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);


    }

    @Override
    public void onCanceled(ArrayList<Album> albums) {
        // A cancelled load's result is never cached; it goes straight to the release hook.
        dispatchAlbums(albums);
    }

    public void dispatchAlbums(ArrayList<Album> newAl) {
        super.onCanceled(newAl);
        onReleaseAlbums(newAl);
    }


    protected void onReleaseAlbums(ArrayList<Album> al) {
    }

    @Override
    public void deliverResult(ArrayList<Album> data) {
        deliverAlbums(data);
    }

    public void deliverAlbums(ArrayList<Album> data) {
        // A result that arrives after reset is released and not cached, so a reset loader stays
        // empty.
        if (isReset()) {
            if (data != null) {
                onReleaseAlbums(data);
            }
            return;
        }
        ArrayList<Album> oldAlbums = albums;
        albums = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The identity check stops onStartLoading's redelivery of the cached list from releasing
        // that same list.
        if (oldAlbums != null && oldAlbums != data) {
            onReleaseAlbums(oldAlbums);
        }

    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }

    @Override
    protected void onStartLoading() {
        if (albums != null) {
            deliverAlbums(albums);
        }
        // takeContentChanged also clears the changed flag, so one change triggers one reload.
        if (takeContentChanged() || albums == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Any running load is cancelled before the cache is dropped, which forces a fresh query on
        // the next start.
        onStopLoading();
        if (albums != null) {
            onReleaseAlbums(albums);
            albums = null;
        }
    }
}
