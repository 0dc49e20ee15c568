// Stand-in for an obfuscated type of Google's closed libraries: ll extends its a_2.
package com.google.android.gms.internal;

public interface lg {

    abstract class a_2 {
        public abstract void a(lc event);
    }
}
