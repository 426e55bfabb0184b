/*
 * Robolectric tests of JsonFetchTask and two helpers. The fetch tests read a config array from a
 * temporary file through a file URL, once waiting for the callback and once blocking inside fetch.
 * The remaining tests check how localized values fall back from country and locale keys to
 * "default", and how AdConsentManager.isAppInstalled tells installed packages from absent ones.
 */
package com.zalmedor.musicplayer;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zalmedor.musicplayer.start.Host;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JsonFetchTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fetchReadsTheJsonArrayThenCallsBack() throws Exception {
        // TemporaryFolder deletes the file after each test.
        File file = folder.newFile("config.json");
        Files.write(file.toPath(), "[{\"short\": 3}]".getBytes("UTF-8"));
        final AtomicBoolean done = new AtomicBoolean();
        JsonFetchTask task = new JsonFetchTask();

        task.fetch(file.toURI().toURL(), new JsonFetchTask.Callback() {
            @Override
            public void onComplete() {
                done.set(true);
            }
        }, false);

        // The assertion fails unless idleUntil reports that onComplete has set the flag.
        assertTrue(Host.idleUntil(done::get));
        assertEquals(3, task.getResult().getJSONObject(0).getInt("short"));
    }

    /**
     * The timeout turns a missed wake-up into a failure rather than a hang.
     */
    @Test(timeout = 10000)
    public void waitingFetchReturnsWhenTheDownloadEndedBeforeTheWait() throws Exception {
        File file = folder.newFile("config.json");
        Files.write(file.toPath(), "[{\"short\": 3}]".getBytes("UTF-8"));
        // The download runs inside execute(), so it is over before fetch starts waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JsonFetchTask task = new JsonFetchTask();
        long start = System.currentTimeMillis();

        // A null callback with true as the last argument makes fetch itself block until the result
        // is ready.
        task.fetch(file.toURI().toURL(), null, true);

        // A wait that missed the wake-up only ends when the timeout interrupts it.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(3, task.getResult().getJSONObject(0).getInt("short"));
    }

    @Test
    public void localizedValuesGoFromCountryAndLocaleToDefault() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ES");

        // Spain's code is read as "sp"; the locale here is en_US.
        assertEquals("a", JsonFetchTask.getLocalizedStringForCountry(new JSONObject("{sp_en: a, sp: b, default: c}"), app));
        // Without sp_en, the country key sp beats the language key en, and es is not chosen.
        assertEquals("b", JsonFetchTask.getLocalizedStringForCountry(new JSONObject("{es: x, sp: b, en: d}"), app));
        // With no country keys, the language key en is chosen before default.
        assertEquals("d", JsonFetchTask.getLocalizedStringForCountry(new JSONObject("{fr: x, en: d, default: c}"), app));
        assertEquals("c", JsonFetchTask.getLocalizedString(new JSONObject("{fr: x, default: c}")));
        // With neither a matching key nor default, the result is an empty string.
        assertEquals("", JsonFetchTask.getLocalizedString(new JSONObject("{fr: x}")));
    }

    @Test
    public void appIsInstalledOnlyWithALaunchableActivity() {
        Context app = RuntimeEnvironment.getApplication();
        // The app's own package counts as installed; an unknown package name does not.
        assertTrue(AdConsentManager.isAppInstalled(app, app.getPackageName()));
        assertFalse(AdConsentManager.isAppInstalled(app, "com.example.absent"));
    }
}
