/*
 * Scales its drawable to the view's size and masks it to a circle through ViewUtils helpers, with
 * a radius of half the shorter side. When there is nothing to scale, it falls back to ImageView's
 * normal drawing.
 */
package com.draviria.manageevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.draviria.utils.ViewUtils;

/**
 * ImageView that shows its image scaled to the view and cut to the largest centred circle.
 */
public class RoundImageView extends ImageView {

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth();
		int h = getHeight();
		// Bitmap.createScaledBitmap rejects a zero width or height, so these cases skip the circle
		// path.
		if (drawable == null || w == 0 || h == 0 || drawable.getIntrinsicWidth() <= 0
				|| drawable.getIntrinsicHeight() <= 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = Bitmap.createScaledBitmap(ViewUtils.drawableToBitmap(drawable), w, h, true);
		canvas.drawBitmap(ViewUtils.getCircleBitmap(bitmap, Math.min(w, h) / 2f), 0, 0, null);
	}
}
