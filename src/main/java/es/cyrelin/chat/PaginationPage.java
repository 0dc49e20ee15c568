package es.cyrelin.chat;

/**
 * One link of the community pages strip: its title is the URL the page loads from.
 */
public class PaginationPage {
  private final String title;
  private final Integer number;
  private final Boolean current;

  public PaginationPage(String title, Integer number, Boolean current) {
    this.title = title;
    this.number = number;
    this.current = current;
  }

  public String getTitle() {
    return title;
  }

  public Integer getNumber() {
    return number;
  }

  public Boolean isCurrent() {
    return current;
  }
}
