package es.cyrelin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores one value under a key in the default shared preferences, where AppPreferences reads it.
 * Booleans and ints keep their type, anything else is stored as a string. The callers use the
 * operation under several names.
 */
public class PreferenceWriter {

  public void write(Context context, String key, Object value) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
    else if (value instanceof Integer) editor.putInt(key, (Integer) value);
    else editor.putString(key, (String) value);
    editor.apply();
  }

  public void put(Context context, String key, Object value) {
    write(context, key, value);
  }

  public void putBoolean(Context context, String key, boolean value) {
    write(context, key, value);
  }

  public void putString(Context context, String key, String value) {
    write(context, key, value);
  }

  public void writeBoolean(Context context, String key, boolean value) {
    write(context, key, value);
  }

  public void writeInt(Context context, String key, int value) {
    write(context, key, value);
  }
}
