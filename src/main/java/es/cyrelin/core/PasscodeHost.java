package es.cyrelin.core;

import es.cyrelin.chat.Account;

public interface PasscodeHost {
  void onUserJoined(final Account account);
  void onNickChanged(final String oldNick, final String newNick);
  void onUserLeft(final Account account);
  void onUserKicked(final String user);
  void setConnected(final boolean connected);
  void onMessage(final String from, final String text);
  void onConnected();
  void onDisconnected();
  void onJoined();
  void onLeft();
}
