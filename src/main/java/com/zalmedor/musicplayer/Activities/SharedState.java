/*
 * Static fields shared app-wide: the home activity that the list fragments call into, and values
 * for the rating dialog.
 */
package com.zalmedor.musicplayer.Activities;

import com.rating.dialog.RateDialog;

public class SharedState {
    public static HomeActivity homeActivity;
    public static int rateAfterDownloads = 2;
    public static RateDialog.RateAction feedbackType = RateDialog.RateAction.SEND_MAIL;
    public static int rateMaxPrompts = 4;
    public static boolean rateNeverAfterDownloads = false;

}
