// Stand-in for an obfuscated wrapper type of Google's closed libraries: ll wraps each lc in one,
// the ad that the listener receives.
package com.google.android.gms.internal;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class ld implements NativeCustomTemplateAd {

    public ld(lc event) {
    }
}
