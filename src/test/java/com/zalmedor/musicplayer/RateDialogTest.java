/*
 * Robolectric tests of the rating prompt and of the rate button on the main screen. Each test
 * launches HomeActivity through start(), whose config is one JSON object holding keys such as
 * rtTras, rtMax, rtNev and rtAc. Dialogs are read through ShadowAlertDialog, and started Intents
 * are taken from the application's shadow. setUp resets AdConsentManager's "initialized" static,
 * so every test launches with the same consent state.
 */
package com.zalmedor.musicplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // Static fields outlive a single test in the same JVM, so the flag is set back to false
        // here.
        AdsTest.setStatic(AdConsentManager.class, "initialized", false);
    }

    private static HomeActivity start(String json) throws Exception {
        // Wraps the one config object in a JSONArray, which is the form Host.launch takes here.
        return Host.<HomeActivity>launch(new JSONArray().put(new JSONObject(json))).get();
    }

    private static int shownDialogs() {
        // The shown-dialog list grows across launches, so tests compare counts before and after
        // rather than absolute numbers.
        return ShadowDialog.getShownDialogs().size();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    /** The main screen's rate button (android:onClick="rateApp"). */
    private static void clickRate(HomeActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        // Looks the button up by its R.string.rate text and clicks the first match.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.rate),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static Intent nextStarted() {
        // Each call takes the next started Intent off the queue, so the store Intent and the mail
        // Intent are read one after the other.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void rateButtonOpensTheStorePageOrAMailToTheFeedbackAddress() throws Exception {
        HomeActivity activity = start("{}");

        clickRate(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rate_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.rate_text), shadowOf(dialog).getMessage().toString());
        // The positive button opens the store page for this app's package name.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        clickRate(activity);
        // The negative button starts an ACTION_SENDTO mail Intent with a fixed subject.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("Music Player feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void commentDialogTakesACommentAndThanks() throws Exception {
        // rtTras 1 shows the prompt on the first start, and with rtAc 'dialog' the negative button
        // opens a comment box instead of mail.
        HomeActivity activity = start("{rtTras: 1, rtAc: 'dialog'}");

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
        // The comment dialog's custom view is the EditText itself.
        EditText box = (EditText) shadowOf(comment).getView();
        assertEquals(activity.getString(R.string.rate_hint), box.getHint().toString());
        click(comment, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.rate_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promptShowsEveryRtTrasStartsAtMostRtMaxTimes() throws Exception {
        // rtTras 2 shows the prompt on every second start and rtMax 1 caps it at one: start 1
        // shows none, start 2 shows one, and starts 3 and 4 add none, even though 4 is another
        // second start.
        String config = "{rtTras: 2, rtMax: 1}";
        int shown = shownDialogs();
        start(config);
        assertEquals(shown, shownDialogs());
        start(config);
        assertEquals(shown + 1, shownDialogs());
        start(config);
        start(config);
        assertEquals(shown + 1, shownDialogs());
    }

    @Test
    public void neverIsOfferedOnlyWithRtNevAndEndsThePrompts() throws Exception {
        // With rtNev false, the neutral Never button is present but GONE.
        start("{rtTras: 1, rtNev: false}");
        AlertDialog withoutNever = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, withoutNever.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        start("{rtTras: 1, rtNev: true}");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog proves this start showed a new prompt rather than the one from the
        // line above.
        assertNotEquals(withoutNever, prompt);
        // Pressing Never ends the prompts, so the next start with the same config shows no dialog.
        click(prompt, DialogInterface.BUTTON_NEUTRAL);

        int shown = shownDialogs();
        start("{rtTras: 1, rtNev: true}");
        assertEquals(shown, shownDialogs());
    }
}
