// Stand-in for dmax.dialog.SpotsDialog's Builder (the served 0.7 has no Builder): a plain
// progress dialog showing the message, cancelable as set.
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SpotsDialog extends AlertDialog {

    private SpotsDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String message;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelListener(DialogInterface.OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        /**
         * Builds a plain AlertDialog showing only the message, without the animated spots that
         * dmax's SpotsDialog draws.
         */
        public AlertDialog build() {
            SpotsDialog dialog = new SpotsDialog(context);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
