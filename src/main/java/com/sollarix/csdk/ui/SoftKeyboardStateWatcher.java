/*
 * Detects when the soft keyboard opens or closes by comparing, on each global layout pass, the
 * root view's height with the window's visible frame. A gap over 100 dp counts as open and a gap
 * under 100 dp as closed, and isSoftKeyboardOpened makes notifications fire only on a change of
 * state. Each change goes to the listeners in the list; the constructor registers the watcher with
 * the view tree observer.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.List;

public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View activityRootView;
    /**
     * Listeners may repeat and may be null; null entries are skipped when notifying.
     */
    private final List<SoftKeyboardStateListener> listeners = new LinkedList<>();
    // last screen height
    private int lastSoftKeyboardHeightInPx;
    private boolean isSoftKeyboardOpened;
    private Context mContext;

    /**
     * @param activity the activity
     */
    public SoftKeyboardStateWatcher(Activity activity) {
        this(activity, false);
    }

    public SoftKeyboardStateWatcher(Activity activity, SoftKeyboardStateListener listener) {
        this(activity, false);
        listeners.add(listener);
    }

    /**
     * @param activity                   the activity
     * @param isSoftKeyboardOpened a flag to set if the soft keyboard is opened at the start
     */
    private SoftKeyboardStateWatcher(Activity activity, boolean isSoftKeyboardOpened) {
        super();
        mContext = activity;
        // UI计算与处理
        activityRootView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The watched view is the first child of android.R.id.content, so the activity's content
        // view must be set before this constructor runs; from here the watcher runs on each layout
        // pass of that tree.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.isSoftKeyboardOpened = isSoftKeyboardOpened;
    }

    /**
     * 把dp转换成px
     */
    private static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 100 dp at density 3.0 gives 300 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    // 分发事件
    private void notifyOnSoftKeyboardClosed() {
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    // 分发事件
    private void notifyOnSoftKeyboardOpened(int keyboardHeightInPx) {
        // Stores the value passed in, which onGlobalLayout makes the visible height.
        this.lastSoftKeyboardHeightInPx = keyboardHeightInPx;
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onSoftKeyboardOpened(keyboardHeightInPx);
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Zero until the first open is detected.
     */
    public int getLastSoftKeyboardHeightInPx() {
        return lastSoftKeyboardHeightInPx;
    }

    public boolean isSoftKeyboardOpened() {
        return isSoftKeyboardOpened;
    }

    @Override
    // 布局发生改变后的通知回调方法，用于计算是否显示键盘
    public void onGlobalLayout() {
        // 这个Rect为整个可显示UI界面，decorView是它本身，应该是包含了内容布局以及输入法布局
        Rect r = new Rect();
        // r will be populated with the coordinates of your view that area still visible.
        activityRootView.getWindowVisibleDisplayFrame(r);

        // Example: root height 2400 px and a visible frame of 1500 px give a gap of 900 px; at
        // density 3.0 this passes the 300 px threshold, and listeners receive 1500, the visible
        // height, not the 900 px gap.
        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
        if (!isSoftKeyboardOpened && heightDiff > dpToPx(mContext, 100)) { // if more than 100dp, its probably a
            // keyboard...
            // 由UI屏幕布局关系得出键盘可显示时的计算关系是这样子，如果不这样计算，在键盘显示时在ScrollView里面无法滚动到最底部
            isSoftKeyboardOpened = true;
            notifyOnSoftKeyboardOpened(r.bottom - r.top);
        } else if (isSoftKeyboardOpened && heightDiff < dpToPx(mContext, 100)) {
            isSoftKeyboardOpened = false;
            notifyOnSoftKeyboardClosed();
        }
    }

    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Manually set the keyboard state.
     *
     * @param isSoftKeyboardOpened state of the keyboard, opened or not
     */
    public void setIsSoftKeyboardOpened(boolean isSoftKeyboardOpened) {
        // Changes only the flag and notifies no one; the next layout pass compares against it.
        this.isSoftKeyboardOpened = isSoftKeyboardOpened;
    }

    /**
     * 软键盘状态监听器
     */
    public interface SoftKeyboardStateListener {
        /**
         * 软键盘打开后回调该方法
         * @param keyboardHeightInPx 当前可见区域的高度，单位px
         */
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        /**
         * 软键盘关闭后回调该方法
         */
        void onSoftKeyboardClosed();
    }
}
