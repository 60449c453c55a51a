// Stand-in for com.ant.liao.GifDrawable of the GIF library that GifImageType, GifListener and GifReDraw
// (src/main/java/com/ant/liao) belong to, which no registry serves: a plain drawable showing a GIF's first frame.
package com.ant.liao;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws the image last given to setGifImage, scaled to its bounds. The image is decoded as one
 * bitmap, so an animated GIF shows its first frame; a caller changes scenes by calling
 * setGifImage again.
 */
public class GifDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;

    public GifDrawable() {
    }

    /**
     * Shows the image of resId in place of the current one.
     */
    public void setGifImage(Resources res, int resId) {
        Bitmap old = bitmap;
        bitmap = BitmapFactory.decodeResource(res, resId);
        if (old != null) {
            old.recycle();
        }
        invalidateSelf();
    }

    /**
     * Loops the animation; a single decoded frame has nothing to loop.
     */
    public void setLoopAnimation() {
    }

    /**
     * Frees the image; nothing is drawn afterwards.
     */
    public void destroy() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
