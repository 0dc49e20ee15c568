/*
 * Long-running service that owns the chat login cycle and the app's notifications. Bound clients
 * reach it through one ChatConnection, and started intents switch it between foreground and
 * background or acknowledge mentions. login() runs a LoginTask that sets the nick, ident, real
 * name and optional NickServ commands on the ChatsiHandler, then connects. On failure the task
 * posts an error to the status channel and calls login() again after five seconds unless
 * cancelled. Unread mentions are tracked per conversation in conversations and mentionCount, which
 * drive notification 12; 11 carries service status and 13 a list of mentioning nicks.
 */
package es.cyrelin.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import es.cyrelin.Chatsi;
import es.cyrelin.R;
import es.cyrelin.activity.ChatActivity;
import es.cyrelin.chat.ChatIntents;
import es.cyrelin.chat.ChatMessage;
import es.cyrelin.chat.MessageBuffer;
import es.cyrelin.net.DeviceSecurityChecker;
import es.cyrelin.settings.AppPreferences;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ChatsiService extends Service {
  /**
   * Parameter types for looking up startForeground, stopForeground and setForeground by
   * reflection; a failed lookup leaves the Method fields null and sends the compat methods down
   * their fallback paths.
   */
  private static final Class[] START_FOREGROUND_SIGNATURE = new Class[] {
		  int.class, Notification.class
  };
  private static final Class[] STOP_FOREGROUND_SIGNATURE = new Class[] {
		  boolean.class
  };
  private static final Class[] SET_FOREGROUND_SIGNATURE = new Class[] {
		  boolean.class
  };

  /**
   * Resolved in onCreate; both become null if either lookup throws NoSuchMethodException.
   */
  private Method startForegroundMethod;
  private Method stopForegroundMethod;

  private boolean foreground = false;
  /**
   * Running total of unread mentions across conversations, raised by addConversation and lowered
   * by removeConversation, which clamps it at zero.
   */
  private int mentionCount = 0;
  /**
   * Nicks listed in notification 13, newest at index 0, each stored with a trailing space.
   */
  private ArrayList<String> mentions = new ArrayList<String>();
  /**
   * Argument arrays reused for each reflective invoke instead of allocating new ones.
   */
  private final Object[] startArgs = new Object[2];
  private final Object[] stopArgs = new Object[1];
  /**
   * The same binder instance is returned to every bind request.
   */
  private final ChatConnection binder = new ChatConnection(this);

  /**
   * Replaced by the shared Chatsi.getInstance() in onCreate.
   */
  private Chatsi chatsi = new Chatsi();

  /**
   * Conversations with unread mentions, keyed by toKey(name); insertion order sets their order in
   * the mentions summary text.
   */
  public final LinkedHashMap<String, MessageBuffer> conversations = new LinkedHashMap<String, MessageBuffer>();

  private ChatsiHandler connection = new ChatsiHandler(this);
  private LoginTask loginTask;
  private AppPreferences settings;
  private int port;

  @SuppressLint("UseSparseArrays")
  public ChatsiService() {
    super();
  }

  /**
   * Uses startForeground when it was resolved; otherwise tries setForeground(true) and posts the
   * notification directly. Reflection errors are swallowed, so a failed invoke on the first path
   * leaves nothing posted.
   */
  private void startForegroundCompat(int id, Notification notification) {
    if (startForegroundMethod != null) {
      startArgs[0] = id;
      startArgs[1] = notification;
      try {
        startForegroundMethod.invoke(this, startArgs);
      } catch (Exception e) {
      }
    } else {
      try {
        Method method = getClass().getMethod("setForeground", SET_FOREGROUND_SIGNATURE);
        method.invoke(this, true);
      } catch (NoSuchMethodException e) {
        // Ignore.
      } catch (Exception e) {
      }
      // Use the old-fashioned way.
      NotificationHelper helper = new NotificationHelper(this);
      helper.postNotification(id, notification);
    }
  }

  /**
   * Foreground promotes once using notification 11, background demotes only when promoted, and the
   * ack action clears one conversation's unread count by its title extra. Any other action does
   * nothing.
   */
  private void handleIntent(Intent intent) {
    if ("es.cyrelin.service.foreground".equals(intent.getAction())) {
      if (!foreground) {
        foreground = true;
        NotificationHelper helper = new NotificationHelper(this);
        Notification notification = helper.buildForegroundNotification();

        // 11: service status notification
        startForegroundCompat(11, notification);
      }
    } else if ("es.cyrelin.service.background".equals(intent.getAction())) {
      if (foreground) {
        stopForegroundCompat();
      }
    } else if ("es.cyrelin.service.ack_new_mentions".equals(intent.getAction())) {
      // A missing title extra yields null, which removeConversation ignores.
      removeConversation(intent.getStringExtra("es.cyrelin.service.ack_convtitle"));
    }
  }

  public ChatConnection createBinder(Intent intent) {
    return binder;
  }

  /**
   * Clears the flag first, then passes true so stopForeground also removes its notification; id 11
   * is cancelled explicitly as well, which covers the setForeground path.
   */
  public void stopForegroundCompat() {
    foreground = false;
    if (stopForegroundMethod != null) {
      stopArgs[0] = Boolean.TRUE;
      try {
        stopForegroundMethod.invoke(this, stopArgs);
      } catch (Exception e) {
      }
    } else {
      try {
        Method method = getClass().getMethod("setForeground", SET_FOREGROUND_SIGNATURE);
        method.invoke(this, false);
      } catch (Exception e) {
      }
    }
    cancelNotification(11);
  }

  public void cancelNotification(int id) {
    NotificationHelper helper = new NotificationHelper(this);
    helper.cancelNotification(id);
  }

  /**
   * Counts one mention for a conversation and refreshes notification 12. Only the first pending
   * mention shows its own message; later ones pass null, so updateNotification builds a summary of
   * every conversation instead. A key already present keeps its stored instance; null input is
   * ignored.
   */
  public synchronized void addConversation(MessageBuffer conversation, String message,
                                           boolean vibrate, boolean sound, boolean led, boolean isHighlight) {
    if (conversation != null) {
      conversation.incrementUnread();
      mentionCount++;
      String key = toKey(conversation.getName());
      if (!conversations.containsKey(key)) conversations.put(key, conversation);
      if (mentionCount == 1) {
        updateNotification(message, vibrate, sound, led, isHighlight);
      } else {
        updateNotification(null, vibrate, sound, led, isHighlight);
      }
    }
  }

  /**
   * Example: mentionCount 5 and a removed conversation with 3 unread leaves 2, so notification 12
   * is rebuilt from the remaining entries; reaching 0 cancels it. A null or unknown name changes
   * nothing.
   */
  public synchronized void removeConversation(String name) {
    if (name != null) {
      MessageBuffer conversation = conversations.remove(toKey(name));
      if (conversation != null) {
        mentionCount -= conversation.getUnread();
        conversation.resetUnread();
        // Keeps the total from going negative when the conversation's unread count exceeds it.
        if (mentionCount < 0) mentionCount = 0;
        if (mentionCount == 0) {
          // 12: mentions notification
          cancelNotification(12);
        } else {
          updateNotification(null, false, false, false, false);
        }
      }
    }
  }

  /**
   * Posts notification 12. When the service is in the foreground and message is null, the text
   * becomes the mentions summary if any are pending, otherwise the connected or not-connected
   * string.
   */
  public void updateNotification(String message, boolean vibrate, boolean sound, boolean led,
                                 boolean isHighlight) {
    if (foreground && message == null) {
      // Without a message, list the pending mentions or show the connection state
      if (mentionCount >= 1) {
        // Example: entries a with 2 unread and b with 1 build "a (2), b (1), ", and the last two
        // characters are cut before formatting.
        StringBuilder sb = new StringBuilder();

        for (MessageBuffer conversation : conversations.values()) {
          sb.append(conversation.getName())
                  .append(" (")
                  .append(conversation.getUnread())
                  .append("), ");
        }
        message = getString(R.string.notification_mentions,
                sb.substring(0, sb.length() - 2));
      } else {
        // State 0 counts as not connected; any other state shows connected.
        if (chatsi.getState() == 0)
          message = getString(R.string.notification_not_connected);
        else
          message = getString(R.string.notification_connected);
      }
    }
    NotificationHelper helper = new NotificationHelper(this);
    helper.showNotification(12,
      getString(R.string.app_name), message, vibrate, sound, led, mentionCount, isHighlight);

  }

  /**
   * Returns the name unchanged, except that null becomes the string "null".
   */
  public String toKey(String target) {
    return target + "";
  }

  /**
   * Works as a toggle: when the state isn't 2 it starts a fresh LoginTask and replaces the stored
   * reference; when it is 2 it disconnects instead.
   */
  public void login() {
    // state 2 means connected
    if (chatsi.getState() != 2) {
      loginTask = new LoginTask();
      loginTask.execute();
    } else {
      disconnect();
    }
  }

  /**
   * Cancels the pending login task with interruption; the service then stops only if stopIfIdle
   * finds it disconnected with auto-reconnect off.
   */
  public void disconnect() {
    if (loginTask != null && !loginTask.isCancelled()) loginTask.cancel(true);
    stopIfIdle();
  }

  /**
   * Example: after "b" then "a", the list prints as "[a , b ]" and stripping the brackets leaves
   * "a , b ". The notification uses the highlight preferences, count 0 and high priority.
   */
  public void showMentions(String nick) {
    // newest first
    mentions.add(0, nick + " ");
    String message = mentions.toString();
    message = message.substring(1, message.length() - 1);
    NotificationHelper helper = new NotificationHelper(this);
    // 13: information notification
    helper.showNotification(13,
            getString(R.string.app_name), message, settings.isVibrateHighlight(),
            settings.isSoundHighlight(), settings.isLedHighlight(), 0,
            true);
  }

  /**
   * Stops only when the chat is disconnected and auto-reconnect is off: it disconnects the handler
   * under the service lock, leaves the foreground and calls stopSelf.
   */
  public void stopIfIdle() {
    boolean canStop = false;
    if (chatsi.isDisconnected() && !chatsi.isAutoReconnect()) {
      canStop = true;
      synchronized (this) {
        if (getConnection() != null) getConnection().disconnect();
      }
    }
    if (canStop) {
      foreground = false;
      stopForegroundCompat();
      stopSelf();
    }
  }

  /**
   * Reuses id 11, so the text replaces the foreground status notification; it is posted ongoing,
   * without vibration, sound or light.
   */
  public void notifyStatus(String message) {
    NotificationHelper helper = new NotificationHelper(this);
    helper.showNotification(11,
      getString(R.string.app_name), message, false, false, false, 0, false);
  }

  public synchronized ChatsiHandler getConnection() {
    return connection;
  }

  public AppPreferences getSettings() {
    return settings;
  }

  public synchronized void notifyConnected() {
    notifyStatus(getResources().getString(R.string.notification_connected));
  }

  public synchronized void notifyDisconnected() {
    notifyStatus(getResources().getString(R.string.notification_disconnected));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return createBinder(intent);
  }

  /**
   * Loads preferences, fixes the port, takes the shared Chatsi instance and resolves the
   * foreground methods, then broadcasts a server-status intent.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    settings = new AppPreferences(getBaseContext());
    port = 10676;
    chatsi = Chatsi.getInstance();
    try {
      startForegroundMethod = getClass().getMethod("startForeground", START_FOREGROUND_SIGNATURE);
      stopForegroundMethod = getClass().getMethod("stopForeground", STOP_FOREGROUND_SIGNATURE);
    } catch (NoSuchMethodException e) {
      // Running on an older platform.
      startForegroundMethod = null;
      stopForegroundMethod = null;
    }
    sendBroadcast(new Intent("es.cyrelin.server.status"));
  }

  @Override
  public void onDestroy() {
    if (loginTask != null) loginTask.cancel(true);
    if (foreground) {
      stopForegroundCompat();
    }
  }

  /**
   * With START_STICKY the system may restart the service with a null intent, which the check
   * skips.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      handleIntent(intent);
    }
    return START_STICKY;
  }

  /**
   * Called when the app is swiped out of the recent apps list; reopens the
   * chat screen.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Intent intent = new Intent(this, ChatActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * Runs one login attempt off the main thread.
   */
  @SuppressLint("StaticFieldLeak")
  private class LoginTask extends AsyncTask<Void, Void, Void> {

    /**
     * Captured when the task object is created, not when it runs.
     */
    ChatsiHandler connection = getConnection();

    /**
     * Calls disconnect when there is no handler or chat, when already connected or ready, when
     * auto-reconnect is off or when cancelled. login() has already stored this task, so disconnect
     * cancels it and may stop the service.
     */
    @Override
    protected void onPreExecute() {
      if (connection == null) disconnect();
      else if (chatsi == null) disconnect();
      else if (chatsi.getState() == 2) disconnect();
      else if (chatsi.isReady()) disconnect();
      else if (!chatsi.isAutoReconnect()) disconnect();
      else if (isCancelled()) disconnect();
    }

    @Override
    protected Void doInBackground(Void... params) {
      ChatMessage msg;
      Intent intent;

      // Posts a connecting line to the status channel and broadcasts a message intent for it, then
      // waits one second before connecting.
      msg = new ChatMessage("Conectando...");
      msg.setIconRes(R.drawable.a_info);
      msg.setColor(0xFF729FCF);

      chatsi.getChannel("status").addMessage(msg);
      intent = ChatIntents.create("es.cyrelin.conversation.message", "status");

      sendBroadcast(intent);
      try {
        Thread.sleep(1000);
        String nick;

        // Nick comes from preferences, else the chat's login nick, else "Invitado" plus a random
        // number from 1 to 60000.
        if (settings.getMyNick() == null || settings.getMyNick().isEmpty()) {
          if (chatsi.getLoginNick() == null || chatsi.getLoginNick().isEmpty()) {
            nick = "Invitado" + (int) (Math.random() * 60000.0D + 1.0D);
          } else {
            nick = chatsi.getLoginNick();
          }
        } else nick = settings.getMyNick();
        // Ident and real name fall back to DeviceSecurityChecker values when the chat has none.
        if (chatsi.getIdent() != null) connection.setIdent(chatsi.getIdent());
        else {
          DeviceSecurityChecker dgc = new DeviceSecurityChecker(ChatsiService.this);
          connection.setIdent(dgc.getLoginCode());
        }
        if (chatsi.getRealName() != null) connection.setRealName(chatsi.getRealName());
        else {
          DeviceSecurityChecker dgc = new DeviceSecurityChecker(ChatsiService.this);
          connection.setRealName(dgc.buildDeviceSignature());
        }
        connection.setEncoding("ISO-8859-15");
        // With a stored password, queues GHOST then IDENTIFY for NickServ with the chosen nick;
        // without one, earlier login commands are left as they are.
        if (settings.getMyPass() != null && !settings.getMyPass().isEmpty()) {
          ArrayList<String> commands = new ArrayList<String>();
          commands.add("PRIVMSG NICKSERV GHOST " + nick + " " + settings.getMyPass());
          commands.add("PRIVMSG NICKSERV IDENTIFY " + nick + " " + settings.getMyPass());
          chatsi.setLoginCommands(commands);
        }
        connection.connect(chatsi.getServer(), port, connection.getPassword(), nick);
        // State 2 is set only after connect returns without throwing.
        chatsi.setState(2);
      } catch (Exception e) {
        // Each failure broadcasts server status and posts a red warning line. Nick and server
        // errors turn auto-reconnect on, an IOException turns it off and disconnects, and other
        // exceptions leave it unchanged.
        sendBroadcast(ChatIntents.actionIntent("es.cyrelin.server.status"));
        if (e instanceof IrcClient.NickException) {
          msg = new ChatMessage(getString(R.string.login_error_nick, connection.getNick()));
          chatsi.setAutoReconnect(true);
        } else if (e instanceof IrcClient.ServerException) {
          msg = new ChatMessage(getString(R.string.login_error_server));
          chatsi.setAutoReconnect(true);
        } else if (e instanceof IOException) {
          msg = new ChatMessage("Ha habido un error, intenta reconectar desde el menu o desconecta e ingresa nuevamente.");
          chatsi.setAutoReconnect(false);
          disconnect();
        } else {
          msg = new ChatMessage(getString(R.string.login_error_connect));
        }
        msg.setColor(0xFFCC0000);
        msg.setIconRes(R.drawable.a_warning);

        chatsi.getChannel("status").addMessage(msg);
        intent = ChatIntents.create("es.cyrelin.conversation.message", "status");

        sendBroadcast(intent);
        try {
          // After five seconds login() toggles again unless the task was cancelled; on the
          // IOException path disconnect has normally cancelled this task, so no retry follows. An
          // interrupt during the wait disconnects.
          Thread.sleep(5000);
          if (!isCancelled()) login();
        } catch (InterruptedException e1) {
          disconnect();
        }
      }
      return null;
    }
  }
}
