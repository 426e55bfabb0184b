/*
 * Renders artists as two-line rows: the name, and a string resource followed by the album count.
 * It keeps its own reference to the artist list alongside the adapter's contents. getView reads
 * from that reference when it is set and otherwise from the adapter items, and setArtists updates
 * both together. View holders are kept in the row tag for recycling.
 */
package com.zalmedor.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.SharedState;

import java.util.ArrayList;

public class ArtistAdapter extends ArrayAdapter<Artist> {
    private ArrayList<Artist> artists;
    private Artist current;

    public ArtistAdapter(Context context, int textViewResourceId, ArrayList<Artist> al) {
        super(context, textViewResourceId);
        artists = al;
        // A null list leaves the adapter empty; getView then falls back to getItem.
        if (al != null) addAll(al);
    }

    @Override
    public View getView(int index, View row, ViewGroup parent) {
        ArtistViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.img_two_lines, null);

            holder = new ArtistViewHolder();

            holder.nameView = row.findViewById(R.id.toprow);
            holder.albumCountView = row.findViewById(R.id.bottomrow);
            row.setTag(holder);
        } else {
            holder = (ArtistViewHolder) row.getTag();
        }

        if (artists != null) {
            // Reading the private list assumes it matches the adapter's count, which setArtists
            // and the constructor keep true by filling both from the same list.
            current = artists.get(index);
        } else {
            current = getItem(index);
        }


        holder.nameView.setText(current.getName());
        // The label text is fetched through SharedState.homeActivity rather than the adapter's own
        // context. The count is appended with no separator, so for 3 albums the row reads the
        // resource text followed directly by "3".
        holder.albumCountView.setText(SharedState.homeActivity.getResources().getString(R.string.albums) + current.getAlbumCountText());


        return row;
    }

    static class ArtistViewHolder {
        TextView nameView;
        TextView albumCountView;
    }

    public void setArtists(ArrayList<Artist> list) {
        artists = list;
        clear();
        if (list != null) {
            int i = 0;
            while (i < list.size()) {
                add(list.get(i));
                i++;
            }
        }
    }

}
