/*
 * Robolectric tests of the home screen's tab layout and its config-driven day modes. Each test
 * starts from Host.prepare and launches HomeActivity with a one-object config array, and tabs
 * reads the visible titles back from the TabLayout. Day-dependent behaviour is steered two ways:
 * launchOnLaterDay writes a mismatching first-launch key before the activity starts, and today
 * shifts the default time zone, which tearDown restores.
 */
package com.zalmedor.musicplayer.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.start.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Captured at construction so that tearDown can undo the global change made by today.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        Host.prepare();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    static JSONArray config(String json) throws Exception {
        // Host takes the config as an array, and each test supplies a single object; org.json's
        // lenient parser accepts the unquoted keys and single quotes used below.
        return new JSONArray().put(new JSONObject(json));
    }

    private static List<String> tabs(HomeActivity activity) {
        TabLayout layout = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < layout.getTabCount(); i++) {
            titles.add(String.valueOf(layout.getTabAt(i).getText()));
        }
        return titles;
    }

    /** A launch on a later day than the first: the stored first-launch key no longer matches. */
    private static HomeActivity launchOnLaterDay(JSONArray config) throws Exception {
        ActivityController<HomeActivity> controller = Host.build(config);
        // The key must be written after build and before setup, so that onCreate already sees the
        // mismatch; getPreferences(0) is the activity's private preferences file.
        controller.get().getPreferences(0).edit().putString("today", "19000").commit();
        controller.setup();
        Host.idle();
        return controller.get();
    }

    /** Moves the default time zone so that the local day is the given day of the week. */
    private static void today(int dayOfWeek) {
        // Counts days forward from the current local weekday, 0 to 6: from Wednesday (4) to
        // Saturday (7) it is 3, and back to Wednesday it is 4, computed in the zone already
        // shifted.
        int days = (dayOfWeek - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // Adds whole days of 86400000 milliseconds to the current raw offset, so repeated calls in
        // one test build on each other.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + days * 86400000, "Shifted"));
    }

    @Test
    public void startShowsAlbumsArtistsAndFoldersTabs() throws Exception {
        HomeActivity activity = Host.<HomeActivity>launch(null).get();
        assertEquals(Arrays.asList("Albums", "Artists", "Folders"), tabs(activity));
    }

    @Test
    public void searchAndHelpConfigPutsSearchFirstAndHelpLast() throws Exception {
        HomeActivity activity = Host.<HomeActivity>launch(config(
                "{shSearch: {default: 'true'}, shHelpTab: true}")).get();
        assertEquals(Arrays.asList("Search", "Albums", "Artists", "Folders", "Help"), tabs(activity));
        TextView help = activity.getAlbumListFragment().getView().findViewById(R.id.suggestion);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(activity.getString(R.string.new_files_help), help.getText().toString());
    }

    @Test
    public void deniedPermissionFinishes() throws Exception {
        // Denied before launch, so the activity builds no tabs while it waits for the permission
        // answer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity activity = Host.<HomeActivity>launch(null).get();
        assertEquals(0, tabs(activity).size());

        // The denied result is delivered by hand, as if the user had refused the prompt.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstDayTakesTheTodayValues() throws Exception {
        JSONArray config = config("{shSearch: {default: 'true'}, shSearchTday: {default: 'false'}}");
        today(Calendar.WEDNESDAY);
        // On the first day shSearchTday's 'false' applies and leaves out Search; the later-day
        // launch falls back to shSearch's 'true'.
        assertEquals(Arrays.asList("Albums", "Artists", "Folders"), tabs(Host.<HomeActivity>launch(config).get()));
        assertEquals("Search", tabs(launchOnLaterDay(config)).get(0));
    }

    @Test
    public void weekendForcesSearchOnAndSkipsTheTodayValues() throws Exception {
        JSONArray config = config("{aWkend: true, shSearch: {default: 'false'}, shSearchTday: {default: 'false'}}");
        today(Calendar.SATURDAY);
        // aWkend turns search on for Saturday although both search values are 'false'; on a
        // weekday the later-day launch shows Albums first.
        assertEquals("Search", tabs(Host.<HomeActivity>launch(config).get()).get(0));
        today(Calendar.WEDNESDAY);
        assertEquals("Albums", tabs(launchOnLaterDay(config)).get(0));
    }

    @Test
    public void modeFlipOnResumeAsksForRestart() throws Exception {
        ActivityController<HomeActivity> controller = Host.launch(config(
                "{shGet: {default: 'true'}, shGetTday: {default: 'false'}}"));
        HomeActivity activity = controller.get();
        controller.pause();
        // Changing the key between pause and resume flips the shGet mode on a running activity,
        // which then asks for a restart.
        activity.getPreferences(0).edit().putString("today", "19000").commit();
        controller.resume();
        Host.idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.need_restart), shadowOf(dialog).getMessage());
        // Accepting the dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }
}
