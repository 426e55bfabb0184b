/*
 * Lists the tracks of one album, named by the "Album" intent extra, and starts playback when a row
 * is tapped. onCreate queries the media store once. The same cursor both fills the tracks list and
 * backs the list adapter, so row positions and list indexes match. A click hands the whole list
 * and the tapped position to the shared home activity's music service. The cursor stays open while
 * the adapter uses it and is closed in onDestroy.
 */
package com.zalmedor.musicplayer.Activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.PositionTagCursorAdapter;
import com.zalmedor.musicplayer.Track;

import java.util.ArrayList;

public class AlbumTracks extends ListActivity {
    Cursor cursor;
    String albumName;

    private ArrayList<Track> tracks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_test);

        // We'll setup our action bar
        LayoutInflater inf = getLayoutInflater();
        // Root is passed only so the bar gets its layout params; with attachToRoot false it is not
        // added yet, and is added below at index 0 so it sits above the page content.
        View actionBar = inf.inflate(R.layout.action_bar, findViewById(R.id.root), false);

        // attach a custom listener to the back button, so that it will behave as expected
        View backBtn = actionBar.findViewById(R.id.action_bar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // go back to previous activity
                goBack();
            }
        });

        // set the title
        TextView title = actionBar.findViewById(R.id.action_bar_title);
        title.setText(getString(R.string.tracks));

        // now add our custom action bar
        ((ViewGroup) findViewById(R.id.root)).addView(actionBar, 0);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The launching intent must carry extras with an "Album" string; it is the single argument
        // for the album=? selection.
        albumName = b.getString("Album");

        // Set up data binding
        final String[] proj = new String[] {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION
        };
        String where = "album=?";
        final String[] selectionArgs = new String[] {albumName};
        // Rows are ordered by track number, then by title key, so tracks that share a number fall
        // back to title order; this order fixes both the tracks list and the displayed rows.
        cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where,
                selectionArgs, MediaStore.Audio.Media.TRACK + ", " +MediaStore.Audio.Media.TITLE_KEY);

        tracks = new ArrayList<Track>();

        // -1 marks column indexes not yet looked up; they are read only inside the loop, after
        // being resolved.
        int _id = -1;
        int _title = -1;
        int _artist = -1;
        int _album = -1;
        int _duration = -1;

        // An empty or failed query leaves tracks empty, and the adapter then shows no rows.
        if(cursor != null && cursor.moveToFirst()){
            _id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            _title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            _artist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            _album = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            _duration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            // do/while because moveToFirst already placed the cursor on the first row; each row
            // adds one Track, so tracks.get(i) matches cursor row i.
            do {
                long id = cursor.getLong(_id);
                String aTitle = cursor.getString(_title);
                String aArtist = cursor.getString(_artist);
                String aAlbum = cursor.getString(_album);
                String duration = cursor.getString(_duration);

                tracks.add(new Track(id,aTitle, aArtist, aAlbum, duration));
            } while(cursor.moveToNext());
        }

        // Each row shows only the TITLE column, in the stock text1 view.
        final String[] from = new String[] {MediaStore.Audio.AudioColumns.TITLE};
        final int[] to = new int[] {android.R.id.text1};

        // now create an adapter for the data binding
        PositionTagCursorAdapter adapter = new PositionTagCursorAdapter(this,
                android.R.layout.simple_list_item_1, cursor,
                from, to, 0);

        setListAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is built with flags 0 and this activity keeps the cursor, so it is closed
        // here when the activity is destroyed.
        if (cursor != null) cursor.close();
    }

    // handle clicks on the back button
    private void goBack() {
        finish();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SharedState.homeActivity.setPlaylist(tracks);
        // The tag is the row's adapter position set by PositionTagCursorAdapter; tapping the third
        // row gives tag 2, which is passed as the index into the playlist set just before.
        // setPlaylist must come before setIndex and play.
        SharedState.homeActivity.getMusicService().setIndex(Integer.parseInt(v.getTag().toString()));
        SharedState.homeActivity.getMusicService().play();

        // manuallyPaused is cleared once playback has been started from this list.
        SharedState.homeActivity.manuallyPaused = false;
        SharedState.homeActivity.decrementLongCounter();
        SharedState.homeActivity.updateControls();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity just like the custom back button; any other item
        // goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
