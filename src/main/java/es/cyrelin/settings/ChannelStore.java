/*
 * Keeps channel names as one JSON array string under "Channel_Item" in a private "CHANNELS"
 * preferences file. Each add or remove loads the whole list with Gson, changes it and writes it
 * back.
 */
package es.cyrelin.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelStore
{

  private void saveChannels(Context ctx, List<String> channels) {
    SharedPreferences prefs;
    prefs = ctx.getSharedPreferences("CHANNELS", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    Gson gson = new Gson();
    String json = gson.toJson(channels);
    editor.putString("Channel_Item", json);
    editor.apply();
  }

  public ArrayList<String> loadChannels(Context ctx) {
    // Returns null, not an empty list, when nothing was ever saved.
    ArrayList<String> channels = null;
    SharedPreferences prefs;
    prefs = ctx.getSharedPreferences("CHANNELS", Context.MODE_PRIVATE);
    if (prefs.contains("Channel_Item")) {
      String json = prefs.getString("Channel_Item", null);
      Gson gson = new Gson();
      List<String> list = Arrays.asList(gson.fromJson(json, String[].class));
      // Arrays.asList is fixed-size, so it is copied into an ArrayList that add and remove can
      // change.
      channels = new ArrayList<>(list);
    }
    return channels;
  }

  public void addChannel(Context ctx, String channel) {
    List<String> channelList = loadChannels(ctx);
    if (channelList == null) {
      channelList = new ArrayList<>();
    }
    // Duplicates are kept: a channel added twice is stored twice, and a remove takes out only the
    // first match.
    channelList.add(channel);
    saveChannels(ctx, channelList);

  }

  public void removeChannel(Context ctx, String channel) {
    ArrayList<String> channelList = loadChannels(ctx);
    if(channelList != null){
      channelList.remove(channel);
      saveChannels(ctx, channelList);
    }

  }
}
