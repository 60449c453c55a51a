package com.draviria.utils;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.draviria.manager.KiwiManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Preferences of the application context, files and hashes.
 */
public final class IOUtils {
    private final static String VALUE_CONNECT_LOADED = "connect_google_loaded";

    private IOUtils() { }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(KiwiManager.getApplicationContext());
    }

    /**
     * Null when the key is absent.
     */
    public static String getPreferenceValue(String key) {
        return getPreferences().getString(key, null);
    }

    public static void savePreferenceValue(String key, String value) {
        // commit writes synchronously; its boolean result is ignored.
        getPreferences().edit().putString(key, value).commit();
    }

    public static void removePreferenceValue(String key) {
        getPreferences().edit().remove(key).commit();
    }

    /**
     * Removes every preference except the given keys (on logout the user's login email, which
     * marks the first loading screen as done for that user).
     */
    public static void clearPreference(List<String> keepKeys) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // A null keepKeys removes every preference; the removals take effect together at
            // commit.
            if (keepKeys == null || !keepKeys.contains(entry.getKey())) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }

    private static String getSelfUserFlag() {
        if (KiwiManager.sessionManager == null || !KiwiManager.sessionManager.isLogin()) {
            return null;
        }
        // The flag is the value stored under the login email itself; no session or no login gives
        // null.
        return getPreferenceValue(KiwiManager.sessionManager.getSelfUser().getLoginEmail());
    }

    /**
     * True once the signed-in user has passed the first loading screen (LoadingAnimActivity) or
     * the connect screen (ConnectGoogleActivity); both store a flag under the login email.
     */
    public static boolean checkLogined() {
        return getSelfUserFlag() != null;
    }

    /**
     * True once the signed-in user has been through ConnectGoogleActivity.
     */
    public static boolean checkConnectLogined() {
        // Only this exact value counts; any other stored value gives false.
        return VALUE_CONNECT_LOADED.equals(getSelfUserFlag());
    }

    public static String md5(String s) {
        return digest("MD5", s);
    }

    public static String sha256(String s) {
        return digest("SHA-256", s);
    }

    /**
     * Lower case hex digest of the UTF-8 bytes of s; a null s counts as "".
     */
    private static String digest(String algorithm, String s) {
        try {
            // The input is encoded as UTF-8 bytes, so the same text gives the same hash on every
            // device.
            byte[] hash = MessageDigest.getInstance(algorithm).digest((s == null ? "" : s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Two hex digits per byte, high nibble first; masking with 0xf drops the sign
                // extension, so byte -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // An unknown algorithm or any other failure is logged and gives null, not an
            // exception.
            LogUtils.e(e, "Failed to digest with %s", algorithm);
            return null;
        }
    }

    /**
     * A new random UID for an iCalendar (RFC 2445) event.
     */
    public static String generateUID2445() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * The whole content of the file, or null when it cannot be read.
     */
    public static byte[] dataFromFile(File f) {
        if (f == null || !f.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            // The buffer is sized from the length at open. read may return fewer bytes than asked,
            // so the loop runs until the buffer is full or the stream ends.
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            while (off < data.length) {
                int len = in.read(data, off, data.length - off);
                if (len == -1) {
                    break;
                }
                off += len;
            }
            return data;
        } catch (Exception e) {
            LogUtils.w(e, "Failed to read %s", f);
            return null;
        } finally {
            close(in);
        }
    }

    public static void writeBytesToFile(File f, byte[] data) {
        FileOutputStream out = null;
        try {
            // Parent directories come first, or FileOutputStream fails on a missing directory.
            mkdirs(f);
            out = new FileOutputStream(f);
            out.write(data);
        } catch (Exception e) {
            // Failures are only logged; the caller cannot tell that the file was not written.
            LogUtils.w(e, "Failed to write %s", f);
        } finally {
            close(out);
        }
    }

    public static void deleteFile(File f) {
        if (f != null && f.exists()) {
            f.delete();
        }
    }

    /**
     * Creates the parent directories of the file.
     */
    public static void mkdirs(File f) {
        File parent = f == null ? null : f.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Decodes the image, scaled to w x h when both are positive (callers pass -1 for no scaling). Null for empty or undecodable data.
     */
    public static Bitmap getBitmap(byte[] data, int w, int h) {
        if (data == null || data.length == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null && w > 0 && h > 0) {
            // Scaled to exactly w x h; the aspect ratio is not kept.
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        return bitmap;
    }

    public static class Base64 {
        public static String encode(byte[] data) {
            // NO_WRAP gives one line with no line breaks.
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        }
    }
}
