/*
 * Per-conversation store for a status, channel or query window. Incoming ChatMessages queue in
 * messages until they are polled or cleared, while history keeps a copy of the latest 120. The
 * buffer also tracks a display state and an unread counter. Each subclass fixes only its type,
 * which in turn selects the icon.
 */
package es.cyrelin.chat;

import es.cyrelin.R;

import java.util.ArrayDeque;

public abstract class MessageBuffer {
  public static final int CHANNEL = 1;
  public static final int QUERY = 2;
  public static final int STATUS = 3;

  public static final int IDLE = 1;
  public static final int CHANGED = 2;
  public static final int ITALIC = 4;
  public static final int HIGHLIGHT = 5;

  private final String name;
  private int state = IDLE;
  private int unread = 0;

  private final ArrayDeque<ChatMessage> messages = new ArrayDeque<ChatMessage>();

  private final ArrayDeque<ChatMessage> history = new ArrayDeque<ChatMessage>();

  MessageBuffer(String name) {
    // Names are stored lowercased, so names that differ only in case read back equal. A null name
    // throws.
    this.name = name.toLowerCase();
  }

  public abstract int getType();

  // Some states only give way to a particular successor; HIGHLIGHT is only taken from IDLE.
  public void setState(int state) {

    // Trace: from CHANGED only IDLE gets through, and from ITALIC only CHANGED. From HIGHLIGHT any
    // state other than HIGHLIGHT replaces it, for example CHANGED.
    if (this.state == CHANGED && state != IDLE) {
      return;
    }

    if (this.state == ITALIC && state != CHANGED) {
      return;
    }

    if (this.state == IDLE || state != HIGHLIGHT) {
      this.state = state;
    }
  }

  public void addMessage(ChatMessage message) {
    try {
      messages.add(message);
      history.add(message);

      // history drops its oldest entry once it passes 120. messages has no cap and grows until
      // pollMessage or a clear empties it.
      if (history.size() > 120) {
        history.removeFirst();
      }
    } catch (Exception e) {
    }

  }

  public String getName() {
    return name;
  }

  public ChatMessage pollMessage() {
    ChatMessage result = null;
    try {
      // On an empty queue getFirst throws; the exception is swallowed and null is returned.
      result = messages.getFirst();
      messages.removeFirst();
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Returns the live deque, not a copy, so changes made by the caller alter the queue.
   */
  public ArrayDeque<ChatMessage> getMessages() {
    return messages;
  }

  public boolean hasMessages() {
    return messages.size() > 0;
  }

  public void clearAll() {
    messages.clear();
    history.clear();
  }

  public void clearMessages() {
    messages.clear();
  }

  public int getState() {
    return state;
  }

  public void incrementUnread() {
    unread++;
  }

  public void resetUnread() {
    unread = 0;
  }

  public int getUnread() {
    return unread;
  }

  public int getIconRes() {
    // Returns -1 if getType matches none of the three constants.
    int iconRes = -1;

    if (getType() == MessageBuffer.STATUS)
      iconRes = R.drawable.item_info;
    else if (getType() == MessageBuffer.CHANNEL)
      iconRes = R.drawable.item_users;
    else if (getType() == MessageBuffer.QUERY)
      iconRes = R.drawable.item_user;

    return iconRes;
  }

  public static class StatusBuffer extends MessageBuffer {
    public StatusBuffer(String name) {
      super(name);
    }

    @Override
    public int getType() {
      return MessageBuffer.STATUS;
    }
  }

  public static class ChannelBuffer extends MessageBuffer {
    public ChannelBuffer(String name) {
      super(name);
    }

    @Override
    public int getType() {
      return MessageBuffer.CHANNEL;
    }

  }

  public static class QueryBuffer extends MessageBuffer {
    public QueryBuffer(String name) {
      super(name);
    }

    @Override
    public int getType() {
      return MessageBuffer.QUERY;
    }
  }

}
