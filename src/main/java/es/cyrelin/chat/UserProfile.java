/*
 * Plain holder for one user's profile data. Every field is public and also has a getter and a
 * setter, and none of them validates or converts what is stored.
 */
package es.cyrelin.chat;

public class UserProfile {

    /**
     * rating and status default to 0 until they are set, and no range is checked.
     */
    public int rating;
    public int status;
    /**
     * Text fields default to null, and the getters return them exactly as stored.
     */
    public String nick;
    public String country;
    public String city;
    /**
     * The age and the signup date are kept as strings, and nothing here parses or checks them.
     */
    public String sex;
    public String age;
    public String phrase;
    /**
     * photoUrl is only stored here; nothing in this class loads or parses it.
     */
    public String photoUrl;
    public String datingStatus;
    public String emoticon;
    public String signupDate;

    public String getNick() {
        return nick;
    }

    /**
     * Because the fields are public, callers can also write them directly, so the setters are not
     * the only way values get in.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getCountry() {
        return country;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getDatingStatus() {
        return datingStatus;
    }

    public void setDatingStatus(String datingStatus) {
        this.datingStatus = datingStatus;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public int getStatus() {
        return status;
    }

    public void setEmoticon(String emoticon)
    {
        this.emoticon = emoticon;
    }

    public String getEmoticon()
    {
        return emoticon;
    }

    public void setSignupDate(String signupDate)
    {
        this.signupDate = signupDate;
    }

    public String getSignupDate()
    {
        return signupDate;
    }

    /**
     * Returns the stored int as is, or 0 if it was never set.
     */
    public int getRating() {
        return rating;
    }
}
