package es.cyrelin.chat;

/**
 * A community member's profile, in the order of the USUARIOS fields. The card shows no age, status
 * or emoticon, so those are not kept.
 */
public class SocialProfile {
  private final String nick;
  private final String country;
  private final String city;
  private final String sex;
  private final String photo;
  private final String maritalStatus;
  private final String phrase;
  private final String memberSince;
  private final String likes;

  public SocialProfile(String nick, String country, String city, String sex, String age, String photo,
      String maritalStatus, String phrase, String status, String emoticon, String memberSince, String likes) {
    this.nick = nick;
    this.country = country;
    this.city = city;
    this.sex = sex;
    this.photo = photo;
    this.maritalStatus = maritalStatus;
    this.phrase = phrase;
    this.memberSince = memberSince;
    this.likes = likes;
  }

  public String getNick() {
    return nick;
  }

  public String getSex() {
    return sex;
  }

  public String getCity() {
    return city;
  }

  public String getLocation() {
    return country;
  }

  /**
   * The marital state, shown beside the state icon.
   */
  public String getStatus() {
    return maritalStatus;
  }

  public String getMemberSince() {
    return memberSince;
  }

  public String getPhrase() {
    return phrase;
  }

  public String getLikes() {
    return likes;
  }

  public String getPhoto() {
    return photo;
  }
}
