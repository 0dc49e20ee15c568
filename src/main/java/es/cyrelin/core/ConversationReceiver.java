/*
 * Routes conversation broadcasts to a MessageHandler: each recognised action passes the
 * chat_conversation extra to one handler method, and other actions are ignored.
 */
package es.cyrelin.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConversationReceiver extends BroadcastReceiver {
  private final MessageHandler listener;

  public ConversationReceiver(MessageHandler listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Both are dereferenced below, so intents without extras are dropped even when the action is
    // known.
    if (intent.getAction() == null || intent.getExtras() == null) return;
    String action = intent.getAction();
    if (action.equals("es.cyrelin.conversation.message")) listener.flushPendingMessages(intent.getExtras().getString("chat_conversation"));
    else if (action.equals("es.cyrelin.conversation.new")) listener.ensureConversationTab(intent.getExtras().getString("chat_conversation"));
    else if (action.equals("es.cyrelin.conversation.remove")) listener.closeConversation(intent.getExtras().getString("chat_conversation"), false);
  }
}
