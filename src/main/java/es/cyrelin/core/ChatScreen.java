/*
 * Calls the chat views make on their hosting screen for conversations, nick taps, the pager and
 * the connection binder.
 */
package es.cyrelin.core;

import android.support.v4.view.ViewPager;

public interface ChatScreen {
  void closeConversation(final String target, final boolean shiftTab);
  void openLink(final String content);
  void onNickSelected(final String nick);
  void onUserSelected(final String nick);
  ViewPager getViewPager();
  ChatConnection getBinder();

}
