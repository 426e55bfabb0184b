// Stand-in for Google Mobile Ads' AdMobAdapter: only named as the owner of network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
