/*
 * Adapts an OnCustomTemplateAdLoadedListener: each call to a(...) wraps the incoming lc in a new
 * ld through b and passes that to the listener's onCustomTemplateAdLoaded.
 */
package com.google.android.gms.internal;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

@qa
public class ll extends lg.a_2 {
    private final NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener a;

    public ll(NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener listener) {
        this.a = listener;
    }

    @Override
    public void a(lc event) {
        this.a.onCustomTemplateAdLoaded(b(event));
    }

    ld b(lc event) {
        return new ld(event);
    }
}
