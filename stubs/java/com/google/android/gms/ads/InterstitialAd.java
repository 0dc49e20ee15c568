// Stand-in for Google Play services' InterstitialAd. An ad service is not rebuilt: nothing is ever
// loaded, so isLoaded stays false and no ad is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
