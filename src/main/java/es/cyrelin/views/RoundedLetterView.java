/*
 * A View that draws a filled circle, as large as fits its bounds, with a text centred on it. The
 * setters store the colour or text and invalidate, so onDraw repaints with the new values; init
 * sets the defaults of a grey circle and bold, white, centred text.
 */
package es.cyrelin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with a letter in its centre; setBackgroundColor sets the circle's colour.
 */
public class RoundedLetterView extends View {

    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String titleText = "";

    public RoundedLetterView(Context context) {
        super(context);
        init();
    }

    public RoundedLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        circlePaint.setColor(Color.GRAY);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        invalidate();
    }

    /**
     * The colour goes to the circle's paint instead of the view's background, so only the circle
     * is filled, not the whole rectangle.
     */
    @Override
    public void setBackgroundColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-side, so the circle fits: a 100x60 view gives radius 30, centred at
        // (50, 30).
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, circlePaint);

        // La letra ocupa la mitad del diámetro, centrada también en vertical
        titlePaint.setTextSize(radius);
        // ascent is negative, so subtracting the mean of descent and ascent lowers the baseline by
        // half the glyph height; ascent -28 and descent 8 give baseline cy + 10.
        float baseline = cy - (titlePaint.descent() + titlePaint.ascent()) / 2;
        canvas.drawText(titleText, cx, baseline, titlePaint);
    }
}
