/*
 * Renders Track items from the list given to the constructor as two-line rows of title and
 * subtitle. That list is also the adapter's backing list, so the count and items.get stay in step.
 * The image view in the layout is never set, and child views are found with findViewById on every
 * bind.
 */
package com.zalmedor.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;

import java.util.ArrayList;

public class TwoLineItemAdapter extends ArrayAdapter<Track> {
 
    private ArrayList<Track> items;
 
    public TwoLineItemAdapter(Context context, int textViewResourceId, ArrayList<Track> objects) {
        super(context, textViewResourceId, objects);
        items = objects;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
 
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.img_two_lines, null);

            ItemViewHolder holder = new ItemViewHolder();

            holder.titleView = v.findViewById(R.id.toprow);
            holder.subtitleView = v.findViewById(R.id.bottomrow);


        }
 
        // A null entry leaves a recycled row showing whatever text it last held.
        Track track = items.get(position);
 
        if (track != null) {
            TextView title = v.findViewById(R.id.toprow);
            TextView subtitle = v.findViewById(R.id.bottomrow);

            // The null checks let a layout without one of the ids still bind the other line.
            if (title != null) {
                title.setText(track.getTitle());
            }
            if(subtitle != null){
                subtitle.setText(track.getSubtitle());
            }
        }
 
        return v;
    }

    static class ItemViewHolder {
        TextView titleView;
        TextView subtitleView;
    }
 
}
