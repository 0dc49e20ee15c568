/*
 * Typed, read-only access to the app's default SharedPreferences; no method here writes a value.
 * Every getter looks up its key and its default from string resources on each call and then reads
 * the stored value, so nothing is cached between calls. Boolean and int getters keep their
 * defaults as text resources and parse them at read time. String getters return the resource
 * default directly.
 */
package es.cyrelin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.cyrelin.R;

public class AppPreferences {

  /**
   * Only the application context is kept, and it is used for the resource lookups of keys and
   * defaults.
   */
  private final Context appContext;
  private final SharedPreferences prefs;

  public AppPreferences(Context context) {
    // Reads the default preferences file for the given context.
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    appContext = context.getApplicationContext();
  }

  /**
   * String getters pass the resource default straight through, so a missing key returns that text
   * unchanged.
   */
  public String getMyPic() {
    return prefs.getString(appContext.getString(R.string.key_my_pic), appContext
        .getString(R.string.default_my_pic));
  }

  public String getLoginId() {
    return prefs.getString(appContext.getString(R.string.key_login_id), appContext
        .getString(R.string.default_login_id));
  }

  public String getLoginDate() {
    return prefs.getString(appContext.getString(R.string.key_login_date), appContext
        .getString(R.string.default_login_date));
  }

  public String getJsonMessage() {
    return prefs.getString(appContext.getString(R.string.key_json_message), appContext
        .getString(R.string.default_json_message));
  }

  /**
   * Boolean defaults go through Boolean.parseBoolean, which yields true only for "true" in any
   * case; any other resource text gives false.
   */
  public boolean isSoundHighlight() {
    return prefs.getBoolean(appContext.getString(R.string.key_sound_highlight), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_sound_highlight)));
  }

  public boolean isVibrateHighlight() {
    return prefs.getBoolean(appContext.getString(R.string.key_vibrate_highlight), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_vibrate_highlight)));
  }

  public boolean isLedHighlight() {
    return prefs.getBoolean(appContext.getString(R.string.key_led_highlight), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_led_highlight)));
  }

  /**
   * SettingsFragment shows a toast through privateListener whenever the switch under this key
   * changes.
   */
  public boolean isQuery() {
    return prefs.getBoolean(appContext.getString(R.string.key_query), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_query)));
  }

  public boolean isShowJoin() {
    return prefs.getBoolean(appContext.getString(R.string.key_show_join), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_show_join)));
  }

  public boolean isShowPartQuit() {
    return prefs.getBoolean(appContext.getString(R.string.key_show_partquit), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_show_partquit)));
  }

  public boolean isShowChangeNick() {
    return prefs.getBoolean(appContext.getString(R.string.key_show_changenick), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_show_changenick)));
  }

  /**
   * ChatMessage.buildText reads this when it builds text. false gives a bold, colored nick, and
   * true gives a rounded background behind it.
   */
  public boolean isSenderBackground() {
    return prefs.getBoolean(appContext.getString(R.string.key_sender_background), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_sender_background)));
  }

  public boolean isShowInfo() {
    return prefs.getBoolean(appContext.getString(R.string.key_show_info), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_show_info)));
  }

  public boolean isShowBans() {
    return prefs.getBoolean(appContext.getString(R.string.key_show_bans), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_show_bans)));
  }

  /**
   * Changing the switch under this key triggers notificationListener in SettingsFragment.
   */
  public boolean isNotification() {
    return prefs.getBoolean(appContext.getString(R.string.key_notification), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_notification)));
  }

  public boolean isAuth() {
    return prefs.getBoolean(appContext.getString(R.string.key_auth), Boolean.parseBoolean(appContext
        .getString(R.string.default_auth)));
  }

  public boolean isMyTerms() {
    return prefs.getBoolean(appContext.getString(R.string.key_my_terms), Boolean.parseBoolean(appContext
        .getString(R.string.default_my_terms)));
  }

  public boolean isMyAge() {
    return prefs.getBoolean(appContext.getString(R.string.key_my_age), Boolean.parseBoolean(appContext
        .getString(R.string.default_my_age)));
  }

  public boolean isShowKicks() {
    return prefs.getBoolean(appContext.getString(R.string.key_show_kicks), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_show_kicks)));
  }

  public boolean isFirstMain() {
    return prefs.getBoolean(appContext.getString(R.string.key_first_main), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_first_main)));
  }

  public boolean isFirstChat() {
    return prefs.getBoolean(appContext.getString(R.string.key_first_chat), Boolean
        .parseBoolean(appContext
            .getString(R.string.default_first_chat)));
  }

  /**
   * key_font_size is the key of the SeekBarPreference in SettingsFragment. The default string is
   * parsed with Integer.valueOf on every call, even when a value is stored, so a non-numeric
   * default throws NumberFormatException. getInt throws ClassCastException if the stored value is
   * not an int.
   */
  public int getFontSize() {
    return prefs.getInt(appContext.getString(R.string.key_font_size), Integer
        .valueOf(appContext.getString(R.string.default_font_size)));
  }

  /**
   * getInt returns a primitive, so these Integer getters never return null.
   */
  public Integer getColorBackground() {
    return prefs.getInt(appContext.getString(R.string.key_color_background), Integer
        .valueOf(appContext.getString(R.string.default_color_background)));
  }

  public Integer getRunNumber() {
    return prefs.getInt(appContext.getString(R.string.key_run_number), Integer
        .valueOf(appContext.getString(R.string.default_run_number)));
  }

  public Integer getRating() {
    return prefs.getInt(appContext.getString(R.string.key_rating), Integer
        .valueOf(appContext.getString(R.string.default_rating)));
  }

  public Integer getJsonId() {
    return prefs.getInt(appContext.getString(R.string.key_json_id), Integer
        .valueOf(appContext.getString(R.string.default_json_id)));
  }

  public Integer getJsonLast() {
    return prefs.getInt(appContext.getString(R.string.key_json_last), Integer
        .valueOf(appContext.getString(R.string.default_json_last)));
  }

  /**
   * SettingsFragment's colorListener writes "#FFFFFF" or "#414141" under this key through
   * PreferenceWriter, depending on how dark the chosen background is.
   */
  public String getColorTexto() {
    return prefs.getString(appContext.getString(R.string.key_color_texto), appContext
        .getString(R.string.default_color_texto));
  }

  public String getMyNick() {
    return prefs.getString(appContext.getString(R.string.key_my_nick), appContext
        .getString(R.string.default_my_nick));
  }

  public String getMyPass() {
    return prefs.getString(appContext.getString(R.string.key_my_pass), appContext
        .getString(R.string.default_my_pass));
  }

}
