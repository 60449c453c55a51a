/*
 * Collects device and environment facts for an Android app and answers capability questions about
 * it. initialize fills public static fields (IDs, model, screen size, storage writability, MAC,
 * phone number, API level) that other code reads later, and isTabletDevice depends on WIDTH and
 * HEIGHT being set by it first. The query methods resolve intents through the package manager,
 * read connectivity and free-space state, and copy build and telephony values into a JSONObject.
 * Most methods swallow exceptions and fall back to a default such as false, 0 or an empty string.
 */
package com.draviria.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.draviria.manager.KiwiManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SysUtils {
    public static String MODEL_NAME; 
    public static String VERSION_NAME;
    public static String ANDROID_ID;
    public static String TELE_DEVICE_ID;
    public static String DEVICE_NAME;
    public static boolean EXTERNAL_STORAGE_WRITABLE = false;
    public static int WIDTH; 
    public static int HEIGHT;
    public static String WIFI_MAC;
    public static String PHONE_NUMBER;
    public static int API_LEVEL = 3;
    public static String MARKET_PACKAGE_NAME;
    public static String MARKET_LAUNCH_ACTIVITY;
    
    /**
     * 2 MiB, 2 * 1024 * 1024 = 2,097,152 bytes; checkFreeSpace compares the internal files
     * directory against it.
     */
    private final static long MIN_STORAGE_SIZE = 2*1024*1024;
    
    private SysUtils() { }
    
    /**
     * Each probe has its own try block, so a failure leaves only that probe's fields at their
     * previous value and the later probes still run. Call this before reading the static fields or
     * calling isTabletDevice.
     */
    public static void initialize(@NonNull final Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            TELE_DEVICE_ID = tm.getDeviceId();
            DEVICE_NAME = tm.getSubscriberId();
        } catch (Exception e) { }
        
        try {
            ANDROID_ID = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            LogUtils.w(e, "Failed to get ANDROID_ID");
        }
        
        // The fallback runs after the lookup, so an empty or null ANDROID_ID (the lookup failed or
        // returned nothing) becomes "emulator".
        if (LangUtils.isEmpty(ANDROID_ID)) {
            ANDROID_ID = "emulator";
        }
        
        if (DEVICE_NAME == null) {
            DEVICE_NAME = "";
        }
        
        MODEL_NAME = Build.DEVICE;
        VERSION_NAME = Build.VERSION.RELEASE;
       
        try {
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);   
            Display display = wm.getDefaultDisplay();
            WIDTH = display.getWidth();
            HEIGHT = display.getHeight();
        } catch (Exception e) {
            LogUtils.e(e, "Failed to get display info");
        }
        
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // Writability is tested by actually creating a probe file; a stale copy is removed
                // first so createNewFile returning true proves a new file was written. The flag is
                // only ever set to true here and is never reset to false.
                File tmp = new File(Environment.getExternalStorageDirectory(), "__ppy_tmp");
                if (tmp.exists()) tmp.delete();
                if (tmp.createNewFile()) {
                    EXTERNAL_STORAGE_WRITABLE = true;
                    tmp.delete();
                }
            }
        } catch (Exception e) { }

        try {
            WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info.getMacAddress() != null) {
                WIFI_MAC = info.getMacAddress();
            } else {
                WIFI_MAC = "";
            }
        } catch (Exception e) {
        }
    
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getLine1Number() != null) {   
                PHONE_NUMBER = tm.getLine1Number();
            } else {
                PHONE_NUMBER = "";
            }
        } catch (Exception e) {
        }
        
        // Parses the SDK string, defaulting to 3 when it cannot be parsed.
        API_LEVEL = LangUtils.parseInt(Build.VERSION.SDK, 3);
    }
    
    /**
     * Returns true when at least one activity resolves the intent; a null intent, an empty result
     * or an exception all give false.
     */
    public static boolean supportIntent(final Intent intent) {
        boolean result = false;
        if (intent != null) {
            try {
                List<ResolveInfo> activities = KiwiManager.getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
                if (activities != null && activities.size() > 0) {
                    result = true;        
                }                    
            } catch (Exception e) {
                LogUtils.e(e, "Failed in supportIntent");
            }
        }
        
        return result;
    }

    /**
     * Builds a JPEG share intent aimed at one fixed component, so the result is true only if that
     * exact activity is installed.
     */
    public static boolean supportPicasa() {
        boolean result = false;
        try {   
            Intent picasaupload = new Intent(Intent.ACTION_SEND);
            picasaupload.setType("image/jpeg");   
            picasaupload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   
            picasaupload.setComponent(new ComponentName("com.google.android.apps.uploader", "com.google.android.apps.uploader.picasa.PicasaSettingsActivity"));    
            result = supportIntent(picasaupload);
        } catch (Exception e) {
            LogUtils.e(e, "Failed in supportPicasa");
        } 
        
        return result;
    }
    
    /**
     * Resolves a market details URI and returns true at the first handler whose class name starts
     * with one of the two store prefixes. The first match found is cached in MARKET_PACKAGE_NAME
     * and MARKET_LAUNCH_ACTIVITY and later matches never overwrite it; with no match the method
     * returns false.
     */
    public static boolean supportMarket() {
        boolean result = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.papaya.papayafree2"));
            try {
                List<ResolveInfo> activities = KiwiManager.getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
                if (activities != null) {
                    for (ResolveInfo info : activities) {
                        if (info.activityInfo.name.startsWith("com.google.android.finsky") || info.activityInfo.name.startsWith("com.android.vending")) {
                            if (MARKET_PACKAGE_NAME == null) {
                                MARKET_PACKAGE_NAME = info.activityInfo.packageName;
                                MARKET_LAUNCH_ACTIVITY = info.activityInfo.name;
                            }
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed in supportMarket");
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed in supportMarket");
        }
        
        return result;
    }
    
    /**
     * Returns available bytes at path, or 0 for a null path or a StatFs failure.
     */
    public static long getFreeSpaceSize(@CheckForNull String path) {
        long free = 0;
        try {
            if(path != null) {
                StatFs statfs   = new StatFs(path);   
                // Multiplying by a long first makes the whole product long, so large volumes don't
                // overflow int: 1,000,000 blocks of 4096 bytes give 4,096,000,000, which exceeds
                // Integer.MAX_VALUE.
                free    = (long)1 * statfs.getAvailableBlocks() * statfs.getBlockSize();   
                LogUtils.i("freespace %d at %s", free, path);
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed to get free space size at " + path);
        }
        
        return free;
    }
    
    public static void checkFreeSpace(@CheckForNull final Context ctx) {
        try {
            if (ctx == null) {
                return;
            }
            
            // The external directory is only measured when internal space is under 2 MiB and
            // initialize found external storage writable.
            if(SysUtils.getFreeSpaceSize(ctx.getFilesDir().getAbsolutePath()) < MIN_STORAGE_SIZE && EXTERNAL_STORAGE_WRITABLE) {
                SysUtils.getFreeSpaceSize(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed to checkFreeSpace");
        }
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(null);
    }
    
    /**
     * A null context falls back to the application context. Returns false when there is no
     * context, no ConnectivityManager or no connected active network, but true if checking throws,
     * so callers treat an unknown state as online.
     */
    public static boolean isNetworkAvailable(final Context ctx) {
        try {
            Context theContext = ctx;
            if (theContext == null) {
                theContext = KiwiManager.getApplicationContext();
            }
            if (theContext == null)
                return false;
            ConnectivityManager cm = (ConnectivityManager) theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) 
                return false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            LogUtils.w("Failed to check network status: " + e);
            return true;
        }
    }

    public final static int NETWORK_TYPE_NULL = 0;
    public final static int NETWORK_TYPE_WIFI = 1;
    public final static int NETWORK_TYPE_WAP = 2;
    public final static int NETWORK_TYPE_NET = 3;

    /**
     * Returns one of the NETWORK_TYPE constants: NULL (0) when there is no active network or its
     * type is neither wifi nor mobile.
     */
    public static int getNetworkType() {
        int networkType = 0;
        ConnectivityManager conn = (ConnectivityManager) KiwiManager.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn != null) {
            NetworkInfo info = conn.getActiveNetworkInfo();
            if (info != null) {
                String type = info.getTypeName();
                LogUtils.d("get net type NetworkType= %s", type);
                if (type.equals("WIFI") || type.equals("wifi")) {
                    networkType = NETWORK_TYPE_WIFI;
                } 
                else if (type.equals("MOBILE") || type.equals("mobile")) {
                    String apn = info.getExtraInfo();
                    LogUtils.v("tag", "APN=" + apn);
                    // The check is case-sensitive: an APN of "cmwap" gives WAP, while "cmnet" or a
                    // null APN gives NET.
                    if (apn != null && apn.contains("wap")) {
                        networkType = NETWORK_TYPE_WAP;
                    } 
                    else {
                        networkType = NETWORK_TYPE_NET;
                    }
                }
            }
        }
        return networkType;
    }
    
    @NonNull
    public static JSONObject getSystemInfo(@CheckForNull JSONObject json, @NonNull final Context ctx) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.putOpt("A_ID", LangUtils.getDeviceID(ctx));
            json.putOpt("B.ID", Build.ID);
            json.putOpt("B.PRODUCT", Build.PRODUCT);
            json.putOpt("B.DEVICE", Build.DEVICE);
            json.putOpt("B.BOARD", Build.BOARD);
            json.putOpt("B.BRAND", Build.BRAND);
            json.putOpt("B.MODEL", Build.MODEL);
            json.putOpt("B.TYPE", Build.TYPE);
            json.putOpt("B.TAGS", Build.TAGS);
            json.putOpt("B.V.INCREMENTAL", Build.VERSION.INCREMENTAL);
            json.putOpt("B.V.RELEASE", Build.VERSION.RELEASE);
            json.putOpt("B.V.SDK", Build.VERSION.SDK);
            json.putOpt("Locale", Locale.getDefault().toString());
            // Calls supportMarket, which may also set the cached market package and activity
            // fields.
            json.putOpt("G.MARKET", supportMarket() ? 1 : 0);
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);   
            Display display = wm.getDefaultDisplay();
            json.putOpt("D.width", display.getWidth());
            json.putOpt("D.height", display.getHeight());
            json.putOpt("P.id", ctx.getApplicationContext().getPackageName());
        } catch (Exception e) { }
        return json;
    }
    
    @NonNull
    public static JSONObject getTelephonyInfo(@CheckForNull JSONObject json, @NonNull final Context ctx) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            json.putOpt("T.DeviceId", LangUtils.emptyAsNull(tm.getDeviceId()));
            json.putOpt("T.NetworkType", tm.getNetworkType());
            json.putOpt("T.PhoneType", tm.getPhoneType());
            json.putOpt("T.NetworkCountryIso", LangUtils.emptyAsNull(tm.getNetworkCountryIso()));
            json.putOpt("T.NetworkOperator", LangUtils.emptyAsNull(tm.getNetworkOperator()));
            json.putOpt("T.NetworkOperatorName", LangUtils.emptyAsNull(tm.getNetworkOperatorName()));
            json.putOpt("T.SimCountryIso", LangUtils.emptyAsNull(tm.getSimCountryIso()));
            json.putOpt("T.SimOperator", LangUtils.emptyAsNull(tm.getSimOperator()));
            json.putOpt("T.SimOperatorName", LangUtils.emptyAsNull(tm.getSimOperatorName()));
            json.putOpt("T.SubscriberId", LangUtils.emptyAsNull(tm.getSubscriberId()));
            json.putOpt("T.Line1Number", LangUtils.emptyAsNull(tm.getLine1Number()));
            WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            json.putOpt("T.MacAddress", LangUtils.emptyAsNull(wifi.getConnectionInfo().getMacAddress()));
        } catch (Exception e) { }
        return json;
    }
    
    
    /**
     * Null or empty names give false. GET_UNINSTALLED_PACKAGES also matches packages removed but
     * with data kept; only NameNotFoundException is caught, other exceptions reach the caller.
     */
    public static boolean checkApkExist(final String packageName){    
        boolean result = false;    
        if (packageName != null && !"".equals(packageName)) {
            try {        
                KiwiManager.getApplicationContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);    
                result = true;    
            } catch (PackageManager.NameNotFoundException e) { }  
        }
        return result;
    }
    
    /**
     * Reads WIDTH and HEIGHT, so initialize must have run; if not, both are 0 and pixelLarge is
     * false.
     */
    public static boolean isTabletDevice(final Context ctx) { 
        boolean result = false;
        boolean layoutLarge = false;
        // True only when the shorter side exceeds 480: 800x600 gives 600, true; 800x480 gives 480,
        // false.
        boolean pixelLarge = (WIDTH > 480 || HEIGHT > 480) && (HEIGHT> WIDTH ? WIDTH : HEIGHT) > 480;
        // From API 11 the answer is layoutLarge or pixelLarge; if the reflective call fails the
        // method returns false at once, ignoring pixelLarge.
        if(Integer.valueOf(Build.VERSION.SDK) >= 11){   
            Configuration con = ctx.getResources().getConfiguration();   
            try {
                Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);   
                layoutLarge = (Boolean) mIsLayoutSizeAtLeast.invoke(con, 4);  // 4 is Configuration.SCREENLAYOUT_SIZE_XLARGE
            } catch (Exception e) {
                return result;
            }   
        } else {   
            // Below API 11 the display density times 160 gives dpi: density 1.5 gives 240, not
            // above 240, so the method falls through to pixelLarge, which is still false on this
            // path; density 2.0 gives 320 and returns true.
            int screenSize = (int) (ctx.getResources().getDisplayMetrics().density * 160f);
            if(screenSize > 240){            
                return true; 
            }
        }    
        result = layoutLarge || pixelLarge;
        return result;
    }
    
    /**
     * Asks for only the top running task and returns true when its top activity belongs to this
     * context's package, false otherwise or when the list is empty.
     */
    public static boolean isAction(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
