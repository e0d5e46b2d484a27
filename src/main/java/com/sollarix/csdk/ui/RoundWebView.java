/*
 * A WebView whose drawing is clipped to a rounded rectangle the size of the view. The clip path is
 * rebuilt on every draw from the current scroll offset, so the corners stay fixed while the
 * content scrolls.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.sollarix.utils.SDKUtils;

/**
 * 圆角WebView
 */
public class RoundWebView extends WebView {
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private float radius;

    public RoundWebView(Context context) {
        super(context);
        init(context);
    }

    public RoundWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Radius is 10dp in pixels. For example, density 3 gives 30.
        radius = SDKUtils.dip2px(context, 10);
    }

    @Override
    public void draw(Canvas canvas) {
        // 画布随内容滚动，裁剪区域跟随滚动位置
        path.reset();
        rect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Saving and restoring around the clip keeps it from affecting drawing that comes after
        // this view.
        int save = canvas.save();
        canvas.clipPath(path);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
