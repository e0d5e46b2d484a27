/*
 * Splash screen on the Quick SDK splash base that opens the game's launcher activity once the
 * splash stops. Unless the user already agreed, it first shows a privacy protocol dialog.
 * Agreement is saved in shared prefs under isAgreedPrivacy, so the dialog normally shows once.
 */
package com.sollarix.channel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.SDKUtils;
import com.quicksdk.QuickSdkSplashActivity;

import java.util.Objects;

public class SplashActivity extends QuickSdkSplashActivity
{
    @Override
    public int getBackgroundColor()
    {
        return Color.WHITE;
    }

    @Override
    public void onSplashStop()
    {
        String privacyUrl = SollaRix.getInstance().getChannelParams().optString("ProtocolUrl");
        boolean isAgreedPrivacy = SDKUtils.getSP(this, "isAgreedPrivacy", false);
        // A JSON-null ProtocolUrl gives the text "null" and skips the dialog; a missing key gives
        // an empty string and still shows it.
        if (Objects.equals(privacyUrl, "null") || isAgreedPrivacy) {
            startMain();
        } else {
            privacyTips(privacyUrl);
        }
    }

    private void startMain()
    {
        try {
            // The target comes from this activity's launcher_activity meta-data. A missing entry
            // or unknown class ends as a RuntimeException.
            ActivityInfo launchAct = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String mainActivity = launchAct.metaData.getString("launcher_activity");
            Intent intent = new Intent(getApplicationContext(), Class.forName(mainActivity));
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void privacyTips(String url)
    {
        ProtocolDialog diag = new ProtocolDialog(this, url, new ProtocolDialog.ReadCallBack()
        {
            @Override
            public void agree()
            {
                SDKUtils.saveSP(SplashActivity.this,"isAgreedPrivacy", true);
                startMain();
            }

            @Override
            public void denial()
            {
                // Declining finishes the splash and kills the process, so the game never starts.
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        diag.setCancelable(false);
        diag.show();
    }

}
