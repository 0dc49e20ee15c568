/*
 * Preference screen inflated from R.xml.preferences. On creation it binds the background color
 * preference to colorListener, which saves a matching text color and names the chosen color in the
 * summary. It also shows the live font size while the seek bar moves, and shows a toast when the
 * query or notification switch changes. Each preference change listener returns true, so the new
 * value is kept.
 */
package es.cyrelin.settings;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.XpPreferenceFragment;
import android.view.View;
import android.widget.SeekBar;

import es.cyrelin.R;
import es.cyrelin.widget.CustomToast;

import net.xpece.android.support.preference.ColorPreference;
import net.xpece.android.support.preference.SeekBarPreference;
import net.xpece.android.support.preference.SwitchPreference;

public class SettingsFragment extends XpPreferenceFragment {

  /**
   * Set in onCreatePreferences2 and used by the listeners for toasts and for writing the text
   * color, so it must be set before bindPreference runs.
   */
  private Activity activity;
  private SwitchPreference queryPref;
  private SwitchPreference notificationPref;
  private SeekBarPreference fontSizePref;

  SeekBar.OnSeekBarChangeListener fontSizeListener = new SeekBar.OnSeekBarChangeListener() {

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

      // Shows the current progress as the preference's info text on every change, whether it comes
      // from the user or from code.
      fontSizePref.setInfo("" + progress);
    }
  };

  Preference.OnPreferenceChangeListener privateListener = new Preference.OnPreferenceChangeListener() {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

      // The cast assumes the preference stores a Boolean; any other type throws
      // ClassCastException.
      boolean value = (Boolean) newValue;

      if (value)
        new CustomToast(activity, "Has BLOQUEADO los mensajes privados. Solo podrás " +
            "recibir privados de tus usuarios favoritos.", R.drawable.a_warning).show();
      else
        new CustomToast(activity, "Has DESBLOQUEADO los mensajes privados.", R.drawable.a_ok).show();

      return true;
    }
  };

  Preference.OnPreferenceChangeListener notificationListener = new Preference.OnPreferenceChangeListener() {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

      boolean value = (Boolean) newValue;

      if (value)
        new CustomToast(activity, "Has ACTIVADO las notificaciones.", R.drawable.a_ok).show();
      else
        new CustomToast(activity, "Has DESACTIVADO las notificaciones.", R.drawable.a_warning).show();

      return true;
    }
  };

  Preference.OnPreferenceChangeListener colorListener = new Preference.OnPreferenceChangeListener() {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

      String stringValue = newValue.toString();

      if (preference instanceof ColorPreference) {
        ColorPreference colorPreference = (ColorPreference) preference;
        Integer intValue = (Integer) newValue;

        PreferenceWriter prefValue = new PreferenceWriter();

        // A dark background gets "#FFFFFF" text and a light one gets "#414141", stored under
        // key_color_texto.
        if (isDarkColor(intValue))
          prefValue.putString(activity, activity.getResources().getString(R.string.key_color_texto), "#FFFFFF");
        else
          prefValue.putString(activity, activity.getResources().getString(R.string.key_color_texto), "#414141");

        // A color outside the preference's palette leaves the summary empty instead of naming it.
        if (colorPreference.findIndexOfValue(intValue) < 0) {
          preference.setSummary(null);
        } else {
          preference.setSummary(colorPreference.getNameForColor(intValue));
        }
      } else {
        preference.setSummary(stringValue);
      }
      return true;
    }
  };

  public static SettingsFragment newInstance(String rootKey) {
    Bundle args = new Bundle();
    // PreferenceFragmentCompat reads this argument key to open the screen at rootKey.
    args.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
    SettingsFragment fragment = new SettingsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Calls the listener once with the current value, so the summary and text color are set when the
   * screen opens, not only after a change.
   */
  private void bindPreference(Preference preference) {
    preference.setOnPreferenceChangeListener(colorListener);

    String key = preference.getKey();
    if (preference instanceof ColorPreference) {
      colorListener.onPreferenceChange(preference, ((ColorPreference) preference).getColor());
    } else {
      // Non-color preferences read a string value, falling back to "" when it is unset.
      String colorString = PreferenceManager
          .getDefaultSharedPreferences(preference.getContext())
          .getString(key, "");
      colorListener.onPreferenceChange(preference, colorString);
    }
  }

   /**
    * Luma is 0.299 R + 0.587 G + 0.114 B, and the color counts as dark when 1 - luma / 255 is at
    * least 0.5. Pure red gives 76.245 / 255 = 0.299, so 1 - 0.299 = 0.701 and it is dark. White
    * gives 1 - 1 = 0, so it is not.
    */
   public boolean isDarkColor(int color) {
     return !(1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114
         * Color.blue(color)) / 255 < 0.5);
   }

  @Override
  public void onCreatePreferences2(Bundle savedInstanceState, String rootKey) {
    // Preferences must be inflated before any findPreference call. A key missing from the XML
    // makes findPreference return null, and the calls below then throw.
    addPreferencesFromResource(R.xml.preferences);

    activity = getActivity();

    bindPreference(findPreference(getResources().getString(R.string.key_color_background)));

    fontSizePref = (SeekBarPreference) findPreference(getResources().getString(R.string.key_font_size));

    queryPref = (SwitchPreference) findPreference(getResources().getString(R.string.key_query));
    notificationPref = (SwitchPreference) findPreference(getResources().getString(R.string.key_notification));

    fontSizePref.setOnSeekBarChangeListener(fontSizeListener);
    queryPref.setOnPreferenceChangeListener(privateListener);
    notificationPref.setOnPreferenceChangeListener(notificationListener);

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Keeps the list itself from taking focus.
    getListView().setFocusable(false);
  }
}
