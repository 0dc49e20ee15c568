/*
 * Holds a user's mode prefix and name. Equality and hashing use the lowercased name only, so
 * entries that differ in letter case or prefix are the same key in sets and maps.
 */
package es.cyrelin.core;

public class IrcUser {
  private String prefix;
  private String name;
  private String lowerName;

  IrcUser(String prefix, String name) {
    this.prefix = prefix;
    this.name = name;
    lowerName = name.toLowerCase();
  }

  public String getPrefix() {
    return prefix;
  }

  public boolean isOp() {
    // The prefix may hold several mode symbols; "@+" makes both isOp and hasVoice true.
    return prefix.indexOf('@') >= 0;
  }

  public boolean hasVoice() {
    return prefix.indexOf('+') >= 0;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    return((obj instanceof IrcUser && ((IrcUser)obj).lowerName.equals(lowerName)));
  }

  @Override
  public int hashCode() {
    return lowerName.hashCode();
  }

  @Override
  public String toString() {
    return getPrefix() + getName();
  }
}
