// Stand-in for SwitchPreference of the net.xpece support-preference library (served by no
// registry): the support library's SwitchPreferenceCompat keeps the boolean.
package net.xpece.android.support.preference;

import android.content.Context;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;

public class SwitchPreference extends SwitchPreferenceCompat {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
