package es.cyrelin.chat;

/**
 * One link of the community pages strip, with the URL the page loads from.
 */
public class PaginationPage {
  private final String url;
  private final Integer number;
  private final Boolean current;

  public PaginationPage(String url, Integer number, Boolean current) {
    this.url = url;
    this.number = number;
    this.current = current;
  }

  public String getUrl() {
    return url;
  }

  public Integer getNumber() {
    return number;
  }

  public Boolean isCurrent() {
    return current;
  }
}
