// Plain stand-in for the Quick channel SDK (com.quicksdk), which no registry serves: only what QuickImpl calls.
package com.quicksdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/** Channel extras: application meta-data values, and the stand-in's channel type. */
public class Extend {
    private static final String TAG = "QuickExtend";
    private static final Extend INSTANCE = new Extend();
    /** The stand-in channel's type. */
    private static final int CHANNEL_TYPE = 0;

    public static Extend getInstance() {
        return INSTANCE;
    }

    /** The application meta-data value for key as a String, null if absent. */
    public String getExtrasConfig(String key) {
        try {
            // No Context is passed in, so the running application is asked for, as SDKs without
            // an init context do.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | RuntimeException e) {
            Log.e(TAG, "getExtrasConfig " + key + ": " + e);
            return null;
        }
    }

    public int getChannelType() {
        return CHANNEL_TYPE;
    }
}
