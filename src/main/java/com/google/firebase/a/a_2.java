package com.google.firebase.a;

import com.google.android.gms.internal.cr;

public final class a_2 {
    private final cr a;

    public static class c {
    }

    public static class b_2 {
    }

    public static class a_3 {
    }

    public a_2(cr delegate) {
        // The delegate goes through the check helper before it is stored, so construction is where
        // a bad argument would surface.
        com.google.android.gms.common.internal.c.a(delegate);
        this.a = delegate;
    }
}
