package com.sollarix.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * Loads the FFPSign native library and exposes its string encoder.
 */
public class SecTool {

    private volatile static boolean mIsLibLoaded;

    static {
        // The lock and flag keep loadLibrary to one call; a failed load throws while the class
        // initialises.
        synchronized (SecTool.class) {
            if (!mIsLibLoaded) {
                System.loadLibrary("FFPSign");
                mIsLibLoaded = true;
            }
        }
    }

    /**
     * Native encoding implemented in the FFPSign library.
     */
    private native String toEncode(Context context, String passport);

    /**
     * @return the encoded string, or an empty string for empty input
     */
    public String enCode(Context context, String passport) {
        // Any Throwable from the native call, including link errors, becomes IllegalStateException
        // and loses its cause.
        try {
            if (!TextUtils.isEmpty(passport)) {
                return toEncode(context, passport);
            } else {
                return "";
            }
        } catch (Throwable e) {
            throw new IllegalStateException("so文件错误");
        }

    }
}
