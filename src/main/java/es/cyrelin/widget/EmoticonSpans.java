package es.cyrelin.widget;

import android.text.SpannableString;
import android.text.Spanned;

/**
 * Builds the body of a chat line from a text with its emoticons applied.
 */
public class EmoticonSpans {

    /**
     * A SpannableString of the same text that keeps the EmoticonSpans the text carries.
     */
    public static SpannableString build(Spanned text) {
        return new SpannableString(text);
    }
}
