// Stand-in for an obfuscated annotation of Google's closed libraries, named only by ll.
package com.google.android.gms.internal;

public @interface qa {
}
