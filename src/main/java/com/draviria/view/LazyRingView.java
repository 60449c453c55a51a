/*
 * Extends RingView with images fetched over the network. setImageUrl or setImageKey cancels any
 * pending UrlRequest, builds a URL and starts a new request with this view as its delegate. When
 * the current request finishes, its bitmap is passed to ViewUtils.runInHandlerThread and shown
 * with a fade-in that maxAnimationCount limits. A 302 failure restarts loading from the URL held
 * in the response body. The request field is the only link between a load and its callback, so
 * responses from replaced requests are dropped.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import java.net.URL;

public class LazyRingView extends RingView implements UrlRequest.RequestDelegate {

    /**
     * Colour matrix that sets each of red, green and blue to 0.30R + 0.59G + 0.11B and keeps alpha
     * unchanged, so a red pixel of (200, 0, 0) becomes the grey (60, 60, 60).
     */
    public static final ColorMatrixColorFilter GREYSCALE_FILTER = new ColorMatrixColorFilter(new float[] {
                    0.30F, 0.59F, 0.11F, 0.0F, 0.0F, 0.30F, 0.59F, 0.11F, 0.0F, 0.0F, 0.30F, 0.59F, 0.11F,
                    0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
    });
    private String imageUrl;
    /**
     * The pending load. Each new load cancels and replaces it, and it is cleared when its result
     * arrives, which lets requestFinished tell the current result from stale ones.
     */
    private UrlRequest request;
    /**
     * Placeholder image; setImageUrl switches back to it at the start of every new load.
     */
    private Bitmap defaultBitmap;
    private boolean roundedCorner = false;
    /**
     * Remaining fade-ins. A value of 0 turns them off, a negative value never counts down so every
     * image fades, and the default of 1 fades only the first loaded bitmap.
     */
    private int maxAnimationCount = 1;
    private boolean grayscaled = false;

    public LazyRingView(Context context) {
        super(context);
    }

    public LazyRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LazyRingView(Context context, AttributeSet attrs, int defStyle) {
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

    public void setDefaultDrawable(Bitmap defaultDrawable) {
        // Replaces the displayed image only when no image is set or the old placeholder is
        // showing, so a bitmap already loaded from the network is kept.
        if (getImage() == null || getImage() == defaultBitmap) {
            setImage(defaultDrawable);
        }
        defaultBitmap = defaultDrawable;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageKey(String key) {
        // An empty key is ignored, and any request already pending keeps running.
        if (!LangUtils.isEmpty(key)) {
            try {
                if (request != null) {
                    request.cancel();
                    request = null;
                }
                // The key is first tried as a full URL; if that yields null, it is tried again
                // with an "img/" prefix.
                URL uri = WebUtils.createURL(key, null);
                if (uri == null) {
                    uri = WebUtils.createURL("img/" + key);
                }
                LogUtils.d("imageKey url %s", uri);
                if (uri != null) {
                    // Unlike setImageUrl, this path neither records the key in imageUrl nor resets
                    // to the placeholder, so the current image stays until the new bitmap arrives.
                    request = new UrlRequest(uri, true);
                    request.setRequireSid(false);
                    request.setDelegate(this);
                    request.start(false);
                }
            } catch (Exception e) {
                // Failures are logged and not thrown, so a bad key leaves the view as it was.
                LogUtils.w("Failed to setImageUrl: %s", e);
            }
        }
    }

    public void setImageUrl(String imageUrl) {
        try {
            // Passing the current URL again does nothing, which keeps the loaded image and avoids
            // a second download. The first call always loads because imageUrl starts as null.
            if (this.imageUrl == null || !this.imageUrl.equals(imageUrl)) {
                this.imageUrl = imageUrl;
                // The placeholder is shown at once so the previous URL's bitmap does not stay
                // visible while the new one loads.
                setImage(defaultBitmap);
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
            }
        } catch (Exception e) {
            LogUtils.w("Failed to setImageUrl: %s", e);
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // Detaches the finished fade so it no longer stays set on the view.
        setAnimation(null);
    }

    protected void setBitmapWithAnimation(Bitmap bm) {
        setImage(bm);
        // With the default count of 1, the first bitmap fades in over 667 ms and the count drops
        // to 0, so later bitmaps appear without a fade. A count of -1 is never decremented.
        if (maxAnimationCount != 0) {
            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(667L);
            startAnimation(animation);
            if (maxAnimationCount > 0)
                maxAnimationCount = maxAnimationCount - 1;
        }
    }

    @Override
    public void requestFailed(UrlRequest request, int statusCode) {
        // Only a 302 is handled. The response body, decoded as UTF-8, is taken as the next
        // location and loaded through setImageKey; any other status leaves the current image in
        // place.
        if (statusCode == 302) {
            String url = LangUtils.utf8String(request.getData(), "");
            if (LangUtils.isNotEmpty(url)) { setImageKey(url); }
        }
    }

    @Override
    public void requestFinished(UrlRequest request) {
        // The parameter shadows the field, and comparing the two drops results from requests that
        // a newer load has replaced.
        if (request == this.request) {
            try {
                // Cleared first so the next load does not try to cancel a request that has already
                // completed.
                this.request = null;
                final Bitmap bitmap = request.getBitmap();
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        setBitmapWithAnimation(bitmap);
                    }
                });
            } catch (Exception e) {
                LogUtils.w("Failed to execute bitmap callback: %s", e);
            }
        }
    }

    public boolean isGrayscaled() {
        return grayscaled;
    }

}
