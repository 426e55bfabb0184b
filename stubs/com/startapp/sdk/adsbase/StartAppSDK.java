// Stand-in for the StartApp SDK's StartAppSDK (an ad service): keeps the user consent it is told,
// so that it can be read back.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    private static Boolean userConsent = null;

    /**
     * Empty here; the real init starts the SDK.
     */
    public static void init(Context context, String appId, boolean returnAds) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean accepted) {
        userConsent = accepted;
    }

    /** The last consent told by setUserConsent, or null when none was. */
    public static Boolean getUserConsent() {
        return userConsent;
    }
}
