/*
 * Float ball drawn in its own window through the WindowManager: touch events on the icon drive a
 * drag, then a snap to the nearer screen edge, and a tap goes to directContact and, when that
 * returns false, to the contact dialog with the account URL. The shared mOutTimer restarts after
 * each touch and then slides the icon half out of sight and fades it; pressing again cancels the
 * timer and clears that animation. hideFloat and showFloat toggle visibility, with isHided turning
 * repeated calls into no-ops.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;

/**
 * 普通悬浮球：拖动、贴边、自动隐藏，点击打开帐号页
 */
public class FloatView extends AFloatView {
    private static final String TAG = "FloatView";
    /**
     * True while hideFloat has run without a later showFloat.
     */
    private boolean isHided = false;
    private String accountUrl;

    private ImageView floatIV;

    public FloatView(Activity mActivity, String accountUrl, String mCustomerUrl) {
        this.mActivity = mActivity;
        this.accountUrl = accountUrl;
        this.mCustomerUrl = mCustomerUrl;
        initFloatWindowManage();
        // initFloat adds the view through wManager and wmParams, so the window setup runs first;
        // initTimer comes last and starts the first countdown.
        initFloat();
        initTimer();
    }

    /**
     * 按下
     */
    private void floatEventDown(MotionEvent event) {
        // Undoes the half-hidden slide and fade, which setFillAfter would otherwise keep in place.
        floatIV.clearAnimation();
        mParentView.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_bg_float"));
        wManager.updateViewLayout(mParentView, wmParams);
        mOutTimer.cancel();
        xDownInScreen = event.getRawX();
        yDownInScreen = event.getRawY();
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
    }

    /**
     * 移动
     */
    private void floatEventMove(MotionEvent event) {
        // movedX and movedY hold the step since the last event, not since the press.
        movedX = event.getRawX() - xInScreen;
        movedY = event.getRawY() - yInScreen;
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
        int touchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        // The window follows the finger only once it has moved at least the touch slop from the
        // press point, so small jitter during a tap does not move it.
        if ((Math.abs(xInScreen - xDownInScreen) >= touchSlop || Math.abs(yInScreen - yDownInScreen) >= touchSlop)) {
            wmParams.x += movedX;
            wmParams.y += movedY;
            wManager.updateViewLayout(mParentView, wmParams);
        }
    }

    /**
     * 抬起
     */
    private void floatEventUp(MotionEvent event) {
        // Here the movement is measured from the press point, to tell a drag from a tap.
        movedX = event.getRawX() - xDownInScreen;
        movedY = event.getRawY() - yDownInScreen;
        int touchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        if (Math.abs(movedX) >= touchSlop || Math.abs(movedY) >= touchSlop) {
            // Example: on a 1080 px wide screen, a release at x 500 snaps to x 0 on the left and
            // one at x 700 to x 1081 on the right.
            if ((int) event.getRawX() < screenWidth / 2) {
                wmParams.x = 0; // 贴近左边弹回
                mHintLocation = LEFT;
            } else {
                wmParams.x = screenWidth + 1; // 贴近右边弹回
                mHintLocation = RIGHT;
            }
            wManager.updateViewLayout(mParentView, wmParams);
            mOutTimer.start();
        } else {
            // 点击：客服续聊优先，否则打开帐号页
            if (!directContact(accountUrl)) {
                SDKLogger.d(TAG, "accountUrl: " + accountUrl);
                Floating.getInstance().getContactDialog().show(accountUrl);
            }
            // The timer is restarted in both branches so the ball hides again 2 seconds after any
            // touch ends.
            mOutTimer.start();
        }
    }

    /**
     * 初始化悬浮球
     */
    private void initFloat() {
        mParentView = LayoutInflater.from(mActivity).inflate(
                ResourceHelper.getIdByName(mActivity, "layout", "ffunc_float_view"), null);
        floatIV = mParentView.findViewById(ResourceHelper.getIdByName(
                mActivity, "id", "game_float_iv"));

        wManager.addView(mParentView, wmParams);

        floatIV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        floatEventDown(event);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        floatEventMove(event);
                        break;

                    case MotionEvent.ACTION_UP:
                        floatEventUp(event);
                        break;
                }
                // Consuming every event keeps the DOWN, MOVE and UP sequence coming to this
                // listener.
                return true;
            }
        });
    }

    /**
     * 初始化定时器控制贴边隐藏
     */
    private void initTimer() {
        // 2000 ms in total with ticks every 1000 ms; only onFinish does anything.
        mOutTimer = new CountDownTimer(2000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Skips the animation once the Activity is finishing or before the icon exists.
                if (mActivity.isFinishing() || floatIV == null) {
                    return;
                }
                mParentView.setBackground(null);
                int iconWidth = floatIV.getWidth();//获取悬浮图标宽度
                AnimationSet animationSet = new AnimationSet(true);

                TranslateAnimation moveA;
                if (mHintLocation == LEFT) {
                    // Example: a 120 px icon moves 60 px toward its edge, so half stays visible,
                    // while alpha drops from 1 to 0.5 over 500 ms.
                    moveA = new TranslateAnimation(0f, -iconWidth / 2, 0f, 0f);
                } else {
                    moveA = new TranslateAnimation(0f, iconWidth / 2, 0f, 0f);
                }

                AlphaAnimation alpA = new AlphaAnimation(1, 0.5f);// 半透明
                animationSet.addAnimation(moveA);
                animationSet.addAnimation(alpA);

                animationSet.setInterpolator(new LinearInterpolator());
                animationSet.setDuration(500);
                animationSet.setFillAfter(true);
                floatIV.startAnimation(animationSet);
            }

        };
        mOutTimer.start();
    }

    /**
     * 隐藏悬浮球
     */
    @Override
    public void hideFloat() {
        if (mParentView != null && !isHided) {
            // Cancelled so the hide animation does not start on an invisible ball.
            mOutTimer.cancel();
            mParentView.setVisibility(View.INVISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    /**
     * 移除悬浮球
     */
    @Override
    public void removeAllWindow() {
        mOutTimer.cancel();
        if (null != mActivity && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
            // Removal is posted to the UI thread and skipped when the Activity is finishing or
            // destroyed.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wManager.removeViewImmediate(mParentView);
                }
            });
        }
    }

    /**
     * 显示悬浮球
     */
    @Override
    public void showFloat() {
        if (mParentView != null && isHided) {
            // Restarting the timer lets the shown ball slide back to its half-hidden state after 2
            // seconds.
            mOutTimer.start();
            mParentView.setVisibility(View.VISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }
}
