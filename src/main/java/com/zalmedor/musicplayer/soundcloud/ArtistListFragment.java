/*
 * Shows the device's artists in a list fed by loader 2 (an ArtistLoader) and opens an artist
 * screen on tap. onCreate registers the loader, results arrive in onLoadFinished and replace the
 * adapter's artist list, and reloadArtists restarts the loader to refresh.
 * SharedState.homeActivity must be set before the view is built or an item is clicked, since both
 * dereference it.
 */
package com.zalmedor.musicplayer.soundcloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.ArtistActivity;
import com.zalmedor.musicplayer.Activities.SharedState;
import com.zalmedor.musicplayer.Artist;
import com.zalmedor.musicplayer.ArtistAdapter;
import com.zalmedor.musicplayer.ArtistLoader;

import java.util.ArrayList;

public class ArtistListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<Artist>> {
    private ArtistAdapter adapter;
    private View view = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize the loader
        this.getLoaderManager().initLoader(2, null, this);
        // The adapter starts with no artist list; onLoadFinished supplies it once loading
        // completes.
        this.adapter = new ArtistAdapter(this.getActivity(),
                android.R.layout.simple_list_item_1, null);

        this.setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated only on the first call and reused afterwards, so the help hint reflects
        // isShowHelpTab only at first creation.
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

    public void reloadArtists()
    {
        try
        {
            // Restarting drops the running ArtistLoader and calls onCreateLoader again; exceptions
            // are printed and swallowed, leaving the old list in place.
            this.getLoaderManager().restartLoader(2, null, this);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        final Context c = this.getActivity();
        final Intent i = new Intent(c, ArtistActivity.class);

        // The interstitial is requested on every tap, before the artist screen starts.
        SharedState.homeActivity.showFirstClickInterstitial();
        // The name comes from Artist's static position lookup, so it must follow the same order as
        // the adapter's rows.
        i.putExtra("Artist", Artist.getNameAt(position));
        startActivity(i);
    }

    // Creates a new loader after the initLoader () call
    @Override
    public Loader<ArrayList<Artist>> onCreateLoader(int id, Bundle args) {
        return new ArtistLoader(this.getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Artist>> loader, ArrayList<Artist> data) {
        System.out.println("Artists loaded "+data.size());
        this.adapter.setArtists(data);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Artist>> loader) {
        this.adapter.setArtists(null);
    }

}
