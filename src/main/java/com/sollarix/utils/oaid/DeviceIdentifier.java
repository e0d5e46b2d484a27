/*
 * Caches the device OAID in static fields, obtained through the implementation OAIDFactory picks
 * for the context; a result delivered to the IGetter is stored in oaid, while an error stores an
 * empty string.
 */
package com.sollarix.utils.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.sollarix.utils.oaid.impl.OAIDFactory;

public final class DeviceIdentifier {
    private static volatile String oaid;
    private static volatile String imei;
    private static volatile boolean registered;

    /**
     * 获取OAID/AAID，需要调用 {@link #register(Context)} 或者 {@link #getOAID(Context)} 成功后才能获得正确值。
     */
    public static String getOAID() {
        return oaid == null ? "" : oaid;
    }

    /**
     * 获取OAID/AAID
     */
    public static String getOAID(Context context) {
        // Double-checked under the class lock; an empty value, including one left by an error,
        // makes the next call request again.
        if (TextUtils.isEmpty(oaid)) {
            synchronized (DeviceIdentifier.class) {
                if (TextUtils.isEmpty(oaid)) {
                    OAIDFactory.create(context).doGet(new IGetter() {
                        @Override
                        public void onOAIDGetComplete(String result) {
                            oaid = result;
                        }

                        @Override
                        public void onOAIDGetError(Exception error) {
                            oaid = "";
                        }
                    });
                }
            }
        }
        // Returns right after doGet, so an implementation that reports asynchronously leaves this
        // call returning "".
        return oaid == null ? "" : oaid;
    }

    /**
     * 获取OAID/AAID
     */
    public static void getOAID(Context context, IGetter getter) {
     OAIDFactory.create(context).doGet(getter);
    }


    /**
     * 是否支持OAID
     *
     * @param context context
     * @return boolean
     */
    public static boolean supportedOAID(Context context) {
        return OAIDFactory.create(context).supported();
    }

    /**
     * 注册设备信息（OAID）
     */
    public static void register(Context context) {
        if (registered) {
            return;
        }
        synchronized (DeviceIdentifier.class) {
            if (registered || context == null) {
                return;
            }
            getOAID(context);
            // Set even when the OAID came back empty, so later register calls do nothing.
            registered = true;
        }
    }
}
