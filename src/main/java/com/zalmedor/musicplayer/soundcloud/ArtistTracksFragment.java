/*
 * Lists the tracks of the artist named by the "Artist" extra in the host activity's intent, in
 * two-line rows. Tracks are read from MediaLibrary on the calling thread in onCreate and handed to
 * the adapter; taps have no handler here.
 */
package com.zalmedor.musicplayer.soundcloud;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.MediaLibrary;
import com.zalmedor.musicplayer.Track;
import com.zalmedor.musicplayer.TwoLineItemAdapter;

import java.util.ArrayList;

public class ArtistTracksFragment extends ListFragment {
    private View view;
    ArrayList<Track> tracks;
    private TwoLineItemAdapter adapter;
    private String artistName;

    public ArtistTracksFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = new View(getActivity());

        Bundle extras;
        extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            artistName = extras.getString("Artist");
        }

        // A missing extra leaves artistName null, which is passed on unchanged; the query reruns
        // each time the fragment is created.
        tracks = MediaLibrary.getTracksByArtist(getActivity(), artistName);

        adapter = new TwoLineItemAdapter(getActivity(), android.R.layout.simple_list_item_1, tracks);
        this.setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Unlike the loader-backed list fragments, this inflates a new layout on every call.
        view = inflater.inflate(R.layout.page_test, container, false);
        return view;
    }
}
