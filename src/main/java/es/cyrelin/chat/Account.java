package es.cyrelin.chat;

/**
 * The own account's profile, in the order of cuenta.php's fields. Some fields are read under two
 * names; the nick is read from the preferences, so it is not kept.
 */
public class Account {
  private final String country;
  private final String city;
  private final String sex;
  private final String age;
  private final String photo;
  private final String maritalStatus;
  private final String comment;
  private final String mood;
  private final String condition;

  public Account(String nick, String country, String city, String sex, String age, String photo,
      String maritalStatus, String comment, String mood, String condition) {
    this.country = country;
    this.city = city;
    this.sex = sex;
    this.age = age;
    this.photo = photo;
    this.maritalStatus = maritalStatus;
    this.comment = comment;
    this.mood = mood;
    this.condition = condition;
  }

  public String getCountry() {
    return country;
  }

  public String getCity() {
    return city;
  }

  public String getSex() {
    return sex;
  }

  public String getAge() {
    return age;
  }

  public String getPhoto() {
    return photo;
  }

  public String getMaritalStatus() {
    return maritalStatus;
  }

  public String getState() {
    return maritalStatus;
  }

  public String getComment() {
    return comment;
  }

  public String getComments() {
    return comment;
  }

  public String getEmoticon() {
    return mood;
  }

  public String getMood() {
    return mood;
  }

  /**
   * "off" when the profile is switched off.
   */
  public String getCondition() {
    return condition;
  }

  public String getPasscodeStatus() {
    return condition;
  }
}
