package es.cyrelin.chat;

/**
 * Plain holder for profile fields; the fields are public, so the getters and setters are not the
 * only way to change them.
 */
public class UserProfile {

    public int rating;
    public int fontSize;
    public String nick;
    /**
     * Holds the password as plain text.
     */
    public String pass;
    public String pic;
    /**
     * Dates and age are kept as strings, and nothing here parses or checks them.
     */
    public String loginDate;
    public String colorText;
    public String colorBackground;
    public String terms;
    public String age;
    /**
     * jsonMessage and jsonLast are stored as raw strings here, while AppPreferences returns
     * jsonLast as an Integer.
     */
    public String jsonMessage;
    public String jsonLast;

    public String getNick() {
        return nick;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPass() {
        return pass;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getLoginDate() {
        return loginDate;
    }

    public void setLoginDate(String loginDate) {
        this.loginDate = loginDate;
    }

    public String getColorText() {
        return colorText;
    }

    public void setColorText(String colorText) {
        this.colorText = colorText;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getColorBackground() {
        return colorBackground;
    }

    public void setColorBackground(String colorBackground) {
        this.colorBackground = colorBackground;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setJsonMessage(String jsonMessage)
    {
        this.jsonMessage = jsonMessage;
    }

    public String getJsonMessage()
    {
        return jsonMessage;
    }

    public void setJsonLast(String jsonLast)
    {
        this.jsonLast = jsonLast;
    }

    public String getJsonLast()
    {
        return jsonLast;
    }

    public int getRating() {
        return rating;
    }
}
