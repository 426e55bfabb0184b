// Stand-in for Facebook Audience Network's NativeBannerAdView: renders a loaded native banner ad as
// a plain labelled placeholder of the type's height.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import standin.AdPlaceholder;

public class NativeBannerAdView {

    public enum Type {
        HEIGHT_100(100), HEIGHT_120(120);

        private final int height;

        Type(int height) {
            this.height = height;
        }
    }

    /**
     * Ignores the ad; Audience Network renders its assets into the view.
     */
    public static View render(Context context, NativeBannerAd ad, Type type) {
        return AdPlaceholder.label(context, type.height);
    }
}
