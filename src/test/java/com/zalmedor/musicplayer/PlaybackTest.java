/*
 * Robolectric tests of track playback, the folder browser and the player controls. setUp creates
 * empty files in the public Music directory: two MP3s whose names and extensions differ in case, a
 * text file, and an OGG in the subfolder Zeta. It then calls Host.prepare. The album test adds
 * MediaStore rows with addTrack. Each test launches HomeActivity through Host, drives the UI with
 * tap and click, and checks the MusicService taken from the activity. Time moves on by idling the
 * main looper. updaterThread uses reflection to reach the thread inside HomeActivity's
 * positionUpdater.
 */
package com.zalmedor.musicplayer;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.AlbumTracks;
import com.zalmedor.musicplayer.Activities.HomeActivity;
import com.zalmedor.musicplayer.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Each test instance resolves the Music directory anew, after Robolectric has set up its
     * environment.
     */
    private final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

    @Before
    public void setUp() throws Exception {
        music.mkdirs();
        // The folder test expects notes.txt to be left out, the uppercase .MP3 to count as audio,
        // and names to sort without regard to case, so "A song.MP3" comes before "b song.mp3".
        for (String name : new String[] {"b song.mp3", "A song.MP3", "notes.txt", "Zeta/c song.ogg"}) {
            new File(music, name).getParentFile().mkdirs();
            new File(music, name).createNewFile();
        }
        Host.prepare();
    }

    /**
     * Every row gets the artist Band. The album test inserts tracks 3, 1, 2, so the list must sort
     * by TRACK to show Intro, Second, Third.
     */
    private static void addTrack(String title, String album, int number) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ARTIST, "Band");
        values.put(MediaStore.Audio.Media.TRACK, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Uses the adapter's own item id, so handlers that look up items by id get a real value.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        Host.idle();
    }

    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Relies on the adapter items' toString, which for folder entries gives the name with
            // a trailing slash, such as "Zeta/".
            names.add(String.valueOf(adapter.getItem(i)));
        }
        return names;
    }

    private static ListView folders(HomeActivity home) {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        Host.idle();
        return home.getFileBrowserFragment().getListView();
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText finds every view whose text contains the given text, ignoring case;
        // the first match is clicked, and with no match get(0) throws.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Host.idle();
    }

    private static Thread updaterThread(HomeActivity home) throws Exception {
        // Reads private fields by name, so renaming positionUpdater or its thread field breaks
        // this helper.
        Field field = HomeActivity.class.getDeclaredField("positionUpdater");
        field.setAccessible(true);
        Object updater = field.get(home);
        Field thread = updater.getClass().getDeclaredField("thread");
        thread.setAccessible(true);
        return (Thread) thread.get(updater);
    }

    @Test
    public void albumTrackTapPlaysTheAlbumFromThatTrack() throws Exception {
        addTrack("Third", "Album A", 3);
        addTrack("Intro", "Album A", 1);
        addTrack("Second", "Album A", 2);
        addTrack("Other", "Album B", 1);
        HomeActivity home = Host.<HomeActivity>launch(null).get();
        AlbumTracks tracks = Robolectric.buildActivity(AlbumTracks.class,
                new Intent(home, AlbumTracks.class).putExtra("Album", "Album A")).setup().get();

        // After sorting by track number, row 1 of Album A is Second.
        tap(tracks.getListView(), 1);
        MusicService service = home.getMusicService();
        assertEquals("Second", service.getCurrentTrack().getTitle());
        assertTrue(service.isPlaying());

        // a finished track goes on to the next of the album
        ShadowLooper.idleMainLooper(Host.DURATION + 1000, TimeUnit.MILLISECONDS);
        assertEquals("Third", service.getCurrentTrack().getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void folderListsFoldersFirstThenAudioFilesAndGoesUp() throws Exception {
        HomeActivity home = Host.<HomeActivity>launch(null).get();
        ListView list = folders(home);
        // Folders come first, then audio files, and the text file is left out.
        assertEquals(Arrays.asList("Zeta/", "A song.MP3", "b song.mp3"), rows(list));

        // Tapping Zeta/ opens it, and its list starts with a "../" entry; tapping that entry goes
        // back to the Music folder.
        tap(list, 0);
        assertEquals(Arrays.asList("../", "c song.ogg"), rows(list));
        tap(list, 0);
        assertEquals("Zeta/", rows(list).get(0));
    }

    @Test
    public void folderFileTapPlaysItWithTheFolderAsPlaylist() throws Exception {
        HomeActivity home = Host.<HomeActivity>launch(null).get();
        // Row 2 is "b song.mp3"; the folder's audio files become the playlist.
        tap(folders(home), 2);

        MusicService service = home.getMusicService();
        assertEquals("b song.mp3", service.getCurrentTrack().getTitle());
        assertTrue(service.isPlaying());
        assertEquals("b song.mp3", ((TextView) home.findViewById(R.id.songName)).getText().toString());
        // b song.mp3 is the last file in the folder, so playNext landing on A song.MP3 shows the
        // playlist wrapping to its start.
        service.playNext();
        assertEquals("A song.MP3", service.getCurrentTrack().getTitle());
    }

    @Test
    public void controlsPauseResumeSkipAndSeek() throws Exception {
        HomeActivity home = Host.<HomeActivity>launch(null).get();
        MusicService service = home.getMusicService();
        // nothing chosen yet: the toggle plays nothing
        home.findViewById(R.id.playPauseButton).performClick();
        assertFalse(service.isPlaying());
        home.findViewById(R.id.playPauseButton).performClick();

        // Row 1 is A song.MP3.
        tap(folders(home), 1);
        View root = home.findViewById(R.id.pager).getRootView();

        home.findViewById(R.id.playPauseButton).performClick();
        assertFalse(service.isPlaying());
        home.findViewById(R.id.playPauseButton).performClick();
        assertTrue(service.isPlaying());

        // a skip while playing ends the running position updater before it starts another
        Thread updater = updaterThread(home);
        // Next moves from A song.MP3 to b song.mp3.
        click(root, "Next");
        assertFalse(updater.isAlive());
        assertEquals("b song.mp3", service.getCurrentTrack().getTitle());
        // From b song.mp3, one Prev gives A song.MP3 and the second wraps back to b song.mp3.
        click(root, "Prev");
        click(root, "Prev");
        assertEquals("b song.mp3", service.getCurrentTrack().getTitle());

        SeekBar seekBar = home.findViewById(R.id.musicSeekBar);
        // Calls the listener directly as a user change to 65000 ms; 65 seconds shows as "1:05"
        // once the position updater refreshes the label.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        Host.idle();
        assertEquals(65000, service.getPosition());
        TextView position = home.findViewById(R.id.musicDuration);
        assertTrue(Host.idleUntil(() -> position.getText().toString().equals("1:05")));
    }
}
