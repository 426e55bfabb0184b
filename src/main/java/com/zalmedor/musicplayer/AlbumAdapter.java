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
            row.setTag(holder);
        } else {
            holder = (AlbumViewHolder) row.getTag();
        }
        Album fd = getItem(index);


        holder.titleView.setText(fd.getTitle());
        holder.subtitleView.setText(fd.getArtist());
        holder.imageView.setImageBitmap(fd.getArtwork());

        return row;
    }

    static class AlbumViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView imageView;
    }

    public void setAlbums(ArrayList<Album> fileList) {
        clear();
        if (fileList != null) {
            int i = 0;
            while (i < fileList.size()) {
                add(fileList.get(i));
                i++;
            }
        }
    }

}
