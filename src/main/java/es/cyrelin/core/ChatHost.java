/*
 * Callback contract with one method that takes a Bundle of extras.
 */
package es.cyrelin.core;

import android.os.Bundle;

public interface ChatHost {
  void handleServiceBundle(final Bundle extras);
}
