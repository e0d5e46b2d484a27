/*
 * Gives all eleven IActivity callbacks empty bodies, so a plugin compiles while overriding only
 * the events it handles. Being abstract, it is only used through a subclass.
 */
package com.sollarix.psdk.adapter;

import android.content.Intent;
import android.content.res.Configuration;

import com.sollarix.psdk.plugin.IActivity;

/**
 * IActivity with empty bodies, so a plugin overrides only the events it needs.
 */
public abstract class ActivityAdapter implements IActivity {

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * With the default body, request codes and result data are dropped, so a plugin that starts
     * activities for a result must override this.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Permission results are likewise dropped unless a subclass overrides this.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
