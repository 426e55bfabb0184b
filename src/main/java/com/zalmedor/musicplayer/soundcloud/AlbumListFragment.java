/*
 * Shows the device's albums in a list fed by a support-library loader, and opens an album's track
 * screen on tap. onCreate registers loader 1 (an AlbumLoader), whose results arrive in
 * onLoadFinished and replace the adapter's album list; reloadAlbums restarts that loader to
 * refresh. The home activity held in SharedState must be set before the view is built or an item
 * is clicked, since both dereference it.
 */
package com.zalmedor.musicplayer.soundcloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.AlbumTracks;
import com.zalmedor.musicplayer.Activities.SharedState;
import com.zalmedor.musicplayer.Album;
import com.zalmedor.musicplayer.AlbumAdapter;
import com.zalmedor.musicplayer.AlbumLoader;

import java.util.ArrayList;

public class AlbumListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<Album>> {
    /**
     * Created once in onCreate and kept for the fragment's life; the loader callbacks swap its
     * album list rather than the adapter itself.
     */
    private AlbumAdapter albumAdapter;

    private View view = null;

    private Uri[] uris = {null, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the loader
        this.getLoaderManager().initLoader(1, null, this);

        this.albumAdapter = new AlbumAdapter(this.getActivity(),
                android.R.layout.simple_list_item_1);

        this.setListAdapter(albumAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated only on the first call and the same view is returned afterwards,
        // so whether the help hint shows is decided once, by isShowHelpTab at that moment.
        if(view == null) {
           view = inflater.inflate(R.layout.page_test, container, false);
            if(SharedState.homeActivity.isShowHelpTab()) {
                TextView suggestion = view.findViewById(R.id.suggestion);
                suggestion.setVisibility(View.VISIBLE);
                suggestion.setText(getString(R.string.new_files_help));
            }
        }

        return view;
    }


    public void reloadAlbums()
    {
        try
        {
            // Restarting id 1 drops the current AlbumLoader and calls onCreateLoader again; any
            // exception is printed and swallowed, leaving the list as it was.
            this.getLoaderManager().restartLoader(1, null, this);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        final Context c = this.getActivity();
        final Intent i = new Intent(c, AlbumTracks.class);

        SharedState.homeActivity.showFirstClickInterstitial();
        // The title comes from Album's static lookup by position, not from the adapter, so both
        // must keep the same order for the tapped album to open.
        i.putExtra("Album", Album.getTitleAt(position));
        startActivity(i);
    }

    // Creates a new loader after the initLoader () call
    @Override
    public Loader<ArrayList<Album>> onCreateLoader(int id, Bundle args) {
        return new AlbumLoader(this.getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Album>> loader, ArrayList<Album> data) {
        System.out.println("Albums loaded "+data.size());
        this.albumAdapter.setAlbums(data);
        this.albumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Album>> loader) {
        // Clearing the list on reset keeps the adapter from holding data from a loader that has
        // been reset.
        this.albumAdapter.setAlbums(null);
    }

}
