/*
 * Puts one per-activity ball view, 48 dp square and vertically centred at the start edge, into the
 * activity's content frame and keeps a FloatBall for the last attached activity so hide() can
 * reach it. The click listener is copied onto the view only inside attach, so a later
 * setClickListener reaches a view only on its next attach.
 */
package com.tellerel.sdk2;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tellerel.sdk2.floatview.FloatView;

/** Keeps the current ball and puts it on the activity in front. */
public class BallController {
    private static final int BALL_DP = 48;
    public static FloatBall ball;
    private static View.OnClickListener clickListener;

    public static void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /** Adds the activity's ball view at the left edge of its content frame (once) and shows it. */
    public static void attach(Activity activity) {
        View view = FloatView.getView(activity);
        FrameLayout content = activity.findViewById(android.R.id.content);
        // A view can have only one parent, so it is detached from any other parent first; a view
        // already in this frame keeps its place and layout.
        if (view.getParent() != content) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BALL_DP, activity.getResources().getDisplayMetrics());
            content.addView(view, new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
        }
        view.bringToFront();
        view.setOnClickListener(clickListener);
        // A new FloatBall is made only when the activity changes; reattaching the same activity
        // reuses the existing one.
        if (ball == null || ball.getActivity() != activity) {
            ball = new FloatBall(activity, view);
        }
        ball.show();
    }

    public static void hide() {
        if (ball != null) {
            ball.hide();
        }
    }
}
