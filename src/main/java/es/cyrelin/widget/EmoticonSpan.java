package es.cyrelin.widget;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Shows an emoticon drawable in place of its code, sized to the height of the text it stands in,
 * so it follows the font size of the view that draws it.
 */
public class EmoticonSpan extends DynamicDrawableSpan {

    private final Drawable drawable;

    public EmoticonSpan(Drawable drawable) {
        super(ALIGN_BOTTOM);
        this.drawable = drawable;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Un cuadrado tan alto como la línea de texto
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int size = metrics.descent - metrics.ascent;
        drawable.setBounds(0, 0, size, size);
        return super.getSize(paint, text, start, end, fm);
    }
}
