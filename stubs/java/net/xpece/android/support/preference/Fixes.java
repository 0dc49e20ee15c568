// Stand-in for the layout inflater fix of the net.xpece support-preference library (served by no
// registry), called on the activity's inflater before setContentView. The real AppCompat inflater
// already builds every view the settings screen uses, so there is nothing to change.
package net.xpece.android.support.preference;

import android.view.LayoutInflater;

public final class Fixes {

    public static void updateLayoutInflaterFactory(LayoutInflater inflater) {
    }
}
