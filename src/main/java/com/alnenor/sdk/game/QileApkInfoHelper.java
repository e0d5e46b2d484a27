/*
 * Reads values from the app's manifest meta-data and tests whether a package is known to the
 * package manager.
 */
package com.alnenor.sdk.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class QileApkInfoHelper {
  public static String getMetaData(String metaName)
  {
    try
    {
      Context context = QileDeviceInfoHelper.inst().getContext();
      PackageManager pm = context.getPackageManager();
      ApplicationInfo ai = null;
      if (pm != null) {
        ai = pm.getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
      }
      // Returns "unknown" when there is no meta-data bundle; a missing key still gives the string
      // "null" through String.valueOf. NameNotFoundException falls through and returns "".
      return ai != null && ai.metaData != null ? String.valueOf(ai.metaData.get(metaName)) : "unknown";
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
    return "";
  }

  public static boolean checkApkExist(Context context, String packageName) {
    // A null or empty name is rejected without a package-manager query.
    if (packageName == null || "".equals(packageName)) {
      return false;
    }
    try {
      // GET_UNINSTALLED_PACKAGES also matches packages that were removed but whose data was kept,
      // so those count as existing.
      context.getPackageManager().getApplicationInfo(packageName,
              PackageManager.GET_UNINSTALLED_PACKAGES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
