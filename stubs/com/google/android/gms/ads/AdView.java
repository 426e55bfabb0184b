// Stand-in for Google Mobile Ads' AdView (an ad service): a load answers the listener on the main
// looper, with a plain labelled placeholder of the ad size inside, or an error when the ad unit id
// is empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import standin.AdPlaceholder;

public class AdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener listener;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * No ad is fetched, unlike Google Mobile Ads: a posted task shows a placeholder or, for an
     * empty ad unit id, fails with code 1.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onAdFailedToLoad(1);
                    return;
                }
                float dp = getResources().getDisplayMetrics().density;
                removeAllViews();
                addView(AdPlaceholder.label(getContext(), adSize.height),
                        new LayoutParams((int) (adSize.width * dp), (int) (adSize.height * dp), Gravity.CENTER));
                listener.onAdLoaded();
            }
        });
    }

    /** The placeholder has nothing to refresh, so pausing and resuming change nothing. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
