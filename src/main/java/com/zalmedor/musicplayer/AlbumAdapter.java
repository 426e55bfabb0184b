/*
 * Renders albums as rows of the two-line-with-image layout, showing title, artist and the
 * in-memory artwork bitmap. Rows are recycled through a view holder kept in the row's tag, so
 * findViewById runs only when a row is first inflated. setAlbums replaces the whole contents of
 * the adapter.
 */
package com.zalmedor.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;

import java.util.ArrayList;

public class AlbumAdapter extends ArrayAdapter<Album> {
    public AlbumAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int index, View row, ViewGroup parent) {
        AlbumViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.img_two_lines, null);

            holder = new AlbumViewHolder();

            holder.titleView = row.findViewById(R.id.toprow);
            holder.subtitleView = row.findViewById(R.id.bottomrow);
            holder.imageView = row.findViewById(R.id.image);
            // The tag is what lets the else branch get the holder back when the list hands in a
            // recycled row.
            row.setTag(holder);
        } else {
            holder = (AlbumViewHolder) row.getTag();
        }
        Album album = getItem(index);


        holder.titleView.setText(album.getTitle());
        holder.subtitleView.setText(album.getArtist());
        // Albums without art carry a null bitmap, which clears any image left over from the row's
        // earlier use.
        holder.imageView.setImageBitmap(album.getArtwork());

        return row;
    }

    static class AlbumViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView imageView;
    }

    public void setAlbums(ArrayList<Album> albums) {
        // clear runs before the null check, so passing null empties the adapter instead of keeping
        // the old albums.
        clear();
        if (albums != null) {
            int i = 0;
            while (i < albums.size()) {
                add(albums.get(i));
                i++;
            }
        }
    }

}
