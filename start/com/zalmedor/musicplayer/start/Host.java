package com.zalmedor.musicplayer.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalmedor.musicplayer.JsonFetchTask;
import com.zalmedor.musicplayer.MusicService;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import standin.MediaProvider;
import standin.TrackApiMedia;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, done the way Android does it: the device's media
 * provider (a stand-in), the bound MusicService, media info for what MediaPlayer is asked to play
 * (streams asked of the track API stand-in),
 * storage permission as a user grants it, and HomeActivity started from the launcher intent.
 */
public final class Host {
    /** Media length the player is told for local files. */
    public static final int DURATION = 180000;

    private Host() {
    }

    /**
     * Registers the media provider (it indexes the Music folder now), grants storage permission
     * and gives MediaPlayer media info. Write files into the Music folder before this.
     */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // TrackApiMedia answers null for anything but http or https sources, so local files get
        // DURATION ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo stream = TrackApiMedia.mediaInfoFor(dataSource);
            return stream != null ? stream : new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
    }

    /**
     * Starts the launcher activity with MusicService delivered to its bindService. A config, when
     * given, stands for the fetched JSON; null runs on the empty config, as here the URL is hidden.
     */
    public static <T extends Activity> ActivityController<T> launch(JSONArray config) throws Exception {
        ActivityController<T> controller = build(config);
        // setup takes the activity through create, start and resume; idle then runs what those
        // steps posted to the main looper.
        controller.setup();
        idle();
        return controller;
    }

    /** The launcher activity built and bound as launch does it, not yet created. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> build(JSONArray config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher entry, so the cast to T is unchecked: a
        // wrong T fails only where the caller uses the activity.
        Class<T> type = (Class<T>) Class.forName(launcher.getComponent().getClassName());

        // One service is created here and its binder is registered for an intent naming
        // MusicService, so the activity's bindService connects to this instance.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        Intent bind = new Intent(app, MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MusicService.class), service.onBind(bind));

        ActivityController<T> controller = Robolectric.buildActivity(type, launcher);
        // The config is planted by reflection on the private configLoader field and
        // JsonFetchTask's private setResult, before onCreate, so renaming either breaks this path;
        // the field must hold its task as soon as the activity object exists, or invoke fails on a
        // null target.
        if (config != null) {
            Field loader = type.getDeclaredField("configLoader");
            loader.setAccessible(true);
            Method setResult = JsonFetchTask.class.getDeclaredMethod("setResult", JSONArray.class);
            setResult.setAccessible(true);
            setResult.invoke(loader.get(controller.get()), config);
        }
        return controller;
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, while background threads (loaders, tasks)
     * work, for at most ten seconds.
     */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // Each round drains the main looper, checks the condition, then sleeps 10 ms so background
        // threads can move on; false means the ten seconds ran out first.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
