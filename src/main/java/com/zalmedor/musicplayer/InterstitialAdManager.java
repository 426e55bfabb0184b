/*
 * Keeps one interstitial from the configured network loaded ahead and shows it on request. load
 * reads the network and id and starts the first request, and the load callback sets the loaded
 * flag. show clears that flag and displays the ad with the loading view up, and closing the ad
 * starts the next request, so at most one ad is ever waiting. A network value that matches neither
 * case loads nothing, and show then always returns early.
 */
package com.zalmedor.musicplayer;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import org.json.JSONObject;

/**
 * The interstitial ad, one loaded ahead. Config keys, read like NativeAdManager's
 * "natives"/"nativeIds": "inters" is the network ("admob" or "startapp"), "interIds" its ad id
 * (startapp needs none). Without "inters" no interstitial shows.
 */
public class InterstitialAdManager {
    private final Activity activity;

    private String network = "";

    private String adId = "";

    /**
     * Set by load before any ad can load, so show never reaches it while it is still null.
     */
    private View loadingView;

    private InterstitialAd admobAd = null;

    private StartAppAd startAppAd = null;

    /**
     * True only between a successful load and the next show, loadNext or destroy.
     */
    private boolean loaded = false;

    public InterstitialAdManager(Activity activity) {
        this.activity = activity;
    }

    public void load(JSONObject config, View loadingView) {
        this.loadingView = loadingView;
        try {
            network = config.getString("inters");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            adId = config.getString("interIds");
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadNext();
    }

    private void loadNext() {
        // Cleared first, so show does nothing until this request succeeds.
        loaded = false;
        switch (network) {
            case "admob":
                // A fresh ad object per request; the one just shown is dropped.
                admobAd = new InterstitialAd(activity);
                admobAd.setAdUnitId(adId);
                admobAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        loaded = true;
                    }

                    @Override
                    public void onAdOpened() {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdClosed() {
                        loadNext();
                    }
                });
                admobAd.loadAd(AdBannerRotator.buildAdRequest());
                break;
            case "startapp":
                // Without an initialized startapp no request is made and none is retried, so show
                // stays a no-op.
                if (!AdConsentManager.getStartAppInitialized()) break;
                startAppAd = new StartAppAd(activity);
                startAppAd.loadAd(new AdEventListener() {
                    @Override
                    public void onReceiveAd(Ad ad) {
                        loaded = true;
                    }

                    @Override
                    public void onFailedToReceiveAd(Ad ad) {
                    }
                });
                break;
        }
    }

    /**
     * Does nothing until an ad has loaded. The loading view stays up until the ad has opened.
     */
    public void show() {
        if (!loaded) return;
        // Cleared before showing, so calls made while this ad is open return early; the next ad is
        // ready only after the close reloads and the new ad arrives.
        loaded = false;
        loadingView.setVisibility(View.VISIBLE);

        switch (network) {
            case "admob":
                admobAd.show();
                break;
            case "startapp":
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adDisplayed(Ad ad) {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void adHidden(Ad ad) {
                        loadNext();
                    }
                });
                break;
        }
    }

    public void destroy() {
        loaded = false;
        // Setting loaded to false alongside the null ads keeps show from reaching the null
        // references.
        admobAd = null;
        startAppAd = null;
    }
}
