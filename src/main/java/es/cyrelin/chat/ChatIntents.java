/*
 * Static helpers that each build a new Intent for one action. The Intent is either bare, carries a
 * conversation name under the "chat_conversation" extra, or carries every entry copied from a
 * Bundle.
 */
package es.cyrelin.chat;

import android.content.Intent;
import android.os.Bundle;

public abstract class ChatIntents
{
  public static Intent create(String action, String conversationName)
  {
    Intent intent = new Intent(action);
    intent.putExtra("chat_conversation", conversationName);
    return intent;
  }

  public static Intent newIntent(String action, Bundle data)
  {
    Intent intent = new Intent(action);
    intent.putExtras(data);
    return intent;
  }

  public static Intent actionIntent(String action)
  {
    return new Intent(action);
  }
}
