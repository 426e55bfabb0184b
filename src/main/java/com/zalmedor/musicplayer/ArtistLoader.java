/*
 * Loads every artist from the external MediaStore artist table on a background thread, with each
 * artist's album count. It caches the result for the Loader framework and publishes it through
 * Artist.setArtists. The deliver, start, cancel and reset flow matches AlbumLoader: the newest
 * list is cached and passed on only while started, reused on restart, and cleared on reset.
 * onReleaseArtists is an empty hook for lists that are dropped.
 */
package com.zalmedor.musicplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

public class ArtistLoader extends AsyncTaskLoader<ArrayList<Artist>> {

    private ArrayList<Artist> artists;
    private Context context;

    public ArtistLoader(Context c) {
        super(c);
        context = c;
    }

    @Override
    public ArrayList<Artist> loadInBackground() {
        return queryArtists();
    }

    public ArrayList<Artist> queryArtists() {
        // A local list: the field belongs to the main thread (deliver, start, reset).
        ArrayList<Artist> artists = new ArrayList<>();
        try{
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

        String[] projections = {MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS};

        // The sort order is null, so rows come back in the provider's default order.
        Cursor cursor = contentResolver.query(uri, projections,
                null, null, null);
        // An empty table gives an empty list, which is still published to Artist.
        if(cursor != null && cursor.moveToFirst()){
            do{
                String title = cursor.getString(1);
                int albumCount = cursor.getInt(2);
                Artist artist = new Artist(title, albumCount);
                artists.add(artist);
            } while(cursor.moveToNext());
        }
        if(cursor != null ) cursor.close();
        Artist.setArtists(artists);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return artists;
    }

    @Override
    public void onCanceled(ArrayList<Artist> artists){
        // Cancelled results are never cached; they go straight to the release hook.
        dispatchArtists(artists);
    }

    public void dispatchArtists(ArrayList<Artist> newAr){
        super.onCanceled(newAr);
        onReleaseArtists(newAr);
    }


    protected void onReleaseArtists(ArrayList<Artist> ar) {
    }

    @Override
    public void deliverResult(ArrayList<Artist> data) {
        deliverArtists(data);
    }

    public void deliverArtists(ArrayList<Artist> data) {
        // Results that arrive after reset are released instead of cached.
        if (isReset()) {
            if (data != null) {
                onReleaseArtists(data);
            }
            return;
        }
        ArrayList<Artist> oldArtists = artists;
        artists = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The identity check keeps a redelivery of the cached list from releasing it.
        if (oldArtists != null && oldArtists != data) {
            onReleaseArtists(oldArtists);
        }

    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }

    @Override
    protected void onStartLoading() {
        if (artists != null) {
            deliverArtists(artists);
        }
        // takeContentChanged clears the changed flag as it reads it.
        if (takeContentChanged() || artists == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancelling first keeps a pending load from storing a result after the cache is cleared.
        onStopLoading();
        if (artists != null) {
            onReleaseArtists(artists);
            artists = null;
        }
    }
}
