// Stand-in for Facebook Audience Network's native ads (an ad service): a load answers its listener
// on the main looper, loaded, or an error when the placement id is empty.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NativeAdBase implements Ad {
    private final String placementId;
    private boolean destroyed = false;

    /** The load config and its builder in one: withAdListener and build return it. */
    public static class LoadAdConfig {
        private NativeAdListener listener;

        public LoadAdConfig withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public LoadAdConfig buildLoadAdConfig() {
        return new LoadAdConfig();
    }

    /**
     * No ad is requested here, unlike Audience Network: the posted answer is onError only for a
     * null or empty placement id, else onAdLoaded.
     */
    public void loadAd(final LoadAdConfig config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                if (placementId == null || placementId.isEmpty()) {
                    config.listener.onError(NativeAdBase.this, new AdError());
                } else {
                    config.listener.onAdLoaded(NativeAdBase.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
