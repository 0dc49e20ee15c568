package es.cyrelin.core;

public interface MessageHandler {
  void onMessage(String name);
  void addConversation(String name);
  void removeConversation(String name, boolean isActive);
}
