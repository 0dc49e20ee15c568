/*
 * Holds one chat line (content, optional nick, kind, optional color and icon) and turns it into
 * styled text. buildText lays out an optional two-space icon slot, then the nick followed by two
 * spaces, then the content after emoticon processing. It then lays spans over those ranges and
 * caches the result in the object. getNickColor derives a color from the nick's characters, so the
 * same nick always maps to the same table entry.
 */
package es.cyrelin.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import es.cyrelin.settings.AppPreferences;
import es.cyrelin.widget.EmoticonHelper;
import es.cyrelin.widget.EmoticonSpan;
import es.cyrelin.widget.EmoticonSpans;
import es.cyrelin.widget.RoundedBackgroundSpan;

import java.io.Serializable;

public class ChatMessage implements Serializable {

  /**
   * Palette for nick colors. getNickColor picks an index from 0 to NICK_COLORS.length - 2 out of
   * the nick's character sum.
   */
  private static final int[] NICK_COLORS = new int[]{
      -37632, -2817799, -769226, -6543440, -10011977, -14064897, -15906911, -1871104,
      -11751600, -16743537, -8630785, -2817799, -16731905, -12627531, -8227049, -1086464,
      -689152, -5042417, -2080517};
  AppPreferences settings;

  /**
   * The value -1 in color and iconRes means unset, and hasColor and hasIcon test for exactly that
   * value.
   */
  private int color = -1;
  private int kind = -1;
  private int iconRes = -1;
  private final String nick;
  private final String content;
  private SpannableString text;

  public ChatMessage(String content) {
    this(content, null, 0);
  }

  public ChatMessage(String content, int kind) {
    this(content, null, kind);
  }

  public ChatMessage(String content, String nick) {
    this(content, nick, 0);
  }

  /**
   * Every public constructor ends up here. Without a kind argument the kind is 0, and color and
   * icon stay unset.
   */
  private ChatMessage(String content, String nick, int kind) {
    this.content = content;
    this.nick = nick;
    this.kind = kind;
  }

  private static Drawable loadDrawable(Context c, int res) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return c.getResources().getDrawable(res, c.getTheme());
    } else {
      return c.getResources().getDrawable(res);

    }
  }

  /**
   * The text is built only once and later calls return the cached object. setColor and setIconRes
   * therefore take effect only if they are called before the first buildText.
   */
  public SpannableString buildText(Context context) {
    if (text == null) {

      if (settings == null)
        settings = new AppPreferences(context);

      String prefix = "";
      if (hasIcon()) prefix += "  ";

      String center = "";
      if (hasNick()) center += nick + "  ";

      text = new SpannableString(prefix + center);

      SpannableString emoticonText = EmoticonHelper.applyEmoticons(content, context);
      SpannableString withEmoticons = EmoticonSpans.build(emoticonText);
      text = new SpannableString(TextUtils.concat(text, withEmoticons));

      if (hasNick()) {
        // Example: with an icon and nick "ab", the head is two spaces plus "ab  ". The nick span
        // runs from 2 to 4, and the icon span covers index 0 only.
        int start = prefix.length();
        int end = start + nick.length();
        if (!settings.isSenderBackground()) {
          text.setSpan(new ForegroundColorSpan(getNickColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
          // The corner radius is 5 dp converted to pixels, for example 10 px at density 2.0. The
          // int cast drops any fraction.
          final float density = context.getResources().getDisplayMetrics().density;
          int radius = (int) (5 * density);
          text.setSpan(new RoundedBackgroundSpan(getNickColor(), Color.WHITE, radius), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

      }

      if (hasIcon())
        text.setSpan(new EmoticonSpan(loadDrawable(context, iconRes)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      if (hasColor()) {
        if (hasNick()) {
          text.setSpan(new ForegroundColorSpan(color), (nick.length() + 2),
              text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
          text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }

    }
    return text;
  }

  public void setIconRes(int iconRes) {
    this.iconRes = iconRes;
  }

  public boolean hasNick() {
    return nick != null;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public boolean hasColor() {
    return color != -1;
  }

  public boolean hasIcon() {
    return iconRes != -1;
  }

  public String getNick() {
    return nick;
  }

  public String getContent() {
    return content;
  }

  public int getKind() {
    return kind;
  }

  public int getNickColor() {

    // Without a nick a fixed color is returned. Otherwise the char codes are summed: "ab" gives 97
    // + 98 = 195, and 195 % 18 = 15 selects NICK_COLORS[15].
    if (nick == null) {
      return 0xFF111111;
    } else {
      int sum = 0;
      for (int i = 0; i < nick.length(); i++) {
        sum += nick.charAt(i);
      }
      int rem = sum % (NICK_COLORS.length - 1);
      return NICK_COLORS[rem];
    }
  }

}
