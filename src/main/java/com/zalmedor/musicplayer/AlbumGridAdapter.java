/*
 * Renders albums from the list given to the constructor, using the same two-line layout. It
 * decodes the artwork from the album's stored path on each bind instead of using the cached
 * bitmap. Because that list was passed to super, it is also the adapter's backing list, so the
 * adapter's count and albums.get(index) stay in step. Child views are found with findViewById on
 * every bind.
 */
package com.zalmedor.musicplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;

import java.util.ArrayList;

public class AlbumGridAdapter extends ArrayAdapter<Album> {
    private ArrayList<Album> albums;

    public AlbumGridAdapter(Context context, int textViewResourceId, ArrayList<Album> al) {
        super(context, textViewResourceId, al);
        albums = al;
    }

    @Override
    public View getView(int index, View row, ViewGroup parent) {
        AlbumGridViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.img_two_lines, null);
            holder = new AlbumGridViewHolder();

            holder.titleView = row.findViewById(R.id.toprow);
            holder.subtitleView = row.findViewById(R.id.bottomrow);
            holder.imageView = row.findViewById(R.id.image);
        }


        // index comes from the adapter's count, which is the size of this same list.
        Album album = albums.get(index);
        if (album != null) {
            // createFromPath returns null for a null path or an undecodable file, so albums
            // without art show an empty image.
            Drawable d = Drawable.createFromPath(album.getPath());
            ImageView im = row.findViewById(R.id.image);
            TextView bottom = row.findViewById(R.id.bottomrow);
            TextView top = row.findViewById(R.id.toprow);
            // The null checks let a layout without one of these ids still bind the other fields.
            if (top != null) top.setText(album.getTitle());
            if (bottom != null) bottom.setText(album.getArtist());
            if (im != null) im.setImageDrawable(d);

        }


        return row;
    }

    static class AlbumGridViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView imageView;
    }
}
