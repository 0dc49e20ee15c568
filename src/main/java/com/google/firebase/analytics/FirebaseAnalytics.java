/*
 * Keeps a delegate that must not be null, fixed at construction, and declares three empty nested
 * classes.
 */
package com.google.firebase.analytics;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.cr;

public final class FirebaseAnalytics {
    private final cr a;

    public static class UserProperty {
    }

    public static class Param {
    }

    public static class Event {
    }

    public FirebaseAnalytics(cr delegate) {
        // Throws before the final field is assigned, so a null delegate never gets stored.
        Preconditions.checkNotNull(delegate);
        this.a = delegate;
    }
}
