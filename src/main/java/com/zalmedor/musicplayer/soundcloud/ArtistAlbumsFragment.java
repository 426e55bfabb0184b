/*
 * Lists the albums of one artist, named by the "Artist" extra of the host activity's intent, and
 * opens an album's tracks on tap. The album list is read from MediaLibrary on the calling thread
 * in onCreate and kept in albums, which both the grid adapter and the click handler index.
 */
package com.zalmedor.musicplayer.soundcloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.AlbumTracks;
import com.zalmedor.musicplayer.Album;
import com.zalmedor.musicplayer.AlbumGridAdapter;
import com.zalmedor.musicplayer.MediaLibrary;

import java.util.ArrayList;

public class ArtistAlbumsFragment extends ListFragment {
    private AlbumGridAdapter adapter;

    String artistName;
    ArrayList<Album> albums;
    View view;

    public ArtistAlbumsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = new View(getActivity());

        Bundle extras;
        // With no extras, artistName stays null and is passed to MediaLibrary unchanged.
        extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            artistName = extras.getString("Artist");
        }

        albums = MediaLibrary.getAlbumsByArtist(getActivity(), artistName);
        adapter = new AlbumGridAdapter(getActivity(), android.R.layout.simple_list_item_1, albums);

        this.setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.page_test, container, false);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(getActivity(), AlbumTracks.class);
        // Position indexes albums directly because the adapter was built from this same list; for
        // example, position 2 opens the third album's title.
        i.putExtra("Album", albums.get(position).getTitle());
        startActivity(i);
    }

}
