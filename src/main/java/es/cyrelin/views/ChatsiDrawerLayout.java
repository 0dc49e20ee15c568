package es.cyrelin.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The chat screen's drawer layout: the main menu at the start, the open conversations at the end.
 */
public class ChatsiDrawerLayout extends DrawerLayout {

    public ChatsiDrawerLayout(Context context) {
        super(context);
    }

    public ChatsiDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
