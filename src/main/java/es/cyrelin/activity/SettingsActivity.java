/*
 * Hosts the settings fragment and wires it to a preference support library. Nested preference
 * screens are swapped in by replacing fragments with fade animations, and colour preferences open
 * a colour dialog. Leaving through back or the toolbar arrow goes through closeSettings, which
 * reports RESULT_OK to the caller.
 */
package es.cyrelin.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.View;

import es.cyrelin.R;
import es.cyrelin.settings.SettingsFragment;

import net.xpece.android.support.preference.ColorPreference;
import net.xpece.android.support.preference.Fixes;
import net.xpece.android.support.preference.PreferenceScreenNavigationStrategy;
import net.xpece.android.support.preference.XpColorPreferenceDialogFragment;

public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceScreenNavigationStrategy.ReplaceFragment.Callbacks {

    /**
     * Created in onCreate and used by onPreferenceStartScreen. It receives this activity as its
     * Callbacks, so it gets nested-screen fragments from onBuildPreferenceFragment.
     */
    private PreferenceScreenNavigationStrategy.ReplaceFragment preferenceHelper;

    /**
     * Sets RESULT_OK with an empty Intent before finishing, so the caller gets an OK result with
     * no extras whatever was changed.
     */
    public void closeSettings() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        closeSettings();
    }

    /**
     * The lint suppression covers the appcompat-internal fade animations used below.
     */
    @SuppressLint("PrivateResource")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so that the inflater it updates is in effect when the
        // layout is inflated.
        Fixes.updateLayoutInflaterFactory(getLayoutInflater());
        setContentView(R.layout.layout_settings);

        //set toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getResources().getString(R.string.settings));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity.this.closeSettings();
                }
            });
        }

        preferenceHelper = new PreferenceScreenNavigationStrategy.ReplaceFragment(this,
                R.anim.abc_fade_in,
                R.anim.abc_fade_out,
                R.anim.abc_fade_in,
                R.anim.abc_fade_out);

        // Display the fragment as the main content.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {

        String key = pref.getKey();

        // Only colour preferences get a custom dialog; returning false lets the calling fragment
        // show its default dialog for other types. The target fragment routes the result back to
        // the caller, and the key doubles as the fragment tag.
        if (pref instanceof ColorPreference) {
            DialogFragment f = XpColorPreferenceDialogFragment.newInstance(key);
            f.setTargetFragment(caller, 0);
            f.show(getSupportFragmentManager(), key);
            return true;
        }

        return false;
    }

    @Override
    public PreferenceFragmentCompat onBuildPreferenceFragment(final String rootKey) {
        // The root key selects which nested screen the new fragment displays.
        return SettingsFragment.newInstance(rootKey);
    }

    @Override
    public boolean onPreferenceStartScreen(final PreferenceFragmentCompat caller, final PreferenceScreen pref) {
        // Returning true marks the screen change as handled by the helper's fragment replacement.
        preferenceHelper.onPreferenceStartScreen(getSupportFragmentManager(), caller, pref);
        return true;
    }

}
