/*
 * An AppCompatTextView that adds no behaviour: both constructors only pass the context, and layout
 * attributes, to the superclass.
 */
package es.cyrelin.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The text view of the terms dialog.
 */
public class FixTextView extends AppCompatTextView {

    public FixTextView(Context context) {
        super(context);
    }

    public FixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
