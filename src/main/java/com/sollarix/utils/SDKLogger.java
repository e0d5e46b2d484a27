/*
 * Passes debug and error messages unchanged to android.util.Log under the caller's tag.
 */
package com.sollarix.utils;

import android.util.Log;

/**
 * SDK logging through android.util.Log.
 */
public class SDKLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
