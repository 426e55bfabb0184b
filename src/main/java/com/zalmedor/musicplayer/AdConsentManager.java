/*
 * Sets up the app's ad networks once from a JSON config and gates them behind a one-time consent
 * prompt for users whose SIM or network country is in a listed set. initialize reads the config
 * and starts the Facebook, AdMob and StartApp SDKs. In the listed countries it then either shows
 * the consent dialog or reloads the saved answer, and both of those paths pass the answer to
 * StartApp through applyStartAppConsent. State lives in static fields shared by all callers, so
 * initialize must run before the getters or applyStartAppConsent are relied on. The remaining
 * helpers forward lifecycle calls to ad objects and test whether a package has a launchable
 * activity.
 */
package com.zalmedor.musicplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.Button;

import com.facebook.ads.AudienceNetworkAds;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AdConsentManager {
    private static boolean initialized = false;
    private static boolean startAppInitialized = false;
    /**
     * Starts true and changes only when the user refuses in the dialog or a stored refusal is
     * loaded, so users outside the listed countries, or with the dialog turned off, count as
     * consenting.
     */
    private static boolean consentGiven = true;
    public static boolean getConsentGiven() { return consentGiven; }

    private static boolean personalizedAds = false;
    public static boolean getPersonalizedAds() { return personalizedAds; }

    private static Context appContext = null;
    private static boolean debugMode = false;
    private static String consentText = "Do you consent to use your data for personalized ads? It will improve your experience.";
    private static String agreeLabel = "Agree";
    private static String disagreeLabel = "Disagree";

    /**
     * Space-separated two-letter codes matched by substring. Every token is two letters and
     * getCountryCode only yields two-letter codes, so a hit is always a whole token: "se" matches,
     * "us" does not.
     */
    private static String EU_COUNTRY_CODES = "at be bg hr cy cz dk ee fi fr de gr hu is ie it lv li lt lu mt nl no pl pt ro sk si es se gb";

    public static boolean getStartAppInitialized() {
        return startAppInitialized;
    }

    public interface InitCallback {
        void onInitialized();
    }

    /**
     * Returns false only when the consent dialog was shown, and then initCallback fires after the
     * dialog is dismissed. On every path that returns true the callback is never called, so the
     * caller must continue by itself. Later calls return true at once, even while a dialog from
     * the first call is still open.
     */
    public static boolean initialize(Context context, JSONObject config, InitCallback initCallback) {
        if (initialized) {
            return true;
        }

        // Kept for applyStartAppConsent, which may run later from the dismiss listener, after this
        // method has returned.
        appContext = context;

        AudienceNetworkAds.initialize(appContext);

        String admobId = null;
        try { admobId = config.getString("admobAppId"); } catch (Exception e) {}
        // A missing key leaves admobId null, and the value "0" also skips AdMob setup.
        if (admobId != null && !admobId.equals("0"))
            com.google.android.gms.ads.MobileAds.initialize(context, admobId);

        if (config.has("startapp")) {
            // If "startapp" is not an object, this empty fallback yields no id, so StartApp stays
            // uninitialised and getStartAppInitialized stays false.
            JSONObject startAppConfig = new JSONObject();
            try {
                startAppConfig = config.getJSONObject("startapp");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String startAppId = null;
            boolean startAppReturnAds = false;
            boolean startAppSplashAd = false;

            try { startAppId = startAppConfig.getString("id"); } catch (Exception e1) {}
            try { startAppReturnAds = startAppConfig.getBoolean("returnAds"); } catch (Exception e) {}
            try { startAppSplashAd = startAppConfig.getBoolean("splashAd"); } catch (Exception e) {}

            try {
                if (startAppId != null && !startAppId.isEmpty()) {
                    StartAppSDK.init(context, startAppId, startAppReturnAds);
                    // splashAd defaults to false, so splash ads are disabled unless the config
                    // enables them explicitly.
                    if (!startAppSplashAd)
                        StartAppAd.disableSplash();

                    startAppInitialized = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A missing "gdpr" block leaves an empty object: showDialog then defaults to true and
        // personalizedAds keeps its previous value.
        JSONObject gdprConfig = new JSONObject();
        try {
            gdprConfig = config.getJSONObject("gdpr");
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean showGdprDialog = true;
        try {
            showGdprDialog = gdprConfig.getBoolean("showDialog");
        } catch (Exception e1) {}

        try {
            personalizedAds = gdprConfig.getBoolean("showPersonalizedAds");
        } catch (Exception e) {}

        boolean initComplete = true;

        if (showGdprDialog && isEeaCountry(context)) {
            final SharedPreferences prefs =
                    context.getSharedPreferences("ads", Context.MODE_PRIVATE);

            // A stored answer means the user was already asked, so the dialog reappears only until
            // one dismiss has been saved.
            if (!prefs.contains("gdprConsent")) {
                try {
                    // Each label keeps its English default from the fields above if its localized
                    // object is missing.
                    consentText = JsonFetchTask.getLocalizedString(gdprConfig.getJSONObject("text"));
                } catch (Exception e) {}

                try {
                    agreeLabel = JsonFetchTask.getLocalizedString(gdprConfig.getJSONObject("agreeText"));
                } catch (Exception e) {}

                try {
                    disagreeLabel = JsonFetchTask.getLocalizedString(gdprConfig.getJSONObject("disagreeText"));
                } catch (Exception e) {}

                android.support.v7.app.AlertDialog.Builder builderGdpr = new android.support.v7.app.AlertDialog.Builder(context);
                android.support.v7.app.AlertDialog dialog = builderGdpr.setMessage(consentText)
                        .setPositiveButton(agreeLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                consentGiven = true;
                                d.dismiss();
                            }
                        })
                        .setNeutralButton(disagreeLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                consentGiven = false;
                                d.dismiss();
                            }
                        })
                        .create();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Saving on dismiss rather than in each button handler records the answer
                        // however the dialog closes, then passes it to StartApp and lets the
                        // caller resume.
                        prefs.edit().putBoolean("gdprConsent", consentGiven).apply();

                        applyStartAppConsent();

                        if (initCallback != null)
                            initCallback.onInitialized();
                    }
                });
                dialog.show();

                // Disagree is the neutral button (setNeutralButton above), so that is the one styled here.
                Button disagreeButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                // AlertDialog creates its buttons only once shown, so all of this styling must
                // follow dialog.show().
                disagreeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                disagreeButton.setPaintFlags(disagreeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(Color.WHITE);

                float dp = context.getResources().getDisplayMetrics().density;
                GradientDrawable shape =  new GradientDrawable();
                shape.setColor(0xFF2697DD);
                // Density converts dp to pixels: with density 2.0 the radius is 50.5 px, and the
                // padding below truncates 50.5 to 50 px.
                shape.setCornerRadius((25 * dp) + 0.5f);
                positiveButton.setBackground(shape);

                int pad = (int)(25 * dp + 0.5f);
                positiveButton.setPadding(pad, positiveButton.getPaddingTop(), pad, positiveButton.getPaddingBottom());

                initComplete = false;
            } else {
                // contains() was checked first, so the default true is not reached here; it
                // matches the field's consenting default.
                consentGiven = prefs.getBoolean("gdprConsent", true);

                applyStartAppConsent();
            }
        }

        initialized = true;
        return initComplete;
    }

    /**
     * Pauses and resumes the banner with the activity. A null rotator is ignored.
     */
    public static void pauseAds(AdBannerRotator bannerRotator) {
        if (bannerRotator != null)
            bannerRotator.pauseAds();
    }

    public static void resumeAds(AdBannerRotator bannerRotator) {
        if (bannerRotator != null)
            bannerRotator.resumeAds();
    }

    /**
     * Releases each ad object given and skips nulls, so callers may pass only the ones they
     * created.
     */
    public static void destroyAds(AdBannerRotator bannerRotator, InterstitialAdManager interstitialAd, NativeAdManager nativeAdManager) {
        if (bannerRotator != null)
            bannerRotator.destroyAds();

        if (interstitialAd != null)
            interstitialAd.destroy();

        if (nativeAdManager != null)
            nativeAdManager.destroy();
    }

    /**
     * Returns a lowercase two-letter code from the SIM, else from the network unless the phone is
     * CDMA. It returns null if neither gives one or the telephony lookup throws, and null makes
     * isEeaCountry false, so no dialog is shown.
     */
    private static String getCountryCode(Context context) {
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // ISO country code equal to the sim country code
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                countryCode = simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // Network country
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    countryCode = networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }

        return countryCode;
    }

    private static boolean isEeaCountry(Context context) {
        String countryCode = getCountryCode(context);
        return (countryCode != null && EU_COUNTRY_CODES.contains(countryCode));
    }

    private static void applyStartAppConsent() {
        try {
            // the user's answer; the config's personalized-ads setting does not overrule a refusal
            boolean euConsent = getConsentGiven();

            // Depends on appContext having been set by initialize. The timestamp records when the
            // answer is passed to StartApp, and any SDK exception is only printed.
            StartAppSDK.setUserConsent(appContext,
                    "pas",
                    System.currentTimeMillis(), euConsent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the package has no launch intent, which also covers packages that are not
     * installed. Otherwise it returns true only if some activity resolves for that intent with
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        Intent i = pm.getLaunchIntentForPackage(packageName);
        if (i == null) {
            return false;
        }
        List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        return !list.isEmpty();
    }
}
