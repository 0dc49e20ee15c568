/*
 * Uses the same pattern for ignored nicks: a JSON array string under "Ignore_User" in a private
 * "IGNORES" preferences file, read and rewritten whole on each change.
 */
package es.cyrelin.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgnoreStore
{

  /**
   * The list is serialized as a whole, replacing whatever was saved before.
   */
  private void saveIgnores(Context ctx, List<String> ignores) {
    SharedPreferences prefs;
    prefs = ctx.getSharedPreferences("IGNORES", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    Gson gson = new Gson();
    String json = gson.toJson(ignores);
    editor.putString("Ignore_User", json);
    editor.apply();
  }

  /**
   * Reads the file on every call and matches with String.equals, so "Nick" and "nick" count as
   * different.
   */
  public static boolean isIgnored(String nick, Context ctx)
  {
    IgnoreStore store = new IgnoreStore();
    List<String> ignoresList = store.loadIgnores(ctx);
    if (ignoresList == null || ignoresList.isEmpty())
    {
      return false;
    }
    return ignoresList.contains(nick);
  }

  public ArrayList<String> loadIgnores(Context ctx) {
    ArrayList<String> ignores = new ArrayList<>();
    SharedPreferences prefs;
    prefs = ctx.getSharedPreferences("IGNORES", Context.MODE_PRIVATE);
    if (prefs.contains("Ignore_User")) {
      String json = prefs.getString("Ignore_User", null);
      Gson gson = new Gson();
      // Gson parses the stored string into a String array, and its elements are appended to the
      // fresh list.
      Collections.addAll(ignores, gson.fromJson(json, String[].class));
    }
    return ignores;
  }

  public void addIgnore(Context ctx, String nick) {
    List<String> ignoresList = loadIgnores(ctx);
    if (ignoresList == null) {
      ignoresList = new ArrayList<>();
    }
    // Appends even if the nick is already present; removeIgnore drops one occurrence per call.
    ignoresList.add(nick);
    saveIgnores(ctx, ignoresList);

  }

  public void removeIgnore(Context ctx, String nick) {
    ArrayList<String> ignoresList = loadIgnores(ctx);
    if(ignoresList != null){
      ignoresList.remove(nick);
      saveIgnores(ctx, ignoresList);
    }

  }
}
