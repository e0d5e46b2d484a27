/*
 * Shows a draggable floating ball over the activity in its own window-manager window, and opens a
 * SideFragment web panel from it. Touch events pass through down, move and up. Down cancels the
 * edge-hide timer and restores the ball's look. Move drags the window once the finger passes the
 * touch slop. Up either docks the ball to the nearer screen edge or opens the panel. A two-second
 * CountDownTimer, restarted after each interaction, slides the ball half its width toward its edge
 * and fades it. Hiding the ball for the panel and showing it again when the panel is dismissed are
 * paired through isHided.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

/**
 * 悬浮窗二代
 */
public class FloatView2 extends AFloatView {
    private static final String TAG = "FloatView2";
    /**
     * Guards hideFloat and showFloat so each acts only from the opposite state; repeated calls in
     * the same state do nothing.
     */
    private boolean isHided = false;
    /**
     * tempUrl holds the last URL built for the panel, including any appended role parameters.
     */
    private String accountUrl, sideUrl, tempUrl;

    private SideFragment sideFragment;
    /**
     * Red dot looked up by createRedPoint; null means there is none to show, and opening the panel
     * drops it.
     */
    private View redPoint;
    private ImageView floatIV;

    /**
     * initFloatWindowManage runs before initFloat, which adds the view through wManager and
     * wmParams; initPop must run before any tap so showPop has a fragment.
     */
    public FloatView2(Activity mActivity, String accountUrl, String mCustomerUrl, String sideUrl) {
        this.mActivity = mActivity;
        this.accountUrl = accountUrl;
        this.mCustomerUrl = mCustomerUrl;
        this.sideUrl = sideUrl;
        initFloatWindowManage();
        initFloat();
        initTimer();
        initPop();
    }

    /**
     * 按下
     * @param event
     */
    private void floatEventDown(MotionEvent event) {
        // Clearing the animation brings the ball back from the shifted, translucent state that the
        // timer's fillAfter animation left, and the background is set again because onFinish
        // removed it.
        floatIV.clearAnimation();
        mParentView.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_bg_float"));
        if (redPoint != null) {
            redPoint.setVisibility(View.GONE);
        }
        wManager.updateViewLayout(mParentView, wmParams);
        // 记录当前坐标的代码
        mOutTimer.cancel();
        // The down point is kept for the slop test, while xInScreen and yInScreen track the last
        // position so each move adds only its own delta.
        xDownInScreen = event.getRawX();
        yDownInScreen = event.getRawY();
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
    }

    /**
     * 移动
     * @param event
     */
    private void floatEventMove(MotionEvent event) {
        movedX = event.getRawX() - xInScreen;
        movedY = event.getRawY() - yInScreen;
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
        int touchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        // Dragging starts once the total distance from the down point reaches the slop on either
        // axis, and deltas from earlier moves below it are not added. With a slop of 16, moves to
        // 10 and then 20 px right of the down point shift the window only by the second 10.
        if ((Math.abs(xInScreen - xDownInScreen) >= touchSlop || Math.abs(yInScreen - yDownInScreen) >= touchSlop)) {
            // 更新浮动窗口位置参数
            wmParams.x += movedX;
            wmParams.y += movedY;
            // 手指移动的时候更新小悬浮球的位置
            wManager.updateViewLayout(mParentView, wmParams);
        }
    }

    /**
     * 抬起
     * @param event
     */
    private void floatEventUp(MotionEvent event) {
        // Measured from the down point, not the last move, so this tells a drag from a tap
        // whatever path the finger took.
        movedX = event.getRawX() - xDownInScreen;
        movedY = event.getRawY() - yDownInScreen;
        int touchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        if (Math.abs(movedX) >= touchSlop || Math.abs(movedY) >= touchSlop) {
            // Docks to whichever half the finger was released over, LEFT or RIGHT in mHintLocation;
            // the hide animation and the red point both read it.
            if ((int) event.getRawX() < screenWidth / 2) {
                wmParams.x = 0; // 贴近左边弹回
                mHintLocation = LEFT;
            } else {
                wmParams.x = screenWidth + 1; // 贴近右边弹回
                mHintLocation = RIGHT;
            }
            wManager.updateViewLayout(mParentView, wmParams);
            // The hide countdown starts over from the docked position.
            mOutTimer.start();

        } else {
            // A tap: when directContact(sideUrl) is false, the panel opens and the ball hides
            // until the panel's dismiss listener shows it again; otherwise only the hide timer
            // restarts.
            if (!directContact(sideUrl)) {
                showPop();
                hideFloat();
            } else {
                mOutTimer.start();
            }
        }
    }

    /**
     * 初始化悬浮球
     */
    private void initFloat() {
        // Inflated with a null parent because the view becomes the root of its own window through
        // wManager.addView.
        mParentView = LayoutInflater.from(mActivity).inflate(
                ResourceHelper.getIdByName(mActivity, "layout", "ffunc_float_view2"), null);
        floatIV = mParentView.findViewById(ResourceHelper.getIdByName(
                mActivity, "id", "game_float_iv2"));

        wManager.addView(mParentView, wmParams);

        // Returning true for every event consumes the gesture, so MOVE and UP keep arriving after
        // DOWN; other actions are ignored.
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
                return true;
            }
        });
    }

    /**
     * 初始化弹窗
     */
    private void initPop() {
        sideFragment = new SideFragment();
        Bundle bundle = new Bundle();
        // Only the account and customer URLs travel in the arguments; the page URL is passed on
        // each show call.
        bundle.putString("accountUrl", accountUrl);
        bundle.putString("customerUrl", mCustomerUrl);
        sideFragment.setArguments(bundle);

        // Dismissal calls showFloat, the counterpart of hideFloat in floatEventUp, so the ball
        // returns whenever the panel closes.
        sideFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showFloat();
            }
        });

    }

    /**
     * 初始化定时器控制贴边隐藏
     */
    private void initTimer() {
        // 2000 ms in total with 1000 ms ticks; only onFinish acts, so the ball hides two seconds
        // after the last start.
        mOutTimer= new CountDownTimer(2000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if(mActivity.isFinishing()||floatIV==null){
                    return;
                }
                mParentView.setBackground(null);
                int iconWidth=floatIV.getWidth();//获取悬浮图标宽度
                AnimationSet animationSet = new AnimationSet(true);

                TranslateAnimation moveA;
                if (mHintLocation == LEFT) {
                    // Integer halving: a 120 px icon shifts 60 px, left when docked LEFT and right
                    // otherwise.
                    moveA = new TranslateAnimation(0f, -iconWidth / 2, 0f, 0f);
                } else {
                    moveA = new TranslateAnimation(0f, iconWidth / 2, 0f, 0f);
                }

                AlphaAnimation alpA = new AlphaAnimation(1, 0.5f);// 半透明
                animationSet.addAnimation(moveA);
                animationSet.addAnimation(alpA);

                animationSet.setInterpolator(new LinearInterpolator());
                animationSet.setDuration(500);
                // fillAfter keeps the shifted, half-transparent state after the 500 ms run until
                // floatEventDown clears it.
                animationSet.setFillAfter(true);
                floatIV.startAnimation(animationSet);// 启动动画
            }

        };
        // The first countdown starts at once, so a new ball hides after two seconds even if it is
        // never touched.
        mOutTimer.start();

    }

    /**
     * 展示弹窗
     */
    private void showPop() {
        RoleBean bean = FunSDK.getInstance().getRoleBean();
        tempUrl = sideUrl;
        if (bean != null) {
            // Role and server ids are appended starting with '&', not '?'; with no role bean the
            // plain sideUrl is used.
            tempUrl += "&happy=1&roleId=" + bean.getRoleId() + "&serverId=" + bean.getServerId();
        }
        SDKLogger.d(TAG, "webUrl: " + tempUrl);
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);

        if (mParentView != null && redPoint != null) {
            // Only the reference is dropped, not the visibility; showRedPoint then returns early
            // until createRedPoint looks the view up again.
            redPoint = null;
        }

    }

    /**
     * 展示红点
     */
    private void showRedPoint() {
        if (redPoint == null) {
            return;
        }
        // A 10 dp square, placed 8 dp from the top and 20 dp in from the docked side; any other
        // mHintLocation leaves only the size set.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SDKUtils.dip2px(mActivity, 10), SDKUtils.dip2px(mActivity, 10));
        switch (mHintLocation) {
            case LEFT:
                // 左边
                params.topMargin = SDKUtils.dip2px(mActivity, 8);
                params.leftMargin = SDKUtils.dip2px(mActivity, 20);
                break;
            case RIGHT:
                // 右边
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.topMargin = SDKUtils.dip2px(mActivity, 8);
                params.rightMargin = SDKUtils.dip2px(mActivity, 20);
                break;
        }
        redPoint.setLayoutParams(params);
        redPoint.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_red_point"));
        redPoint.setVisibility(View.VISIBLE);
    }

    /**
     * 创建红点
     */
    public void createRedPoint() {
        if (mParentView == null) {
            return;
        }
        // findViewById returns null when the layout lacks this id, and showRedPoint then returns
        // early.
        redPoint = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_red_point2"));
        showRedPoint();
    }

    /**
     * 隐藏悬浮球
     */
    @Override
    public void hideFloat() {
        if (mParentView != null && !isHided) {
            mOutTimer.cancel();
            // INVISIBLE keeps the view attached to the window manager, so showFloat can restore it
            // without adding it again.
            mParentView.setVisibility(View.INVISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;// 取反
        }
    }

    /**
     * 移除globalView
     */
    @Override
    public void removeAllWindow() {
        mOutTimer.cancel();
        // The removal is posted to the UI thread only while the activity is neither finishing nor
        // destroyed.
        if (null != mActivity && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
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
            // Restarting the timer lets the shown ball slide toward its edge again after two
            // seconds.
            mOutTimer.start();
            mParentView.setVisibility(View.VISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;// 取反
        }
    }

    /**
     * 弹出指定业务页面
     * @param path
     */
    public void showPopByWin(String path) {
        // Anything starting with "http" is used as given; any other path, including an empty one,
        // is appended to sideUrl.
        if (!TextUtils.isEmpty(path) && path.startsWith("http")) {
            tempUrl = path;
        } else {
            tempUrl = sideUrl + path;
        }
        RoleBean bean = FunSDK.getInstance().getRoleBean();
        // Role parameters are added only when "&roleId=" is not already present, so a path that
        // carries them is not given a second set.
        if (bean != null && !tempUrl.contains("&roleId=")) {
            tempUrl += "&happy=1&roleId=" + bean.getRoleId() + "&serverId=" + bean.getServerId();
        }
        SDKLogger.d(TAG, "webUrl: " + tempUrl);
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);

        if (mParentView != null && redPoint != null) {
            // Unlike showPop, the dot is also hidden before its reference is dropped.
            redPoint.setVisibility(View.GONE);
            redPoint = null;
        }
    }

}
