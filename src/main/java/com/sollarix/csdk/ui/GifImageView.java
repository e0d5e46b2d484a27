/*
 * Plays an animated GIF named by android:src by decoding it once into a Movie and drawing the
 * frame for the current time on each onDraw. onMeasure computes a scale that fits the movie to the
 * available width, and onDraw applies it. onDraw invalidates itself, so frames keep coming while a
 * movie is loaded.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends ImageView {
    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";

    private Movie movie;
    private long startTime;
    private int resourceId;
    private float scale;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Yields 0 when the layout gives no src resource.
        resourceId = attrs.getAttributeResourceValue(NAMESPACE, "src", 0);
        try (InputStream in = getResources().openRawResource(resourceId)) {
            movie = Movie.decodeStream(in);
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.elapsedRealtime();
        // The first draw sets the time origin for the loop.
        if (startTime == 0) {
            startTime = now;
        }
        if (movie != null) {
            int duration = movie.duration();
            // A duration of 0 is replaced by 1000 so the modulo below never divides by zero.
            if (duration == 0) {
                duration = 1000;
            }
            // Elapsed time wraps at the duration so the animation loops: 2000 ms elapsed with an
            // 800 ms movie shows the frame at 400 ms.
            int relTime = (int) ((now - startTime) % duration);
            movie.setTime(relTime);
            canvas.save();
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
            // Requests the next frame at once, so drawing never stops while a movie is set.
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();
            int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
            // A 100×50 movie given 300 px of width gets scale 3 and a measured height of 150.
            scale = 1f * maximumWidth / movieWidth;
            setMeasuredDimension(maximumWidth, (int) (movieHeight * scale));
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }
}
