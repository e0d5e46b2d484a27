/*
 * Reads the KYZH_CHANNEL and KYZH_AUTHOR meta-data of this app's own manifest. A missing entry, a
 * missing meta-data bundle or a failed package lookup yields "" rather than null, and a lookup
 * failure is also logged.
 */
package com.tellerel.sdk2.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Reads the float-ball SDK's application meta-data. */
public class ManifestUtil {
    private static final String TAG = "ManifestUtil";

    public static String getChannel(Context context) {
        return getMetaData(context, "KYZH_CHANNEL");
    }

    public static String getAuthor(Context context) {
        return getMetaData(context, "KYZH_AUTHOR");
    }

    private static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            // Non-string values are turned into text with String.valueOf, e.g. an integer 7
            // becomes "7".
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "meta-data " + key + ": " + e);
            return "";
        }
    }
}
