/*
 * Shows one banner at a time in the given container, trying the configured networks in turn.
 * loadConfig fills the network and id lists. Each showNext starts a round in which loadNext asks
 * the next network. Every failure goes through onFailed, which counts it and asks the following
 * network until one loads or all have failed once. A loaded banner replaces whatever the container
 * held, and only an admob banner is kept for pauseAds, resumeAds and destroyAds.
 */
package com.zalmedor.musicplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import org.json.JSONObject;

/**
 * The banner of the main screen, taken from a rotation of networks. Config keys, read like
 * NativeAdManager's "natives"/"nativeIds": "banners" holds the networks in rotation order separated
 * by spaces ("admob", "startapp"), "bannerIds" the matching ad ids in the same order (startapp needs
 * none, any word holds its place). Without "banners" no banner shows; a missing id is empty, and an
 * empty id fails to load.
 */
public class AdBannerRotator {
    private final Activity activity;

    private final ViewGroup adsContainer;

    private final View adsCross;

    private String[] networks = new String[0];

    private String[] adIds = new String[0];

    /**
     * Survives showNext, so a new round starts after the network tried last, not at the first one.
     */
    private int nextNetwork = 0;

    /**
     * Failures in a row; once every network has failed the rotation stops until showNext is called
     * again.
     */
    private int failures = 0;

    /**
     * Only admob banners are stored here, so startapp banners are never paused, resumed or
     * destroyed through it.
     */
    private AdView adView = null;

    public AdBannerRotator(Activity activity, ViewGroup adsContainer, View adsCross) {
        this.activity = activity;
        this.adsContainer = adsContainer;
        this.adsCross = adsCross;

        // Hides only the current banner; onLoaded makes both views visible again when the next
        // banner loads.
        adsCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdBannerRotator.this.adsContainer.setVisibility(View.GONE);
                AdBannerRotator.this.adsCross.setVisibility(View.GONE);
            }
        });
    }

    public void loadConfig(JSONObject config) {
        try {
            // split keeps inner empty words: "admob  startapp" with two spaces gives three
            // entries, and the empty one fails in loadNext's default branch.
            networks = config.getString("banners").split(" ");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            adIds = config.getString("bannerIds").split(" ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showNext() {
        // A new round, in which each network gets one try before the rotation stops again.
        failures = 0;
        loadNext();
    }

    private void loadNext() {
        // With two networks that both fail, the second failure makes failures 2 and the round
        // ends.
        if (networks.length == 0 || failures >= networks.length) return;

        int index = nextNetwork;
        // Advanced before the request, so a failure that re-enters loadNext picks the following
        // network; with two networks, index 1 wraps nextNetwork back to 0.
        nextNetwork = (nextNetwork + 1) % networks.length;
        String adId = index < adIds.length ? adIds[index] : "";

        switch (networks[index]) {
            case "admob":
                final AdView banner = new AdView(activity);
                banner.setAdSize(AdSize.BANNER);
                banner.setAdUnitId(adId);
                banner.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        banner.destroy();
                        onFailed();
                    }

                    @Override
                    public void onAdLoaded() {
                        // The old admob banner is destroyed only once a replacement has loaded, so
                        // it stays on screen meanwhile.
                        destroyAds();
                        adView = banner;
                        onLoaded(banner);
                    }
                });
                banner.loadAd(buildAdRequest());
                break;
            case "startapp":
                // Fails synchronously, re-entering loadNext at once; the recursion is bounded
                // because each failure raises the count that the guard checks.
                if (!AdConsentManager.getStartAppInitialized()) {
                    onFailed();
                    break;
                }
                new Banner(activity, new BannerListener() {
                    @Override
                    public void onReceiveAd(View banner) {
                        destroyAds();
                        onLoaded(banner);
                    }

                    @Override
                    public void onFailedToReceiveAd(View banner) {
                        onFailed();
                    }
                }).loadAd();
                break;
            default:
                onFailed();
                break;
        }
    }

    private void onLoaded(View banner) {
        failures = 0;
        adsContainer.removeAllViews();
        adsContainer.addView(banner);
        adsContainer.setVisibility(View.VISIBLE);
        adsCross.setVisibility(View.VISIBLE);
    }

    private void onFailed() {
        failures++;
        loadNext();
    }

    /**
     * Non-personalized unless the user consented, as in NativeAdManager.
     */
    static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // The "npa" extra set to "1" asks the AdMob adapter for non-personalized ads.
        if (!AdConsentManager.getConsentGiven()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    public void pauseAds() {
        if (adView != null) adView.pause();
    }

    public void resumeAds() {
        if (adView != null) adView.resume();
    }

    /**
     * Also runs when a banner of either network loads, so an admob banner never outlives its
     * replacement; setting the field to null makes repeat calls do nothing.
     */
    public void destroyAds() {
        if (adView != null) adView.destroy();
        adView = null;
    }
}
