package com.tellerel.sdk2.floatview;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.sollarix.utils.ResourceHelper;

import java.util.WeakHashMap;

/** The ball's view, made once per activity and kept while that activity lives. */
public class FloatView {
    /** Tag of the ball's view, so it can be found in the activity's view tree. */
    public static final String VIEW_TAG = "kyzh_float_ball";
    private static final WeakHashMap<Activity, View> views = new WeakHashMap<>();

    public static View getView(Activity activity) {
        View view = views.get(activity);
        if (view == null) {
            ImageView ball = new ImageView(activity);
            ball.setImageResource(ResourceHelper.getIdByName(activity, "drawable", "kyzh_ic_ball"));
            ball.setTag(VIEW_TAG);
            ball.setContentDescription("用户中心");
            view = ball;
            views.put(activity, view);
        }
        return view;
    }
}
