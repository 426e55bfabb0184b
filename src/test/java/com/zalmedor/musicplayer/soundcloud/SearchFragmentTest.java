/*
 * Robolectric tests of the search screen against a local TrackApiServer that serves the MP3s
 * written into a TemporaryFolder. Each test lists the client ids the server accepts and writes
 * MP3s with mp3(). launch() then merges key changes into CONFIG, starts HomeActivity and resets
 * SearchFragment's index statics. search() types a query, clicks search and waits; it returns the
 * first child of the results frame, which holds one row per result plus ad frames. Assertions read
 * rows by tag ("title", "download"), along with background colours, toasts and AlertDialog
 * messages.
 */
package com.zalmedor.musicplayer.soundcloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.HomeActivity;
import com.zalmedor.musicplayer.start.Host;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.TrackApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /**
     * Artwork bytes put into tagged MP3s; the download test checks that the saved file carries
     * exactly these bytes.
     */
    private static final byte[] COVER = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 2, 3};
    /**
     * What the tests show of these keys: soundIdsNew gives the client ids tried in turn, and
     * filters the blocked words. natStep 2 puts an ad frame after every two results, and mxSim 1
     * allows one download at a time. failCountDiag 2 shows mulErr on the second failure. filesDir
     * is the save folder under Music, and filedataDefName becomes the album tag.
     */
    private static final String CONFIG = "{shSearch:{default:'true'}, shGet:{default:'true'}, soundIdsNew:{default:'id1 id2'},"
            + " filters:'bad;worse', natStep:2, natives:'facebook', nativeIds:'n1 n2', mxSim:1, failCountDiag:2,"
            + " errMsg:{default:'Download failed'}, mulErr:{default:'Too many failures'}, filesDir:'/Saved',"
            + " filedataDefName:'My Mix', short:99, long:99}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** Client ids the stand-in accepts, read on every request. */
    private final List<String> accepted = new CopyOnWriteArrayList<>();
    private TrackApiServer server;
    private HomeActivity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // Clears the player SearchFragment keeps in a static, so one test's player never reaches
        // the next.
        setStatic("player", null);
        // The server serves files from the temporary folder and checks each request's client id
        // against accepted.
        server = new TrackApiServer(folder.getRoot(), accepted);
        server.start();
    }

    @After
    public void tearDown() {
        // Stops the server after every test, so the next setUp can start a fresh one.
        server.stop();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = SearchFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts HomeActivity on CONFIG with these keys changed; the id rotation starts at id1. */
    private void launch(String changes) throws Exception {
        JSONObject config = new JSONObject(CONFIG);
        JSONObject changed = new JSONObject(changes);
        // Top-level keys are replaced whole: {shGet:{default:'false'}} overwrites the shGet object
        // instead of merging into it.
        for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, changed.get(key));
        }
        activity = Host.<HomeActivity>launch(new JSONArray().put(config)).get();
        root = activity.getSearchFragment().getView();
        // Set after the activity starts, so whatever the launch did to these indices is
        // overwritten.
        setStatic("startIndex", 0);
        setStatic("keyIndex", 0);
    }

    /** An MP3 of silent frames (417 bytes each), tagged when a title is given. */
    private void mp3(String name, int frames, String title) throws Exception {
        // Frame count sets the size: the tests expect 100-frame files to fail as downloads and a
        // 600-frame file to succeed.
        byte[] bytes = new byte[417 * frames];
        for (int i = 0; i < bytes.length; i += 417) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x90;
            bytes[i + 3] = (byte) 0x64;
        }
        File file = new File(folder.getRoot(), name + ".mp3");
        Files.write(file.toPath(), bytes);
        // Only titled files get a tag: artist Ann, a comment, a year and JPEG artwork, all of
        // which the download test expects to be copied.
        if (title != null) {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, title);
            tag.setField(FieldKey.ARTIST, "Ann");
            tag.setField(FieldKey.COMMENT, "Live set");
            tag.setField(FieldKey.YEAR, "2019");
            AndroidArtwork cover = new AndroidArtwork();
            cover.setBinaryData(COVER);
            cover.setMimeType("image/jpeg");
            cover.setPictureType(3);
            tag.setField(cover);
            audio.commit();
        }
    }

    private LinearLayout search(String query, Callable<Boolean> until) throws Exception {
        ((EditText) root.findViewById(R.id.edit)).setText(query);
        root.findViewById(R.id.search).performClick();
        assertTrue(Host.idleUntil(until));
        FrameLayout results = root.findViewById(R.id.results);
        // Returns null when the results frame is still empty, for example after a request that was
        // refused or never made.
        return results.getChildCount() == 0 ? null : (LinearLayout) results.getChildAt(0);
    }

    private LinearLayout search(String query) throws Exception {
        // The default wait ends as soon as the results frame gets a child.
        return search(query, () -> ((FrameLayout) root.findViewById(R.id.results)).getChildCount() > 0);
    }

    private static int dialogs(String message) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into "null", so dialogs without a message
            // never match.
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                count++;
            }
        }
        return count;
    }

    private static boolean colored(View row, int color) {
        // Only a plain ColorDrawable background counts; any other background type gives false.
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == color;
    }

    @Test
    public void searchListsOneRowPerResultWithNativeAdFramesAfterARefusedId() throws Exception {
        // Only id2 is accepted, so the first request with id1 is refused and the rotation must
        // retry with id2.
        accepted.add("id2");
        for (int i = 1; i <= 5; i++) mp3("Song " + i, 2, null);
        // "Other" does not match "song", so five results come back.
        mp3("Other", 2, null);
        launch("{}");

        LinearLayout rows = search("song");

        // 7 children are 5 results plus 2 ad frames: natStep 2 gives Song 1, Song 2, ad, Song 3,
        // Song 4, ad, Song 5.
        assertEquals(7, rows.getChildCount());
        String titles = "";
        for (int i = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            boolean ad = i == 2 || i == 5;
            assertEquals(ad, child instanceof FrameLayout);
            if (!ad) titles += ((android.widget.TextView) child.findViewWithTag("title")).getText() + ";";
        }
        assertEquals("Song 1;Song 2;Song 3;Song 4;Song 5;", titles);
        // The ad frame must be filled, not just present.
        assertTrue(((FrameLayout) rows.getChildAt(2)).getChildCount() > 0);
    }

    @Test
    public void blockedWordOrEmptyQueryMakesNoRequest() throws Exception {
        accepted.add("id1");
        mp3("Very Bad Song", 2, null);
        launch("{}");

        EditText edit = root.findViewById(R.id.edit);
        // An empty query sent through the keyboard's search action must make no request.
        edit.setText("");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "bad" is in filters, so this query is blocked; the always-true condition returns after a
        // single idle pass.
        search("very bad song", () -> true);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_results)));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(0, ((FrameLayout) root.findViewById(R.id.results)).getChildCount());
    }

    @Test
    public void playStreamsRowTryingNextIdThenPausesAndResumes() throws Exception {
        accepted.add("id1");
        mp3("Song", 100, null);
        launch("{}");
        View play = search("song").getChildAt(0).findViewById(R.id.button_stream);
        // The search used id1, and the id is now switched to id2, so the stream request with id1
        // is refused and playback has to move on to the next id.
        accepted.set(0, "id2");

        play.performClick();
        // The refused stream fails 1 ms into playback: the clock moves on a millisecond a round.
        assertTrue(Host.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            return SearchFragment.getPlayer().isPlaying() && ShadowToast.showedToast(activity.getString(R.string.next_id));
        }));
        play.performClick();
        assertFalse(SearchFragment.getPlayer().isPlaying());
        play.performClick();
        assertTrue(SearchFragment.getPlayer().isPlaying());

        // the track ends; the same button then plays it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(SearchFragment.getPlayer().isPlaying());
        // Once the track ends, the button goes back to the play icon.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertTrue(Host.idleUntil(() -> SearchFragment.getPlayer().isPlaying()));
    }

    @Test
    public void downloadWritesTaggedFileAndScansItThenReportsItExists() throws Exception {
        accepted.add("id1");
        mp3("source", 600, "Daft Song");
        // rtDw 1 shows the rating prompt after the first finished download.
        launch("{rtDw:1}");
        View row = search("daft").getChildAt(0);

        row.findViewWithTag("download").performClick();
        // a finished download also brings the rating prompt (after rtDw downloads)
        assertTrue(Host.idleUntil(() -> colored(row, Color.GREEN) && dialogs(activity.getString(R.string.rate_text)) == 1));

        // The path joins filesDir with the title tag, under the public Music directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Saved/Daft Song.mp3");
        Tag tag = AudioFileIO.read(file).getTag();
        // The album comes from filedataDefName; album artist and composer are both filled from the
        // artist, and comment and year are copied from the source.
        assertEquals(Arrays.asList("Daft Song", "Ann", "My Mix", "Ann", "Ann", "Live set", "2019"), Arrays.asList(
                tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM),
                tag.getFirst(FieldKey.ALBUM_ARTIST), tag.getFirst(FieldKey.COMPOSER),
                tag.getFirst(FieldKey.COMMENT), tag.getFirst(FieldKey.YEAR)));
        assertArrayEquals(COVER, tag.getFirstArtwork().getBinaryData());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));

        // Downloading the same track again finds the saved file and shows the file_exists dialog.
        row.findViewWithTag("download").performClick();
        assertTrue(Host.idleUntil(() -> dialogs(activity.getString(R.string.file_exists)) == 1));
    }

    @Test
    public void smallFilesFailOneAtATimeAndRepeatedFailuresShowMulErr() throws Exception {
        accepted.add("id1");
        mp3("Tiny A", 100, null);
        mp3("Tiny B", 100, null);
        launch("{}");
        LinearLayout rows = search("tiny");

        // mxSim 1 refuses the second download while the first is running, with the max_sim_reach
        // toast.
        rows.getChildAt(0).findViewWithTag("download").performClick();
        rows.getChildAt(1).findViewWithTag("download").performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.max_sim_reach)));
        // A 100-frame file fails: the row turns red, errMsg is toasted and no partial file is
        // left.
        assertTrue(Host.idleUntil(() -> colored(rows.getChildAt(0), Color.RED)));
        assertTrue(ShadowToast.showedToast("Download failed"));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Saved/Tiny A.mp3").exists());
        // One failure is below failCountDiag 2, so no mulErr dialog yet; the second failure below
        // brings it.
        assertEquals(0, dialogs("Too many failures"));

        rows.getChildAt(1).findViewWithTag("download").performClick();
        assertTrue(Host.idleUntil(() -> colored(rows.getChildAt(1), Color.RED) && dialogs("Too many failures") == 1));
    }

    @Test
    public void allIdsRefusedShowsServiceOverloaded() throws Exception {
        // accepted stays empty, so every id is refused; the wait ends when the service_overloaded
        // dialog appears.
        mp3("Song", 2, null);
        launch("{}");

        search("song", () -> dialogs(activity.getString(R.string.service_overloaded)) == 1);

        assertEquals(0, ((FrameLayout) root.findViewById(R.id.results)).getChildCount());
        assertTrue(ShadowToast.showedToast("Download failed"));
    }

    @Test
    public void downloadModeOffTitleTapShowsNoStreamingList() throws Exception {
        accepted.add("id1");
        mp3("Song", 2, null);
        // shGet false hides the download button; with txtDw true, a tap on the title answers with
        // the no_streaming_list toast.
        launch("{shGet:{default:'false'}, txtDw:true}");
        View row = search("song").getChildAt(0);

        assertEquals(View.GONE, row.findViewWithTag("download").getVisibility());
        row.findViewWithTag("title").performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_streaming_list)));
    }

    @Test
    public void downloadModeOffTitleTapShowsTodayMessage() throws Exception {
        accepted.add("id1");
        mp3("Song", 2, null);
        // msgTday with showTdayMsgDw makes the title tap show that message in a dialog instead.
        launch("{shGet:{default:'false'}, txtDw:true, msgTday:{default:'Back tomorrow'}, showTdayMsgDw:true}");
        View row = search("song").getChildAt(0);

        row.findViewWithTag("title").performClick();
        // dialogs() counts every dialog shown with this message so far in the test, and the test
        // expects two.
        assertEquals(2, dialogs("Back tomorrow"));
    }
}
