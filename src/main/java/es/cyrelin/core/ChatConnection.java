/*
 * Binder that bound clients receive; it exposes the owning service and forwards connect() to the
 * service's login().
 */
package es.cyrelin.core;

import android.os.Binder;

public class ChatConnection extends Binder {
  private ChatsiService service;

  public ChatConnection(ChatsiService service) {
    this.service = service;
  }

  public void connect() {
    service.login();
  }

  public ChatsiService getService() {
    return service;
  }
}
