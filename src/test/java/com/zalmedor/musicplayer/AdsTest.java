/*
 * Robolectric tests of the ad flows seen from HomeActivity: the rotating banner and its close
 * cross, the interstitial counters, the GDPR consent question for SIM cards in the EEA, and the
 * native ad on the help tab. Each test first resets the consent manager's and the StartApp SDK's
 * static state, so one test's consent outcome cannot leak into the next. Shown dialogs are counted
 * to detect displayed interstitials and consent prompts.
 */
package com.zalmedor.musicplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.zalmedor.free.mp3.music.player.R;
import com.zalmedor.musicplayer.Activities.HomeActivity;
import com.zalmedor.musicplayer.start.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // Runs after Host.prepare, so the statics are reset before any launch in the test that
        // follows.
        resetStatics();
    }

    /** What a new process starts with. */
    private static void resetStatics() throws Exception {
        setStatic(AdConsentManager.class, "initialized", false);
        setStatic(AdConsentManager.class, "startAppInitialized", false);
        setStatic(AdConsentManager.class, "consentGiven", true);
        setStatic(AdConsentManager.class, "personalizedAds", false);
        setStatic(StartAppSDK.class, "userConsent", null);
    }

    /**
     * Writes a private static field by reflection: setAccessible lifts the access check, and the
     * null receiver marks the field as static. Renaming any field listed in resetStatics makes
     * getDeclaredField throw, which fails every test here in setUp.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static JSONArray config(String json) throws Exception {
        return new JSONArray().put(new JSONObject(json));
    }

    /**
     * Tests take this count as a baseline and compare against it after each action, instead of
     * relying on absolute numbers.
     */
    private static int shownDialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void bannerMovesOnWhenANetworkFailsAndTheCrossHidesIt() throws Exception {
        // admob has no id and fails; startapp, initialized by the config, shows.
        HomeActivity activity = Host.<HomeActivity>launch(config(
                "{banners: 'admob startapp', bannerIds: '', startapp: {id: 's1'}}")).get();
        ViewGroup ads = activity.findViewById(R.id.ads);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof Banner);
        assertEquals(View.VISIBLE, ads.getVisibility());

        // The listener set in AdBannerRotator's constructor hides both the container and the cross
        // itself.
        activity.findViewById(R.id.ads_cross).performClick();
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ads_cross).getVisibility());
    }

    @Test
    public void interstitialShowsOnFirstClickAndEveryShortAndLongInterval() throws Exception {
        ActivityController<HomeActivity> controller = Host.launch(config(
                "{inters: 'admob', interIds: 'i1', short: 1, long: 1, showInterOnResume: true, shFirstClk: true}"));
        HomeActivity activity = controller.get();
        int shown = shownDialogs();

        activity.showFirstClickInterstitial();
        // With shFirstClk, the first click shows the ad that load fetched ahead.
        assertEquals(++shown, shownDialogs());
        // The loading view is up until the ad has opened.
        View loading = activity.findViewById(R.id.loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Idling delivers the ad's opened callback, which hides the loading view.
        Host.idle();
        assertEquals(View.GONE, loading.getVisibility());
        // Closing it loads the next one; the first click counts only once.
        ShadowDialog.getLatestDialog().dismiss();
        Host.idle();
        activity.showFirstClickInterstitial();
        assertEquals(shown, shownDialogs());

        // short = 1: every second download.
        activity.decrementShortCounter();
        assertEquals(shown, shownDialogs());
        activity.decrementShortCounter();
        assertEquals(++shown, shownDialogs());
        ShadowDialog.getLatestDialog().dismiss();
        Host.idle();

        // long = 1: the launch's resume counted once, so the next resume shows one.
        controller.pause().resume();
        Host.idle();
        assertEquals(++shown, shownDialogs());
        // Not closed yet: nothing is loaded, so the next due one is skipped.
        activity.decrementLongCounter();
        activity.decrementLongCounter();
        assertEquals(shown, shownDialogs());
    }

    @Test
    public void eeaSimIsAskedOnceAndBothAnswersAreSavedAndPassedToStartApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A German SIM country puts the device in the EEA for the consent check.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("DE");
        // Personalized ads in the config do not overrule a "disagree".
        JSONArray config = config("{startapp: {id: 's1'}, gdpr: {showPersonalizedAds: true}}");

        // The positive button agrees and the neutral one disagrees; the loop ends on disagree,
        // which the last block relies on.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
            resetStatics();
            // Clearing the "ads" preferences and the statics makes each pass a first run that must
            // ask.
            app.getSharedPreferences("ads", 0).edit().clear().commit();
            Host.launch(config);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((AlertDialog) dialog).getButton(button).performClick();
            Host.idle();

            boolean agreed = button == DialogInterface.BUTTON_POSITIVE;
            // The default passed to getBoolean is the opposite of the expected answer, so a
            // consent that was never saved fails the check instead of passing by default.
            assertEquals(agreed, app.getSharedPreferences("ads", 0).getBoolean("gdprConsent", !agreed));
            assertEquals(agreed, StartAppSDK.getUserConsent());
        }

        // A new process: the saved "disagree" is applied and nothing is asked.
        resetStatics();
        int shown = shownDialogs();
        Host.launch(config);
        assertEquals(shown, shownDialogs());
        assertEquals(false, StartAppSDK.getUserConsent());
    }

    @Test
    public void outsideTheEeaNothingIsAskedNorPassed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        int shown = shownDialogs();
        Host.launch(config("{startapp: {id: 's1'}}"));
        assertEquals(shown, shownDialogs());
        // Null means the StartApp SDK's consent was never set, as resetStatics left it.
        assertNull(StartAppSDK.getUserConsent());
        assertFalse(app.getSharedPreferences("ads", 0).contains("gdprConsent"));
    }

    @Test
    public void helpTabShowsANativeAd() throws Exception {
        HomeActivity activity = Host.<HomeActivity>launch(config(
                "{natives: 'facebook', nativeIds: 'n1 n2', shHelpTab: true}")).get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The help tab is the last page here, because shHelpTab adds it at the end and no search
        // tab shifts the pages.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Host.idle();

        ViewGroup nativeAd = activity.findViewById(R.id.native_ad_help);
        assertEquals(1, nativeAd.getChildCount());
        // The native ad renders as a single text view reading "Ad".
        assertEquals("Ad", ((TextView) nativeAd.getChildAt(0)).getText().toString());

        // Ids without a network: the tab opens with no ad.
        activity = Host.<HomeActivity>launch(config("{nativeIds: 'n1 n2', shHelpTab: true}")).get();
        pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Host.idle();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.native_ad_help)).getChildCount());
    }
}
