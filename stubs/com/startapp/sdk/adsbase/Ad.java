// Stand-in for the StartApp SDK's Ad: the ad handed back to the listeners.
package com.startapp.sdk.adsbase;

public class Ad {
}
