package es.cyrelin.core;

import android.os.Bundle;

public interface ChatHost {
  void saveState(final Bundle outState);
}
