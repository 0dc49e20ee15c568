package es.cyrelin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Shrinks the source by sampling and blurs it with BlurHelper; radius is RenderScript's blur
 * radius (up to 25).
 */
public class BlurTransform implements Transformation {

    private Context context;
    private int radius;
    private int sampling;

    public BlurTransform(Context context, int radius, int sampling) {
        this.context = context.getApplicationContext();
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Reducir la imagen antes de difuminar: e.g. 500x500 con sampling 5 queda en 100x100
        int width = Math.max(1, source.getWidth() / sampling);
        int height = Math.max(1, source.getHeight() / sampling);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / sampling, 1f / sampling);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);
        source.recycle();

        return BlurHelper.blur(context, bitmap, radius);
    }

    @Override
    public String key() {
        return "BlurTransform(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
