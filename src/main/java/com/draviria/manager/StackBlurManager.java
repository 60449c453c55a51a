package com.draviria.manager;

import android.graphics.Bitmap;

/**
 * Blurs bitmaps for the event page background. Each pass is a box blur run twice in both
 * directions, which gives the triangular (stack) weighting.
 */
public class StackBlurManager {

	public StackBlurManager() {
	}

	/**
	 * Returns a new blurred ARGB_8888 bitmap and leaves the source untouched; the caller owns
	 * (and recycles) the result. A null source gives null.
	 */
	public Bitmap process(Bitmap src, int radius) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		// Two w*h int arrays are held at 4 bytes per pixel, so large bitmaps cost twice their
		// pixel memory.
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);

		// A radius of 0 or less just copies the pixels.
		if (radius > 0) {
			// Each box spans half the radius on both sides. Radius 10 gives a 11-pixel box; radius
			// 1 still gives 3.
			int half = Math.max(1, radius / 2);
			int[] tmp = new int[w * h];
			for (int pass = 0; pass < 2; pass++) {
				// Each call blurs the rows and writes them transposed, so two calls cover both axes.
				blurRowsTransposed(pixels, tmp, w, h, half);
				// Width and height are swapped because tmp holds the transposed image. After this
				// call pixels is w x h again.
				blurRowsTransposed(tmp, pixels, h, w, half);
			}
		}

		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	/**
	 * Box-blurs each row of the w x h image in "in" with a running sum per channel (edges clamped)
	 * and writes the result into "out" as an h x w image.
	 */
	private static void blurRowsTransposed(int[] in, int[] out, int w, int h, int r) {
		// The box width. For example, r = 5 gives 11.
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[row + clamp(i, w)];
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// Each sum is at most 255 * div, so every quotient stays within 0..255 and fits
				// its byte. Alpha is read with >>> so it is not sign-extended.
				out[x * h + y] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);

				// Slides the window by one: the pixel entering on the right is added and the one
				// leaving on the left is subtracted.
				int add = in[row + clamp(x + r + 1, w)];
				int sub = in[row + clamp(x - r, w)];
				sa += (add >>> 24) - (sub >>> 24);
				sr += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
				sg += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
				sb += (add & 0xff) - (sub & 0xff);
			}
		}
	}

	private static int clamp(int i, int size) {
		return i < 0 ? 0 : (i >= size ? size - 1 : i);
	}
}
