/*
 * Stand-in for the Google Mobile Ads SDK's interstitial, which no registry here serves. Loading
 * asks no server and makes the ad ready at once; showing it uses it up, as a real interstitial is
 * shown once per load.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
