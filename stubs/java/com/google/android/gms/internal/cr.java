// Stand-in for an obfuscated type of Google's closed libraries, named only by
// com.google.firebase.analytics.FirebaseAnalytics (which nothing in the app calls).
package com.google.android.gms.internal;

public class cr {
}
