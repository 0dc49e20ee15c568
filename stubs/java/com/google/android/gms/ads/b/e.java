// Stand-in for an obfuscated listener type of Google's closed ads library, named only by
// com.google.android.gms.internal.ll (which nothing in the app calls).
package com.google.android.gms.ads.b;

import com.google.android.gms.internal.ld;

public interface e {

    interface a_2 {
        void a(ld event);
    }
}
