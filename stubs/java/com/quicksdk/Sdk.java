// Plain stand-in for the Quick channel SDK (com.quicksdk), which no registry serves: only what QuickImpl calls.
package com.quicksdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;

/** Init, exit and the activity lifecycle the game forwards (logged only). */
public class Sdk {
    private static final String TAG = "QuickSdk";
    private static final Sdk INSTANCE = new Sdk();

    public static Sdk getInstance() {
        return INSTANCE;
    }

    /**
     * Whether init succeeds here depends only on both strings being non-empty, whereas the real
     * Quick SDK also starts the channel SDK behind it before it answers.
     */
    public void init(Activity activity, String productCode, String productKey) {
        Log.d(TAG, "init productCode=" + productCode);
        final boolean ok = !TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(productKey);
        new Handler(Looper.getMainLooper()).post(() -> {
            InitNotifier notifier = QuickSDK.getInstance().getInitNotifier();
            if (notifier == null) return;
            if (ok) {
                notifier.onSuccess();
            } else {
                notifier.onFailed("productCode 或 productKey 为空", "");
            }
        });
    }

    public void exit(Activity activity) {
        Log.d(TAG, "exit");
        new Handler(Looper.getMainLooper()).post(() -> {
            ExitNotifier notifier = QuickSDK.getInstance().getExitNotifier();
            if (notifier != null) notifier.onSuccess();
        });
    }

    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate " + activity);
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity);
    }

    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart " + activity);
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity);
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity);
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity);
    }

    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy " + activity);
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
