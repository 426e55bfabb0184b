/*
 * Robolectric tests of the album and artist lists, built from real tagged files and one MediaStore
 * row. setUp writes five MP3s into the public Music directory with mp3(): three on album Blue, one
 * on Red and one untagged. It then calls Host.prepare and inserts a MediaStore row with no file,
 * for artist Cid on album Green. Each test launches HomeActivity through Host and reads rows with
 * rows(). It taps a row with tap() to capture the started Intent, then builds the next activity
 * from that Intent with Robolectric.
 */
package com.zalmedor.musicplayer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.AlbumTracks;
import com.zalmedor.musicplayer.Activities.ArtistActivity;
import com.zalmedor.musicplayer.Activities.HomeActivity;
import com.zalmedor.musicplayer.start.Host;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /**
     * Cover image bytes that mp3() embeds when art is true; only b1.mp3 gets them, which is why
     * the albums test expects a real bitmap for Blue and none for Red.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAA"
            + "DUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    /** An MP3 of 20 silent frames, tagged by jaudiotagger when a title is given. */
    private static void mp3(String name, String title, String artist, String album, String track,
                            boolean art) throws Exception {
        // A name with a slash, such as Sub/b3.mp3, puts the file in a subfolder, so the parent
        // directories are created before the stream opens.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
        file.getParentFile().mkdirs();
        // Only the first four bytes of each frame are set and the rest stay zero; the same buffer
        // is written twenty times back to back.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = 0x64;
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < 20; i++) {
            out.write(frame);
        }
        out.close();
        // A null title leaves the file with no tag at all, as for noise.mp3, which the library
        // then shows with unknown artist and album.
        if (title == null) {
            return;
        }
        // getTagOrCreateAndSetDefault adds a tag to the untagged file, and commit at the end
        // writes every field back into it.
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.TRACK, track);
        if (art) {
            Artwork artwork = ArtworkFactory.getNew();
            artwork.setBinaryData(PNG);
            artwork.setMimeType("image/png");
            tag.setField(artwork);
        }
        audio.commit();
    }

    @Before
    public void setUp() throws Exception {
        // Blue's tracks carry track numbers 2, 1 and 1, with one of them in a subfolder, so the
        // album tracks test shows that order follows track numbers rather than file names.
        mp3("b1.mp3", "Beta One", "Ann", "Blue", "2", true);
        mp3("b2.mp3", "Zed", "Ann", "Blue", "1", false);
        mp3("Sub/b3.mp3", "Alpha", "Ann", "Blue", "1", false);
        mp3("r1.mp3", "Rose", "Ann", "Red", "1", false);
        mp3("noise.mp3", null, null, null, null, false);
        // The MediaStore insert comes after Host.prepare; the row has only title, artist and album
        // and adds a third artist and album to the lists.
        Host.prepare();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Grass");
        values.put(MediaStore.Audio.Media.ARTIST, "Cid");
        values.put(MediaStore.Audio.Media.ALBUM, "Green");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Each row as its text lines joined by "|". */
    private static List<String> rows(ListView list) throws Exception {
        // Fails the test if the list never gets a row while Host keeps idling, so lists that fill
        // later still compare.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() > 0));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row on every call.
            View row = list.getAdapter().getView(i, null, list);
            TextView top = row.findViewById(R.id.toprow);
            // Rows without a toprow view are read as a single TextView, as in the album track
            // list; two-line rows become "top|bottom", for example "Blue|Ann".
            rows.add(top == null ? ((TextView) row).getText().toString()
                    : top.getText() + "|" + ((TextView) row.findViewById(R.id.bottomrow)).getText());
        }
        return rows;
    }

    private static Intent tap(ListView list, int position, Activity activity) {
        // The position is also passed as the row id. Host.idle lets the click handler run, and the
        // shadow then returns the Intent it started, or null if there was none.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>"; in
     * these tests page 0 lists the artist's albums and page 1 their tracks.
     */
    private static ListView page(ArtistActivity activity, int position) {
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.artistpager + ":" + position)).getListView();
    }

    @Test
    public void albumsTabListsAlbumsAndOpensTheAlbumsTracks() throws Exception {
        HomeActivity home = Host.<HomeActivity>launch(null).get();
        ListView albums = home.getAlbumListFragment().getListView();

        // noise.mp3 has no tags: it is indexed under its file name, artist and album unknown
        assertEquals(Arrays.asList("<unknown>|<unknown>", "Blue|Ann", "Green|Cid", "Red|Ann"), rows(albums));
        // Row 1 is Blue, whose b1.mp3 has artwork; row 3 is Red, which has none, yet its drawable
        // is still a BitmapDrawable, only with a null bitmap.
        ImageView blue = albums.getAdapter().getView(1, null, albums).findViewById(R.id.image);
        ImageView red = albums.getAdapter().getView(3, null, albums).findViewById(R.id.image);
        assertNotNull(((BitmapDrawable) blue.getDrawable()).getBitmap());
        assertNull(((BitmapDrawable) red.getDrawable()).getBitmap());

        // Tapping Blue gives the Intent that AlbumTracks is then built from.
        Intent intent = tap(albums, 1, home);
        AlbumTracks tracks = Robolectric.buildActivity(AlbumTracks.class, intent).setup().get();
        assertEquals(Arrays.asList("Alpha", "Zed", "Beta One"), rows(tracks.getListView()));
    }

    @Test
    public void artistsTabListsArtistsAndOpensTheArtistsAlbumsAndTracks() throws Exception {
        HomeActivity home = Host.<HomeActivity>launch(null).get();
        // Ann's count is 2 because her four tracks span the albums Blue and Red.
        assertEquals(Arrays.asList("<unknown>|Albums: 1", "Ann|Albums: 2", "Cid|Albums: 1"),
                rows(home.getArtistListFragment().getListView()));

        Intent intent = tap(home.getArtistListFragment().getListView(), 1, home);
        ArtistActivity artist = Robolectric.buildActivity(ArtistActivity.class, intent).setup().get();
        // one row per album, though Blue has three tracks
        assertEquals(Arrays.asList("Blue|Ann", "Red|Ann"), rows(page(artist, 0)));
        // The tracks page lists all of Ann's tracks by title, and each subtitle is "artist -
        // album".
        assertEquals(Arrays.asList("Alpha|Ann - Blue", "Beta One|Ann - Blue", "Rose|Ann - Red", "Zed|Ann - Blue"),
                rows(page(artist, 1)));

        // Row 1 on the albums page is Red, so the Intent must open AlbumTracks with Red in its
        // "Album" extra.
        Intent album = tap(page(artist, 0), 1, artist);
        assertEquals(AlbumTracks.class.getName(), album.getComponent().getClassName());
        assertEquals("Red", album.getStringExtra("Album"));

        // an adapter built with a list shows it, and then a longer list set on it
        ArtistAdapter adapter = new ArtistAdapter(home, android.R.layout.simple_list_item_1,
                new ArrayList<>(Arrays.asList(new Artist("Dee", 3))));
        assertEquals(1, adapter.getCount());
        // setArtists swaps in the two-item list; row 1 of the new list shows Eve.
        adapter.setArtists(new ArrayList<>(Arrays.asList(new Artist("Dee", 3), new Artist("Eve", 1))));
        assertEquals("Eve", ((TextView) adapter.getView(1, null, null).findViewById(R.id.toprow)).getText());
    }
}
