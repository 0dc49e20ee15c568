package com.google.android.gms.internal;

@qa
public class ll extends lg.a_2 {
    private final com.google.android.gms.ads.b.e.a_2 a;

    public ll(com.google.android.gms.ads.b.e.a_2 listener) {
        this.a = listener;
    }

    @Override
    public void a(lc event) {
        // Every event is wrapped through b before the stored listener sees it, so overriding b
        // changes what the listener receives.
        this.a.a(b(event));
    }

    ld b(lc event) {
        return new ld(event);
    }
}
