package com.tellerel.sdk2;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

/** The ball attached to one activity. */
public class FloatBall {
    private final Activity activity;
    private final View view;

    public FloatBall(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public Activity getActivity() {
        return activity;
    }

    public View getView() {
        return view;
    }

    /** Shows the ball while a user is signed in, hides it otherwise. */
    public void refresh() {
        view.setVisibility(TextUtils.isEmpty(KyzhConfig.userId) ? View.GONE : View.VISIBLE);
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }
}
