package com.draviria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with a border of the given colour and width drawn over the edges of the view.
 */
public class ImageViewWithBorder extends ImageView {

	private Paint mPaint = new Paint();

	/**
	 * 0 means no border. The width is kept here as well as in the paint so that onDraw can skip
	 * drawing.
	 */
	private int mBorderWidth = 0;

	public ImageViewWithBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(int width) {
		mBorderWidth = width;
		mPaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The border is drawn after the image, so it lies over it.
		super.onDraw(canvas);
		if (mBorderWidth > 0) {
			// The stroke is centred on its path, so the rectangle is inset by half the width.
			float half = mBorderWidth / 2f;
			// Example: width 4 insets the rectangle by 2, so the stroke's outer edge meets the
			// view edge.
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
		}
	}
}
