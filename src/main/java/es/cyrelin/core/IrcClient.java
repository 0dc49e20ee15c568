package es.cyrelin.core;

import org.jibble.pircbot.IrcException;
import org.jibble.pircbot.NickAlreadyInUseException;
import org.jibble.pircbot.PircBot;

import java.io.IOException;

/**
 * The IRC protocol of the chat, over PircBot: connecting with a nick, and the two ways the server
 * can refuse the login.
 */
public abstract class IrcClient extends PircBot {

  public static class NickException extends Exception {
    NickException(String message) {
      super(message);
    }
  }

  public static class ServerException extends Exception {
    ServerException(String message) {
      super(message);
    }
  }

  /**
   * Connects and logs on with the given nick; returns once the server has accepted it.
   */
  public void connect(String host, int port, String password, String nick)
      throws IOException, NickException, ServerException {
    setName(nick);
    try {
      connect(host, port, password);
    } catch (NickAlreadyInUseException e) {
      throw new NickException(e.getMessage());
    } catch (IrcException e) {
      throw new ServerException(e.getMessage());
    }
  }

  /**
   * Before the login PircBot still holds its default nick, so the nick being tried is given.
   */
  @Override
  public String getNick() {
    return isConnected() ? super.getNick() : getName();
  }
}
