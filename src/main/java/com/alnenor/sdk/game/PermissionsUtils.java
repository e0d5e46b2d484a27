/*
 * Lazily built singleton that splits the given permissions into granted and missing through
 * SDKUtils.checkPermission, then either reports success or asks the system for the missing ones.
 */
package com.alnenor.sdk.game;

import android.app.Activity;

import com.sollarix.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions and requests the missing ones.
 */
public class PermissionsUtils {

    /**
     * Request code handed to SDKUtils.requestPermission with every request made here.
     */
    private static final int REQUEST_CODE = 1862;

    private static PermissionsUtils mInstance;

    private PermissionsUtils() {
    }

    public static synchronized PermissionsUtils getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionsUtils();
        }
        return mInstance;
    }

    /**
     * All granted: passPermissons. Otherwise the missing ones are requested and forbitPermissons
     * is reported.
     */
    public void chekPermissions(Activity activity, String[] permissions, IPermissionsResult result) {
        // Only ungranted permissions go into the request; with an empty input array nothing is
        // missing and passPermissons fires at once.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!SDKUtils.checkPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            result.passPermissons();
            return;
        }
        SDKUtils.requestPermission(activity, missing.toArray(new String[0]), REQUEST_CODE);
        // Reported right after the request is issued, before the user has answered the system
        // dialog.
        result.forbitPermissons();
    }

    public interface IPermissionsResult {

        void passPermissons();

        void forbitPermissons();
    }
}
