package es.cyrelin.chat;

/**
 * One entry of the user menu: its text, its icon and the id of its action.
 */
public class UserMenuItem {
  private final String name;
  private final int iconRes;
  private final int id;

  public UserMenuItem(String name, int iconRes, int id) {
    this.name = name;
    this.iconRes = iconRes;
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public int getIconRes() {
    return iconRes;
  }

  public int getId() {
    return id;
  }
}
