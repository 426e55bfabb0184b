/*
 * Binds cursor columns to views like SimpleCursorAdapter, but tags each returned row view with its
 * list position, so click handlers can read the row index from the view.
 */
package com.zalmedor.musicplayer;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

public class PositionTagCursorAdapter extends android.support.v4.widget.SimpleCursorAdapter {

    public PositionTagCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Set position to the subview's tag
        v.setTag(position);
        return v;
    }


}
