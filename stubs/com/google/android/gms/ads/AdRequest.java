// Stand-in for Google Mobile Ads' AdRequest and its Builder; the stand-in ads need nothing from it.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static class Builder {

        /**
         * Ignored here; the real Builder records the test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
