// Stand-in for XpPreferenceFragment of the net.xpece support-preference library (served by no
// registry): a PreferenceFragmentCompat that hands its creation to onCreatePreferences2 and then
// shows only the nested screen named by the root key, when one is given.
package android.support.v7.preference;

import android.os.Bundle;

public abstract class XpPreferenceFragment extends PreferenceFragmentCompat {

    public abstract void onCreatePreferences2(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences2(savedInstanceState, rootKey);
        if (rootKey != null) {
            setPreferenceScreen((PreferenceScreen) findPreference(rootKey));
        }
    }
}
