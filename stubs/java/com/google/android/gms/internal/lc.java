// Stand-in for an obfuscated event type of Google's closed libraries, named only by ll.
package com.google.android.gms.internal;

public class lc {
}
