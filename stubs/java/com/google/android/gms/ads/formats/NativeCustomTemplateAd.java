// Stand-in for NativeCustomTemplateAd of Google's ads library (an ad service is not rebuilt): just
// the listener type named by com.google.android.gms.internal.ll (which nothing in the app calls).
package com.google.android.gms.ads.formats;

public interface NativeCustomTemplateAd {

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }
}
