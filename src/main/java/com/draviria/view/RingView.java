/*
 * Draws either a rectangle with a bitmap at its corner or a circle of radius plus border with a
 * bitmap centred on it. Circle images can be cropped, scaled to cover the circle and clipped
 * round. Settings come from the CircleSetting styled attributes in init and can be changed through
 * the setters; only the color, style and image setters call invalidate. onMeasure stores the
 * centre that the circle branch of onDraw uses. onDraw replaces the bitmap field with its
 * processed image, so each later draw starts from the previous result.
 */
package com.draviria.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

// 自定义圆形view

public class RingView extends View {
	private int left;
	private Bitmap bitmap;// 图片
	private Paint paint;
	private float radius;
	/**
	 * Width added outside the radius in the circle branch and used as the bitmap offset in the
	 * rectangle branch; zero skips the border passes.
	 */
	private float border = 0;
	private int center_x;
	private int center_y;
	private int top;
	private int color;
	private String text;
	private boolean need_scale_bitmap = false;
	private Context context;
	private Paint.Style style = Paint.Style.FILL;// 画笔风格
	private final int STYLE_FILL = 1; // 画笔风格：填充
	private final int STYLE_STROKE = 2; // 画笔风格：空心

	private int state_style = STYLE_FILL;// 画笔风格

	private final int CIRCLE_SHAPE = 3;// 圆形
	private final int RECT_SHAPE = 4; // 方形

	/**
	 * Compared with CIRCLE_SHAPE and RECT_SHAPE in onDraw; any other value draws the bitmap
	 * without cropping or clipping.
	 */
	private int image_shape = RECT_SHAPE;
	/**
	 * onDraw takes the rectangle branch only when this equals RECT_VIEW (5); any other value,
	 * including this initial one, takes the circle branch.
	 */
	private int view_shape = RECT_SHAPE;

	private final int RECT_VIEW = 5;
	private final int CIRCLE_VIEW = 6;
	/**
	 * Resource id of the current image when set by setImageByRes, or -1 once setImage supplies a
	 * bitmap directly.
	 */
	private int mId = -1;

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.text = "";
		bitmap = null;
		this.context = context;
		initPaint();
		init(context, attrs);
	}

	public RingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.text = "";
		bitmap = null;
		this.context = context;
		initPaint();
		init(context, attrs);
	}

	public RingView(Context context) {
		this(context, null);
		init(context, null);
	}

	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(style);
	}

	public void init(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CircleSetting);
		// Indexes follow the CircleSetting array: 0 radius, 1 paint style, 2 image, 3 border, 4
		// color, 5 image shape, 6 view shape; absent attributes keep the field's current value,
		// and a style other than 1 or 2 leaves style unchanged.
		if (a.hasValue(1)) {
			state_style = a.getInteger(1, 1);
			if (state_style == STYLE_FILL) {
				style = Paint.Style.FILL;
			} else if (state_style == STYLE_STROKE) {
				style = Paint.Style.STROKE;
			}
		}
		if (a.hasValue(3)) {
			border = a.getDimension(3, 0);
		}
		if (a.hasValue(0)) {
			radius = a.getDimension(0, 13f);
		}
		if (a.hasValue(2)) {
			Drawable drawable = a.getDrawable(2);
			bitmap = ViewUtils.drawableToBitmap(drawable);
		}
		if (a.hasValue(4)) {
			color = a.getColor(4, R.color.white);
		}
		
		if (a.hasValue(5)) {
			image_shape = a.getInteger(5, RECT_SHAPE);
		}
		if (a.hasValue(6)) {
			view_shape = a.getInteger(6, RECT_VIEW);
		}
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public int getColor() {
		return this.color;
	}

	public void setStyle(Paint.Style style) {
		this.style = style;
		invalidate();
	}

	public void setImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		mId = -1;
		invalidate();
	}

	public Bitmap getImage() {
		return this.bitmap;
	}

	public int getImageId() {
		return mId;
	}

	public void setImageByRes(int id) {
		mId = id;
		Drawable drawable = context.getResources().getDrawable(id);
		// The cast requires the resource to be a BitmapDrawable, otherwise a ClassCastException is
		// thrown.
		BitmapDrawable bd = (BitmapDrawable) drawable;
		this.bitmap = bd.getBitmap();

	}

	public Bitmap getImageByRes(int id) {
		Drawable drawable = context.getResources().getDrawable(id);
		BitmapDrawable bd = (BitmapDrawable) drawable;
		return bd.getBitmap();
	}

	public void setImageShape(int shape) {
		this.image_shape = shape;
	}

	public void setViewShape(int shape) {
		this.view_shape = shape;
	}
	public void setBorder(int border) {
		this.border = border;
	}
	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void needScaleBitmap(boolean need) {
		this.need_scale_bitmap = need;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		paint.setStyle(style);
		paint.setColor(color);
		paint.setStrokeWidth(1);
		if (view_shape == RECT_VIEW) {
			Rect r = canvas.getClipBounds();
			// Clip bounds exclude their right and bottom edge, so shrinking by one keeps the
			// outline's last column and row inside the view.
			r.right--;
			r.bottom--;
			canvas.drawRect(r, paint);
			if (border > 0) {
				paint.setStrokeWidth(border);
				canvas.drawRect(r, paint);
				paint.setStyle(style);
				paint.setColor(color);
				canvas.drawRect(r, paint);
			}

			if (bitmap != null) {
				int w_view = bitmap.getWidth();
				int h_view = bitmap.getHeight();
				// Drawn at its own size, offset by the border, and not clipped to the rectangle.
				canvas.drawBitmap(bitmap, border, border, null);
			}
		} else {
			canvas.drawCircle(center_x, center_y, radius + border, paint);
			if (border > 0) {
				paint.setColor(color);
				paint.setStrokeWidth(border);
				// A stroke is centred on its path, so with a stroking paint this fills the ring
				// between radius and radius + border; radius 20 and border 4 stroke at 22,
				// spanning 20 to 24.
				canvas.drawCircle(center_x, center_y,
						(radius + border / 2.0f), paint);
				paint.setColor(color);
				paint.setStrokeWidth(1);
				canvas.drawCircle(center_x, center_y, radius, paint);
			}
			paint.setStyle(style);
			paint.setColor(color);
			paint.setStrokeWidth(1);

			if (bitmap != null) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				// Half the diagonal, the radius of the circle enclosing the bitmap; a 30x40 bitmap
				// gives 25.
				double bitmap_r = Math.sqrt(w * w + h * h) / 2.0;
				if (image_shape == RECT_SHAPE) {
					if (bitmap_r > radius) {
						// A crop of the top-left region, not a resize; radius 20 against 25 gives
						// 0.8 and keeps a 24x32 region.
						double ration = radius / bitmap_r;
						bitmap = Bitmap
								.createBitmap(bitmap, 0, 0, (int) Math
										.floor(w
												* ration), (int) Math
										.floor(h
												* ration));
					}
				} else if (image_shape == CIRCLE_SHAPE) {
					if (need_scale_bitmap) {
						// Scaled to cover the diameter, then the centred diameter-sized square is
						// cut out; 100x50 with radius 20 becomes 80x40 and the crop starts at (20,
						// 0).
						bitmap = big(bitmap, (int) Math
								.floor(radius * 2.0f), (int) Math
								.floor(radius * 2.0f));
						int c_x = (bitmap.getWidth() - ((int) Math
								.floor(radius) * 2)) / 2;
						int c_y = (bitmap.getHeight() - ((int) Math
								.floor(radius) * 2)) / 2;
						bitmap = Bitmap.createBitmap(bitmap, c_x, c_y,
								((int) Math.floor(radius) * 2),
								((int) Math.floor(radius) * 2));
					}
					// Applied whether or not scaling was requested.
					bitmap = ViewUtils.getCircleBitmap(bitmap,
							radius);
				}

				w = bitmap.getWidth();
				h = bitmap.getHeight();
				// Centres the image on the stored centre; if it would start above the view, it is
				// drawn at the border offset instead.
				left = center_x - w / 2;
				top = center_y - h / 2;

				if (top < 0)
					canvas.drawBitmap(bitmap, left, border, paint);
				else
					canvas.drawBitmap(bitmap, left, top, paint);
			}

		}
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Half the measured spec sizes, which onDraw uses as the circle centre.
		center_x = width / 2;
		center_y = height / 2;
	}

	/**
	 * One factor is used for both axes; when x equals y every branch picks the larger of x/w and
	 * y/h, so the result covers x by y without distortion, as 20x30 to 40x40 uses 2 and gives
	 * 40x60.
	 */
	public Bitmap big(Bitmap b, float x, float y) {
		int w = b.getWidth();
		int h = b.getHeight();
		float sx = x / w;
		float sy = y / h;
		if (w < x && h >= y) {
			sx = x / w;
			sy = sx;
		} else if (w < x && h < y) {
			if (w >= h) {
				sy = y / h;
				sx = sy;
			} else {
				sx = x / w;
				sy = sx;
			}
		} else if (w >= x && h < y) {
			sy = y / h;
			sx = sy;
		} else if (w >= x && h >= y) {
			if (w >= h) {
				sy = y / h;
				sx = sy;
			} else {
				sx = x / w;
				sy = sx;
			}
		}
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy); // 长和宽放大缩小的比例
		Bitmap resizeBmp = Bitmap.createBitmap(b, 0, 0, w, h, matrix, true);
		return resizeBmp;
	}

}
