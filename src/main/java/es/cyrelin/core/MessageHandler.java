/*
 * Callbacks that ConversationReceiver invokes with a conversation name for each broadcast action.
 */
package es.cyrelin.core;

public interface MessageHandler {
  void flushPendingMessages(String name);
  void ensureConversationTab(String name);
  void closeConversation(String name, boolean shiftTab);
}
