/*
 * A name paired with a boxed Integer. getValue unboxes it, so a null value throws
 * NullPointerException.
 */
package es.cyrelin.chat;

public class NamedValue {
  private String name;

  private Integer value;

  public NamedValue(String name, Integer value) {
    this.name = name;
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public String getName() {
    return name;
  }

}
