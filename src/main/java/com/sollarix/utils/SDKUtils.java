/*
 * Stateless static helpers shared by the SDK, with one exception: a per-process session id created
 * when the class loads. Preference access always goes through the private "sollarix_sdk" file.
 * Device-info readers catch their own failures and return "" or false, and failures are logged by
 * those that log. httpConnect throws I/O errors to its caller. Intent launchers fall back to a
 * toast when nothing can handle the intent.
 */
package com.sollarix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers: preferences, http, device info, permissions, intents and simple drawables.
 */
public class SDKUtils {

    private static final String TAG = "SDKUtils";
    private static final String SP_NAME = "sollarix_sdk";
    /**
     * Created once when the class is loaded and returned unchanged by getSession for the life of
     * the process.
     */
    private static final String SESSION = UUID.randomUUID().toString();

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getSP(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static String getSP(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void saveSP(Context context, String key, boolean value) {
        // apply writes asynchronously, but a following getSP in the same process already sees the
        // new value.
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void saveSP(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    /**
     * All entries go into one editor and one apply, so they are written together.
     */
    public static void saveSP(Context context, Map<String, String> values) {
        SharedPreferences.Editor editor = sp(context).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public static int dip2px(Context context, float dp) {
        // Rounds to the nearest pixel. For example, 6dp at density 2.75 gives 16.5 + 0.5 = 17.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * @return the response body on HTTP 200, otherwise null
     */
    public static String httpConnect(String url, String method, String contentType, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // Waits up to 10 s to connect and 15 s for data; a timeout throws an IOException to
            // the caller.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            // The charset suffix is always appended, so contentType should be a bare type such as
            // "application/json".
            conn.setRequestProperty("Content-Type", contentType + ";charset=UTF-8");
            // A null body sends no request body, as for GET.
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            SDKLogger.d(TAG, "http code: " + code);
            // Any status other than 200, including other 2xx codes, returns null without reading
            // the body.
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream is = conn.getInputStream()) {
                return readAll(is);
            }
        } finally {
            // The connection is released on every path: success, non-200 return or exception.
            conn.disconnect();
        }
    }

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // Reads in 4 KB chunks to end of stream and decodes once at the end, so multi-byte UTF-8
        // characters split across chunks stay intact.
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The resumed activity of this process, read from ActivityThread's activity records; null if
     * there is none.
     */
    public static Activity getCurActivity() {
        try {
            // Everything here goes through reflection on framework internals; a missing class or
            // field lands in the catch and the method returns null.
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            Object at = atClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = atClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(at);
            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // Returns the first record not marked paused, in the map's iteration order.
                if (!pausedField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "getCurActivity error: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * @return the asset file as UTF-8 text, or "" if it can't be read
     */
    public static String getAssetsFile(Context context, String fileName) {
        // A missing or unreadable asset is logged and gives "", so callers cannot tell it apart
        // from an empty file.
        try (InputStream is = context.getAssets().open(fileName)) {
            return readAll(is);
        } catch (IOException e) {
            SDKLogger.e(TAG, "getAssetsFile error: " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * @param seconds login time in seconds since the epoch
     */
    public static String getLastTime(long seconds) {
        long diff = System.currentTimeMillis() / 1000 - seconds;
        // A time in the future makes diff negative, which also falls into this first branch.
        if (diff < 60) {
            return "刚刚";
        } else if (diff < 3600) {
            // Integer division truncates. For example, diff 7199 gives 7199 / 3600 = 1 in the next
            // branch, and diff 150 here gives 2.
            return diff / 60 + "分钟前";
        } else if (diff < 86400) {
            return diff / 3600 + "小时前";
        }
        return diff / 86400 + "天前";
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform defines no status_bar_height dimension.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * @param x raw screen x
     * @param y raw screen y
     */
    public static boolean isTouchPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Edges count as inside. The measured size is used, so a view that has not been measured
        // yet only matches its top-left point.
        return x >= location[0] && x <= location[0] + view.getMeasuredWidth()
                && y >= location[1] && y <= location[1] + view.getMeasuredHeight();
    }

    public static void openBrowser(Context context, String url) {
        // The toast text is shown when no app can handle the URL.
        startView(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "未找到可打开链接的浏览器");
    }

    public static void qqChat(Context context, String qq) {
        startView(context, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq)), "请先安装QQ");
    }

    public static void startWXClient(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        String tips = ResourceHelper.getStringById(context, "ffunc_start_wx_error");
        // The launch intent is null when the package is not installed; the same tip is then shown
        // without trying startView.
        if (intent == null) {
            Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
            return;
        }
        startView(context, intent, tips);
    }

    private static void startView(Context context, Intent intent, String failTips) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Resolving first avoids ActivityNotFoundException and shows failTips instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, failTips, Toast.LENGTH_SHORT).show();
        }
    }

    public static Drawable btnSelector(int normal, int pressed, int radius) {
        StateListDrawable selector = new StateListDrawable();
        // The pressed state must be added before the empty state set, because the empty set
        // matches every state and the first match wins.
        selector.addState(new int[]{android.R.attr.state_pressed}, cornerDrawable(pressed, radius));
        selector.addState(new int[]{}, cornerDrawable(normal, radius));
        return selector;
    }

    public static Drawable cornerDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * A random id kept in the SDK preferences, so it stays the same across starts.
     */
    public static String getUUID(Context context) {
        String uuid = getSP(context, "uuid", "");
        // The first call generates and stores an id; later calls, also after a restart, return the
        // stored one.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            saveSP(context, "uuid", uuid);
        }
        return uuid;
    }

    public static String getIMEI(Context context) {
        return getIMEI(context, false);
    }

    /**
     * @param fallback true: give the Android ID when no IMEI can be read (no permission, no phone)
     * @return the IMEI, or "" (or the Android ID when fallback) when it can't be read
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context, boolean fallback) {
        String imei = "";
        // Without READ_PHONE_STATE no read is attempted, and the result depends only on fallback.
        if (checkPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // From API 26 getImei is used, before that getDeviceId. A SecurityException or
                    // other failure is caught and leaves imei empty.
                    imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
                }
            } catch (Exception e) {
                SDKLogger.d(TAG, "getIMEI error: " + e.getLocalizedMessage());
            }
        }
        if (TextUtils.isEmpty(imei)) {
            // A null from TelephonyManager is treated like "", so the return value is never null.
            imei = fallback ? getAndroidID(context) : "";
        }
        return imei;
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null becomes "" so callers can concatenate without checks.
        return id == null ? "" : id;
    }

    /**
     * @return the wlan0 hardware address as "aa:bb:...", or "" if there is none
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is considered; other interfaces are skipped.
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02x on a byte prints its unsigned value, so -1 becomes "ff". Six bytes give
                    // 18 characters, and dropping the trailing colon leaves 17.
                    sb.append(String.format("%02x:", b));
                }
                return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
            }
        } catch (Exception e) {
            SDKLogger.d(TAG, "getMacAddress error: " + e.getLocalizedMessage());
        }
        return "";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isHarmonyOs() {
        try {
            // Throwable is caught so that a missing class, including a linkage error, just gives
            // false on other systems.
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object brand = buildEx.getMethod("getOsBrand").invoke(null);
            return "harmony".equalsIgnoreCase(String.valueOf(brand));
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getHarmonyVersion() {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get", String.class, String.class);
            // The second argument is SystemProperties' default, so an unset property also gives
            // "".
            return (String) get.invoke(null, "hw_sc.build.platform.version", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * One random id per process.
     */
    public static String getSession() {
        return SESSION;
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        // The result arrives later in the activity's onRequestPermissionsResult with this
        // requestCode.
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * @return whether a method of this name is on the current thread's stack
     */
    public static boolean isCallOnCreate(String methodName) {
        // Only method names are compared, not classes, so a method of this name in any class on
        // the stack matches. The frames also include getStackTrace and isCallOnCreate itself.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getMethodName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }
}
