/*
 * Stores favorite nicks as a JSON array string under "Favorite_User" in a private "FAVORITES"
 * preferences file. The static isFavorite builds a store and reads the file on each call.
 */
package es.cyrelin.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteStore {

  private void saveFavorites(Context ctx, List<String> favorites) {
    SharedPreferences prefs;
    prefs = ctx.getSharedPreferences("FAVORITES", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    Gson gson = new Gson();
    String json = gson.toJson(favorites);
    editor.putString("Favorite_User", json);
    // apply updates the in-memory preferences at once and writes to disk in the background.
    editor.apply();
  }

  public static boolean isFavorite(String nick, Context ctx) {
    FavoriteStore store = new FavoriteStore();
    List<String> favoritesList = store.loadFavorites(ctx);
    if (favoritesList == null || favoritesList.isEmpty()) {
      return false;
    }
    // The match uses String.equals, so case must agree exactly.
    return favoritesList.contains(nick);
  }

  public ArrayList<String> loadFavorites(Context ctx) {
    // The list starts empty and stays empty when the key is absent, so callers get an empty list
    // rather than null.
    ArrayList<String> favorites = new ArrayList<>();
    SharedPreferences prefs;
    prefs = ctx.getSharedPreferences("FAVORITES", Context.MODE_PRIVATE);
    if (prefs.contains("Favorite_User")) {
      String json = prefs.getString("Favorite_User", null);
      Gson gson = new Gson();
      Collections.addAll(favorites, gson.fromJson(json, String[].class));
    }
    return favorites;
  }

  public void addFavorite(Context ctx, String nick) {
    List<String> favoritesList = loadFavorites(ctx);
    if (favoritesList == null) {
      favoritesList = new ArrayList<>();
    }
    // There is no duplicate check, so a nick added twice needs two removeFavorite calls before
    // isFavorite returns false.
    favoritesList.add(nick);
    saveFavorites(ctx, favoritesList);

  }

  public void removeFavorite(Context ctx, String nick) {
    ArrayList<String> favoritesList = loadFavorites(ctx);
    if (favoritesList != null) {
      favoritesList.remove(nick);
      saveFavorites(ctx, favoritesList);
    }

  }
}
