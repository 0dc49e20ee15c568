/*
 * Actions an account screen asks of its host: profile creation and saving, login, photo upload and
 * removal, password and status changes, and menu navigation.
 */
package es.cyrelin.core;

import es.cyrelin.chat.Account;

public interface AccountHost {
  void createProfile(final Account account);
  void login(final String nickname, final String password);
  void saveAccountData(final Account account);
  void uploadPhoto(final String path);
  void confirmStatusChange(final boolean status);
  void changePassword(final String pass1, final String pass2);
  void showPhotoFragment();
  void checkStoragePermission();
  void confirmDeletePhoto();
  void showMenu();
}
