/*
 * Hands the extras bundle of each broadcast it receives to the host's handleServiceBundle; the
 * bundle may be null.
 */
package es.cyrelin.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SendReceiver extends BroadcastReceiver {
  private final ChatHost host;

  public SendReceiver(ChatHost host) {
    this.host = host;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    host.handleServiceBundle(intent.getExtras());
  }
}
