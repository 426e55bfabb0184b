// Stand-in for the rating-prompt library com.rating.dialog, which no registry publishes: asks the
// user to rate the app in the store or to send feedback, counting its prompts in preferences.
package com.rating.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

public class RateDialog {

    public enum RateAction {
        SEND_MAIL, SHOW_COMMENT_DIALOG
    }

    private static final String PREFS = "rate_dialog";
    private static final String KEY_COUNT = "count";
    private static final String KEY_PROMPTS = "prompts";
    private static final String KEY_NEVER = "never";

    private final Context context;
    private final String feedbackEmail;
    private final SharedPreferences prefs;

    private int maxPrompts = 3;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private String neverText;
    private String hintText;
    private String thanksText;
    private String mailSubject;
    private RateAction action = RateAction.SEND_MAIL;
    private boolean showNever = false;

    public RateDialog(Context context, String feedbackEmail) {
        this.context = context;
        this.feedbackEmail = feedbackEmail;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public RateDialog setMaxPrompts(int maxPrompts) {
        this.maxPrompts = maxPrompts;
        return this;
    }

    public RateDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public RateDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public RateDialog setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public RateDialog setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public RateDialog setNeverText(String neverText) {
        this.neverText = neverText;
        return this;
    }

    public RateDialog setHintText(String hintText) {
        this.hintText = hintText;
        return this;
    }

    public RateDialog setThanksText(String thanksText) {
        this.thanksText = thanksText;
        return this;
    }

    public RateDialog setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
        return this;
    }

    public RateDialog setAction(RateAction action) {
        this.action = action;
        return this;
    }

    public RateDialog setShowNever(boolean showNever) {
        this.showNever = showNever;
        return this;
    }

    /**
     * Counts this call; on the n-th call since the last prompt it prompts (see show(false)) and
     * starts counting again.
     */
    public void showAfter(int n) {
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        if (count >= n) {
            prefs.edit().putInt(KEY_COUNT, 0).apply();
            show(false);
        } else {
            prefs.edit().putInt(KEY_COUNT, count).apply();
        }
    }

    /**
     * Forced, it shows now. Otherwise it shows only while the user has not chosen "never" and fewer
     * than maxPrompts prompts have shown, and counts the prompt.
     */
    public void show(boolean force) {
        if (!force) {
            int prompts = prefs.getInt(KEY_PROMPTS, 0);
            if (prefs.getBoolean(KEY_NEVER, false) || prompts >= maxPrompts) return;
            prefs.edit().putInt(KEY_PROMPTS, prompts + 1).apply();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFeedback();
                    }
                });
        if (showNever) {
            builder.setNeutralButton(neverText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean(KEY_NEVER, true).apply();
                }
            });
        }
        builder.show();
    }

    private void sendFeedback() {
        if (action == RateAction.SEND_MAIL) {
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackEmail));
            mail.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            context.startActivity(mail);
            return;
        }

        final EditText comment = new EditText(context);
        comment.setHint(hintText);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(comment)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (thanksText != null) {
                            Toast.makeText(context, thanksText, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }
}
