/*
 * Lets the user browse folders under the public Music directory and play an audio file together
 * with its siblings as a playlist. listDirectory fills three parallel lists, names for display,
 * paths for every listed row and musicPaths for audio files only, then installs a fresh
 * ArrayAdapter. onListItemClick uses paths to open folders, or turns musicPaths into tracks, finds
 * the tapped one and hands the list and index to the home activity's music service. onCreate also
 * sets up an artist cursor adapter and loader 0, but listDirectory replaces the list adapter once
 * the view exists.
 */
package com.zalmedor.musicplayer.soundcloud;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.SharedState;
import com.zalmedor.musicplayer.PositionTagCursorAdapter;
import com.zalmedor.musicplayer.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileBrowserFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private PositionTagCursorAdapter cursorAdapter;
    /**
     * Queried directly in onCreate rather than through the loader, so it is closed by hand in
     * onDestroy.
     */
    private Cursor cursor;
    private ArrayList<Track> tracks;


    private TextView pathView;
    /**
     * Rebuilt by each listDirectory call; names and paths share indexes with the visible rows.
     */
    private List<String> names = null;
    private List<String> paths = null;
    /**
     * Holds only audio files, in the order they appear in paths, so a row's index here equals its
     * position minus the rows before the first audio file.
     */
    private List<String> musicPaths = null;
    /**
     * Browsing is rooted here: this folder gets no "../" entry, and onResume and refresh always
     * return to it.
     */
    private String musicDirectory = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();

    private View view = null;

    private Uri[] uris = {null, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] from = {MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST};

        this.cursor = getActivity().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, from, null, null, null);
        this.cursorAdapter = new PositionTagCursorAdapter(this.getActivity(),
                android.R.layout.simple_list_item_1,
                null,
                new String[] { MediaStore.Audio.Artists.ARTIST},
                new int[] { android.R.id.text1 },
                0);

        this.setListAdapter(cursorAdapter);
        // Initialize the cursor loader
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once; pathView must be assigned before listDirectory runs, because
        // listDirectory writes to it.
        if(view == null) {
            view = inflater.inflate(R.layout.page_three, container, false);
            pathView = view.findViewById(R.id.path);
            listDirectory(musicDirectory);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume lists the Music root again, so any folder the user had opened is left.
        listDirectory(musicDirectory);
    }

    // Creates a new loader after the initLoader () call
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(
                getActivity(),
                uris[1],
                null,           // Return all columns
                null,           // Select all rows
                null,           // No selection arguments
                null);          // Order by the default sort order
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Feeds the artist cursor into cursorAdapter; the list shows whichever adapter was set
        // last.
        this.cursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        this.cursorAdapter.swapCursor(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) cursor.close();
    }


    public void refresh()
    {
        try
        {
            // Exceptions are printed and dropped, for example if refresh is called before
            // onCreateView has set pathView.
            listDirectory(musicDirectory);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void listDirectory(final String directoryPath) {
        pathView.setText("Location: ");
        names = new ArrayList<String>();
        paths = new ArrayList<String>();
        musicPaths = new ArrayList<String>();
        File file = new File(directoryPath);

        File[] files = file.listFiles();
        // Missing or unreadable directory: show it as empty
        if (files == null) {
            files = new File[0];
        }
        // Compared as strings, so the parent link appears in every subfolder and is left out only
        // at the exact root path.
        if (!directoryPath.equals(musicDirectory)) {

            names.add("../");
            paths.add(file.getParent());
        }

        // Orders folders before files, each group by lower-cased name; for example "b", "A.mp3"
        // and "a" (folders a and b) sort as "a/", "b/", "A.mp3".
        Arrays.sort(files, new Comparator<File>() {
            public int compare(final File f1, final File f2) {
                if (f1.isDirectory())
                    if (f2.isDirectory())
                        return f1.getName().toLowerCase()
                                .compareTo(f2.getName().toLowerCase());
                    else
                        return -1;
                else if (f2.isDirectory())
                    return 1;
                else
                    return f1.getName().toLowerCase()
                            .compareTo(f2.getName().toLowerCase());
            }
        });
        for (int i = 0; i < files.length; ++i) {
            File f = files[i];
            // Only listed entries get a path, so paths stay aligned with names
            if (f.isDirectory()) {
                paths.add(f.getPath());
                names.add(f.getName() + "/");
            } else {
                String path = f.getAbsolutePath();
                // The extension is the text after the last dot, lower-cased; a path with no dot
                // yields the whole path, which matches no audio type, so the file is skipped.
                String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
                if (ext.equals("mp3") || ext.equals("ogg")
                        || ext.equals("3gp") || ext.equals("m4a")
                        || ext.equals("aac") || ext.equals("flac") || ext.equals("wav")) {
                    paths.add(f.getPath());
                    names.add(f.getName());
                    musicPaths.add(f.getPath());
                }
            }
        }
        // Installing a new adapter is what refreshes the visible rows; it also displaces the
        // cursor adapter set in onCreate.
        setListAdapter(new ArrayAdapter<String>(this.getActivity(),
                android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        // Requested on every tap, before the row is handled.
        SharedState.homeActivity.showFirstClickInterstitial();

        File file = new File(paths.get(position));
        if (file.isDirectory()) {
            // Unreadable folders are not opened; only a toast is shown.
            if (file.canRead())
                listDirectory(paths.get(position));
            else {
                Toast.makeText(this.getActivity(), getActivity().getResources().getString(R.string.folder_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Scans paths from the start until an audio extension matches, so count ends as the
            // number of rows before the first audio file; folders and "../" sort first, so these
            // are exactly the non-audio rows. Example: rows "../", "Rock/", "a.mp3", "b.ogg" give
            // count 2, and tapping row 3 selects musicPaths index 1, "b.ogg".
            String ext = paths.get(0).
                    substring(paths.get(0).lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
            int count = 0;
            while (count < paths.size()) {
                if (ext.equals("mp3") || ext.equals("ogg") || ext.equals("3gp") ||
                        ext.equals("m4a") || ext.equals("aac") || ext.equals("flac") || ext.equals("wav"))
                    break;
                else {
                    ++count;
                    ext = paths.get(count).
                            substring(paths.get(count).lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
                }
            }
            file = new File(musicPaths.get(position - count));
            Track track = null;
            // The playlist covers every audio file in the current folder in display order; each
            // title is the file name after the last "/", with the fixed strings shown for the
            // other fields.
            tracks = new ArrayList<Track>();
            for(String trackPath:musicPaths) {
                track = new Track(trackPath.substring(trackPath.lastIndexOf("/")+1), "Descargas", "Descargas", "0:00");
                track.setPath(trackPath);
                tracks.add(track);
            }

            if (!tracks.isEmpty()) {
                System.out.println("Number of songs: " + tracks.size());
                int i=0;
                // Searches musicPaths for the tapped file's path; the resulting i is its index in
                // tracks, which is what the music service is told to play.
                while(i<tracks.size() && !file.getAbsolutePath().
                        equals(musicPaths.get(i))) {
                    i++;
                    System.out.println("file.getName(): "+file.getAbsolutePath());
                    System.out.println("trackList: "+musicPaths.get(i));
                }

                if (i < tracks.size()) {
                    // The playlist is set before setIndex and play so the index refers to the new
                    // list; manuallyPaused is then cleared and the controls refreshed to match.
                    SharedState.homeActivity.setPlaylist(tracks);
                    SharedState.homeActivity.getMusicService().setIndex(i);
                    SharedState.homeActivity.getMusicService().play();

                    SharedState.homeActivity.manuallyPaused = false;

                    SharedState.homeActivity.updateControls();
                    SharedState.homeActivity.decrementLongCounter();
                }
            }
        }
    }
}
