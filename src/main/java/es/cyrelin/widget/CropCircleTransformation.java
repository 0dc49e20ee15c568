/*
 * Picasso transformation that crops the centre square of the loaded bitmap and paints it as an
 * anti-aliased circle on a new ARGB_8888 bitmap, recycling the source.
 */
package es.cyrelin.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CropCircleTransformation implements Transformation {
	
	@Override
    public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            
            // Offsets centre the square: a 200x100 source gives size 100, x 50 and y 0.
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;    
            
            Bitmap squaredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(squaredBitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP,    Shader.TileMode.CLAMP);  
            if (x != 0 || y != 0) {
                    Matrix matrix = new Matrix();
                    // Shifting the shader by the offset makes canvas point (0,0) sample source
                    // point (x,y).
                    matrix.setTranslate(-x, -y);
                    shader.setLocalMatrix(matrix);
            }       
            paint.setShader(shader);

            paint.setAntiAlias(true);
            float r = size/2f;
            canvas.drawCircle(r, r, r, paint);      
            // Recycled only after drawCircle has copied its pixels into the new bitmap.
            source.recycle();

            return squaredBitmap;
    }

    @Override
    public String key() {
            return "CropCircleTransformation()";
    }

}
