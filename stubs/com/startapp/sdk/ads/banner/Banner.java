// Stand-in for the StartApp SDK's Banner (an ad service): a load answers the listener on the main
// looper, with a plain labelled placeholder inside the banner view.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import standin.AdPlaceholder;

public class Banner extends FrameLayout {
    private final BannerListener listener;

    public Banner(Context context, BannerListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Always succeeds here; the real banner can report onFailedToReceiveAd.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                addView(AdPlaceholder.label(getContext(), 50));
                listener.onReceiveAd(Banner.this);
            }
        });
    }
}
