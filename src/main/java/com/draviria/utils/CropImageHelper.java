package com.draviria.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a photo or picks one from the gallery for the host activity. The result comes back to the
 * host's onActivityResult with REQUEST_CAMERA (10) or REQUEST_GALLERY (30), and getBitmap reads the
 * picture out of that result.
 */
public class CropImageHelper {

	public static final int REQUEST_CAMERA = 10;

	public static final int REQUEST_GALLERY = 30;

	private Activity mActivity;

	/** Size of the returned bitmap; 0 keeps the picture's own size. */
	private int mWidth = 0;

	private int mHeight = 0;

	public CropImageHelper(Activity activity) {
		mActivity = activity;
	}

	public void setWH(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/** The camera returns a small picture in the "data" extra of the result. */
	public void goCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mActivity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/** The gallery returns the picked picture's Uri as the result data. */
	public void goImageChoice() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		mActivity.startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * The picture of a camera or gallery result, scaled to setWH unless keepSize is true; null
	 * when the result holds none or it cannot be read.
	 */
	public Bitmap getBitmap(Intent data, boolean keepSize) {
		if (data == null) {
			return null;
		}
		Bitmap bitmap = null;
		// A camera result carries a Bitmap under "data"; a gallery result has only a Uri, which is
		// checked next.
		Object extra = data.getExtras() != null ? data.getExtras().get("data") : null;
		if (extra instanceof Bitmap) {
			bitmap = (Bitmap) extra;
		} else if (data.getData() != null) {
			bitmap = decodeUri(data.getData());
		}
		if (bitmap != null && !keepSize && mWidth > 0 && mHeight > 0) {
			// Stretches to exactly mWidth x mHeight; the aspect ratio is not kept.
			bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
		}
		return bitmap;
	}

	/** Decodes the picture, sampled down near the wanted size so a large photo fits in memory. */
	private Bitmap decodeUri(Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight; no pixels are decoded.
		options.inJustDecodeBounds = true;
		decodeStream(uri, options);
		options.inJustDecodeBounds = false;
		int sample = 1;
		if (mWidth > 0 && mHeight > 0) {
			// Doubles the sample while a further halving keeps both sides at least the wanted
			// size; 4000x3000 for 500x500 stops at 4, giving 1000x750.
			while (options.outWidth / (sample * 2) >= mWidth && options.outHeight / (sample * 2) >= mHeight) {
				sample *= 2;
			}
		}
		options.inSampleSize = sample;
		return decodeStream(uri, options);
	}

	private Bitmap decodeStream(Uri uri, BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = mActivity.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			LogUtils.e(e, "cannot read %s", uri);
			return null;
		} finally {
			IOUtils.close(in);
		}
	}
}
