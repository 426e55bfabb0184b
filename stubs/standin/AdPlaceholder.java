// Part of the ad SDK stand-ins (stubs/com/facebook, com/google, com/startapp): the plain views they
// show where a real SDK would show an ad.
package standin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdPlaceholder {

    /** A grey block labelled "Ad", the full width and heightDp high. */
    public static TextView label(Context context, int heightDp) {
        // No ad is requested or loaded here: the view is a fixed grey label, whereas a real ad
        // SDK's banner fetches its content over the network.
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        int height = (int) (heightDp * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    /** Shows a full-screen interstitial placeholder that the user closes; onClosed hears it. */
    public static void showFullScreen(Context context, DialogInterface.OnDismissListener onClosed) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView label = new TextView(context);
        label.setText("Interstitial ad");
        layout.addView(label);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(onClosed);
        dialog.show();
    }
}
