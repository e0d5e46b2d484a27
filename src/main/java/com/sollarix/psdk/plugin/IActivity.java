package com.sollarix.psdk.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Lifecycle events of the game activity, passed on by SollaRix to registered plugins.
 */
public interface IActivity {

    void onCreate();

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
