/*
 * An ImageView that shows a default drawable while it loads a bitmap through UrlRequest, then
 * fades the result in. setImageUrl and setImageKey each cancel any request in flight and start a
 * new one with this view as delegate. requestFinished accepts only the request still held in the
 * field, so callbacks from replaced requests are dropped. A 302 failure reads the response body as
 * a new image key and retries through setImageKey. setGrayScaled applies or clears a greyscale
 * colour filter.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import java.net.URL;

public class LazyImageView extends ImageView implements UrlRequest.RequestDelegate {
	/**
	 * The first three rows are identical, so red, green and blue all receive the same weighted sum
	 * of the input; the last row passes alpha through.
	 */
	public static final ColorMatrixColorFilter GREYSCALE_FILTER = new ColorMatrixColorFilter(
			new float[] { 0.3f, 0.59f, 0.11f, 0, 0, 0.3f, 0.59f, 0.11f, 0, 0,
					0.3f, 0.59f, 0.11f, 0, 0, 0, 0, 0, 1, 0 });
	private Drawable defaultDrawable;
	private String imageUrl;
	private UrlRequest request;
	private boolean roundedCorner = false;

	/**
	 * The number of fade-ins left. 0 disables fading, a negative value never counts down, and the
	 * default of 1 fades only the first loaded bitmap.
	 */
	private int maxAnimationCount = 1;

	private boolean grayscaled = false;

	public LazyImageView(Context context) {
		super(context);
	}

	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getMaxAnimationCount() {
		return maxAnimationCount;
	}

	public void setMaxAnimationCount(int maxAnimationCount) {
		this.maxAnimationCount = maxAnimationCount;
	}

	public boolean isRoundedCorner() {
		return roundedCorner;
	}

	public void setRoundedCorner(boolean roundedCorner) {
		this.roundedCorner = roundedCorner;
	}

	/**
	 * The shown drawable is swapped only when nothing or the old default is displayed, so an image
	 * that has already loaded stays in place.
	 */
	public void setDefaultDrawable(Drawable defaultDrawable) {
		if (getDrawable() == null || getDrawable() == this.defaultDrawable) {
			setImageDrawable(defaultDrawable);
		}
		this.defaultDrawable = defaultDrawable;
	}

	public String getImageUrl() {
		return imageUrl;

	}

	/**
	 * Unlike setImageUrl, this neither updates imageUrl nor skips repeats. If the key does not
	 * form a URL on its own, it is retried under "img/".
	 */
	public void setImageKey(String imageKey) {
		try {
			setImageDrawable(defaultDrawable);
			if (request != null) {
				request.cancel();
				request = null;
			}
			URL uri = WebUtils.createURL(imageKey, null);
			if (uri == null) {
				uri = WebUtils.createURL("img/" + imageKey);
			}

			LogUtils.d("imageKey url %s", uri);
			if (uri != null) {
				request = new UrlRequest(uri, true);
				request.setRequireSid(false);
				request.setDelegate(this);
				request.start(false);
			}
		} catch (Exception ex) {
			LogUtils.w("Failed to setImageUrl: %s", ex);
		}
	}

	public void setImageUrl(String imageUrl) {
		try {
			// A repeat of the current URL returns at once, whether or not its earlier load
			// succeeded. imageUrl is stored even when createURL gives null.
			if (this.imageUrl != null && this.imageUrl.equals(imageUrl))
				return;
			this.imageUrl = imageUrl;
			setImageDrawable(defaultDrawable);
			if (request != null) {
				request.cancel();
				request = null;
			}
			URL uri = WebUtils.createURL(imageUrl);
			if (uri != null) {
				request = new UrlRequest(uri, true);
				request.setRequireSid(false);
				request.setDelegate(this);
				request.start(false);
			}
		} catch (Exception ex) {
			LogUtils.w("Failed to setImageUrl: %s", ex);
		}
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// Clearing the finished fade keeps a later startAnimation from inheriting it.
		setAnimation(null);
	}

	protected void setBitmapWithAnimation(final Bitmap bm) {
		setImageDrawable(new BitmapDrawable(bm));

		if (maxAnimationCount != 0) {
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(667);
			startAnimation(animation);
			if (maxAnimationCount > 0)
				--maxAnimationCount;
		}
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		// Other failure codes leave the default drawable showing.
		if (statusCode == 302) {
			String redirectImg = LangUtils.utf8String(request.getData(), "");

			if (LangUtils.isNotEmpty(redirectImg)) {
				setImageKey(redirectImg);
			}
		}
	}

	@Override
	public void requestFinished(UrlRequest request) {
		// The identity check drops results from requests cancelled or replaced by a newer
		// setImageUrl or setImageKey.
		if (request == this.request) {
			try {
				this.request = null;

				// getBitmap runs on the callback's thread; if it throws, the field is already
				// cleared and the default stays.
				final Bitmap bitmap = request.getBitmap();
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						setBitmapWithAnimation(bitmap);
					}
				});
			} catch (Exception ex) {
				LogUtils.w("Failed to execute bitmap callback: %s", ex);
			}
		}
	}

	public boolean isGrayscaled() {
		return grayscaled;
	}

	public void setGrayScaled(boolean grayScale) {
		this.grayscaled = grayScale;
		if (grayScale)
			setColorFilter(GREYSCALE_FILTER);
		else
			setColorFilter(null);
	}
}
