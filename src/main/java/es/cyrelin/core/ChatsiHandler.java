/*
 * Turns server traffic into chat pages and screen events. handleLine sees each raw line first: it
 * raises a chat_glined bundle for ERROR and notes the joined channels a quitting nick shared. Then
 * PircBot parses the line and calls the callbacks below. Chat text and events go into the Chatsi
 * buffers by channel name, with a "status" buffer for server text. Anything the screen must act on
 * goes out as a bundle on one broadcast action. The preferences decide which join, part, quit,
 * kick, mode, nick and info lines are shown.
 */
package es.cyrelin.core;

import android.os.Bundle;

import org.jibble.pircbot.User;

import es.cyrelin.Chatsi;
import es.cyrelin.R;
import es.cyrelin.chat.ChatIntents;
import es.cyrelin.chat.ChatMessage;
import es.cyrelin.chat.MessageBuffer;
import es.cyrelin.chat.NamedCount;
import es.cyrelin.settings.AppPreferences;
import es.cyrelin.settings.ChannelStore;
import es.cyrelin.settings.FavoriteStore;
import es.cyrelin.settings.IgnoreStore;

import java.util.ArrayList;

/**
 * The chat's connection: what the server sends becomes lines in the buffers of Chatsi, announced
 * with the conversation broadcasts, and server events reach the chat screen as bundles.
 */
public class ChatsiHandler extends IrcClient {

  private final ChatsiService service;
  /**
   * onChannelInfo fills this during a LIST reply, and it is emptied when RPL_LISTEND sends its
   * copy, so each request starts from an empty list.
   */
  private final ArrayList<NamedCount> channelList = new ArrayList<NamedCount>();
  /**
   * Channels we share with the nick in the current QUIT line. handleLine rebuilds it for every
   * line, and onQuit reads it during that same line's dispatch.
   */
  private final ArrayList<String> quitChannels = new ArrayList<String>();

  public ChatsiHandler(ChatsiService service) {
    this.service = service;
  }

  // Sets the ident (the login code) sent on connect
  public void setIdent(String ident) {
    setLogin(ident);
  }

  // Sets the real name (the device signature) sent on connect
  public void setRealName(String realName) {
    setVersion(realName);
  }

  public String getCurrentNick() {
    return getNick();
  }

  public void sendRaw(String line) {
    // Both raw senders use PircBot's outgoing queue rather than writing to the socket directly.
    sendRawLineViaQueue(line);
  }

  public void sendText(String text) {
    sendRawLineViaQueue(text);
  }

  public void closeQuery(String channel) {
    partChannel(channel);
  }

  public void quit() {
    quitServer();
  }

  public void requestChannelList() {
    listChannels();
  }

  /**
   * The channel's nicks, each with its mode prefix (@ or +).
   */
  public String[] getChannelUsers(String channel) {
    User[] users = getUsers(channel);
    String[] nicks = new String[users.length];
    for (int i = 0; i < users.length; i++) {
      nicks[i] = users[i].toString();
    }
    return nicks;
  }

  public void refreshUsers() {
    // Requests a fresh NAMES reply for every joined channel, with one queued line each.
    for (String channel : getChannels()) {
      sendRawLineViaQueue("NAMES " + channel);
    }
  }

  private AppPreferences settings() {
    return service.getSettings();
  }

  private void sendBundle(Bundle bundle) {
    service.sendBroadcast(ChatIntents.newIntent("es.cyrelin.bundle.send", bundle));
  }

  private void addLine(MessageBuffer buffer, ChatMessage message) {
    // A null buffer means no page exists for that name, so the message is dropped without a
    // broadcast. Otherwise the line is stored before the broadcast names the buffer, so a receiver
    // already finds it.
    if (buffer != null) {
      buffer.addMessage(message);
      service.sendBroadcast(ChatIntents.create("es.cyrelin.conversation.message", buffer.getName()));
    }
  }

  /**
   * An event line; it starts with the nick it is about, which a tap on the line opens.
   */
  private void addEvent(String channel, String text, int iconRes, int color) {
    ChatMessage message = new ChatMessage(text, 2);
    message.setIconRes(iconRes);
    message.setColor(color);
    // Events go only to that channel's own page; with no page for the channel, addLine drops them.
    addLine(Chatsi.getInstance().getChannel(channel), message);
  }

  private void addStatus(String text, int iconRes, int color) {
    ChatMessage message = new ChatMessage(text);
    message.setIconRes(iconRes);
    message.setColor(color);
    addLine(Chatsi.getInstance().getChannel("status"), message);
  }

  private boolean isIgnored(String nick) {
    // The lookup always uses the lowercased nick.
    return IgnoreStore.isIgnored(nick.toLowerCase(), service);
  }

  @Override
  protected void handleLine(String line) {
    Chatsi chatsi = Chatsi.getInstance();
    // An ERROR while connected means the server has cut the connection
    if (line.startsWith("ERROR") && chatsi.isReady()) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("chat_glined", true);
      // The reason is everything after the first colon. With no colon, indexOf gives -1, so the
      // whole line is used; "ERROR :Closing link" gives "Closing link".
      bundle.putString("chat_gline_reason", line.substring(line.indexOf(':') + 1));
      sendBundle(bundle);
    }
    // PircBot forgets the channels of a user who quits before onQuit, so they are noted here
    quitChannels.clear();
    // For ":ana!u@h QUIT :bye" the nick is "ana". The '!' test skips prefixes with no user part,
    // and each channel whose user list holds the nick, ignoring case, is noted.
    if (line.startsWith(":") && line.contains(" QUIT ") && line.indexOf('!') > 0) {
      String nick = line.substring(1, line.indexOf('!'));
      for (String channel : getChannels()) {
        for (User user : getUsers(channel)) {
          if (user.getNick().equalsIgnoreCase(nick)) quitChannels.add(channel);
        }
      }
    }
    // PircBot parses the line and fires onQuit and the other callbacks only after the notes above
    // are in place.
    super.handleLine(line);
  }

  @Override
  protected void onConnect() {
    Chatsi chatsi = Chatsi.getInstance();
    String text = "Conectado como " + getNick();
    addStatus(text, R.drawable.a_ok, 0xFF4E9A06);
    service.notifyConnected();
    Bundle bundle = new Bundle();
    bundle.putString("chat_login_mje", text);
    bundle.putBoolean("chat_login", true);
    sendBundle(bundle);

    // Stored login commands are queued first, then each saved channel is joined. The saved names
    // lack the leading '#', which is added here.
    if (chatsi.getLoginCommands() != null) {
      for (String line : chatsi.getLoginCommands()) {
        sendRawLineViaQueue(line);
      }
    }
    ArrayList<String> channels = new ChannelStore().loadChannels(service);
    if (channels != null) {
      for (String channel : channels) {
        joinChannel("#" + channel);
      }
    }
  }

  @Override
  protected void onDisconnect() {
    // The Chatsi state is reset first, then the status page and the service's notification are
    // told.
    Chatsi.getInstance().setState(0);
    addStatus(service.getString(R.string.notification_disconnected), R.drawable.a_warning, 0xFFCC0000);
    service.notifyDisconnected();
  }

  @Override
  protected void onServerResponse(int code, String response) {
    // The response starts with the own nick
    String text = response.substring(response.indexOf(' ') + 1);
    if (code == ERR_BANNEDFROMCHAN) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("chat_ban", true);
      // For a ban reply the text looks like "#sala :Cannot join", so the channel is the part
      // before its first space.
      bundle.putString("chat_ban_chan", text.substring(0, text.indexOf(' ')));
      sendBundle(bundle);
    } else if (code == RPL_LISTEND) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("chat_channel_list", true);
      // The bundle gets a copy of the gathered entries, so clearing channelList right afterwards
      // leaves the sent list intact.
      bundle.putParcelableArrayList("chat_channel_item", new ArrayList<NamedCount>(channelList));
      channelList.clear();
      sendBundle(bundle);
    } else if (code == RPL_MOTD && settings().isShowInfo()) {
      // MOTD lines reach the status page only with the info switch on, trimmed to the text after
      // the first colon.
      addStatus(text.substring(text.indexOf(':') + 1), R.drawable.a_info, 0xFF729FCF);
    }
  }

  @Override
  protected void onChannelInfo(String channel, int userCount, String topic) {
    channelList.add(new NamedCount(channel, userCount));
  }

  @Override
  protected void onTopic(String channel, String topic, String setBy, long date, boolean changed) {
    Bundle bundle = new Bundle();
    bundle.putBoolean("chat_topic", true);
    bundle.putString("chat_topic_chan", channel);
    bundle.putString("chat_topic_mje", "Tema: " + topic);
    sendBundle(bundle);
  }

  @Override
  protected void onMessage(String channel, String sender, String login, String hostname, String message) {
    // Ignored senders and channels without a page are dropped before any other work.
    if (isIgnored(sender)) return;
    Chatsi chatsi = Chatsi.getInstance();
    MessageBuffer buffer = chatsi.getChannel(channel);
    if (buffer == null) return;

    // The mention test looks for the own nick anywhere in the message, ignoring case.
    if (message.toLowerCase().contains(getNick().toLowerCase())) {
      // A mention: kind 1 marks the page when it is shown
      ChatMessage line = new ChatMessage(sender + "  " + message, 1);
      line.setColor(0xFFF57900);
      addLine(buffer, line);
      // A notification is raised only when notifications are on and the user is not viewing this
      // page while connected. The highlight switches pick vibration, sound and light.
      boolean viewing = chatsi.isConnected() && buffer.getName().equals(chatsi.getCurrentChannel());
      AppPreferences settings = settings();
      if (!viewing && settings.isNotification()) {
        service.addConversation(buffer, sender + ": " + message, settings.isVibrateHighlight(),
            settings.isSoundHighlight(), settings.isLedHighlight(), true);
      }
    } else {
      addLine(buffer, new ChatMessage(message, sender));
    }
  }

  @Override
  protected void onAction(String sender, String login, String hostname, String target, String action) {
    if (isIgnored(sender)) return;
    Chatsi chatsi = Chatsi.getInstance();
    // Channel actions go to the channel's page and private actions to the sender's page; addLine
    // drops them if that page is missing.
    MessageBuffer buffer = chatsi.getChannel(target.startsWith("#") ? target : sender);
    ChatMessage message = new ChatMessage(sender + " " + action);
    message.setIconRes(R.drawable.a_info);
    message.setColor(0xFF9C27B0);
    addLine(buffer, message);
  }

  @Override
  protected void onPrivateMessage(String sender, String login, String hostname, String message) {
    if (isIgnored(sender)) return;
    MessageBuffer query = Chatsi.getInstance().getChannel(sender);
    // There are three outcomes. An open private page gets the line. If private messages are
    // blocked and the sender is not a favorite, the screen only hears that someone tried.
    // Otherwise the screen gets the lowercased nick and the first message so it can open a page.
    if (query != null) {
      addLine(query, new ChatMessage(message, sender));
    } else if (settings().isQuery() && !FavoriteStore.isFavorite(sender.toLowerCase(), service)) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("chat_query", true);
      bundle.putString("chat_query_mje", sender + " quiere hablarte en privado. "
          + service.getString(R.string.query_are_blocked));
      sendBundle(bundle);
    } else {
      Bundle bundle = new Bundle();
      bundle.putString("chat_newquery", sender.toLowerCase());
      bundle.putSerializable("chat_newquery_mje", new ChatMessage(message, sender));
      sendBundle(bundle);
    }
  }

  @Override
  protected void onNotice(String sourceNick, String sourceLogin, String sourceHostname, String target, String notice) {
    Chatsi chatsi = Chatsi.getInstance();
    // NickServ notices are checked before the ignore list. When the feature is on, they reach the
    // screen even if NickServ is ignored, and they never land in a page.
    if (sourceNick.equalsIgnoreCase("NickServ") && chatsi.isNickServEnabled()) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("chat_nickserv", true);
      bundle.putString("chat_nickserv_mje", notice);
      sendBundle(bundle);
      return;
    }
    if (isIgnored(sourceNick)) return;
    ChatMessage message = new ChatMessage(sourceNick + " - " + notice);
    message.setIconRes(R.drawable.a_ok);
    message.setColor(0xFF9C27B0);
    // Notices from the server itself (no login) go to the status page
    MessageBuffer buffer = sourceLogin.isEmpty() ? null : chatsi.getChannel(chatsi.getCurrentChannel());
    // With no page for the current channel the line also falls back to the status page.
    addLine(buffer != null ? buffer : chatsi.getChannel("status"), message);
  }

  @Override
  protected void onJoin(String channel, String sender, String login, String hostname) {
    Chatsi chatsi = Chatsi.getInstance();
    // Our own join creates the page only once; a later JOIN for a channel already open leaves its
    // buffer as it is.
    if (sender.equalsIgnoreCase(getNick())) {
      if (chatsi.getChannel(channel) == null) {
        MessageBuffer buffer = new MessageBuffer.ChannelBuffer(channel);
        chatsi.addChannel(buffer);
        service.sendBroadcast(ChatIntents.create("es.cyrelin.conversation.new", buffer.getName()));
      }
    } else if (settings().isShowJoin()) {
      addEvent(channel, sender + " ha entrado en la sala", R.drawable.a_ok, 0xFF4E9A06);
    }
  }

  @Override
  protected void onPart(String channel, String sender, String login, String hostname) {
    MessageBuffer buffer = Chatsi.getInstance().getChannel(channel);
    if (sender.equalsIgnoreCase(getNick())) {
      // Left without closing the page (a raw PART): the page goes too
      if (buffer != null) {
        service.sendBroadcast(ChatIntents.create("es.cyrelin.conversation.remove", buffer.getName()));
      }
    } else if (settings().isShowPartQuit()) {
      addEvent(channel, sender + " ha salido de la sala", R.drawable.a_info, 0xFF888A85);
    }
  }

  @Override
  protected void onQuit(String sourceNick, String sourceLogin, String sourceHostname, String reason) {
    if (settings().isShowPartQuit()) {
      // quitChannels was filled from the user lists before PircBot dropped the user, so the line
      // goes to each channel shared with the nick that quit.
      for (String channel : quitChannels) {
        addEvent(channel, sourceNick + " se ha desconectado (" + reason + ")", R.drawable.a_info, 0xFF888A85);
      }
    }
  }

  @Override
  protected void onNickChange(String oldNick, String login, String hostname, String newNick) {
    // When the new nick is the own nick the screen is told, and the event lines below still follow
    // if enabled.
    if (newNick.equals(getNick())) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("chat_changenick", true);
      bundle.putString("chat_changenick_mje", newNick);
      sendBundle(bundle);
    }
    if (settings().isShowChangeNick()) {
      // Each channel whose user list holds the new nick gets the event line.
      for (String channel : getChannels()) {
        for (User user : getUsers(channel)) {
          if (user.getNick().equals(newNick)) {
            addEvent(channel, oldNick + " ahora es " + newNick, R.drawable.a_info, 0xFF729FCF);
          }
        }
      }
    }
  }

  @Override
  protected void onKick(String channel, String kickerNick, String kickerLogin, String kickerHostname,
                        String recipientNick, String reason) {
    // When we are kicked, the screen gets the channel and reason; kicks of others appear only as
    // events, and only if enabled.
    if (recipientNick.equalsIgnoreCase(getNick())) {
      Bundle bundle = new Bundle();
      bundle.putBoolean("chat_kick", true);
      bundle.putString("chat_kick_chan", channel);
      bundle.putString("chat_kick_reason", reason);
      sendBundle(bundle);
    } else if (settings().isShowKicks()) {
      addEvent(channel, recipientNick + " ha sido expulsado por " + kickerNick + " (" + reason + ")",
          R.drawable.a_warning, 0xFFCC0000);
    }
  }

  @Override
  protected void onMode(String channel, String sourceNick, String sourceLogin, String sourceHostname, String mode) {
    // Ban lines follow their own switch, other mode changes the info switch
    boolean ban = mode.split(" ")[0].indexOf('b') >= 0;
    // For "+b ana!*@*" the first token "+b" holds 'b', so the ban switch decides and the warning
    // icon and colour are used. "+o ana" falls to the info switch.
    if (ban ? settings().isShowBans() : settings().isShowInfo()) {
      addEvent(channel, sourceNick + " pone el modo " + mode, ban ? R.drawable.a_warning : R.drawable.a_info,
          ban ? 0xFFCC0000 : 0xFF729FCF);
    }
  }
}
