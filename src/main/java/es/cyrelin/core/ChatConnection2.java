package es.cyrelin.core;

import android.support.v4.view.ViewPager;

public interface ChatConnection2 {
  void addPage(final String target, final boolean scroll);
  void closePage(final String target);
  void selectPage(final String target);
  void markPageRead(final String target);
  ViewPager getPager();
  ChatConnection getBinder();

}
