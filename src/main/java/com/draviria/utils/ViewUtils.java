package com.draviria.utils;

import java.io.ByteArrayOutputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.view.PlendarBuilder;
import com.draviria.view.interfac.IPhotoListener;
import com.draviria.web.WebActivity;
import com.teltelix.kiwi.R;

/**
 * UI helpers: the main-thread handler, the shared fonts, toasts and dialogs, and bitmap
 * conversions. initialize is called once from KiwiManager.initialize.
 */
public final class ViewUtils {
    /** Width in design units of the layouts that rp scales from (a 320-unit wide screen). */
    private static final float DESIGN_WIDTH = 320f;

    /** Recipient of sendFeedback mails. */
    private static final String FEEDBACK_EMAIL = "feedback@app-host.example";

    /**
     * Also created on first use by handler(), so posting works even before initialize has run.
     */
    private static Handler sHandler;
    private static Typeface sLightTypeface;
    private static Typeface sMediumTypeface;

    private ViewUtils() { }

    public static void initialize() {
        // A second call replaces the handler; removeRunnable then no longer reaches runnables
        // posted through the old one.
        sHandler = new Handler(Looper.getMainLooper());
        getLightTypeface();
        getMediumTypeface();
    }

    private static Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs r on the main thread: at once when already on it, else posted to the main handler.
     */
    public static void runInHandlerThread(Runnable r) {
        // On the main thread r has finished when this returns; from any other thread it runs
        // later, so callers must not rely on either order.
        if (isMainThread()) {
            r.run();
        } else {
            handler().post(r);
        }
    }

    public static void post(Runnable r) {
        // Always queues, even when called on the main thread, unlike runInHandlerThread.
        handler().post(r);
    }

    public static void postDelayed(Runnable r, long ms) {
        handler().postDelayed(r, ms);
    }

    public static void removeRunnable(Runnable r) {
        handler().removeCallbacks(r);
    }

    public static synchronized Typeface getLightTypeface() {
        if (sLightTypeface == null) {
            sLightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return sLightTypeface;
    }

    public static synchronized Typeface getMediumTypeface() {
        if (sMediumTypeface == null) {
            sMediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return sMediumTypeface;
    }

    /**
     * "Relative pixels": v design units scaled to the screen width (SysUtils.WIDTH), rounded.
     * For example rp(50) is 113 on a 720 px wide screen.
     */
    public static int rp(int v) {
        // Float division keeps the fraction until rounding: on a 1080 px screen rp(10) is
        // round(33.75) = 34, and rp(320) is the full width.
        return Math.round(v * SysUtils.WIDTH / DESIGN_WIDTH);
    }

    public static String getString(int resId) {
        return KiwiManager.getApplicationContext().getString(resId);
    }

    public static void showToast(final String msg, final int duration) {
        runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // The application context lets the toast outlive the calling activity, and running
                // on the main looper lets this be called from any thread.
                Toast.makeText(KiwiManager.getApplicationContext(), msg, duration).show();
            }
        });
    }

    /**
     * An alert with one confirm button; nothing is shown once the activity is finishing.
     */
    public static void showConfirmDialog(final Activity a, final int titleRes, final String msg) {
        runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because the activity may finish between the call and
                // the post running.
                if (a == null || a.isFinishing()) {
                    return;
                }
                PlendarBuilder builder = new PlendarBuilder(a);
                builder.setTitle(titleRes);
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.confirm, null);
                builder.show();
            }
        });
    }

    /**
     * Asks the user to verify email: "Resend" sends a new verification mail (user/json_verify_email)
     * and toasts the outcome, "Open mailbox" opens the mail server page. When the dialog closes
     * the user info is reloaded, so a verification done meanwhile shows (KiwiDataNotifyTypeUser).
     * A null or empty email shows nothing.
     */
    public static void showVerifyEmailDialog(Context c, final String email) {
        // Unlike showConfirmDialog this builds and shows the dialog directly, so it has to be
        // called on the main thread.
        if (c == null || email == null || email.length() == 0) {
            return;
        }
        PlendarBuilder builder = new PlendarBuilder(c);
        builder.setTitle(R.string.kiwi_calendar);
        builder.setMessage(c.getString(R.string.verify_email_tip, email));
        builder.setPositiveButton(R.string.verify_email_resend, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (KiwiManager.settingManager == null) {
                    return;
                }
                KiwiManager.settingManager.sendVerifyEmail(email, new KiwiManager.KiwiSyncListener() {
                    @Override
                    public void onFinish(boolean result, String msg) {
                        // A server message wins; only an empty one falls back to the generic text.
                        if (msg == null || msg.length() == 0) {
                            msg = getString(result ? R.string.successful : R.string.network_error);
                        }
                        showToast(msg, Toast.LENGTH_SHORT);
                    }
                });
            }
        });
        builder.setNeutralButton(R.string.verify_email_open_mailbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (KiwiManager.settingManager != null) {
                    KiwiManager.settingManager.openVerifyEmailBrowser(email);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // Fires however the dialog closes, by any button, back or an outside touch, so the reload
        // always follows.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (KiwiManager.sessionManager != null && KiwiManager.sessionManager.isLogin()) {
                    KiwiManager.sessionManager.updateUserInformationWithCallback(null);
                }
            }
        });
        dialog.show();
    }

    /**
     * Offers "Take photo" and "Choose from gallery"; a must implement IPhotoListener, whose
     * matching method is called.
     */
    public static void showPhotoPopupWindow(final Activity a) {
        PlendarBuilder builder = new PlendarBuilder(a);
        builder.setItems(new CharSequence[] { a.getString(R.string.take_photo), a.getString(R.string.choose_from_gallery) },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast happens only when an item is picked, so an activity without
                        // IPhotoListener fails then, not when the dialog opens.
                        IPhotoListener listener = (IPhotoListener) a;
                        // which is the item index: 0 is the photo item, any other value the
                        // gallery.
                        if (which == 0) {
                            listener.doTakePhoto();
                        } else {
                            listener.doPickPhotoFromGallery();
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    public static void showSoftKeyboard(View v) {
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Activity a) {
        View focus = a.getCurrentFocus();
        // With no focused view there is no window token, and the keyboard is left as it is.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Opens uri in whatever app handles it; from a non-Activity context it starts a new task.
     */
    public static void openExternalUri(Context c, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startOutside(c, intent);
    }

    private static void startOutside(Context c, Intent intent) {
        // Android refuses to start an activity from a non-Activity context without
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(c instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent it is only logged; the caller is not told.
            LogUtils.w(e, "No activity for %s", intent);
        }
    }

    /**
     * Loads url in WebActivity, started for result with Constant.BIND_ACCOUNT_CODE (17) from the
     * fragment, or from the active activity when the fragment is null or detached; the page's
     * "account_result_key" comes back to that onActivityResult.
     */
    public static void openWebPageInApp(final Fragment f, final String url) {
        runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Activity a = f != null ? f.getActivity() : null;
                if (a == null) {
                    a = ActivityManager.getActiveActivity();
                }
                if (a == null) {
                    return;
                }
                Intent intent = new Intent(a, WebActivity.class);
                intent.putExtra("url", url);
                // Starting from the fragment routes the result to the fragment's onActivityResult;
                // the fallback delivers it to the activity instead.
                if (f != null && f.getActivity() != null) {
                    f.startActivityForResult(intent, Constant.BIND_ACCOUNT_CODE);
                } else {
                    a.startActivityForResult(intent, Constant.BIND_ACCOUNT_CODE);
                }
            }
        });
    }

    /**
     * Opens a mail app addressed to FEEDBACK_EMAIL, the subject naming the app and the body
     * ending with the device model and Android version.
     */
    public static void sendFeedback(Context c) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, c.getApplicationInfo().loadLabel(c.getPackageManager()) + " feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        startOutside(c, intent);
    }

    public static Bitmap bitmapFromRes(Context c, int resId) {
        return BitmapFactory.decodeResource(c.getResources(), resId);
    }

    /** As the event screen turns a drawable into a bitmap (ViewEventActivity.drawableToBitmap). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        return ViewEventActivity.drawableToBitmap(drawable);
    }

    /**
     * A copy of bitmap, same size, keeping only the circle of the given radius around its centre;
     * the rest is transparent.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap, float radius) {
        // ARGB_8888 is needed for the transparent area outside the circle.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The circle is drawn first as the destination mask, and SRC_IN then keeps bitmap pixels
        // only where it lies. Drawing the bitmap first would keep the whole image.
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The bitmap is drawn unscaled at the origin; a radius over half the shorter side lets the
        // edges cut the circle.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores quality, so the 100 from Bitmap2bytes changes nothing.
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    /**
     * PNG bytes, e.g. to pass a bitmap in an Intent or Bundle.
     */
    public static byte[] Bitmap2bytes(Bitmap bitmap) {
        return compressBitmap(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Decodes bytes from Bitmap2bytes; null or empty bytes give null.
     */
    public static Bitmap Bytes2Bimap(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
