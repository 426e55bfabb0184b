// Stand-in for Facebook Audience Network's AdError: what a failed load hands to onError.
package com.facebook.ads;

public class AdError {
}
