// Stand-in for Facebook Audience Network's NativeAdView: renders a loaded native ad as a plain
// labelled placeholder of the type's height.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import standin.AdPlaceholder;

public class NativeAdView {

    public enum Type {
        HEIGHT_300(300), HEIGHT_400(400);

        private final int height;

        Type(int height) {
            this.height = height;
        }
    }

    /**
     * Ignores the ad; Audience Network renders its assets into the view.
     */
    public static View render(Context context, NativeAd ad, Type type) {
        return AdPlaceholder.label(context, type.height);
    }
}
