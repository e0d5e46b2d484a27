/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which can't be had
 * outside a Unity build. It shows a plain dark view with "Unity" in the middle, keeps the current
 * activity, and logs every message sent to the game (tag "Unity") instead of delivering it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.InputEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setBackgroundColor(Color.parseColor("#202830"));
        TextView label = new TextView(activity);
        label.setText("Unity");
        label.setTextColor(Color.WHITE);
        label.setTextSize(32);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String obj, String method, String param) {
        Log.i("Unity", obj + "." + method + "(" + param + ")");
    }

    public void quit() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(InputEvent event) {
        return false;
    }
}
