/*
 * Launcher activity that fixes the font scale at 1 and goes fullscreen. Until the privacy notice
 * is agreed to, it shows a protocol dialog and then an optional permission explanation. Only after
 * that does it start the game's main activity, which this activity's main_activity meta-data
 * names. A signature check just before the start can stop the app with a RuntimeException.
 */
package com.sollarix.csdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.sollarix.csdk.ui.PermiTipDialog;
import com.sollarix.csdk.ui.ProtoTipDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SignUtils;

import java.util.Objects;

import org.json.JSONArray;

public class LaunchActivity extends Activity
{
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(getConfigurationContext(newBase));
    }
    
    private static Context getConfigurationContext(Context context)
    {
        Configuration configuration = context.getResources().getConfiguration();
        // Forcing fontScale to 1 keeps the system font size setting from resizing the SDK's text.
        configuration.fontScale = 1;
        return context.createConfigurationContext(configuration);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Adds the immersive sticky fullscreen flags to those already set, hiding the status and
        // navigation bars.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // On Android 9 and up, content may draw into the display cutout on the short edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        boolean isAgreedPrivacy = SDKUtils.getSP(this, "isAgreedPrivacy", false);
        if (isAgreedPrivacy) {
            startMain();
        } else {
            privacyTips();
        }
    }


    private void privacyTips()
    {
        ProtoTipDialog diag = new ProtoTipDialog(this, new ProtoTipDialog.ReadCallBack()
        {
            @Override
            public void agree()
            {
                SollaRix.getInstance().agreedPrivacy();
                JSONArray permissions = null;
                try {
                    // Any read or parse failure leaves permissions null, so the flow goes straight
                    // to startMain.
                    permissions = new JSONArray(SDKUtils.getAssetsFile(LaunchActivity.this, "sollarix/permissions/permissions.json"));
                } catch (Exception ignored) {

                }

                if (permissions != null && permissions.length() > 0) {
                    PermiTipDialog permissionDialog = new PermiTipDialog(LaunchActivity.this, permissions, new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // READ_PHONE_STATE is requested with code 1861 only below Android 10
                            // and only when it is not yet granted. The answer arrives at
                            // onRequestPermissionsResult.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !SDKUtils.checkPermission(LaunchActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                                SDKUtils.requestPermission(LaunchActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1861);
                            } else {
                                startMain();
                            }
                        }
                    });

                    permissionDialog.show();
                } else {
                    startMain();
                }
            }

            @Override
            public void denial()
            {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        diag.setCancelable(false);
        diag.show();
    }

    private void startMain()
    {
        // When ffpSDKId is 1002, or missing because 1002 is the default, the package signature
        // must equal a fixed value. Otherwise the app stops with a RuntimeException.
        if (SollaRix.getInstance().getChannelParams().optInt("ffpSDKId", 1002) == 1002 && !Objects.equals("c469544b845962c3fe042452fcf58077", SignUtils.getPackageSign(this))) {
            throw new RuntimeException("jks md5 verify failed");
        }

        try {
            ActivityInfo launchAct = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String mainActivity = launchAct.metaData.getString("main_activity");
            // A missing main_activity entry or unknown class name is rethrown as a
            // RuntimeException.
            Intent intent = new Intent(getApplicationContext(), Class.forName(mainActivity));
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Goes on to the main activity whether the permission was granted or denied; other request
        // codes are ignored.
        if (requestCode == 1861) {
            startMain();
        }
    }
}
