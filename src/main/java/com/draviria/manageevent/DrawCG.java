/*
 * Offscreen drawing surface. The constructor allocates a width-by-height ARGB bitmap, a Canvas
 * over it and one shared fill paint. Each draw method paints onto that bitmap and returns the same
 * bitmap object, and onDraw copies it to the screen. Drawings accumulate, because nothing clears
 * the bitmap.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

class DrawCG extends View {

    private Paint paint = null;

    private Bitmap mBitmap;

    private Canvas canv;

    public DrawCG(Context context, int width, int height) {
        super(context);

        paint = new Paint();
        // 设置轮廓颜色
        paint.setColor(0xff424e57);
        // 防止边缘锯齿
        paint.setAntiAlias(true);
        // 设置线宽
        paint.setStrokeWidth(3);
        // 设置样式为填充
        paint.setStyle(Paint.Style.FILL);

        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canv = new Canvas(mBitmap);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawBitmap(mBitmap, 0, 0, null);

    }

    public Bitmap drawLine() {

        canv.drawLine(200, 50, 600, 50, paint);

        return mBitmap;

    }

    /**
     * Fills the whole weight-by-height rectangle except an upward notch with its tip at (position,
     * 0) and a base as wide as height; position 100 and height 20 leave (90,20)-(100,0)-(110,20)
     * unpainted.
     */
    public Bitmap drawTriangle(int position, int weight, int height) {

        Path path = new Path();
        path.moveTo(0, 0);// 此点为多边形的起点
        path.lineTo(weight, 0);
        path.lineTo(weight, height);

        path.lineTo(position + height / 2, height);

        path.lineTo(position, 0);

        path.lineTo(position - height / 2, height);

        path.lineTo(0, height);

        path.lineTo(0, 0);

        path.close(); // 使这些点构成封闭的多边形

        canv.drawPath(path, paint);

        return mBitmap;
    }

    public Bitmap drawRect() {

        Rect rect = new Rect(150, 150, 500, 500);

        canv.drawRect(rect, paint);

        return mBitmap;
    }
}
