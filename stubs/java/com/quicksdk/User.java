// Plain stand-in for the Quick channel SDK (com.quicksdk), which no registry serves: only what QuickImpl calls.
package com.quicksdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.util.UUID;

/**
 * Sign-in of a stand-in channel account: the account's uid is kept on the device, each login
 * gets a fresh token. There is no login UI; results come back on the main thread.
 */
public class User {
    private static final String TAG = "QuickUser";
    private static final String PREFS = "quicksdk_standin";
    private static final User INSTANCE = new User();

    private GameRoleInfo lastRoleInfo;

    public static User getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity) {
        final UserInfo user = account(activity, false);
        Log.d(TAG, "login uid=" + user.getUID());
        new Handler(Looper.getMainLooper()).post(() -> {
            LoginNotifier notifier = QuickSDK.getInstance().getLoginNotifier();
            if (notifier != null) notifier.onSuccess(user);
        });
    }

    public void logout(Activity activity) {
        Log.d(TAG, "logout");
        new Handler(Looper.getMainLooper()).post(() -> {
            LogoutNotifier notifier = QuickSDK.getInstance().getLogoutNotifier();
            if (notifier != null) notifier.onSuccess();
        });
    }

    /**
     * What the channel's own account UI does when the player picks "switch account": another
     * channel account becomes the device's account and is handed to the switch-account notifier.
     */
    public void switchAccount(Activity activity) {
        final UserInfo user = account(activity, true);
        Log.d(TAG, "switchAccount uid=" + user.getUID());
        new Handler(Looper.getMainLooper()).post(() -> {
            SwitchAccountNotifier notifier = QuickSDK.getInstance().getSwitchAccountNotifier();
            if (notifier != null) notifier.onSuccess(user);
        });
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreate) {
        lastRoleInfo = roleInfo;
        Log.d(TAG, "setGameRoleInfo create=" + isCreate + " role=" + roleInfo.getGameRoleID() + " server=" + roleInfo.getServerID());
    }

    public GameRoleInfo getLastRoleInfo() {
        return lastRoleInfo;
    }

    private UserInfo account(Activity activity, boolean newAccount) {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null || newAccount) {
            uid = String.valueOf(10000000 + (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE) % 90000000);
            sp.edit().putString("uid", uid).apply();
        }
        UserInfo user = new UserInfo();
        user.setUID(uid);
        user.setToken(UUID.randomUUID().toString().replace("-", ""));
        return user;
    }
}
