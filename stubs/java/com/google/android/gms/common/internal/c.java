// Stand-in for the argument check helper of Google's closed libraries, named only by
// com.google.firebase.a.a_2: a null argument is refused.
package com.google.android.gms.common.internal;

public final class c {

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
