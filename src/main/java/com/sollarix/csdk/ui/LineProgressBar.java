/*
 * Draws a horizontal bar whose filled length is mProgress percent of the view's width, as a line
 * stroked as thick as the view is tall. setProgress rejects negative values, clamps values above
 * 100, and schedules a redraw.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineProgressBar extends View {

    private Paint mPaint;
    /**
     * A percentage from 0 to 100, read and written through synchronized methods because
     * postInvalidate lets setProgress run on any thread.
     */
    private float mProgress;

    /**
     * mColor is 0, a fully transparent color, until setColor is called; mMax is taken again from
     * the width on every draw.
     */
    private int mColor, mMax;

    public LineProgressBar(Context context) {
        this(context, null);
    }

    public LineProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
    }

    public synchronized float getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mMax = getWidth();

        /* 画出水平进度条 */

        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getHeight());
        mPaint.setAntiAlias(true);
        // Progress 25 on a 400 px wide view draws from 0 to x 100 along the vertical center.
        canvas.drawLine(0, getHeight() / 2f, mProgress / 100 * mMax, getHeight() / 2f, mPaint);
    }

    /**
     * Nothing is invalidated here, so the new color appears at the next redraw.
     */
    public void setColor(int mColor) {
        this.mColor = mColor;
    }

    public synchronized void setProgress(float progress) {
        // Negative values throw; values above 100 are clamped, so the check below always passes.
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > 100) {
            progress = 100;
        }
        if (progress <= 100) {
            this.mProgress = progress;
            postInvalidate();
        }

    }

}
