// Stand-in for an obfuscated wrapper type of Google's closed libraries: ll wraps each lc in one.
package com.google.android.gms.internal;

public class ld {

    public ld(lc event) {
    }
}
