package com.zalmedor.musicplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class ArtistLoader extends android.support.v4.content.AsyncTaskLoader<ArrayList<Artist>> {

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
        ContentResolver newconentResolver = context.getContentResolver();
        Uri newuri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

        String[] projections = {MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS};

        Cursor newcursor = newconentResolver.query(newuri, projections,
                null, null, null);
        if(newcursor != null && newcursor.moveToFirst()){
            do{
                String title = newcursor.getString(1);
                int albumCount = newcursor.getInt(2);
                Artist newart = new Artist(title, albumCount);
                artists.add(newart);
            } while(newcursor.moveToNext());
        }
        if(newcursor != null ) newcursor.close();
        Artist.setArtists(artists);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return artists;
    }

    @Override
    public void onCanceled(ArrayList<Artist> artists){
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
        onStopLoading();
        if (artists != null) {
            onReleaseArtists(artists);
            artists = null;
        }
    }
}
