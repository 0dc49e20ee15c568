// Stand-in for an obfuscated type of Google's closed libraries, named only by
// com.google.firebase.a.a_2 (which nothing in the app calls).
package com.google.android.gms.internal;

public class cr {
}
