package com.sollarix.utils;

import android.util.Log;

/**
 * Uncaught-exception handler: logs the crash when switched on, then always hands it on to the
 * default handler that was present when this one was created.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private static volatile CrashHandler mInstance;

    private final Thread.UncaughtExceptionHandler mDefaultHandler;
    private volatile boolean isOpen;

    private CrashHandler() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (isOpen) {
            SDKLogger.e(TAG, "uncaught exception in " + t.getName() + ": " + Log.getStackTraceString(e));
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
