/*
 * Singleton that gathers the ids the game asks for: channel and game ids from SollaRix turned into
 * strings, the platform id from QilePlugin, a device id and the phone model. init must run first
 * for the Android ID fallback in getDriverId to work.
 */
package com.alnenor.sdk.game;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alnenor.sdk.open.QilePlugin;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.oaid.DeviceIdentifier;

/**
 * Device and app ids the Unity bridge hands to the game.
 */
public class QileDeviceInfoHelper {

    private static QileDeviceInfoHelper mInstance;

    private Context mContext;

    private QileDeviceInfoHelper() {
    }

    public static synchronized QileDeviceInfoHelper inst() {
        if (mInstance == null) {
            mInstance = new QileDeviceInfoHelper();
        }
        return mInstance;
    }

    public void init(Context context) {
        // The application context is kept so the singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public String getChannelID() {
        return String.valueOf(SollaRix.getInstance().getChannelId());
    }

    public String getAppID() {
        return String.valueOf(SollaRix.getInstance().getGameId());
    }

    public String getPlatID() {
        return QilePlugin.inst().getPlatId();
    }

    /**
     * The OAID, or the Android ID while no OAID is known.
     */
    public String getDriverId() {
        String id = DeviceIdentifier.getOAID();
        // Without init, mContext is null and an empty OAID is returned as it is.
        if (TextUtils.isEmpty(id) && mContext != null) {
            id = SDKUtils.getAndroidID(mContext);
        }
        return id;
    }

    public String getMobileType() {
        return Build.MODEL;
    }
}
