/*
 * Blurs a bitmap in place with the RenderScript intrinsic blur and returns that same bitmap
 * object. A RenderScript context, an input allocation built from the bitmap, an output allocation
 * of the same type and the blur script are created in that order. The script reads the input and
 * writes the output, and the result is copied back. The finally block destroys whatever was
 * created, even when a step throws.
 */
package es.cyrelin.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurHelper {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {

        RenderScript rs = null;
        Allocation in = null;
        Allocation out = null;
        ScriptIntrinsicBlur blurScript = null;

        try {
            rs = RenderScript.create(context);
            rs.setMessageHandler(new RenderScript.RSMessageHandler());
            in = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            // The output has the input's type, so its size and pixel layout match the bitmap,
            // which copyTo needs.
            out = Allocation.createTyped(rs, in.getType());

            blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blurScript.setInput(in);
            // RenderScript accepts a blur radius only above 0 and up to 25; other values make this
            // call throw.
            blurScript.setRadius(radius);
            blurScript.forEach(out);

            // the blurred result replaces the input bitmap's pixels
            out.copyTo(bitmap);
        }
        finally {
            if (rs != null) {
                rs.destroy();
            }
            if (in != null) {
                in.destroy();
            }
            if (out != null) {
                out.destroy();
            }
            if (blurScript != null) {
                blurScript.destroy();
            }
        }
        return bitmap;
    }

}
