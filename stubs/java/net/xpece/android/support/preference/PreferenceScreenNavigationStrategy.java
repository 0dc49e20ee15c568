// Stand-in for the nested screen navigation of the net.xpece support-preference library (served by
// no registry): ReplaceFragment replaces the calling fragment with one built for the nested screen,
// animated and on the back stack.
package net.xpece.android.support.preference;

import android.support.v4.app.FragmentManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public final class PreferenceScreenNavigationStrategy {

    public static class ReplaceFragment {

        /** Builds the fragment that shows the screen with the given key. */
        public interface Callbacks {
            PreferenceFragmentCompat onBuildPreferenceFragment(String rootKey);
        }

        private final Callbacks callbacks;
        private final int enterAnim, exitAnim, popEnterAnim, popExitAnim;

        public ReplaceFragment(Callbacks callbacks, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
            this.callbacks = callbacks;
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
            this.popEnterAnim = popEnterAnim;
            this.popExitAnim = popExitAnim;
        }

        public void onPreferenceStartScreen(FragmentManager fragmentManager, PreferenceFragmentCompat caller, PreferenceScreen screen) {
            String key = screen.getKey();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim)
                    .replace(caller.getId(), callbacks.onBuildPreferenceFragment(key), key)
                    .addToBackStack(key)
                    .commit();
        }
    }
}
