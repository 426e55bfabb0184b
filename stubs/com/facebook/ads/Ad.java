// Stand-in for Facebook Audience Network's Ad: the ad handed back to the listeners.
package com.facebook.ads;

public interface Ad {
}
