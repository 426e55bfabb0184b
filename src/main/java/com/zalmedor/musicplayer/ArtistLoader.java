package com.zalmedor.musicplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class ArtistLoader extends android.support.v4.a.a_2<ArrayList<Artist>> {

    private ArrayList<Artist> artists;
    private Context context;

    public ArtistLoader(Context c) {
        super(c);
        context = c;
    }

    @Override
    public ArrayList<Artist> d() {
        return queryArtists();
    }

    public ArrayList<Artist> queryArtists() {

        try{
        artists = new ArrayList<>();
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
    public void a(ArrayList<Artist> artists){
        dispatchArtists(artists);
    }

    public void dispatchArtists(ArrayList<Artist> newAr){
        super.a(newAr);
        onReleaseArtists(newAr);
    }


    protected void onReleaseArtists(ArrayList<Artist> ar) {
    }

    @Override
    public void b(ArrayList<Artist> data) {
        deliverArtists(data);
    }

    public void deliverArtists(ArrayList<Artist> data) {
        if (p()) {
            if (data != null) {
                onReleaseArtists(data);
            }
            return;
        }
        ArrayList<Artist> oldArtists = artists;
        artists = data;
        if (n()) {
            super.b(data);
        }
        if (oldArtists != null && oldArtists != data) {
            onReleaseArtists(oldArtists);
        }

    }

    @Override
    public void s() {
        super.s();
    }

    @Override
    protected void i() {
        if (artists != null) {
            deliverArtists(artists);
        }
        if (x() || artists == null) {
            s();
        }
    }

    @Override
    protected void j() {
        r();
    }

    @Override
    protected void k() {
        j();
        if (artists != null) {
            onReleaseArtists(artists);
            artists = null;
        }
    }
}
