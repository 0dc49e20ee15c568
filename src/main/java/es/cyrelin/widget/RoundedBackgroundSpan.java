package es.cyrelin.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws a text run on a rounded colored box, widened by padding on both sides; padding is also
 * used as the corner radius.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private int backgroundColor;
    private int textColor;
    private int padding = 0;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, int padding) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.padding = padding;
    }

    @Override
    public void draw(Canvas canvas,
                     CharSequence text,
                     int start,
                     int end,
                     float x,
                     int top,
                     int y,
                     int bottom,
                     Paint paint) {
        float width =  paint.measureText(text.subSequence(start, end).toString());
        // The box top sits one text size plus descent above the line bottom, so it covers the
        // glyphs and descenders.
        int newTop = (int) (bottom - paint.getTextSize() - paint.descent());
        RectF rect = new RectF(x, newTop, width + x + padding * 2, bottom);

        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, padding, padding, paint);

        paint.setColor(textColor);
        // Bold is set on the shared paint and left on, so this changes the paint that is passed
        // in.
        paint.setFakeBoldText(true);
        float textY = bottom - paint.descent();
        canvas.drawText(text, start, end, x + padding, textY, paint);
    }

    @Override
    public int getSize(Paint paint,
                       CharSequence text,
                       int start,
                       int end,
                       Paint.FontMetricsInt fm) {
        // Must agree with the width drawn in draw; a 40 px run with padding 6 reserves 52 px.
        return (int) paint.measureText(text.subSequence(start, end).toString()) + padding * 2;
    }
}
