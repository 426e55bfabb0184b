/*
 * Loads one native, banner or AdMob ad into a container, using the network name and ad ids read
 * from a JSON config. It keeps every ad object it creates so that destroy can release them all.
 * parseConfig must run first; load does nothing until both "natives" and "nativeIds" have been
 * read. A size index from 0 to 3 picks the format. On "facebook", 0 and 1 give a native banner and
 * 2 and 3 give a full native ad. On "admob", the index selects one of four AdSize values.
 */
package com.zalmedor.musicplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NativeAdManager {

    /**
     * Converted to the indices 0 to 3 by sizeToIndex.
     */
    public enum Size {
        SMALL, MEDIUM, LARGE, HUGE
    }

    private final Activity activity;

    /**
     * Both arrays are reached only through getSizeType: indices 0 and 1 go to bannerSizes, and 2
     * and 3 go to nativeSizes.
     */
    private final NativeAdView.Type[] nativeSizes = {NativeAdView.Type.HEIGHT_300, NativeAdView.Type.HEIGHT_400};
    private final NativeBannerAdView.Type[] bannerSizes = {NativeBannerAdView.Type.HEIGHT_100, NativeBannerAdView.Type.HEIGHT_120};
    /**
     * Indexed directly by the size index on the AdMob path: 0 is BANNER and 3 is WIDE_SKYSCRAPER.
     */
    private final AdSize[] adSizes = {AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE, AdSize.WIDE_SKYSCRAPER};

    private String network, adIds;

    public interface Listener {
        void onLoaded();

        void onError();
    }

    private Listener listener = null;

    /**
     * These lists keep every ad created, loaded or not, until destroy.
     */
    private List<NativeAd> nativeAds = new ArrayList<>();
    private List<NativeBannerAd> bannerAds = new ArrayList<>();
    private List<AdView> adViews = new ArrayList<>();


    private boolean parsed = false;

    private int sizeToIndex(Size size) {
        try {
            // Switching on a null enum throws NullPointerException, which is caught here, so a
            // null size maps to index 0.
            switch (size) {
                case SMALL:
                    return 0;
                case MEDIUM:
                    return 1;
                case LARGE:
                    return 2;
                case HUGE:
                    return 3;
                default:
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public NativeAdManager(Activity activity) {
        this.activity = activity;

    }

    // Indices 0 and 1 are banner sizes, 2 and 3 are full native sizes
    private Object getSizeType(int size) {
        if (size < 2) return bannerSizes[size];
        // Example: size 3 gives nativeSizes[1], HEIGHT_400; size 1 gives bannerSizes[1],
        // HEIGHT_120. Indices above 3 throw.
        return nativeSizes[size - 2];
    }


    public NativeAdManager parseConfig(JSONObject config) {
        parsed = true;
        try {
            // getString throws when the key is absent. That leaves network null, which makes load
            // return at once.
            network = config.getString("natives");
        } catch (Exception e) {
            e.printStackTrace();
            network = null;
            parsed = false;
        }
        try {
            adIds = config.getString("nativeIds");
        } catch (Exception e) {
            adIds = null;
            e.printStackTrace();
            parsed = false;
        }
        return this;
    }

    public void load(final ViewGroup container, final int size) {
        if (container == null) return;

        // This check must come before the switch, because switching on a null String throws.
        if (adIds == null || adIds.isEmpty() || network == null) return;
        switch (network) {
            case "facebook":
                if (size < 2) {
                    String facebookNativeId = "0";
                    try {
                        // adIds holds space-separated ids: the first for banners and the second
                        // for full natives. With "111 222", a banner uses "111". With a single id,
                        // the index 1 lookup on the native path throws and "0" is used.
                        facebookNativeId = adIds.split(" ")[0];
                    } catch (Exception ignored) {
                    }
                    NativeBannerAd ad = new NativeBannerAd(activity, facebookNativeId);

                    ad.loadAd(ad.buildLoadAdConfig().withAdListener(new NativeAdListener() {
                        @Override
                        public void onError(Ad ad, AdError adError) {
                            if (listener != null) listener.onError();
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // The container is filled only once the ad arrives, and its old views
                            // are replaced then. A render failure is logged, and onLoaded still
                            // fires.
                            try {
                                container.removeAllViews();
                                container.addView(NativeBannerAdView.render(activity,
                                        (NativeBannerAd) ad,
                                        (NativeBannerAdView.Type) getSizeType(size)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (listener != null) listener.onLoaded();
                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }

                        @Override
                        public void onMediaDownloaded(Ad ad) {
                        }
                    }).build());
                    // Added right after loadAd starts, so destroy also covers ads that are still
                    // loading or that failed.
                    bannerAds.add(ad);
                } else {
                    String facebookNativeId = "0";
                    try {
                        facebookNativeId = adIds.split(" ")[1];
                    } catch (Exception ignored) {
                    }
                    NativeAd ad = new NativeAd(activity, facebookNativeId);

                    ad.loadAd(ad.buildLoadAdConfig().withAdListener(new NativeAdListener() {
                        @Override
                        public void onError(Ad ad, AdError adError) {
                            if (listener != null) listener.onError();
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            try {
                                // Same replace-on-load flow as the banner path, rendered at the
                                // HEIGHT_300 or HEIGHT_400 native size.
                                container.removeAllViews();
                                container.addView(NativeAdView.render(activity,
                                        (NativeAd) ad,
                                        (NativeAdView.Type) getSizeType(size)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (listener != null) listener.onLoaded();
                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }

                        @Override
                        public void onMediaDownloaded(Ad ad) {
                        }
                    }).build());

                    nativeAds.add(ad);
                }
                break;
            case "admob":
                AdView adView = new AdView(activity);
                adView.setAdSize(adSizes[size]);
                // Unlike the facebook path, the whole adIds string is used as the unit id, without
                // splitting.
                adView.setAdUnitId(adIds);

                adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errCode) {
                        if (listener != null) listener.onError();
                    }

                    @Override
                    public void onAdLoaded() {

                        if (listener != null) listener.onLoaded();
                    }

                    @Override
                    public void onAdOpened() {

                    }
                });
                try {
                    // The view is put into the container before the request is sent, so the
                    // container is cleared even if the load later fails.
                    container.removeAllViews();
                    container.addView(adView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AdRequest adRequest;
                // Without consent, the "npa"="1" extra tells AdMob to serve non-personalized ads.
                if (!AdConsentManager.getConsentGiven()) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                } else {
                    adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
                }
                adView.loadAd(adRequest);
                // Kept so that destroy can release the view; it is never removed from its
                // container here.
                adViews.add(adView);

                break;
        }
    }


    public void loadForSize(ViewGroup container, Size size) {
        // Lets callers use the Size enum instead of raw indices.
        load(container, sizeToIndex(size));
    }

    public void destroy() {
        for (NativeAd a : nativeAds) {
            try {
                // Each destroy has its own try, so one failure does not skip the rest. The cleared
                // lists make a second destroy call do nothing.
                a.destroy();
            } catch (Exception ignored) {
            }
        }
        nativeAds.clear();
        for (NativeBannerAd a : bannerAds) {
            try {
                a.destroy();
            } catch (Exception ignored) {
            }
        }
        bannerAds.clear();

        for (AdView a : adViews) {
            try {
                a.destroy();
            } catch (Exception ignored) {
            }
        }
        adViews.clear();
    }
}
