// Stand-in for Google Play services' AdRequest (an ad service is not rebuilt): an empty
// request that InterstitialAd never loads.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
